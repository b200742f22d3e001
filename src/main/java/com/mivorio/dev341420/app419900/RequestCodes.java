/*
 * The codes come from one process-wide AtomicInteger, so two threads calling next never get the
 * same code. The count starts again at 1000 each time the process starts, and it turns negative
 * after Integer.MAX_VALUE.
 */
package com.mivorio.dev341420.app419900;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents and notifications, a new one on every call, so no
 * PendingIntent replaces another that differs only in its extras.
 */
public final class RequestCodes {
    /** Above the fixed codes the screens use (permission requests 1-3, write settings 50). */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}

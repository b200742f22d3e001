/*
 * Abstract ContentProvider base keeping one ThreadLocal Boolean, which starts null on every
 * thread.
 */
package com.mivorio.dev341420.app419900;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}

/*
 * Wraps one startActivity call in a Runnable, so the screen change can run later, whenever the
 * holder calls run, using the activity and intent captured at construction.
 */
package com.mivorio.dev341420.app419900;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from another one; handed to AdLoader.showInterstitial, which runs it once the
 * interstitial ad is done.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        this.activity.startActivity(this.intent);
    }
}

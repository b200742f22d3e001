/*
 * Static ad hooks with empty bodies; only the interstitial call acts, running its launcher
 * synchronously.
 */
package com.mivorio.dev341420.app419900;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader (banner, content and interstitial ads, and the screen
 * lifecycle calls the network wants). No ad network is reachable here: no ad is ever loaded or
 * shown, and nothing is faked as loaded. An interstitial request runs the action that was to
 * follow the ad at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a banner ad into the screen's ad container; the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would show an interstitial ad before the launcher runs; with no ad it runs at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Tells the ad network that a screen came back to the front; nothing to do without one. */
    public static void onActivityRestart() {
    }

    /** Tells the ad network that a screen stopped; nothing to do without one. */
    public static void onActivityStopped(Activity activity) {
    }
}

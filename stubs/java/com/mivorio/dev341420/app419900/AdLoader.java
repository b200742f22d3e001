package com.mivorio.dev341420.app419900;

import android.app.Activity;

/**
 * Stand-in for the ad network's loader (banner, content and interstitial ads, and the screen
 * lifecycle calls the network wants). No ad network is reachable here: no ad is ever loaded or
 * shown, and nothing is faked as loaded. An interstitial request runs the action that was to
 * follow the ad at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Tells the ad network that a screen stopped; nothing to do without one. */
    public static void onActivityStopped(Activity activity) {
    }
}

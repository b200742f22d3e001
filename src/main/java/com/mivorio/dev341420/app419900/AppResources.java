/*
 * Static lookups of string resources and of the app's screens. getId and getName both index the
 * same R.array.activity_000_classes, so a position from one is valid for the other.
 */
package com.mivorio.dev341420.app419900;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's own texts: its name, and the screens listed in R.array.activity_000_classes.
 */
public final class AppResources {
    private AppResources() {
    }

    /** The string resource of the app's name, the default label of anything the app shares. */
    public static int getDefaultResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the manifest gives no label resource, so the app_name string is
        // used instead.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of a string resource, "" for an id that is not one. */
    public static String getText(Context context, int resId) {
        try {
            // Any exception, such as Resources.NotFoundException for an unknown id, is turned into
            // "" rather than passed on.
            return context.getText(resId).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The position of a screen class among the app's screens, -1 if it is not one. */
    public static int getId(Context context, String className) {
        // Linear search on exact class names; the first match wins, so a duplicate later in the
        // array is never returned.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for(int i = 0; i < classes.length; i++) {
            if(classes[i].equals(className)) {
                return i;
            }
        }

        return -1;
    }

    /** The label of the screen at that position among the app's screens, "" if there is none. */
    public static String getName(Context context, int id) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if(id < 0 || id >= classes.length) {
            return "";
        }

        try {
            // The label comes from the manifest entry for that class, and a class listed in the
            // array but not declared as an activity of this package yields "".
            return context.getPackageManager().getActivityInfo(new ComponentName(context, classes[id]), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Reads colours and resource ids from a Context's theme, and derives the tints of the player
 * controls by replacing a colour's alpha byte while keeping its RGB.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the current theme, and the colours the player controls use.
 */
public final class ThemeUtils {
    /** Alpha of an active control: 87 %, the primary text opacity. */
    private static final int ACTIVE_ALPHA = 0xDF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute (e.g. R.attr.toolbar_theme) points to, 0 if none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at a style gives that
        // style's resource id.
        if(context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** The colour of a theme attribute (e.g. R.attr.colorPrimary), 0 if the theme has none. */
    public static int getColorAttr(Context context, int attr) {
        // The one-entry attribute array is read at index 0; recycle in finally releases the
        // TypedArray even when getColor throws.
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The primary text colour of a theme (e.g. the toolbar's theme overlay). */
    public static int getThemeColor(Context context, int themeResId) {
        // Wrapping the context in the given theme makes textColorPrimary resolve against that
        // overlay, not the activity's theme.
        return getColorAttr(new ContextThemeWrapper(context, themeResId), android.R.attr.textColorPrimary);
    }

    /** The colour at the opacity of an active control. */
    public static int toActiveColor(int color) {
        return (color & 0x00FFFFFF) | (ACTIVE_ALPHA << 24);
    }

    /** The colour at half the opacity of the active colour: a control that is switched off. */
    public static int toInactiveColor(int color, int activeColor) {
        // The alpha is halved from the active colour rather than fixed: with ACTIVE_ALPHA 0xDF
        // (223) the inactive alpha is 111 (0x6F). The unsigned shift keeps a high alpha from
        // turning negative.
        return (color & 0x00FFFFFF) | (((activeColor >>> 24) / 2) << 24);
    }
}

package app.core.util;

import android.graphics.Color;

import app.feed.common.ColorUtils;

public final class ThemeColors {
    private ThemeColors() {
    }

    /** WHITE on dark backgrounds and BLACK on light ones, by the colour's perceived brightness. */
    public static int contrastOf(String colour) {
        int c = ColorUtils.parseColor(colour);
        double brightness = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000.0;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}

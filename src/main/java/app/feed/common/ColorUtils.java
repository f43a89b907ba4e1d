package app.feed.common;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** Parses "#RRGGBB" or "#AARRGGBB"; an empty or unreadable colour is white. */
    public static int parseColor(String colour) {
        try {
            return Color.parseColor(colour);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }
}

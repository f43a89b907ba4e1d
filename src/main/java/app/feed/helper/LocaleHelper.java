/*
 * Sets an activity's window layout direction from the first locale of its current configuration.
 */
package app.feed.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    /** Lays the window out in the direction of the configuration's locale. */
    public static void applyLocale(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        Locale locale = configuration.getLocales().get(0);
        // Only the first locale counts, and the direction is set on the decor view itself, so
        // views below it that inherit their direction follow it.
        activity.getWindow().getDecorView().setLayoutDirection(
                android.text.TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
                        ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}

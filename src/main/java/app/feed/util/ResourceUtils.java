package app.feed.util;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** A name that is the key of a string resource reads as that string, any other as itself. */
    public static String getLocalizedName(Context context, String name) {
        if (name == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}

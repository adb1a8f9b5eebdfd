/*
 * Static helpers that read the context's resources on every call, so their results follow the
 * current configuration.
 */
package lukas.graham.aslam.com;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts used to choose the number of list columns.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True when the screen layout size is LARGE or more. */
    static boolean isLargeScreen(final Context context) {
        // screenLayout packs several values; the mask keeps only the size bits, so XLARGE also
        // passes the LARGE check.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display width in pixels. */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

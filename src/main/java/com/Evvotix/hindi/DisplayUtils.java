package com.Evvotix.hindi;

import android.content.Context;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A column count can be worked out only when the display's width is known.
     */
    static boolean canAutoSizeColumns(Context context) {
        return getDisplayWidth(context) > 0;
    }

    /**
     * @return The display's width in pixels.
     */
    static int getDisplayWidth(Context context) {
        // The value follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

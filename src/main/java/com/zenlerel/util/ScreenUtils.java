/*
 * Converts a length in pixels to dp by dividing by the density relative to 160 dpi; at 480 dpi,
 * 300 px gives 100 dp.
 */
package com.zenlerel.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
    }
}

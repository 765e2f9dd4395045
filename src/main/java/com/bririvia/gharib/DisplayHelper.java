package com.bririvia.gharib;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * Columns adapt while the screen is wider than its base width, e.g. in landscape.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getBaseWidth(context);
    }

    /**
     * The width of the screen held upright: its shorter side, in pixels.
     */
    static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

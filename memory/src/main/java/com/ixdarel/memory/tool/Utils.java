package com.ixdarel.memory.tool;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Small helpers shared by the views.
 */
public class Utils {

    /**
     * Converts density-independent pixels to pixels for the current screen.
     */
    public static float dp2px(Resources anv_resources, float af_dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, af_dp, anv_resources.getDisplayMetrics());
    }
}

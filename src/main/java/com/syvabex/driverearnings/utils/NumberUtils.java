/*
 * Provides float rounding helpers, a dp-to-pixel conversion, and number parsers that return zero
 * on a NumberFormatException.
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class NumberUtils {
    public static float roundToDecimals(float value, int decimals) {
        // Scales, rounds and scales back: 1.2345 with 2 decimals gives 123.45, then 123, then
        // about 1.23, since a float cannot hold 1.23 exactly.
        return (float)Math.round(value*Math.pow(10.0D, decimals))*(float)Math.pow(10.0D, -decimals);
    }

    public static float roundToHundredths(float value) {
        return (float)Math.round(value * 100)*0.01f;
    }

    public static float roundUpToHundredths(float value) {
        float truncated = ((int)(value * 100)) * 0.01f;
        // Truncates toward zero, then adds 0.01 if more than 0.004 was cut off: 1.2345 gives 1.23
        // with 0.0045 cut off, so the result is 1.24.
        return (value - truncated) > 0.004f ? truncated + 0.01f : truncated;
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline, so at 480 dpi 10 dp becomes 30 px.
        float densityFactor = displayMetrics.densityDpi / 160f;
        return dp*densityFactor;
    }

    public static float parseFloatOrZero(String floatString) {
        try {
            return Float.parseFloat(floatString);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int parseIntOrZero(String intString) {
        try {
            return Integer.parseInt(intString);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
}

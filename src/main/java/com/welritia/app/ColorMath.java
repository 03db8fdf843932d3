/*
 * Converts sRGB channel values between gamma-encoded and linear form, picks one of two fixed
 * colors from a color's relative luminance, and formats a 0–255 channel as a one-decimal
 * percentage.
 */
package com.welritia.app;

import android.graphics.Color;

final class ColorMath {
    static double linear(double value) {
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + .055) / 1.055, 2.4);
    }

    static double srgb(double value) {
        return value <= 0.0031308 ? value * 12.92 : 1.055 * Math.pow(value, 1 / 2.4) - .055;
    }

    static int contrast(int color) {
        double luminance = .2126 * linear(Color.red(color) / 255.0) + .7152 * linear(Color.green(color) / 255.0)
                + .0722 * linear(Color.blue(color) / 255.0);
        return luminance > .179 ? 0xFF101318 : 0xFFF3F5F8;
    }

    static String percent(int value) {
        // Example: 128 gives 128 * 1000 / 255 = 501.96, rounded to 502, then divided by 10 to give
        // 50.2.
        return BuilderChannelValues.display(Math.round(value * 1000.0 / 255.0) / 10.0);
    }
}

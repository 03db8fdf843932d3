/*
 * Steps to the value after current, wrapping: with a, b, c, current c gives a, and unmatched
 * current gives a.
 */
package com.welritia.app;

/** Small value cycling helper. */
final class CycleChoice {
    static String next(String current, String... values) {
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(current)) return values[(index + 1) % values.length];
        }
        return values[0];
    }
}

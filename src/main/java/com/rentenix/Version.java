/*
 * Parses dotted version strings such as "v1.10.2" into int arrays and orders them numerically,
 * part by part. Missing trailing parts count as zero, so "1.2" equals "1.2.0".
 */
package com.rentenix;

import android.support.annotation.NonNull;

public class Version implements Comparable<Version> {
    @NonNull public final int[] numbers;

    public Version(@NonNull String version) {
        // Every "v" is removed, not just a leading one; a part that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        String normalized = version.replace("v", "");
        final String[] v = normalized.split("\\.");
        numbers = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            numbers[i] = Integer.valueOf(v[i]);
        }
    }

    @Override public int compareTo(@NonNull final Version another) {
        // For "1.10" against "1.9", the first parts are equal and 10 > 9, so the result is 1.
        for (int i = 0, l = Math.max(numbers.length, another.numbers.length); i < l; i++) {
            final int left = i < numbers.length ? numbers[i] : 0;
            final int right = i < another.numbers.length ? another.numbers[i] : 0;
            if (left != right) {
                return left < right ? -1 : 1;
            }
        }

        return 0;
    }
}

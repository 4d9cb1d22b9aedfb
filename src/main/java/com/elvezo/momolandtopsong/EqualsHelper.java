/*
 * Compares two values with equals, counting two nulls as equal.
 */
package com.elvezo.momolandtopsong;

/**
 * Null-safe equality.
 */
final class EqualsHelper {
    private EqualsHelper() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

// Stand-in for an obfuscated outside string helper: joins its parts.
package com.google.android.gms.internal.play_billing;

public final class L0_2 {
    public static String n(int number, String text) {
        return text + number;
    }

    public static String o(String first, String second, String third) {
        return first + second + third;
    }
}

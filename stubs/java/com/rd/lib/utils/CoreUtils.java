/*
 * Stand-in for the maker's helper library (com.rd.lib.utils.CoreUtils): only the members this SDK
 * calls.
 */
package com.rd.lib.utils;

import android.os.Build;

public class CoreUtils {
    /** True on Android 5.0 (API 21) and later. */
    public static boolean hasL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

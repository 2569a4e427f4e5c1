/*
 * Logging shortcuts. Prefixing "" turns a null message into the text null, so e.getMessage() can
 * be passed as it is.
 */
package com.lordeLio.tumblrdownloader.Util;

import android.util.Log;

public class Debug {

    public static void e(String tag, String message) {
        Log.e(tag, "" + message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, "" + message);
    }
}

// Stand-in replacement of the outside SDK's logger: writes to android.util.Log.
package org.prebid.mobile;

import android.util.Log;

public class LogUtil {
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

/*
 * Debug logging for the camera screens. Callers check MYLOG_SWITCH before building a message, so
 * turning the switch off drops those messages at compile time.
 */
package com.renvenix.uvccamera;

import android.util.Log;

public class DeviceLog {
    public static final boolean MYLOG_SWITCH = true;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

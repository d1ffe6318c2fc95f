/*
 * Process-wide handler for uncaught exceptions: it logs the crash and then hands it on to the
 * handler that was the default before init, so the system still ends the process as usual.
 */
package com.renvenix.uvccamera;

import android.util.Log;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = AppCrashHandler.class.getSimpleName();

    private static AppCrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized AppCrashHandler getInstance() {
        if (instance == null) {
            instance = new AppCrashHandler();
        }
        return instance;
    }

    public void init() {
        // The camera screen calls init on every load; only the first keeps the earlier handler,
        // so this handler never hands a crash on to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

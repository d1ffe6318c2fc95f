/*
 * Checks that the crash handler, installed twice as the camera screen does on each load, logs a
 * crash under its class name and hands it to the earlier default handler exactly once, never to
 * itself.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppCrashHandlerTest {

    @Test
    public void crashIsLoggedThenHandedOnOnceToTheEarlierHandler() {
        // The earlier handler only records what it receives, so handing a crash on twice would
        // leave two elements here.
        final List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handed.add(ex);
            }
        });
        try {
            // The camera screen calls init each time it loads.
            AppCrashHandler.getInstance().init();
            AppCrashHandler.getInstance().init();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handed);
            assertSame(crash, ShadowLog.getLogsForTag("AppCrashHandler").get(0).throwable);
        } finally {
            // Clearing the default lets a later init see the handler as not installed and record
            // whatever default is current then.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}

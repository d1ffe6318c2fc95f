/*
 * Camera activity that inherits all behaviour from UvcCameraActivity and only adds lifecycle
 * logging. onCreate always logs through Log, while the other callbacks log through DeviceLog only
 * when DeviceLog.MYLOG_SWITCH is set. Each override then calls the superclass method.
 */
package com.renvenix.uvccamera;

import android.os.Bundle;
import android.util.Log;

public class UvcDoubleCameraActivity extends UvcCameraActivity {
    private final static String TAG = UvcDoubleCameraActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, so this line appears ahead of any output from the parent's
        // setup.
        Log.d(TAG, " onCreate ");
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onResume() {
        if (DeviceLog.MYLOG_SWITCH)
            DeviceLog.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (DeviceLog.MYLOG_SWITCH)
            DeviceLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        if (DeviceLog.MYLOG_SWITCH)
            DeviceLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (DeviceLog.MYLOG_SWITCH)
            DeviceLog.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (DeviceLog.MYLOG_SWITCH)
            DeviceLog.d(TAG, "onDestroy");
        super.onDestroy();
    }


}

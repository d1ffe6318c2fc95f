/*
 * Stand-in for the UVC camera library's camera picker (the library is not served by any registry
 * here): a dialog listing the attached cameras.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

public class CameraDialog {

    public interface CameraDialogListener {
        void onDialogResult(boolean canceled, UsbDevice item);

        List<UsbDevice> getUpdateDevices();
    }

    /**
     * Lists listener.getUpdateDevices() under the given title (none when null); a pick reports
     * that device, a cancel reports canceled with no device.
     */
    public static AlertDialog showDialog(Activity parent, CharSequence title, final CameraDialogListener listener) {
        final List<UsbDevice> devices = listener.getUpdateDevices();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = (device.getProductName() != null ? device.getProductName() : "UVC camera") + " " + device.getDeviceName();
        }
        return new AlertDialog.Builder(parent)
                .setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogResult(false, devices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onDialogResult(true, null);
                    }
                })
                .show();
    }
}

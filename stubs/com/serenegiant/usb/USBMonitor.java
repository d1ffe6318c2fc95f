/*
 * Stand-in for the UVC camera library's USB monitor types (the library is not served by any
 * registry here). The monitoring itself is done by com.jiangdg.usbcamera.UVCUSBMonitorHelper;
 * this holds the two types the app keeps in its containers.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class USBMonitor {

    /**
     * A device that the user let the app use, with the connection opened on it.
     */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        public UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public String getDeviceName() {
            return mDevice.getDeviceName();
        }

        public int getVenderId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    /**
     * A device's vendor and product id.
     */
    public static class UsbId {
        private final int vid;
        private final int pid;

        public UsbId(int vid, int pid) {
            this.vid = vid;
            this.pid = pid;
        }

        public int getVid() {
            return vid;
        }

        public int getPid() {
            return pid;
        }

        /**
         * The key a device is kept under: devices of the same model share it.
         */
        public static String usbidConvertToKeyString(UsbDevice device) {
            return String.format("%04x:%04x", device.getVendorId(), device.getProductId());
        }
    }
}

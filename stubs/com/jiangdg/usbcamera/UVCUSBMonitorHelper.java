/*
 * Stand-in for the UVC camera library's USB monitor (the library is not served by any registry
 * here). It works through Android's UsbManager, so plugging, unplugging and permission are real
 * events; a camera is a device with a video-class interface. It keeps the attached cameras in a
 * UsbIdMap, each granted control block in a UsbControlBlockMap, and records each connected
 * camera's vid/pid through UsbDBManager.
 */
package com.jiangdg.usbcamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.renvenix.container.UsbControlBlockMap;
import com.renvenix.container.UsbIdMap;
import com.renvenix.database.UsbDBManager;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.USBMonitor.UsbId;

import java.util.ArrayList;
import java.util.List;

public class UVCUSBMonitorHelper {
    private static final String ACTION_USB_PERMISSION = "com.jiangdg.usbcamera.USB_PERMISSION";

    private static UVCUSBMonitorHelper mHelper;

    private Context mContext;
    private UsbManager mUsbManager;
    private UVCCameraHelper.OnMyDevConnectListener mListener;
    private final UsbIdMap mUsbIdMap = new UsbIdMap();
    private UsbControlBlockMap mUsbControlBlockMap;
    private UsbDBManager mUsbDBManager;
    private boolean isRegistered;

    public static synchronized UVCUSBMonitorHelper getInstance() {
        if (mHelper == null) {
            mHelper = new UVCUSBMonitorHelper();
        }
        return mHelper;
    }

    public void initUSBMonitor(Context context, UVCCameraHelper.OnMyDevConnectListener listener) {
        // A screen that starts while another holds the monitor takes it over.
        unregisterUSB();
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbControlBlockMap = new UsbControlBlockMap(context);
        mUsbDBManager = new UsbDBManager(context);
    }

    public void registerUSB() {
        if (mContext != null && !isRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(mUsbReceiver, filter);
            isRegistered = true;
        }
    }

    public void unregisterUSB() {
        if (isRegistered) {
            mContext.unregisterReceiver(mUsbReceiver);
            isRegistered = false;
        }
    }

    public void release() {
        if (mUsbControlBlockMap != null) {
            mUsbControlBlockMap.deleteAllUsbControlBlock();
        }
        mUsbIdMap.deleteAllUsbId();
    }

    /**
     * One camera goes to onAttachDev, several to onMultipleDeviceSelect, none to a failed
     * onConnectDev.
     */
    public void selectUVCUsbDevice() {
        if (mListener == null) {
            return;
        }
        List<UsbDevice> devices = getNewUsbDeviceList();
        mUsbIdMap.addDeviceList(devices);
        if (devices.size() == 1) {
            mListener.onAttachDev(devices.get(0));
        } else if (devices.size() > 1) {
            mListener.onMultipleDeviceSelect(devices);
        } else {
            mListener.onConnectDev(null, null, false);
        }
    }

    public void requestPermission(UsbDevice device) {
        if (mUsbManager == null) {
            return;
        }
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    public int getNewUsbDeviceCount() {
        return getNewUsbDeviceList().size();
    }

    public List<UsbDevice> getNewUsbDeviceList() {
        List<UsbDevice> cameras = new ArrayList<>();
        if (mUsbManager != null) {
            for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                if (isCamera(device)) {
                    cameras.add(device);
                }
            }
        }
        return cameras;
    }

    private static boolean isCamera(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private void connect(UsbDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            mListener.onConnectDev(device, null, false);
            return;
        }
        String key = UsbId.usbidConvertToKeyString(device);
        // The map leaves closing a replaced block to its caller.
        mUsbControlBlockMap.removeUsbControlBlock(key);
        UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
        mUsbControlBlockMap.setUsbControlBlock(key, ctrlBlock);
        // One row per camera model: an earlier record of it is replaced.
        UsbId usbId = new UsbId(device.getVendorId(), device.getProductId());
        mUsbDBManager.deleteUsbControlBlockItem(usbId);
        mUsbDBManager.addUsbControlBlockItem(usbId);
        mListener.onConnectDev(device, ctrlBlock, true);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isCamera(device)) {
                return;
            }
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onConnectDev(device, null, false);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mUsbIdMap.addDeviceList(getNewUsbDeviceList());
                mListener.onAttachDev(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                String key = UsbId.usbidConvertToKeyString(device);
                mUsbIdMap.removeUsbId(key);
                mListener.onDettachDev(device);
                mListener.onDisConnectDev(device, mUsbControlBlockMap.getUsbControlBlock(key));
                mUsbControlBlockMap.removeUsbControlBlock(key);
            }
        }
    };
}

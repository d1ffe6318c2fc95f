/*
 * Caches the vendor and product id pairs of USB devices in a concurrent map keyed by a string id.
 * addDeviceList replaces the whole cache from a device list, building each key with
 * UsbId.usbidConvertToKeyString. The other methods get, put, remove, count, clear or dump entries
 * directly on the map.
 */
package com.renvenix.container;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor.UsbId;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: VID/PID容器映射表类（用于UVC缓存）
 */
public class UsbIdMap {

    private final static  String TAG = UsbIdMap.class.getSimpleName();

    private ConcurrentHashMap<String, UsbId> mUsbIdMap;

    public UsbIdMap() {
        mUsbIdMap = new ConcurrentHashMap<String, UsbId>();
    }

    public UsbId getUsbId(String usbid) {
        return mUsbIdMap.get(usbid);
    }

    public void setUsbId(String usbid, UsbId usbId) {
        mUsbIdMap.put(usbid, usbId);
    }

    public void removeUsbId(String usbid) {
        mUsbIdMap.remove(usbid);
    }
    /**
     *  获取Map容器总item数目
     */
    public int getUsbIdMapCount() {

        return mUsbIdMap.size();
    }

    /**
     * Clears first, so the map ends up holding only this list, and devices that yield the same key
     * leave just the last one. Only this method takes the object lock; the other methods use the
     * map without it, so they can see it empty or part-filled during a rebuild.
     */
    public synchronized void addDeviceList(List<UsbDevice> deviceList) {

        mUsbIdMap.clear();
        for (UsbDevice usbDevice : deviceList) {
            mUsbIdMap.put(UsbId.usbidConvertToKeyString(usbDevice), new UsbId(usbDevice.getVendorId(), usbDevice.getProductId()));
        }

    }

    @Override
    public String toString() {
        return "UsbIdMap{" + dumpAllUsbId() + "}";
    }

    public void deleteAllUsbId() {
         mUsbIdMap.clear();
    }

    public String dumpAllUsbId() {
        StringBuilder sb = null;
        String result = null;

        try {
            sb = new StringBuilder();

            Collection<UsbId> usbIdList = mUsbIdMap.values();
            UsbId temp;
            for (Iterator<UsbId> usbIdIterator = usbIdList.iterator(); usbIdIterator.hasNext(); ) {
                temp = usbIdIterator.next();
                // Appends vid=..,pid=.., per entry in the map's iteration order; an empty cache
                // gives an empty string.
                sb.append(String.format("vid=%d,pid=%d,", temp.getVid(), temp.getPid()));
            }

            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }

        return result;
    }
}

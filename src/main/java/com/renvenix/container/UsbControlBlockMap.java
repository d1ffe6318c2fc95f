/*
 * Holds the UsbControlBlock of each opened USB connection in a ConcurrentHashMap keyed by a
 * caller-chosen string id. setUsbControlBlock stores blocks and getUsbControlBlock looks them up.
 * removeUsbControlBlock and deleteAllUsbControlBlock close each block before dropping it from the
 * map. toString lists every held block's device name, vendor id and product id.
 */
package com.renvenix.container;

import android.content.Context;

import com.serenegiant.usb.USBMonitor.UsbControlBlock;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: USB连接成功后的UsbControlBlock Map容器类
 */
public class UsbControlBlockMap {

    private final static  String TAG = UsbControlBlockMap.class.getSimpleName();

    /**
     * Concurrent map from string id to control block, so get and put need no outside lock; a
     * second put under the same id replaces the earlier block without closing it.
     */
    private ConcurrentHashMap<String, UsbControlBlock> mUsbControlBlockMap;

    public UsbControlBlockMap(Context context) {
        mUsbControlBlockMap = new ConcurrentHashMap<String, UsbControlBlock>();
    }

    public UsbControlBlock getUsbControlBlock(String usbid) {
        return mUsbControlBlockMap.get(usbid);
    }

    public void setUsbControlBlock(String usbid, UsbControlBlock usbControlBlock) {
        mUsbControlBlockMap.put(usbid, usbControlBlock);
    }

    /**
     * Closes the block before removing the entry; an unknown id finds null, skips the close, and
     * the remove then does nothing.
     */
    public void removeUsbControlBlock(String usbid) {
        UsbControlBlock usbControlBlock = mUsbControlBlockMap.get(usbid);
        if (usbControlBlock != null) {
            usbControlBlock.close();
        }
        mUsbControlBlockMap.remove(usbid);
    }

    public void deleteAllUsbControlBlock() {
        Collection<UsbControlBlock> usbControlBlockList = null;

        try {
            usbControlBlockList = mUsbControlBlockMap.values();
            UsbControlBlock temp;
            // Walks the live values view; an exception from any close jumps to the catch, and the
            // map is then left uncleared.
            for (Iterator<UsbControlBlock> usbControlBlockIterator = usbControlBlockList.iterator(); usbControlBlockIterator.hasNext(); ) {
                temp = usbControlBlockIterator.next();
                if (temp != null) {
                    temp.close();
                }
            }

            // Reached only when every close returned normally.
            mUsbControlBlockMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     *  获取Map容器总item数目
     */
    public int getUsbControlBlockMapCount() {

        return mUsbControlBlockMap.size();
    }

    @Override
    public String toString() {
        return "UsbControlBlockMap{" + dumpAllUsbControlBlock() + "}";
    }

    private String dumpAllUsbControlBlock() {
        StringBuilder sb = null;
        String result = null;

        try {
            sb = new StringBuilder();

            Collection<UsbControlBlock> usbControlBlockList = mUsbControlBlockMap.values();
            UsbControlBlock temp;
            for (Iterator<UsbControlBlock> usbControlBlockIterator = usbControlBlockList.iterator(); usbControlBlockIterator.hasNext(); ) {
                temp = usbControlBlockIterator.next();
                // Each entry appends text such as id= <name>,vid=1,pid=2, with a trailing comma,
                // so an empty map yields an empty string.
                sb.append(String.format("id= %s,vid=%d,pid=%d,", temp.getDeviceName(), temp.getVenderId(), temp.getProductId()));
            }

            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the exception message, which may be null, becomes the dump text.
            result = e.getMessage();
        }

        return result;
    }

}

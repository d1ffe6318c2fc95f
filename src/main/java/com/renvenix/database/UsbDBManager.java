/*
 * Stores and reads back USB vendor and product id pairs in the database opened through
 * UsbDBHelper. The database sits in a fixed external-storage directory, which the constructor
 * creates when it is absent. Each public method opens the database itself, runs one count, query,
 * delete or insert, and closes the cursor and database in a finally block through close. Failures
 * are caught and printed, and the method then returns 0, an empty list or -1 instead of throwing.
 */
package com.renvenix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.serenegiant.usb.USBMonitor.UsbId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UsbDBManager {

    // 数据库应该文件存储路径
    private static final String USB_DATABASE_DIRECTORY = "/sdcard/renvenix/usbdata/";

    /**
     * Logging使用的TAG
     */
    private final static String TAG = UsbDBManager.class.getSimpleName();

    private final Context mContext;
    private final String mPath;
    private UsbDBHelper mUsbDBHelper;

    public UsbDBManager(final Context context) {
        mContext = context;
        // 判断目录是否存在，没有创建它
        File file = new File(USB_DATABASE_DIRECTORY);
        if (!file.exists()) {
            // Also creates missing parent directories; the boolean result of mkdirs is ignored.
            file.mkdirs();
        }
        this.mPath = USB_DATABASE_DIRECTORY;
        this.mUsbDBHelper = new UsbDBHelper(mContext, mPath);
    }

    /**
     * 获取USB连接设备vid/pid条目
     */
    public int getUsbControlBlockItemsCount() {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        int count = 0;
        try {
            database = mUsbDBHelper.getReadableDatabase();

            // COUNT(1) over the whole table always produces exactly one row, so moveToFirst and
            // getInt(0) read the row count.
            cursor = database.query(
                    UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    new String[]{"COUNT(1)"},
                    null,
                    null,
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            count = cursor.getInt(0);
            Log.d(TAG, "get UsbControlBlock devices count:" + count);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unopenable database, reports zero items, which
            // hasUsbControlBlockItems then reads as empty.
            count = 0;
        } finally {
            close(cursor, database);
        }

        return count;
    }

    /**
     * 获取USB连接设备vid/pid条目是否是空
     */
    public boolean hasUsbControlBlockItems() {
        int count = getUsbControlBlockItemsCount();
        return (count > 0);
    }

    /**
     * 从数据库中把USB连接设备vid/pid重建成list
     */
    public List<UsbId> buildUsbControlBlockItems() {
        List<UsbId> list = new ArrayList<UsbId>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = mUsbDBHelper.getReadableDatabase();

            cursor = database.query(
                    UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    UsbDBHelper.TABLE_USB_CONTROL_BLOCK_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            // Reads by position: index 0 is vid and index 1 is pid because the query passes
            // TABLE_USB_CONTROL_BLOCK_COLUMNS in that order.
            while (cursor.moveToNext()) {
                int vid = cursor.getInt(0);
                int pid = cursor.getInt(1);

                list.add(new UsbId(vid, pid));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failure midway drops rows already read, so callers get either the whole table or
            // an empty list.
            list.clear();
        } finally {
            close(cursor, database);
        }

        return list;
    }

    /**
     * 删除缓存USB连接设备vid/pid项
     */
    public int deleteUsbControlBlockItem(UsbId usbId) {
        int effectRows = -1;
        SQLiteDatabase database = null;

        try {
            database = mUsbDBHelper.getWritableDatabase();
            // The condition is formatted from two ints, so vid 1 and pid 2 give vid=1 and pid=2,
            // and every matching row goes at once, duplicates included. Returns the deleted row
            // count, 0 when none matched, or -1 after an exception.
            effectRows = database.delete(UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    String.format(" vid=%d and pid=%d ", usbId.getVid(), usbId.getPid()),
                    null);
            Log.d(TAG, String.format("delete current UsbControlBlock record vid=%d,pid=%d, effectRows=%d",
                    usbId.getVid(), usbId.getPid(), effectRows));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(null, database);
        }

        return effectRows;
    }

    /**
     * 新增那些有USB连接设备vid/pid项
     */
    public long addUsbControlBlockItem(UsbId usbId) {
        long id = -1;
        ContentValues values = new ContentValues();
        values.put("vid", usbId.getVid());
        values.put("pid", usbId.getPid());
        SQLiteDatabase database = null;

        try {
            database = mUsbDBHelper.getWritableDatabase();
            // With no unique constraint on the table, CONFLICT_IGNORE has nothing to ignore, and
            // each call adds a row; the result is the new row id, or -1 from a failed insert or an
            // exception.
            id = database.insertWithOnConflict(UsbDBHelper.TABLE_USB_CONTROL_BLOCK, null, values, SQLiteDatabase
                    .CONFLICT_IGNORE);
            Log.d(TAG, String.format("insert current UsbControlBlock record vid=%d,pid=%d, new Row id=%d",
                    usbId.getVid(), usbId.getPid(), id));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(null, database);
        }

        return id;
    }

    /**
     * Either argument may be null; the cursor is closed before the database it came from.
     */
    private static void close(Cursor cursor, SQLiteDatabase database) {

        if (cursor != null) {
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
    }

}

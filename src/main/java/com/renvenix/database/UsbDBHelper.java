/*
 * Opens the database that remembers USB vendor and product ids. The superclass gets a
 * SQLiteContext built from the caller's context and a directory path instead of the raw context.
 * On first open, onCreate makes the single table with integer vid and pid columns.
 */
package com.renvenix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class UsbDBHelper extends SQLiteOpenHelper {

    /**
     * Logging使用的TAG
     */
    private static final String TAG = SQLiteOpenHelper.class.getSimpleName();

    /**
     * 数据库名称
     */
    private static final String DB_NAME = "usb_database.db";

    /**
     * 数据库版本号
     */
    private static final int DB_VERSION = 1;

    /**
     * USB连接设备VID/PID表
     */
    static final String TABLE_USB_CONTROL_BLOCK = "usb_control_block";
    static final String TABLE_USB_CONTROL_BLOCK_VID_COL = "vid";
    static final String TABLE_USB_CONTROL_BLOCK_PID_COL = "pid";

    /**
     * Column order used by queries; readers take index 0 as vid and index 1 as pid.
     */
    static final String[] TABLE_USB_CONTROL_BLOCK_COLUMNS = new String[]{
            TABLE_USB_CONTROL_BLOCK_VID_COL,
            TABLE_USB_CONTROL_BLOCK_PID_COL
    };

    UsbDBHelper(final Context context, final String packagePath) {
        super(new SQLiteContext(context, packagePath), DB_NAME, null, DB_VERSION);
        Log.d(TAG, "newVersion:" + DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        createUsbControlBlockTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {

    }

    /**
     * 创建USB连接设备VID/PID表
     */
    private void createUsbControlBlockTable(final SQLiteDatabase database) {

        // The table declares no primary key or unique constraint, so an equal vid and pid pair can
        // be stored more than once.
        String create_usb_control_block = "CREATE TABLE " + TABLE_USB_CONTROL_BLOCK + " ("
                + TABLE_USB_CONTROL_BLOCK_VID_COL + "   INTEGER, "
                + TABLE_USB_CONTROL_BLOCK_PID_COL + "   INTEGER "
                + ");";

        database.execSQL(create_usb_control_block);
    }
}

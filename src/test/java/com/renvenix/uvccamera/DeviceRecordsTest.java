/*
 * Checks three stores: the vid/pid records kept in a database file on external storage, the cache
 * of attached devices keyed by string, and the map of control blocks. The database tests delete
 * their own two ids first and compare counts with the count taken before, so rows left by other
 * runs do not change the result. One test drops the table to drive every failure path and then
 * deletes the database file. The cache and block tests use devices built by
 * CameraScreenBase.camera.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.renvenix.container.UsbControlBlockMap;
import com.renvenix.container.UsbIdMap;
import com.renvenix.database.UsbDBManager;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.USBMonitor.UsbId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vid/pid records in usb_database.db, the attached-device cache and the control blocks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordsTest {
    /**
     * The database file the manager works on; the tests assert it exists after adding and delete
     * it after the failure test.
     */
    private static final File DATABASE = new File("/sdcard/renvenix/usbdata/usb_database.db");

    private final UsbDBManager records = new UsbDBManager(RuntimeEnvironment.getApplication());

    @Test
    public void usbDatabaseAddsCountsListsAndDeletes() {
        UsbId first = new UsbId(0x0c45, 0x1111);
        UsbId second = new UsbId(0x0c45, 0x2222);
        // Clearing both ids first gives a known starting point, so the two adds raise the count by
        // exactly two.
        records.deleteUsbControlBlockItem(first);
        records.deleteUsbControlBlockItem(second);
        int before = records.getUsbControlBlockItemsCount();
        // Adding returns a positive value on success; deleting returns the number of rows removed,
        // 1 for each id here.
        assertTrue(records.addUsbControlBlockItem(first) > 0);
        assertTrue(records.addUsbControlBlockItem(second) > 0);
        assertTrue(DATABASE.exists());
        assertEquals(before + 2, records.getUsbControlBlockItemsCount());
        assertTrue(records.hasUsbControlBlockItems());
        boolean listed = false;
        for (UsbId id : records.buildUsbControlBlockItems()) {
            // The or-assignment keeps listed true once any row matches the second id.
            listed |= id.getVid() == 0x0c45 && id.getPid() == 0x2222;
        }
        assertTrue(listed);
        assertEquals(1, records.deleteUsbControlBlockItem(first));
        assertEquals(1, records.deleteUsbControlBlockItem(second));
        assertEquals(before, records.getUsbControlBlockItemsCount());
    }

    @Test
    public void usbDatabaseFailuresGiveZeroEmptyOrMinusOne() {
        // Touching the manager first makes sure the file and table exist, so the read-write open
        // below finds them.
        records.getUsbControlBlockItemsCount();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // With the table gone every call fails in SQL; the asserts fix what each turns that into:
        // 0, false, an empty list and -1.
        database.execSQL("DROP TABLE usb_control_block");
        database.close();
        try {
            assertEquals(0, records.getUsbControlBlockItemsCount());
            assertFalse(records.hasUsbControlBlockItems());
            assertTrue(records.buildUsbControlBlockItems().isEmpty());
            assertEquals(-1, records.deleteUsbControlBlockItem(new UsbId(1, 2)));
            assertEquals(-1, records.addUsbControlBlockItem(new UsbId(1, 2)));
        } finally {
            // Deleting the file lets the next run start from a new database and table.
            SQLiteDatabase.deleteDatabase(DATABASE);
        }
    }

    @Test
    public void attachedDeviceCacheReplacesItsContents() {
        UsbIdMap cache = new UsbIdMap();
        cache.setUsbId("unplugged", new UsbId(1, 2));
        // camera(2) appears twice but gives the same key, so the cache ends with two entries, and
        // the earlier "unplugged" entry is gone because the list replaces the contents.
        cache.addDeviceList(Arrays.asList(CameraScreenBase.camera(1), CameraScreenBase.camera(2), CameraScreenBase.camera(2)));
        assertNull(cache.getUsbId("unplugged"));
        assertEquals(2, cache.getUsbIdMapCount());
        String key = UsbId.usbidConvertToKeyString(CameraScreenBase.camera(1));
        assertEquals(0x6301, cache.getUsbId(key).getPid());
        cache.removeUsbId(key);
        // Only camera(2) is left: vid 0x0c45 is 3141 and pid 0x6300 + 2 = 0x6302 is 25346 in
        // decimal.
        assertEquals("UsbIdMap{vid=3141,pid=25346,}", cache.toString());
    }

    @Test
    public void controlBlocksAreClosedWhenRemoved() {
        final List<String> closed = new ArrayList<>();
        UsbControlBlockMap blocks = new UsbControlBlockMap(RuntimeEnvironment.getApplication());
        for (int n = 1; n <= 3; n++) {
            // The subclass records its device name instead of running the block's own close, so
            // each close can be counted.
            blocks.setUsbControlBlock("camera" + n, new UsbControlBlock(CameraScreenBase.camera(n), null) {
                @Override
                public void close() {
                    closed.add(getDeviceName());
                }
            });
        }
        blocks.removeUsbControlBlock("camera1");
        // Removing an unknown key closes nothing; only camera1's block has been closed.
        blocks.removeUsbControlBlock("not plugged");
        assertEquals(Arrays.asList("/dev/bus/usb/001/001"), closed);
        assertEquals(2, blocks.getUsbControlBlockMapCount());
        assertTrue(blocks.toString().contains("id= /dev/bus/usb/001/002,vid=3141,pid=25346,"));
        // Deleting everything closes the two remaining blocks, three closes in all, and empties
        // the map.
        blocks.deleteAllUsbControlBlock();
        assertEquals(3, closed.size());
        assertEquals(0, blocks.getUsbControlBlockMapCount());
    }
}

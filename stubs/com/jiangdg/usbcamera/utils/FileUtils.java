/*
 * Stand-in for the UVC camera library's file helper (the library is not served by any registry
 * here): one output file kept open between createfile and releaseFile.
 */
package com.jiangdg.usbcamera.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    private static BufferedOutputStream outputStream;

    public static synchronized void createfile(String path) {
        releaseFile();
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void releaseFile() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
    }
}

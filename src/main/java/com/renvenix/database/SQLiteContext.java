/*
 * Context handed to SQLiteOpenHelper so that its database file is kept in the given directory
 * instead of the app's own database folder.
 */
package com.renvenix.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class SQLiteContext extends ContextWrapper {

    private final String mDirectory;

    SQLiteContext(Context base, String directory) {
        super(base);
        mDirectory = directory;
    }

    @Override
    public File getDatabasePath(String name) {
        return new File(mDirectory, name);
    }

    // Android below 9 opens the helper's database through this method rather than by its path.
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}

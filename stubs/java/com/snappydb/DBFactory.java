// Stand-in for SnappyDB's com.snappydb.DBFactory: opens the file-backed stand-in store kept in the folder
// <files dir>/<name>, as the real one keeps its LevelDB there.
package com.snappydb;

import android.content.Context;

import com.snappydb.internal.DBImpl;

import java.io.File;

public class DBFactory {
    private DBFactory() {
    }

    public static DB open(Context ctx, String dbName) throws SnappydbException {
        return new DBImpl(new File(ctx.getFilesDir(), dbName));
    }
}

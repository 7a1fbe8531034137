/*
 * Keeps a SQLite table of downloaded files and shares it through one process-wide instance. Rows
 * are only inserted or deleted, never updated, so one video and type can hold several paths.
 * getPath takes the newest of them, and isDownloaded and getFlag build on it, while getPaths and
 * remove act on every type of a video at once. Both queries close their cursor in a finally.
 */
package com.renlario.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite record of finished downloads: one row per file, keyed by video id and type (0 audio,
 * 1 video).
 */
public class DownloadStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    private static DownloadStore instance;

    private DownloadStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * One instance per process, built on the application context.
     */
    public static synchronized DownloadStore getInstance(Context context) {
        if (instance == null) {
            // Built on the application context so the singleton does not hold on to an Activity.
            instance = new DownloadStore(context.getApplicationContext());
        }
        return instance;
    }

    public static DownloadStore get(Context context) {
        return getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so the same video and type may be inserted again,
        // and getPath settles this by taking the latest row.
        db.execSQL("CREATE TABLE downloads (video_id TEXT NOT NULL, path TEXT NOT NULL, title TEXT, type INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Flag 0: downloaded as audio. Flag 1 (favorite): nothing stores favourites, so always false.
     */
    public boolean getFlag(String videoId, int flag) {
        // Any flag other than 0 gives false. For example, getFlag(id, 1) is false even when the
        // audio file exists.
        return flag == 0 && isDownloaded(videoId, 0);
    }

    public boolean isDownloaded(String videoId, int type) {
        return getPath(videoId, type) != null;
    }

    public void addDownload(String videoId, String path, String title, int type) {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("path", path);
        values.put("title", title);
        values.put("type", type);
        getWritableDatabase().insert("downloads", null, values);
    }

    /**
     * The latest path recorded for this video and type, or null.
     */
    public String getPath(String videoId, int type) {
        // A null id returns null without running a query.
        if (videoId == null) {
            return null;
        }
        // Highest rowid first, so among several rows for the same video and type the one inserted
        // last is returned.
        Cursor c = getReadableDatabase().rawQuery("SELECT path FROM downloads WHERE video_id = ? AND type = ? ORDER BY rowid DESC LIMIT 1",
                new String[]{videoId, String.valueOf(type)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Every path recorded for this video, of any type.
     */
    public List<String> getPaths(String videoId) {
        List<String> paths = new ArrayList<>();
        // There is no type filter, so audio and video rows both come back, and an id with no rows
        // gives an empty list.
        Cursor c = getReadableDatabase().rawQuery("SELECT path FROM downloads WHERE video_id = ?", new String[]{videoId});
        try {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return paths;
    }

    public void remove(String videoId) {
        // Deletes the rows of all types for the video, while the files on disk are left for the
        // caller to remove.
        getWritableDatabase().delete("downloads", "video_id = ?", new String[]{videoId});
    }
}

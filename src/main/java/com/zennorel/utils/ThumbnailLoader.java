/*
 * Holds the thumbnail cache and its insertion-order key list, which ThumbnailHandler fills under
 * the recentKeys lock, and looks up the media-store image ids that ThumbnailTask turns into
 * thumbnails.
 */
package com.zennorel.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Handles loading and caching of thumbnails.
 */
public final class ThumbnailLoader {
    Activity activity;
    public Map<String, Bitmap> cache;
    LinkedList<String> recentKeys;

    public ThumbnailLoader(Activity context) {
        this.cache = new HashMap<>();
        this.recentKeys = new LinkedList<>();
        this.activity = context;
    }

    /**
     * Queries the external images table for the row whose DATA column equals path and returns its
     * _ID. Returns null when no row matches or the query fails. The cursor is closed either way,
     * and the close is guarded because the cursor is null if the query threw.
     */
    final Long getMediaId(String path) {
        Cursor cursor = null;
        try {
            final String[] projection = new String[] { MediaStore.Files.FileColumns._ID };
            String[] selection = new String[] { path };
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Images.ImageColumns.DATA + "=?", selection, null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Throwable t) {
            Log.e("foo", t.getMessage() != null ? t.getMessage() : t.getClass().toString());
        } finally {
            try {
                cursor.close();
            } catch (Exception ignore) {}
        }
        return null;
    }

    public static final class ThumbnailResult {
        public Bitmap bitmap;
        public String path;
    }
}

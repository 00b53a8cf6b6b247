/*
 * Worker thread that turns a file path into a micro-size thumbnail from the media store. It posts
 * the thumbnail, paired with its path, to a Handler as a message with what 1 for ThumbnailHandler
 * to apply.
 */
package com.zennorel.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

/**
 * Background thread for getting thumbnails.
 */
public final class ThumbnailTask extends Thread {
    final Handler handler;
    final String path;
    final ThumbnailLoader loader;

    public ThumbnailTask(ThumbnailLoader loader, String path, Handler handler) {
        this.loader = loader;
        this.path = path;
        this.handler = handler;
    }

    public void run() {
        try {
            Long id = this.loader.getMediaId(this.path);
            Bitmap result = null;
            if (id != null) {
                result = MediaStore.Images.Thumbnails.getThumbnail(
                        this.loader.activity.getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            // Nothing is sent when the path has no media id or no thumbnail exists, and any error
            // is swallowed the same way, so the receiver gets no message.
            if (result != null) {
                ThumbnailLoader.ThumbnailResult thumbnailResult = new ThumbnailLoader.ThumbnailResult();
                thumbnailResult.bitmap = result;
                thumbnailResult.path = this.path;
                Message msg = this.handler.obtainMessage(1, thumbnailResult);
                this.handler.sendMessage(msg);
            }
        } catch (Throwable caught) {
            // suppress
        }
    }
}

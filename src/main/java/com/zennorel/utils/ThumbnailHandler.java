/*
 * Receives thumbnail results on the handler's thread, shows each one in its ImageView and stores
 * it in the loader's cache.
 */
package com.zennorel.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * Handles thumbnail messages.
 */
public final class ThumbnailHandler extends Handler {
    final ImageView view;
    final ThumbnailLoader loader;

    public ThumbnailHandler(ThumbnailLoader loader, ImageView view) {
        this.loader = loader;
        this.view = view;
    }

    public void handleMessage(Message message) {
        ThumbnailLoader.ThumbnailResult result = (ThumbnailLoader.ThumbnailResult)message.obj;
        // The view's tag holds the path it now shows; a result for another path is dropped and not
        // cached.
        if (result.path.equals(this.view.getTag().toString())) {
            this.view.setImageBitmap(result.bitmap);
            this.view.invalidate();
            synchronized (this.loader.recentKeys) {
                // Past 60 entries, the oldest recorded key is evicted first.
                if (this.loader.cache.size() > 60) {
                    this.loader.cache.remove(this.loader.recentKeys.removeFirst());
                }
                this.loader.cache.put(result.path, result.bitmap);
                this.loader.recentKeys.add(result.path);
            }
        }
    }
}

/*
 * Feeds a list of paths to the platform media scanner one at a time. The connect callback scans
 * the first path, each completion scans the next, and after the last path the connection is
 * closed; an empty list disconnects at once.
 */
package com.zennorel.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanner
implements MediaScannerConnection.MediaScannerConnectionClient {

    int index;
    MediaScannerConnection connection;
    final String[] paths;

    MediaScanner(final String[] paths) {
        this.paths = paths;
    }

    public final void onMediaScannerConnected() {
        this.scanNextFile();
    }

    public final void onScanCompleted(final String path, final Uri uri) {
        this.scanNextFile();
    }

    private void scanNextFile() {
        if (this.index >= this.paths.length) {
            this.connection.disconnect();
        } else {
            this.connection.scanFile(this.paths[this.index], null);
            this.index++;
        }
    }
}

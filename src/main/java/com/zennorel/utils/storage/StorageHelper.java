package com.zennorel.utils.storage;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.zennorel.explorer.AndroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes on the SD card through the storage-access tree that the user granted.
 */
public final class StorageHelper {
    /**
     * DocumentFile.fromTreeUri needs API 21, so below Lollipop no storage-access tree can be used.
     */
    public static final boolean documentFilesSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private final AndroidApp app;

    public StorageHelper(AndroidApp app) {
        this.app = app;
    }

    public static boolean isOnSdCard(File file) {
        return sdCardRoot(file) != null;
    }

    /**
     * The top-most folder above the file that lies on removable storage, or null.
     */
    private static File sdCardRoot(File file) {
        File root = null;
        // Every ancestor up to the file-system root is tried and the last hit is kept, so the
        // result is the top-most removable folder, /storage/card rather than /storage/card/Music.
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            // isExternalStorageRemovable throws IllegalArgumentException for a path on no storage
            // volume, such as / itself; such ancestors are passed over.
            try {
                if (Environment.isExternalStorageRemovable(f)) {
                    root = f;
                }
            } catch (IllegalArgumentException notOnAVolume) {
                // above the volumes
            }
        }
        return root;
    }

    public boolean copyFile(File src, File dest) {
        DocumentFile target = getDocumentFile(dest, false);
        if (target == null) {
            return false;
        }
        // Mode "wt" truncates the target, so a longer old file leaves no tail after the new
        // content.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = app.getContentResolver().openOutputStream(target.getUri(), "wt")) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a provider's RuntimeException, gives false; a partly written
            // target is left where it is.
            return false;
        }
    }

    public boolean deleteFile(File file) {
        // Looked up without create, so deleting a missing path makes no folders and gives false.
        DocumentFile document = getDocumentFile(file, file.isDirectory(), false);
        return document != null && document.delete();
    }

    public boolean renameFile(File src, File dest) {
        // DocumentFile.renameTo only changes the name in place, so a rename into another folder is
        // refused.
        if (!src.getAbsoluteFile().getParentFile().equals(dest.getAbsoluteFile().getParentFile())) {
            return false;
        }
        DocumentFile document = getDocumentFile(src, src.isDirectory(), false);
        return document != null && document.renameTo(dest.getName());
    }

    /**
     * Walks from the granted tree down to the file, creating the folders on the way and, unless
     * it is a folder, the file itself. Null without a granted tree or off the card.
     */
    public DocumentFile getDocumentFile(File file, boolean isDirectory) {
        return getDocumentFile(file, isDirectory, true);
    }

    /**
     * Without create, only looks the file up: null where a part of its path is not found.
     */
    private DocumentFile getDocumentFile(File file, boolean isDirectory, boolean create) {
        File root = sdCardRoot(file);
        Uri tree = app.getStorageUri();
        if (root == null || tree == null) {
            return null;
        }
        // The granted tree is taken as the card's root folder; the path parts below are resolved
        // from it.
        DocumentFile document = DocumentFile.fromTreeUri(app, tree);
        // Path below the card root: root /storage/card and file /storage/card/Music/a.mp3 give
        // ["", "Music", "a.mp3"]. The leading empty part is skipped; the root itself gives [""],
        // so the tree root is returned.
        String[] parts = file.getAbsolutePath().substring(root.getAbsolutePath().length()).split("/");
        // document turns null once a part is not found without create, or its creation fails; the
        // loop then stops and null is returned.
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(parts[i]);
            if (next == null && create) {
                // Every part before the last is a folder; the last is a file only when isDirectory
                // is false.
                next = isDirectory || i < parts.length - 1
                        ? document.createDirectory(parts[i])
                        : document.createFile("application/octet-stream", parts[i]);
            }
            document = next;
        }
        return document;
    }
}

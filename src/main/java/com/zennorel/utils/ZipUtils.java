/*
 * Writes a file or a whole directory tree into a ZipOutputStream that the caller owns, recursing
 * into subdirectories, and stops early when ExplorerActivity.cancelled is set.
 */
package com.zennorel.utils;

import com.zennorel.explorer.ExplorerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip file utilities.
 */
public final class ZipUtils {

    public static boolean addToZip(ZipOutputStream zos, File file, String fullPath) throws IOException {
        if (!file.isDirectory()) {
            final int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            try (FileInputStream fis = new FileInputStream(file)) {
                // The entry name is the absolute path with its first fullPath.length() characters
                // removed, e.g. fullPath "/sdcard/" and "/sdcard/docs/a.txt" give "docs/a.txt".
                String entryName = file.getAbsolutePath().substring(fullPath.length());
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                int count;
                while ((count = fis.read(buffer)) > 0) {
                    // check cancel
                    if (ExplorerActivity.cancelled) {
                        // Cancel is checked per 8 KB chunk; the open entry is closed, and false
                        // passes up through every recursive call.
                        zos.closeEntry();
                        return false;
                    }
                    zos.write(buffer, 0, count);
                }
                zos.closeEntry();
            }
        } else {
            File[] listing = file.listFiles();
            // An empty or unlistable directory still gets an entry, named with a trailing slash,
            // so it appears in the archive.
            if (listing == null || listing.length == 0) {
                String entryName = file.getAbsolutePath().substring(fullPath.length());
                zos.putNextEntry(new ZipEntry(entryName + "/"));
                zos.closeEntry();
            } else {
                for (File child : listing) {
                    if (!addToZip(zos, child, fullPath)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}

/*
 * Static helpers for a file browser: size and name formatting, zip, rar and gzip extraction,
 * media-file discovery and media-store updates, plus a few UI helpers. The extractors report to a
 * Handler, sending what 1 with a "fileName" for each entry and what 2 when a target file already
 * exists. After sending what 2 they block on ExplorerActivity.overwriteLock until notified, then
 * read ExplorerActivity.overwriteChoice. They also poll ExplorerActivity.cancelled and return
 * false when it is set. Files found by findMediaFiles feed scanMediaFiles or deleteMediaEntries.
 */
package com.zennorel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.explorer.AndroidApp;
import com.zennorel.explorer.ExplorerActivity;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utilities for file handling.
 */
public final class FileUtils {

    /**
     * Two fixed decimals with at least one integer digit, e.g. 1.5 is shown as 1.50; formatSize
     * uses it.
     */
    public static final DecimalFormat sizeFormat;
    public static final DateFormat dateTimeFormat;
    public static final DateFormat shortDateFormat;
    /**
     * Lower-case extensions with their leading dot, compared against the extension that
     * findMediaFiles cuts from file names.
     */
    public static final List<String> mediaExtensions;

    private static final Random random;

    static {
        sizeFormat = new DecimalFormat("#0.00");
        dateTimeFormat = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT);
        shortDateFormat = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.MEDIUM,
                SimpleDateFormat.MEDIUM);
        mediaExtensions = new ArrayList<>();

        // audio
        mediaExtensions.add(".mp3");
        mediaExtensions.add(".ogg");
        mediaExtensions.add(".wma");
        // audio and video
        mediaExtensions.add(".mp4");
        mediaExtensions.add(".m4a");
        mediaExtensions.add(".m4b");
        mediaExtensions.add(".m4p");
        mediaExtensions.add(".mpc");
        mediaExtensions.add(".mp+");
        mediaExtensions.add(".ape");
        mediaExtensions.add(".flac");
        mediaExtensions.add(".mp+");
        mediaExtensions.add(".mpg");
        mediaExtensions.add(".mpeg");
        mediaExtensions.add(".divx");
        mediaExtensions.add(".wmv");
        mediaExtensions.add(".avi");
        // pictures
        mediaExtensions.add(".png");
        mediaExtensions.add(".gif");
        mediaExtensions.add(".jpg");
        mediaExtensions.add(".jpeg");

        random = new Random();
    }

    /**
     * Divides by 1024 while the value is above 1024, up to GB. Sizes up to 1024 stay whole bytes,
     * so 1024 gives "1024 B" while 1536 gives 1.5 KB, shown as "1.50 KB". GB is the largest unit,
     * so 2 TB becomes "2048.00 GB". Negative sizes come back as plain bytes.
     */
    public static String formatSize(long size) {
        if (size <= 1024) {
            return size + " B";
        }
        double result = size;
        String unit = " B";
        if (result > 1024) {
            result /= 1024.0d;
            unit = " KB";
        }
        if (result > 1024) {
            result /= 1024.0d;
            unit = " MB";
        }
        if (result > 1024) {
            result /= 1024.0d;
            unit = " GB";
        }
        return FileUtils.sizeFormat.format(result) + unit;
    }

    /**
     * Only the parent is canonicalized first, so links higher up the path don't count. The file is
     * a link when resolving its last component still changes the path. E.g. for /sdcard/a pointing
     * to /data/b, canonical /data/b differs from absolute /sdcard/a, so the result is true.
     */
    public static boolean isSymlink(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            file = new File(parent.getCanonicalFile(), file.getName());
        }
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    /**
     * Makes the first occurrence of text inside the view's current text clickable, pointing at
     * url; if text is not found, the view is left unchanged.
     */
    public static void linkify(final Activity activity, TextView view, String text, final String url) {
        // Get the current text
        CharSequence currentText = view.getText();
        String linkText = currentText.toString();

        URLSpan span = new URLSpan(url) {
            @Override
            public void onClick(View textView) {
                if (url.startsWith("method://") && url.endsWith("processConsent")) {
                    AdView adView = activity.findViewById(R.id.adView);
                    AndroidApp app = (AndroidApp) activity.getApplicationContext();
                    app.requestConsent(adView, true);
                } else {
                    super.onClick(textView);
                }
            }
        };
        // Find the start and end points of the
        // clickable text.
        int start = linkText.indexOf(text, 0);
        int end = start + text.length();
        if (start == -1) return;
        // Spannable text is changed in place; any other text is copied into a SpannableString that
        // replaces the view's text.
        if (currentText instanceof Spannable) {
            ((Spannable) currentText).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(currentText);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }
        // Without LinkMovementMethod the view does not deliver clicks to the span.
        MovementMethod m = view.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Cuts at the last dot, e.g. "a.tar.gz" becomes "a.tar" and ".nomedia" becomes "".
     */
    public static String removeExtension(String str) {
        // Get position of last '.'.
        int pos = str.lastIndexOf('.');

        // If there wasn't any '.' just return the string as is.
        if (pos < 0) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * Returns what follows the last dot, e.g. "a.tar.gz" gives "gz" and "name." gives ""; a name
     * with no dot also gives "".
     */
    public static String getExtension(String str) {
        // Get position of last '.'.
        int pos = str.lastIndexOf('.');

        // If there wasn't any '.' just return blank.
        if (pos < 0) return "";

        return str.substring(pos + 1);
    }

    /**
     * Extracts each entry of zipFile under outputPath and returns true, or returns false if
     * cancelled between entries. An entry whose path leaves outputPath ends the run with the
     * IllegalStateException from resolveSafePath. Try-with-resources closes the streams on every
     * exit.
     */
    public static boolean unzip(File zipFile, String outputPath, Handler h) throws IOException {
        final int BUFFER_SIZE = 8 * 1024;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // check cancel status
                if (ExplorerActivity.cancelled) {
                    return false;
                }

                // send status update to handler
                Message msg = h.obtainMessage(1);
                msg.getData().putString("fileName", entry.getName());
                h.sendMessage(msg);

                // sanity checks, could be a nested .. path
                resolveSafePath(entry.getName(), outputPath);
                if (entry.isDirectory()) {
                    new File(outputPath, entry.getName()).mkdirs();
                } else {
                    final File outputFile = new File(outputPath, entry.getName());
                    if (outputFile.exists()) {
                        // potential overwrite, ask
                        if (ExplorerActivity.overwriteChoice == null
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                            msg = h.obtainMessage(2);
                            msg.getData().putString("fileName", outputFile.getName());
                            h.sendMessage(msg);
                            synchronized (ExplorerActivity.overwriteLock) {
                                try {
                                    ExplorerActivity.overwriteLock.wait();
                                } catch(InterruptedException ignore) {}
                            }
                        }
                        // SKIP and SKIP_ALL leave the existing file untouched and move to the next
                        // entry; any other choice falls through and overwrites it.
                        if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                            continue;
                        }
                    }
                    // Ensure the parent directory exists.
                    outputFile.getParentFile().mkdirs();
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    try (FileOutputStream fos = new FileOutputStream(new File(outputPath, entry.getName()));
                         BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE)) {
                        int count = 0;
                        // read() on ZipInputStream returns -1 at the end of the current entry, not
                        // of the archive, so this loop copies exactly one entry.
                        while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Resolves entryName under outputPath, following ".." and links, and throws
     * IllegalStateException unless the result is outputPath itself or lies inside it. The
     * separator is appended to the prefix so that /sdcard/out2 is not accepted for /sdcard/out.
     * E.g. entry "../x" under /sdcard/out resolves to /sdcard/x and is rejected.
     */
    private static String resolveSafePath(String entryName, String outputPath) throws IOException {
        File intendedDir = new File(outputPath, entryName);
        String canonicalPath = intendedDir.getCanonicalPath();
        String canonicalID = new File(outputPath).getCanonicalPath();
        String prefix = canonicalID.endsWith(File.separator) ? canonicalID : canonicalID + File.separator;
        if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(prefix)) {
            String msg = "File " + entryName + " is outside extraction target directory.";
            throw new IllegalStateException(msg);
        }
        return canonicalPath;
    }

    /**
     * Same flow as unzip, for a rar archive opened through junrar: a cancel check, a progress
     * message, a path check, then either a directory is made or the file is written through
     * extractFile, honouring the overwrite choice.
     */
    public static boolean unrar(File rarFile, String outputPath, Handler h) throws RarException, IOException {
        try (Archive archive = new Archive(new FileVolumeManager(rarFile))) {
            List<FileHeader> headers = archive.getFileHeaders();
            Iterator<FileHeader> iter = headers.iterator();
            while (iter.hasNext()) {
                // check cancel status
                if (ExplorerActivity.cancelled) {
                    return false;
                }

                FileHeader header = iter.next();
                String name = header.getFileNameString();
                // Rar names may use backslashes; turning them into slashes lets File and
                // resolveSafePath treat them as separators, so dir\a.txt becomes dir/a.txt.
                name = name.replace('\\', '/');

                // send status update to handler
                Message msg = h.obtainMessage(1);
                msg.getData().putString("fileName", name);
                h.sendMessage(msg);

                // sanity checks, could be a nested .. path
                resolveSafePath(name, outputPath);
                if (header.isDirectory()) {
                    new File(outputPath, name).mkdirs();
                } else {
                    final File outputFile = new File(outputPath, name);
                    if (outputFile.exists()) {
                        // potential overwrite, ask
                        if (ExplorerActivity.overwriteChoice == null
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                            msg = h.obtainMessage(2);
                            msg.getData().putString("fileName", outputFile.getName());
                            h.sendMessage(msg);
                            synchronized (ExplorerActivity.overwriteLock) {
                                try {
                                    ExplorerActivity.overwriteLock.wait();
                                } catch(InterruptedException ignore) {}
                            }
                        }
                        if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                                || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                            continue;
                        }
                    }
                    // Ensure the parent directory exists.
                    outputFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        archive.extractFile(header, fos);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Decompresses one .gz file into outputDir under its name minus the last extension, e.g.
     * logs.tar.gz becomes logs.tar. Returns false if the user skips an existing target or cancels,
     * and true once the whole stream is written.
     */
    public static boolean gunzip(File gzipFile, String outputDir, Handler h) throws IOException {
        // strip .gz - a .tar.gz file becomes a .tar file
        File outputFile = new File(outputDir, removeExtension(gzipFile.getName()));
        // Checks the gzip file's own name against outputDir, throwing the same
        // IllegalStateException as the archive extractors.
        resolveSafePath(gzipFile.getName(), outputDir);
        if (outputFile.exists()) {
            // potential overwrite, ask
            if (ExplorerActivity.overwriteChoice == null
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                Message msg = h.obtainMessage(2);
                msg.getData().putString("fileName", outputFile.getName());
                h.sendMessage(msg);
                synchronized (ExplorerActivity.overwriteLock) {
                    try {
                        ExplorerActivity.overwriteLock.wait();
                    } catch(InterruptedException ignore) {}
                }
            }
            // With no per-entry loop here, a skip ends the whole call with false.
            if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                return false;
            }
        }
        // Ensure the parent directory exists.
        outputFile.getParentFile().mkdirs();

        try (GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzipFile)));
             OutputStream out = new FileOutputStream(outputFile)) {
            byte[] buf = new byte[8192];
            int len;
            // Cancel is checked per 8 KB chunk, so a large file can stop partway.
            while ((len = gzipIn.read(buf)) != -1) {
                // check cancel status
                if (ExplorerActivity.cancelled) {
                    return false;
                }
                out.write(buf, 0, len);
            }
            return true;
        }
    }

    /**
     * Height in density-independent pixels, e.g. 1920 px at density 3.0 is 640 dp.
     */
    public static float getScreenHeightDp(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels / displaymetrics.density;
    }

    /**
     * Linear search that returns the key of the first entry, in the map's iteration order, whose
     * value equals value, or null when none does. value must not be null, since its equals is
     * called.
     */
    public static <T, E> T findKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Walks directories recursively; a directory that cannot be listed, for example an unreadable
     * one, holds nothing found.
     */
    public static Set<File> findMediaFiles(File... files) {
        final Set<File> result = new HashSet<File>();
        for (File file : files) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    result.addAll(findMediaFiles(children));
                }
            } else {
                if (file.getName().length() > 4) {
                    // The extension runs from the last dot; names of four characters or fewer are
                    // skipped.
                    String extension = file.getName().toLowerCase().substring(Math.max(0, file.getName().lastIndexOf('.')));
                    if (mediaExtensions.contains(extension)) {
                        result.add(file);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hands the absolute paths to a MediaScanner. Its connection must be set before connect(),
     * because the scanner's connected callback uses it to scan the first path. Scanning then goes
     * on asynchronously after this method returns.
     */
    public static void scanMediaFiles(Context context, Set<File> files) {
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        MediaScanner scanner = new MediaScanner(paths.toArray(new String[0]));
        MediaScannerConnection mediaScannerConnection = new MediaScannerConnection(context, scanner);
        scanner.connection = mediaScannerConnection;
        mediaScannerConnection.connect();
    }

    /**
     * For each file, deletes media-store rows whose DATA column equals the file's absolute path.
     * It tries the audio, image and video tables in turn and stops at the first one that deletes
     * exactly one row.
     */
    public static void deleteMediaEntries(Context context, Set<File> files) {
        ContentResolver contentResolver = context.getContentResolver();
        for (File file : files) {
            String[] args = new String[] {file.getAbsolutePath()};
            Uri[] uris = {
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
            for (Uri uri : uris) {
                // The audio DATA constant names the selection column for all three tables.
                int result = contentResolver.delete(uri, MediaStore.Audio.Media.DATA + "=?", args);
                if (result == 1) {
                    break;
                }
            }
        }
    }

    /**
     * nextInt(100) yields 0 to 99, and 20 of those values are below 20, so about one call in five
     * returns true.
     */
    public static boolean shouldShowAd() {
        // chance of enabling if a new random is less than 20
        return random.nextInt(100) < 20;
    }
}

/*
 * Carries out copy, move, rename, delete, listing, size scans and folder creation on the device's
 * own file system through java.io. For paths on an SD card, writes, deletes, renames and folder
 * creation go through the storage helper first when the platform is Lollipop or newer and the app
 * holds a storage URI. When that route is not taken or returns false, the code falls back to plain
 * java.io. Progress and overwrite questions reach the caller's Handler as messages 1 and 2; after
 * sending message 2, the worker thread blocks on ExplorerActivity.overwriteLock and then reads
 * ExplorerActivity.overwriteChoice. The copy counter and the copied-file list build up across
 * calls until getCopyCount and getCopiedFiles hand them out and reset them.
 */
package com.zennorel.explorer;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;

import com.zennorel.utils.FileUtils;
import com.zennorel.utils.Stats;
import com.zennorel.utils.storage.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of basic file system operations of {@link FileOperations}.
 */
public final class LocalFileOperations implements FileOperations {
    /**
     * Supplies the storage URI; while it is null, SD-card paths take the plain java.io route.
     */
    private AndroidApp app;
    /**
     * Counts regular files written by copyFile since the last getCopyCount; skipped files are not
     * counted.
     */
    private int copyCount;
    private StorageHelper storageHelper;
    /**
     * Holds only targets written through the FileChannel route; copies made by the storage helper
     * are not added.
     */
    private List<File> copiedFiles = new ArrayList<>();


    /**
     * Constructor
     *
     * @param app           The android app object
     * @param storageHelper The storage helper
     */
    public LocalFileOperations(AndroidApp app, StorageHelper storageHelper) {
        this.app = app;
        this.storageHelper = storageHelper;
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public final void close() {
    }

    @Override
    public final int getCopyCount() {
        // Reading resets the counter, so a second call straight after returns 0.
        int count = copyCount;
        copyCount = 0;
        return count;
    }

    @Override
    public final List<File> getCopiedFiles() {
        // The list is copied before clearing, so the returned list stays filled after the internal
        // one is emptied.
        List<File> list = new ArrayList<>(copiedFiles);
        copiedFiles.clear();
        return list;
    }

    /**
     * Copies a file or a whole tree into destDirectory and returns false only when the batch was
     * cancelled before this entry. A cancel during recursion makes the deeper calls return false,
     * but those results are ignored and this call still returns true. A folder copied into its own
     * parent takes the first free name: with photos_Copy1 already present, photos becomes
     * photos_Copy2.
     */
    @Override
    public final boolean copyFile(File f1, File destDirectory, Handler callback) throws IOException {
        if (ExplorerActivity.cancelled) {
            return false;
        }
        boolean doit = true;
        File destDir;
        if (f1.isDirectory()) {
            // find the destination directory
            if (destDirectory.getCanonicalFile().equals(f1.getParentFile().getCanonicalFile())) {
                // we're copying to the same folder
                int i = 1;
                do {
                    destDir = new File(destDirectory, f1.getName() + "_Copy" + i);
                    i++;
                } while (destDir.exists());
            } else {
                // simple case: create the destination folder
                destDir = new File(destDirectory, f1.getName());
            }
            // When mkdir fails, for example because the folder already exists, no progress message
            // is sent, but the children are still copied into destDir.
            if (destDir.mkdir()) {
                // success
                Message msg = callback.obtainMessage(1);
                msg.getData().putString("fileName", f1.getName());
                callback.sendMessage(msg);
            }
            // recursively copy all files and directories
            String[] files = f1.list();
            // list returns null when the folder cannot be read, and this aborts the whole copy
            // instead of producing an empty folder.
            if (files == null) {
                throw new IOException("Unable to read folder " + f1 + ".");
            }
            for (String file : files) {
                copyFile(new File(f1, file), destDir, callback);
            }
        } else {// regular file, just copy the file
            // Progress is reported before the overwrite check, so files that are later skipped are
            // announced as well.
            Message msg = callback.obtainMessage(1);
            msg.getData().putString("fileName", f1.getName());
            callback.sendMessage(msg);
            File dest2 = new File(destDirectory, f1.getName());
            // A target that is the same file as the source is passed on to the two-argument
            // copyFile, which gives it a _CopyN name.
            if (dest2.exists()) {
                // check to make sure we're not trying to copy the file in-place
                if (!dest2.getCanonicalPath().equals(f1.getCanonicalPath())) {
                    // The user is asked again when there is no earlier answer or when the answer
                    // was a single OVERWRITE or SKIP; any other stored choice, such as SKIP_ALL,
                    // is reused without asking.
                    if (ExplorerActivity.overwriteChoice == null
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                        // ask
                        Message msg2 = callback.obtainMessage(2);
                        msg2.getData().putString("fileName", f1.getName());
                        callback.sendMessage(msg2);
                        // The worker thread waits here until another thread notifies
                        // overwriteLock; an interrupt also ends the wait.
                        synchronized (ExplorerActivity.overwriteLock) {
                            try {
                                ExplorerActivity.overwriteLock.wait();
                            } catch (InterruptedException ix) {
                            }
                        }
                    }

                    // Only SKIP and SKIP_ALL leave the file alone; any other choice lets it be
                    // overwritten.
                    if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                        doit = false;
                    }
                }
            }
            if (doit) {
                copyFile(f1, dest2);
                copyCount++;
            }
        }
        return true;
    }

    /**
     * Copies the bytes of one regular file to the exact path f2, creating any missing parent
     * folders. Afterwards it compares the two lengths and throws IOException when they differ.
     */
    private void copyFile(File f1, File f2) throws IOException {
        if (!f1.exists()) {
            throw new FileNotFoundException("File " + f1 + " does not exist");
        }
        if (f2.getParentFile() != null && !f2.getParentFile().exists()) {
            f2.getParentFile().mkdirs();
        }
        if (f2.exists() && !f2.canWrite()) {
            throw new IOException("Unable to open file " + f2 + " for writing.");
        }
        // Source and target are the same file, so the target name is rebuilt from removeExtension,
        // _Copy, N, a dot and getExtension, trying N = 1, 2, … until java.io reports the name
        // free.
        if (f1.getCanonicalPath().equals(f2.getCanonicalPath())) {
            // we're copying to the same folder, so we append _CopyN in the filename
            File tmp;
            int i = 1;
            do {
                tmp = new File(f2.getParentFile(), FileUtils.removeExtension(f2.getName()) + "_Copy"
                        + i + "." + FileUtils.getExtension(f2.getName()));
                f2 = tmp;
                i++;
            } while (tmp.exists());
        }
        boolean success = false;
        // Android 5 or higher and the path is a sd-card path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageHelper.isOnSdCard(f2)) {
            if (app.getStorageUri() != null) {
                if (storageHelper.copyFile(f1, f2)) {
                    success = true;
                }
            }
        }
        if (!success) {
            if (!f2.exists()) {
                // FileOutputStream truncates an existing target, so an overwrite leaves no stale
                // tail from the old content.
                f2.createNewFile();
            }
            FileChannel fc1 = null;
            FileChannel fc2 = null;
            try {
                fc1 = new FileInputStream(f1).getChannel();
                fc2 = new FileOutputStream(f2).getChannel();
                // transferFrom may move fewer than fc1.size() bytes; a short transfer is caught by
                // the length check at the end.
                fc2.transferFrom(fc1, 0, fc1.size());
                copiedFiles.add(f2);
            } finally {
                // Closing happens in finally, so if opening the output throws, the input channel
                // that is already open still gets closed.
                if (fc1 != null) {
                    fc1.close();
                }
                if (fc2 != null) {
                    fc2.close();
                }
            }
        }
        // This check runs on both routes, so a copy made by the storage helper is verified the
        // same way.
        if (f1.length() != f2.length()) {
            throw new IOException("Failed to copy full contents from " + f1 + " to "
                    + f2);
        }
    }

    /**
     * Returns the direct children of dir, or an empty list when dir is not a folder or cannot be
     * listed. Names starting with a dot are dropped unless ExplorerActivity.showHidden is set.
     */
    @Override
    public final ArrayList<File> listFiles(File dir) {
        ArrayList<File> children = new ArrayList<>();
        if (!dir.isDirectory()) {
            return children;
        }
        if (dir.isDirectory()) {
            File[] fileList = dir.listFiles();

            if (fileList != null) {
                for (File f : fileList) {
                    if (!f.getName().equals("..") && !f.getName().equals(".")) {
                        if (ExplorerActivity.showHidden
                                || !f.getName().startsWith(".")) {
                            children.add(f);
                        }
                    }
                }
            }
        }
        return children;
    }

    /**
     * Deletes recursively. Children go first because a non-empty folder cannot be deleted, and the
     * first failure stops the walk. A folder that cannot be listed is only deleted when empty.
     * callback may be null.
     */
    @Override
    public final boolean deleteFile(File f, Handler callback) {
        if (ExplorerActivity.cancelled) {
            return false;
        }
        if (f.isDirectory()) {
            String[] files = f.list();
            for (int i = 0; files != null && i < files.length; i++) {
                if (!deleteFile(new File(f, files[i]), callback)) {
                    return false;
                }
            }
        }
        // Progress is reported before the delete is tried, so an entry that then fails is still
        // announced.
        if (callback != null) {
            Message msg = callback.obtainMessage(1);
            msg.getData().putString("fileName", f.getName());
            callback.sendMessage(msg);
        }

        // If the storage helper returns false, java.io delete is still tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageHelper.isOnSdCard(f)
                && app.getStorageUri() != null && storageHelper.deleteFile(f)) {
            return true;
        }
        return f.delete();
    }

    /**
     * folderCount counts directories, including this root. After each recursive call stats.total
     * holds only that subtree's total, which is added to this level's sum, e.g. files of 10 and 20
     * plus a subfolder totalling 5 give 35. A folder that cannot be listed totals 0.
     */
    @Override
    public final void startScan(File root, Stats stats) {
        stats.folderCount++;
        File[] files = root.listFiles();
        if (files == null) {
            // Resetting total matters because the caller adds stats.total after this returns, and
            // a sibling's leftover value would otherwise be counted twice.
            stats.total = 0;
            return;
        }
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                startScan(files[i], stats);
                total += stats.total;
            } else {
                stats.fileCount++;
                total += files[i].length();
            }
        }
        stats.total = total;
    }

    /**
     * Walks the tree depth-first and returns every entry whose name the filter accepts, each entry
     * placed before the matches beneath it. The filter receives the entry's parent folder. A
     * symlinked folder can be returned itself but is never entered. A cancel returns only what was
     * gathered so far.
     */
    @Override
    public final List<File> listFilesFiltered(File root, FilenameFilter filter) throws IOException {
        List<File> retval = new ArrayList<>();
        if (ExplorerActivity.cancelled) {
            return retval;
        }
        if (FileUtils.isSymlink(root)) {
            // if it's a symlink, we won't recursively list files
            return retval;
        }
        File[] files;
        try {
            // listFiles can throw, for example a SecurityException; any throwable gives the same
            // empty result as a null listing.
            files = root.listFiles();
        } catch (Throwable t) {
            files = null;
        }
        if (files == null) {
            return retval;
        }
        // loop through all files and folders
        for (File f : files) {
            if (filter.accept(root, f.getName())) {
                retval.add(f);
            }
            if (f.isDirectory()) {
                // recursively list the files of the sub-folder
                retval.addAll(listFilesFiltered(f, filter));
            }
        }
        return retval;
    }

    @Override
    public final boolean createDirectory(File target) {
        // An existing directory counts as success; an existing plain file falls through to mkdirs,
        // which returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageHelper.isOnSdCard(target)
                && app.getStorageUri() != null) {
            boolean created = false;
            if (target.exists()) {
                created = target.isDirectory();
            } else if (!target.mkdir()) {
                // fall back to creating the folder through the document API
                if (StorageHelper.documentFilesSupported) {
                    // A document that comes back non-null and exists counts as a created folder.
                    DocumentFile document = storageHelper.getDocumentFile(target, true);
                    if (document != null && document.exists()) {
                        created = true;
                    }
                }
            } else {
                created = true;
            }
            // When the SD-card route does not succeed, mkdirs is still tried, and it also creates
            // missing parents.
            if (created) {
                return true;
            }
        }
        return target.mkdirs();
    }

    /**
     * For SD-card sources the storage helper is tried first; if it fails or is not used, java.io
     * renameTo decides the result.
     */
    @Override
    public final boolean renameFile(File src, File dest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (StorageHelper.isOnSdCard(src) && app.getStorageUri() != null) {
                if (storageHelper.renameFile(src, dest)) {
                    return true;
                }

            }
        }
        return src.renameTo(dest);
    }

    /**
     * Moves srcFile into destinationFolder under the same name by renaming. Returns null when the
     * user chose to skip an existing target; otherwise returns renameFile's result.
     */
    @Override
    public final Boolean moveFile(File srcFile, File destinationFolder, Handler callback) {
        File dest = new File(destinationFolder, srcFile.getName());
        Message msg = callback.obtainMessage(1);
        msg.getData().putString("fileName", srcFile.getName());
        callback.sendMessage(msg);
        if (dest.exists()) {
            if (ExplorerActivity.overwriteChoice == null
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                // ask
                Message msg2 = callback.obtainMessage(2);
                msg2.getData().putString("fileName", srcFile.getName());
                callback.sendMessage(msg2);
                synchronized (ExplorerActivity.overwriteLock) {
                    try {
                        ExplorerActivity.overwriteLock.wait();
                    } catch (InterruptedException ix) {
                    }
                }
            }
            if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                return null;
            }
        }
        return renameFile(srcFile, dest);
    }

    @Override
    public final boolean exists(File target) {
        return target.exists();
    }

    /**
     * Local files report no link target.
     */
    @Override
    public final String getLinkTarget(File f) {
        return null;
    }

}

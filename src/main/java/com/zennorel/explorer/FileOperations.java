package com.zennorel.explorer;

import android.os.Handler;

import com.zennorel.utils.Stats;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

/**
 * File system operations of the explorer, done directly ({@link LocalFileOperations}) or through a
 * root shell ({@link RootFileOperations}).
 */
public interface FileOperations {
    /**
     * Ends the operations: the root shell is closed.
     */
    void close();

    /**
     * The number of files copied since the last call.
     */
    int getCopyCount();

    /**
     * The files copied since the last call; the list is cleared.
     */
    List<File> getCopiedFiles();

    /**
     * Copies a file or folder into a folder; message 1 reports each name, message 2 asks before
     * overwriting.
     */
    boolean copyFile(File src, File destFolder, Handler handler) throws IOException;

    /**
     * Gives the entries directly inside one folder; the recursive search is listFilesFiltered. It
     * throws IOException, so callers must handle a folder that cannot be listed.
     */
    List<File> listFiles(File dir) throws IOException;

    /**
     * Deletes recursively.
     */
    boolean deleteFile(File target, Handler progressHandler);

    /**
     * Counts the files, the folders (the root included) and the total size under a folder.
     */
    void startScan(File dir, Stats stats);

    /**
     * Searches recursively for the names that the filter accepts.
     */
    List<File> listFilesFiltered(File folder, FilenameFilter filter) throws IOException;

    /**
     * Creates a folder.
     */
    boolean createDirectory(File target);

    /**
     * Takes the full new path, unlike moveFile's target folder, and no Handler, so nothing is
     * reported or asked on the way; false means the rename failed.
     */
    boolean renameFile(File src, File dest);

    /**
     * Moves a file or folder into a folder: null when the user skipped it, false when it failed.
     */
    Boolean moveFile(File src, File destFolder, Handler handler);

    /**
     * Whether the path exists.
     */
    boolean exists(File target);

    /**
     * The target of a link listed by the root shell, else null.
     */
    String getLinkTarget(File f);
}

/*
 * Performs the same file operations as the local variant, but through one long-lived shell started
 * with su. Commands are written to the shell's stdin, and StreamReader threads read its output
 * back. Every command goes through runCommand, which is synchronized, clears both readers, appends
 * an END_OF_COMMAND echo and returns the trimmed stdout, so calls from different threads do not
 * interleave. Copy, delete, rename, move and folder creation append echo $? and treat an output of
 * 0 as success. Listings and scans parse ls -l output, and listings turn each line into a
 * CachedFile whose overrides carry type, size, date and permissions. The constructor's test echo
 * must pass before the object exists, and close ends the shell.
 */
package com.zennorel.explorer;

import android.os.Handler;
import android.os.Message;

import com.zennorel.utils.CachedFile;
import com.zennorel.utils.FileUtils;
import com.zennorel.utils.StreamReader;
import com.zennorel.utils.Stats;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>This class assumes the device is rooted,
 * We run a shell as root, and copy/list files using the shell commands (ls/cat)
 */
public final class RootFileOperations implements FileOperations {
    /**
     * The su shell that runs every command; it stays alive until close, or until the constructor
     * destroys it after a failed test.
     */
    private Process process;
    /**
     * Background readers of stdout and stderr; runCommand clears both before each command so
     * earlier output is not mixed in.
     */
    private StreamReader stdoutReader, stderrReader;
    private OutputStreamWriter stdinWriter;
    /**
     * Counts files copied successfully since the last getCopyCount; reading it resets it to 0.
     */
    private int copyCount;
    private List<File> copiedFiles;
    /**
     * Matches the ls date column and time column joined with no space between them, which is how
     * parseLsLine builds dateTime.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-ddHH:mm");

    /**
     * @throws IOException Tells the caller whether they gave us a 'root' shell,
     *                     or not.
     */
    public RootFileOperations() throws IOException {
        copiedFiles = new ArrayList<>();
        // Runs sh through su -c so later commands have root rights; exec throws IOException when
        // su cannot be started.
        process = Runtime.getRuntime().exec(
                new String[]{"su", "-c", "/system/bin/sh"});
        stdinWriter = new OutputStreamWriter(process.getOutputStream());
        stdoutReader = new StreamReader(process.getInputStream(),
                "StdoutReader", true);
        stderrReader = new StreamReader(process.getErrorStream(), "ErrorReader",
                false);
        // The readers start before the first command is written, so the test echo's output is
        // collected.
        stdoutReader.start();
        stderrReader.start();

        // run a test echo command
        IOException iox = new IOException(
                "Error executing a su test shell command.\nIs your device rooted properly?");
        try {
            // runCommand trims its output, so a working shell gives exactly hello; anything else,
            // or any exception, means there is no usable root shell.
            String outstr = runCommand("echo hello\n");
            if (!outstr.equals("hello")) {
                throw iox;
            }
        } catch (Exception e) {
            // the shell that gives no root is ended, and its readers with its streams
            process.destroy();
            throw iox;
        }
    }

    @Override
    public final int getCopyCount() {
        // Reading resets the counter, so a second call straight after returns 0.
        int k = copyCount;
        copyCount = 0;
        return k;
    }

    @Override
    public final List<File> getCopiedFiles() {
        // The list is copied before clearing, so the caller keeps the entries.
        List<File> retval = new ArrayList<>(copiedFiles);
        copiedFiles.clear();
        return retval;
    }

    /**
     * Copies a file or a tree with shell commands and returns false only when the batch was
     * cancelled before this entry. The type comes from src's own isDirectory and isFile, which for
     * CachedFile entries from listFiles follow the ls line. An entry that is neither, such as a
     * link or device, is passed over.
     */
    @Override
    public final boolean copyFile(File src, File destFolder, Handler handler) throws IOException {
        if (ExplorerActivity.cancelled)
            return false;
        if (src.isDirectory()) {
            // find a new folder name
            File dest;
            // Free names are probed with the ls-based exists, so folders visible only to root are
            // also seen: with x_Copy1 present, x becomes x_Copy2.
            if (destFolder.getCanonicalFile().equals(src.getParentFile().getCanonicalFile())) {
                // we're copying to the same folder, so we append _CopyN in the filename
                int i = 1;
                do {
                    dest = new File(destFolder, src.getName() + "_Copy" + i);
                    i++;
                } while (exists(dest));
            } else {
                dest = new File(destFolder, src.getName());
            }
            // true means the directory was created, and message 1 reports progress.
            if (createDirectory(dest)) {
                // success... we need to refresh ourselves
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("fileName", src.getName());
                handler.sendMessage(msg);
            } else {
                // check to see if we already created it earlier
                if (!isDirectory(dest)) {
                    throw new IOException("Error creating destination directory.");
                }
            }
            // recursively copy all files and directories
            List<File> files = listFiles(src);
            for (File f : files) {
                copyFile(f, dest, handler);
            }
        } else if (src.isFile()) {
            Message msg = handler.obtainMessage(1);
            msg.getData().putString("fileName", src.getName());
            handler.sendMessage(msg);
            // regular file, just copy the file
            boolean doit = true;
            File dest = new File(destFolder, src.getName());
            // exists reports that ls found something at this path.
            if (exists(dest)) {
                // check to make sure we're not trying to copy the file in-place
                if (dest.getCanonicalPath().equals(src.getCanonicalPath())) {
                    // we're copying to the same folder, so we append _CopyN in
                    // the filename
                    int i = 1;
                    // Candidate names are checked with java.io exists, unlike the ls-based check
                    // used for folders above.
                    do {
                        dest = new File(dest.getParentFile(), FileUtils.removeExtension(dest.getName()) + "_Copy"
                                + i + "." + FileUtils.getExtension(dest.getName()));
                        i++;
                    } while (dest.exists());
                } else {
                    // Same rule as the local copy: ask when there is no answer or a single
                    // OVERWRITE or SKIP; reuse any other stored choice.
                    if (ExplorerActivity.overwriteChoice == null
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                        // ask
                        Message msg2 = handler.obtainMessage(2);
                        msg2.getData().putString("fileName", src.getName());
                        handler.sendMessage(msg2);
                        synchronized (ExplorerActivity.overwriteLock) {
                            try {
                                ExplorerActivity.overwriteLock.wait();
                            } catch (InterruptedException ix) {
                            }
                        }
                    }

                    if (ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)
                            || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP_ALL)) {
                        doit = false;
                    }
                }
            }

            if (doit) {
                try {
                    // Both paths are single-quoted. The redirect truncates and overwrites any
                    // existing target, and echo $? prints cat's exit status, which runCommand
                    // returns trimmed.
                    String result = runCommand(new String[]{"cat " + shellQuote(src.getAbsolutePath()) + " > "
                                    + shellQuote(dest.getAbsolutePath()) + "\n",
                            "echo $?\n"});
                    if (result.equals("0")) {
                        copiedFiles.add(dest);
                    } else {
                        // The message carries whatever cat wrote to stderr.
                        throw new IOException("failed to copy file. Error:"
                                + stderrReader.readOutput());
                    }
                } catch (Exception e) {
                    // Every failure, including the IOException just built, is rethrown as a new
                    // IOException that keeps only the message.
                    throw new IOException(e.getMessage());
                }
                // Reached only when cat reported 0, because any other result has already thrown.
                copyCount++;
            }
        }
        return true;
    }

    /**
     * Lists dir with ls -l, adding -a only when showHidden is set, and turns each line into a
     * CachedFile. Lines that fail to parse, such as a total line, are dropped. A failure of the
     * shell command itself becomes an IOException.
     */
    @Override
    public final ArrayList<File> listFiles(File dir) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        try {
            String result = runCommand("ls -l "
                    + (ExplorerActivity.showHidden ? "-a" : "")
                    + " "
                    + shellQuote(dir.getAbsolutePath()) + "\n");
            String[] lines = result.split("\n");
            for (String s : lines) {
                if (s.length() > 0) {
                    try {
                        File f = parseLsLine(dir.getAbsolutePath(), s);
                        // "." and ".." that ls -a lists are not entries of the folder
                        if (!f.getName().equals(".") && !f.getName().equals("..")) {
                            files.add(f);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return files;
    }

    /**
     * Removes the whole target with one rm -r, so success depends only on rm's exit status, and
     * the cancel flag is not checked.
     */
    @Override
    public final boolean deleteFile(File target, Handler progressHandler) {
        String result = runCommand("rm -r " + shellQuote(target.getAbsolutePath()) + "\n", "echo $?\n");
        return result.equals("0");
    }

    @Override
    public final void startScan(File dir, Stats stats) {
        try {
            // Lines ending in ":" are directory headers and are counted in folderCount. For
            // regular files parts[3] is taken as the size, the same column parseLsLine uses.
            String result = runCommand("ls -l -R -a " + shellQuote(dir.getAbsolutePath() + "/") + "\n");
            String[] lines = result.split("\n");
            for (String s : lines) {
                String line = s.trim();
                if (!line.equals("")) {
                    if (line.endsWith(":")) {
                        stats.folderCount++;
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    // Anything not starting with d, including links and devices, counts as a file,
                    // but only lines starting with - add to the size.
                    if (!parts[0].startsWith("d")) {
                        stats.fileCount++;
                        if (parts[0].startsWith("-")) {
                            stats.total += Long.parseLong(parts[3]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a line with too few columns, sets both counts to -1 while total
            // keeps what was already added.
            stats.folderCount = -1;
            stats.fileCount = -1;
        }
    }

    @Override
    public final void close() {
        try {
            // exit asks the shell to end before destroy stops the process; errors are ignored
            // because the shell may already be gone.
            stdinWriter.write("exit\n");
            stdinWriter.flush();
            process.destroy();
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean createDirectory(File path) {
        try {
            // A single mkdir fails when parent folders are missing.
            String result = runCommand("mkdir " + shellQuote(path.getAbsolutePath()) + "\n", "echo $?\n");

            if (result.equals("0")) {
                return true;
            }
            // that failed, so we try it step by step
            StringBuilder sb = new StringBuilder();
            String[] parts = path.getAbsolutePath().split("/");
            sb.append("cd /\n");
            for (String s : parts) {
                if (!s.equals("")) {
                    sb.append("mkdir " + shellQuote(s) + "\n");
                    sb.append("cd " + shellQuote(s) + "\n");
                }
            }
            sb.append("echo $?\n");
            result = runCommand(sb.toString());
            if (result.equals("0")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public final boolean renameFile(File src, File dest) {
        // Success means mv exited with 0; any exception from runCommand counts as failure.
        try {
            String result = runCommand("mv " + shellQuote(src.getAbsolutePath()) + " "
                    + shellQuote(dest.getAbsolutePath()) + "\n", "echo $?\n");
            return result.trim().equals("0");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns null when the user chose to skip an existing target of the same name. Otherwise it
     * runs mv with destFolder itself as the target, so an existing folder receives the source
     * under its own name, and returns whether mv exited with 0.
     */
    @Override
    public final Boolean moveFile(File src, File destFolder, Handler handler) {
        Message msg = handler.obtainMessage(1);
        msg.getData().putString("fileName", src.getName());
        handler.sendMessage(msg);
        if (exists(new File(destFolder, src.getName()))) {
            if (ExplorerActivity.overwriteChoice == null
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.OVERWRITE)
                    || ExplorerActivity.overwriteChoice.equals(ExplorerActivity.OverwriteMode.SKIP)) {
                // ask
                Message msg2 = handler.obtainMessage(2);
                msg2.getData().putString("fileName", src.getName());
                handler.sendMessage(msg2);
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
        try {
            String result = runCommand("mv "
                            + shellQuote(src.getAbsolutePath()) + " "
                            + shellQuote(destFolder.getAbsolutePath()) + "\n",
                    "echo $?\n");
            return result.trim().equals("0");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * ls -d lists the path itself rather than its contents, and the mode column starts with d for
     * a folder; an empty output or any exception gives false.
     */
    private boolean isDirectory(File target) {
        try {
            String result = runCommand("ls -d -l " + shellQuote(target.getAbsolutePath())
                    + "\n");
            return result.startsWith("d");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Any stdout from ls -d -l counts as existing; ls writes its complaint about a missing path to
     * stderr, which leaves stdout empty.
     */
    @Override
    public final boolean exists(File target) {
        try {
            String result = runCommand("ls -d -l " + shellQuote(target.getAbsolutePath())
                    + "\n");
            return result.length() > 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Parses one recursive ls listing instead of calling itself per folder. Header lines set the
     * current folder, and only lines for regular files and folders are parsed and offered to the
     * filter. The filter always receives the starting folder as its parent argument. A cancel
     * stops the loop and returns the matches found so far.
     */
    @Override
    public final List<File> listFilesFiltered(File folder, FilenameFilter filter) throws IOException {
        List<File> retval = new ArrayList<>();
        if (FileUtils.isSymlink(folder)) {
            // if it's a symlink, we won't recursively list files
            return retval;
        }
        try {
            // we recursively find all folders and files

            String result = runCommand("ls -R -a -l " + shellQuote(folder.getAbsolutePath() + "/") + "\n");
            String[] lines = result.split("\n");
            String dirName = "";
            for (String s : lines) {
                if (ExplorerActivity.cancelled) {
                    break;
                }
                String line = s.trim();
                if (!line.equals("")) {
                    if (line.endsWith(":")) {
                        // A header such as /x/y: sets /x/y as the folder for the entry lines that
                        // follow it.
                        dirName = line.substring(0, line.length() - 1);
                        continue;
                    }
                    if (line.startsWith("-") || line.startsWith("d")) {
                        try {
                            File item = parseLsLine(dirName, line);
                            if (filter.accept(folder, item.getName())) {
                                retval.add(item);
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return retval;
    }

    /**
     * Turns one ls -l line into a CachedFile under folder. The first mode character picks the type
     * and the split limit, so the last part holds the whole name even with spaces: 7 parts for
     * files, 6 for folders and links, 8 for character devices. For a file line, parts[3] is the
     * size and parts[4] and parts[5] are the date and time, so a name like my song.mp3 stays whole
     * in parts[6].
     */
    private File parseLsLine(String folder, String line) throws ParseException {
        boolean forceDirectory = line.startsWith("d");
        boolean forceFile = false;
        boolean forceChar = false;
        boolean forceLink = false;
        int splits = 0;
        if (forceDirectory) {
            splits = 6; // directories
        }
        if (line.startsWith("-")) {
            forceFile = true;
            splits = 7;
        } else if (line.startsWith("c")) {
            splits = 8;
            forceChar = true;
        } else if (line.startsWith("l")) {
            splits = 6;
            forceLink = true;
        }
        String[] parts = line.split("\\s+", splits);
        String fileName = parts[parts.length - 1];

        String linkedTo = null;
        if (forceLink) {
            // A link's last part looks like name -> target; both sides are trimmed.
            String[] tmp = fileName.split("\\->");
            fileName = tmp[0].trim();
            linkedTo = tmp[1].trim();
        }
        CachedFile rf = new CachedFile(folder, fileName);
        rf.directoryOverride = forceDirectory;
        rf.fileOverride = forceFile;
        if (rf.isFile()) {
            rf.lengthOverride = Long.parseLong(parts[3]);
        }
        String dateTime = "";
        if (forceFile) {
            dateTime = parts[4] + parts[5];
        } else {
            if (forceDirectory) {
                dateTime = parts[3] + parts[4];
            } else if (forceChar) {
                dateTime = parts[5] + parts[6];
            } else if (forceLink) {
                dateTime = parts[3] + parts[4];
                rf.linkTarget = linkedTo;
            }
        }
        // Other line types leave dateTime empty, so parse throws ParseException and the callers
        // drop the line.
        Date lm = dateFormat.parse(dateTime);
        rf.setLastModified(lm.getTime());
        // The owner bits at positions 1 and 2 of the mode string give read and write, for example
        // rw- in -rw-r--r-- makes both true.
        rf.readableOverride = parts[0].charAt(1) == 'r';
        rf.writableOverride = parts[0].charAt(2) == 'w';
        return rf;
    }

    @Override
    public final String getLinkTarget(File f) {
        // Only CachedFile objects built from l lines carry a target; any other file gives null.
        if (f instanceof CachedFile) {
            return ((CachedFile) f).linkTarget;
        }
        return null;
    }

    /**
     * Synchronized on this object, so each call's commands and the reading of their output finish
     * before another call writes to the shell. Both readers are cleared first so leftover output
     * from an earlier call is not returned. Any failure, including a checked IOException, leaves
     * unchecked through sneakyThrow, which is why callers catch Exception.
     */
    final synchronized String runCommand(String... commands) {
        try {
            stderrReader.clearOutput();
            stdoutReader.clearOutput();
            for (String command : commands) {
                stdinWriter.write(command);
            }
            stdinWriter.write("echo END_OF_COMMAND\n");
            stdinWriter.flush();
            String result = stdoutReader.readOutput();
            return result.trim();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Wraps a value in single quotes so that the shell takes it literally.
     */
    private static String shellQuote(String value) {
        // Each single quote becomes '\'' (close the quote, an escaped quote, reopen), so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

/*
 * Drives the archive jobs through the explorer screen. Each test lays out files under the
 * fixture's home folder and starts the activity. It then picks rows and a selection-bar action,
 * waits on the job's progress dialog, and checks both the dialog's closing text and the files on
 * disk. The tests cover zipping, extracting zip, gzip and rar archives, refusing an entry that
 * climbs out of the folder, and a skipped overwrite during extraction.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest extends ExplorerFixture {

    /**
     * Builds a zip in home whose entries each hold their own name as UTF-8 text, so an extracted
     * file can be checked against its path; for instance, entry two.txt holds the seven bytes
     * two.txt.
     */
    private File zip(String name, String... entries) throws Exception {
        File zip = new File(home, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * Returns the text the progress dialog shows once the job ends, such as The archive is
     * extracted.
     */
    private String extract(String name) throws Exception {
        select(R.id.menu_extract, name);
        return awaitJob();
    }

    @Test
    public void zipsTheSelectionIntoANamedArchive() throws Exception {
        write(home, "a.txt", "A");
        write(home, "b.txt", "B");
        write(new File(home, "d"), "c.txt", "C");
        new File(home, "d/empty").mkdir();
        start();
        select(R.id.menu_zip, "a.txt", "b.txt", "d");
        // The name dialog's view is its text field, prefilled with d.zip, the folder's name, even
        // though a.txt was named first in the selection.
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("d.zip", name.getText().toString());
        answer("all.zip");
        assertEquals("The archive is written.", awaitJob());
        // The new archive sorts among the files by name, after the folder d, which still heads the
        // list.
        assertEquals(Arrays.asList("d", "a.txt", "all.zip", "b.txt"), rows());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(home, "all.zip"))) {
            zip.stream().forEach(entry -> entries.add(entry.getName()));
            try (InputStream in = zip.getInputStream(zip.getEntry("d/c.txt"))) {
                assertEquals("C", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Sorted because the entry order inside the archive is not checked. The folder's files
        // carry its name as a prefix, and the empty folder is kept as an entry ending in a slash.
        entries.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.txt", "d/c.txt", "d/empty/"), entries);
    }

    @Test
    public void extractsZipGzAndRarBesideThem() throws Exception {
        zip("pack.ZIP", "dir/one.txt", "two.txt");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(home, "log.txt.gz")))) {
            out.write("gzipped".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream rar = getClass().getResourceAsStream("/archives/stored.rar")) {
            Files.copy(rar, new File(home, "stored.rar").toPath());
        }
        start();
        assertEquals("The archive is extracted.", extract("pack.ZIP"));
        assertEquals("dir/one.txt", read(new File(home, "dir/one.txt")));
        assertEquals("two.txt", read(new File(home, "two.txt")));
        // A gzip holds one stream, which lands beside it under its name without the .gz.
        extract("log.txt.gz");
        assertEquals("gzipped", read(new File(home, "log.txt")));
        extract("stored.rar");
        assertEquals("hello from rar\n", read(new File(home, "hello.txt")));
        assertEquals("a note\n", read(new File(home, "docs/note.txt")));
        assertEquals(Arrays.asList("dir", "docs", "hello.txt", "log.txt", "log.txt.gz", "pack.ZIP", "stored.rar", "two.txt"), rows());
    }

    @Test
    public void refusesAnEntryOutsideTheFolder() throws Exception {
        zip("evil.zip", "../evil.txt");
        start();
        assertEquals("Extracting failed.", extract("evil.zip"));
        assertEquals("File ../evil.txt is outside extraction target directory.",
                text(ShadowDialog.getLatestDialog(), R.id.message));
        // The entry would have landed in home's parent, the temporary root.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void keepsAnExistingFileAnsweredSkip() throws Exception {
        zip("pack.zip", "two.txt");
        write(home, "two.txt", "mine");
        start();
        select(R.id.menu_extract, "pack.zip");
        answerOverwrite("two.txt", 2); // Skip
        assertEquals("The archive is extracted.", awaitJob());
        assertEquals("mine", read(new File(home, "two.txt")));
    }
}

/*
 * Checks the file jobs started from the options menu and the selection bar: new folder, copy and
 * cut with paste, overwrite questions, delete with its media-store cleanup, and the properties
 * scan. Paste, delete and properties finish asynchronously, so each test waits through the fixture
 * before checking files on disk and rows on screen.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.PopupMenu;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends ExplorerFixture {

    /**
     * Runs the activity's create and prepare callbacks on a throwaway menu, so the paste item's
     * enabled state can be read without opening the options menu.
     */
    private boolean pasteEnabled() {
        Menu menu = new PopupMenu(activity, list()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_paste).isEnabled();
    }

    @Test
    public void newFolderIsCreatedOnceAndNeverEmpty() throws Exception {
        start();
        menu(R.id.menu_new_folder);
        answer("docs");
        assertTrue(new File(home, "docs").isDirectory());
        assertEquals(Arrays.asList("docs"), rows());
        menu(R.id.menu_new_folder);
        answer("docs");
        // A second folder with the same name is refused with a toast that names it.
        assertEquals("Could not create the folder docs.", ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_new_folder);
        answer("");
        // An empty name is refused too; the name goes into the message as typed, which leaves a
        // space before the full stop.
        assertEquals("Could not create the folder .", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPastesIntoAnotherFolderAndBesideItself() throws Exception {
        write(home, "a.txt", "aaa");
        write(new File(home, "d"), "x.txt", "x");
        new File(home, "dest").mkdir();
        start();
        assertFalse(pasteEnabled());
        select(R.id.menu_copy, "a.txt", "d");
        open("dest");
        menu(R.id.menu_paste);
        assertEquals("2 files copied.", awaitJob());
        assertEquals("aaa", read(new File(home, "dest/a.txt")));
        assertEquals("x", read(new File(home, "dest/d/x.txt")));
        // These rows belong to dest: the pasted folder d, then the file a.txt.
        assertEquals(Arrays.asList("d", "a.txt"), rows());

        activity.findViewById(R.id.back).performClick();
        menu(R.id.menu_paste);
        awaitJob();
        // The copy selection survives the first paste. Pasting into home, where the names already
        // exist, gives each copy the suffix _Copy1 before any extension, as in a_Copy1.txt.
        assertEquals(Arrays.asList("d", "d_Copy1", "dest", "a.txt", "a_Copy1.txt"), rows());
    }

    @Test
    public void cutMovesAndKeepsNothing() throws Exception {
        write(home, "a.txt", "aaa");
        new File(home, "dest").mkdir();
        start();
        select(R.id.menu_cut, "a.txt");
        open("dest");
        menu(R.id.menu_paste);
        assertEquals("1 files copied.", awaitJob());
        assertTrue(new File(home, "dest/a.txt").exists());
        assertFalse(new File(home, "a.txt").exists());
        // A cut is used up by its paste, unlike the copy in the test above.
        assertFalse(pasteEnabled());
    }

    @Test
    public void copyOfAFolderThatCannotBeReadFailsByItsName() throws Exception {
        File locked = new File(home, "d/locked");
        locked.mkdirs();
        locked.setReadable(false, false);
        new File(home, "dest").mkdir();
        start();
        select(R.id.menu_copy, "d");
        open("dest");
        menu(R.id.menu_paste);
        assertEquals("Paste failed.", awaitJob());
        // The error dialog names the path of the unreadable subfolder, not the selected folder d.
        assertEquals("Unable to read folder " + locked + ".", text(ShadowDialog.getLatestDialog(), R.id.message));
    }

    @Test
    public void overwriteAsksPerFileUntilAnAnswerForAll() throws Exception {
        File dest = new File(home, "dest");
        for (String name : new String[]{"a", "b", "c"}) {
            write(home, name, "new");
            write(dest, name, "old");
        }
        start();
        select(R.id.menu_copy, "a", "b", "c");
        open("dest");
        menu(R.id.menu_paste);
        answerOverwrite("a", 2); // Skip
        answerOverwrite("b", 1); // Overwrite all
        // Overwrite all answers for c too, so no third question comes. The count of 2 is b and c,
        // and a keeps its old text.
        assertEquals("2 files copied.", awaitJob());
        assertEquals("old", read(new File(dest, "a")));
        assertEquals("new", read(new File(dest, "b")));
        assertEquals("new", read(new File(dest, "c")));
    }

    @Test
    public void deleteRemovesTheTreeAndItsMediaEntries() throws Exception {
        File tree = new File(home, "t");
        write(new File(tree, "u"), "v.flac", "x");
        write(tree, "w.txt", "x");
        // an empty folder that cannot be listed: the walks pass over it and delete it
        new File(tree, "locked").mkdir();
        new File(tree, "locked").setReadable(false, false);
        // Registers the fake under the media store's authority, so the app's deletes of media rows
        // reach it.
        MediaStoreFake media = Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        start();
        select(R.id.menu_delete, "t");
        answer(null);
        assertEquals("Deleted.", awaitJob());
        assertFalse(tree.exists());
        assertTrue(rows().isEmpty());
        // Only v.flac, an audio file, causes a media delete, made on the audio table's URI with
        // its path; w.txt and the folders cause none.
        assertEquals(Arrays.asList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + " " + new File(tree, "u/v.flac").getPath()),
                media.deleted);
    }

    @Test
    public void propertiesOfAFolderCountItsTree() throws Exception {
        File folder = new File(home, "p");
        write(folder, "a", "0123456789");
        write(new File(folder, "q"), "b", "01234567890123456789");
        start();
        select(R.id.menu_properties, "p");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message fills in when the scan ends, hence the wait. Files a and q/b make 2, q is
        // the only folder counted, and 10 + 20 bytes make 30 B.
        await(() -> shadowOf(dialog).getMessage().toString().contains("2 files, 1 folders, 30 B"));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Path: " + folder.getPath()));

        // folders that cannot be listed count as folders of nothing, in any order of the walk
        for (String name : new String[]{"r/s", "r/locked", "t/u", "t/locked"}) {
            new File(home, name).mkdirs();
        }
        write(new File(home, "r/s"), "c", "01234");
        write(new File(home, "t/u"), "e", "01234");
        new File(home, "r/locked").setReadable(false, false);
        new File(home, "t/locked").setReadable(false, false);
        activity.findViewById(R.id.up).performClick();
        select(R.id.menu_properties, "home");
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        // Under home, files a, b, c and e make 4 and 10 + 20 + 5 + 5 = 40 B. Folders p, q, r, s,
        // t, u and both locked ones make 8; home itself is not counted.
        await(() -> shadowOf(locked).getMessage().toString().contains("4 files, 8 folders, 40 B"));
    }

    /** The media store: each delete of a row by its path is kept. */
    public static class MediaStoreFake extends EmptyProvider {
        final List<String> deleted = new ArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Keeps the URI and the first selection argument, the path, and reports one row
            // deleted.
            deleted.add(uri + " " + args[0]);
            return 1;
        }
    }
}

/*
 * Checks root mode end to end. With rootMode set, the activity uses RootFileOperations and lists a
 * folder, a space-named file and a symbolic link. It copies through the link, copies a folder
 * beside itself and deletes it. Once rootMode is cleared and the activity resumes, it goes back to
 * LocalFileOperations.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs with the rooted-device stand-in (stubs/bin) first on PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class RootModeTest extends ExplorerFixture {

    @Test
    public void listsCopiesAndDeletesThroughTheRootShell() throws Exception {
        write(home, "a b.txt", "root copy");
        new File(home, "d").mkdir();
        Files.createSymbolicLink(new File(home, "link").toPath(), new File(home, "d").toPath());
        prefs().edit().putBoolean("rootMode", true).putBoolean("showHidden", true).commit();
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.fileOps instanceof RootFileOperations);
        // The link to d is listed among the files, after a b.txt, not with the folders.
        assertEquals(Arrays.asList("d", "a b.txt", "link"), rows());
        // Row 1 is a b.txt, whose length is the 9 bytes of root copy.
        assertEquals(9, ((File) list().getItemAtPosition(1)).length());

        select(R.id.menu_copy, "a b.txt");
        open("link");
        // Opening the link makes its target folder d the current folder.
        assertEquals(new File(home, "d"), ExplorerActivity.currentDir);
        menu(R.id.menu_paste);
        assertEquals("1 files copied.", awaitJob());
        assertEquals("root copy", read(new File(home, "d/a b.txt")));

        activity.findViewById(R.id.back).performClick();
        // a folder copied beside itself while hidden names are shown
        select(R.id.menu_copy, "d");
        menu(R.id.menu_paste);
        assertEquals("1 files copied.", awaitJob());
        assertEquals("root copy", read(new File(home, "d_Copy1/a b.txt")));

        select(R.id.menu_delete, "d");
        answer(null);
        assertEquals("Deleted.", awaitJob());
        assertFalse(new File(home, "d").exists());
        // The link stays listed after its target d is deleted.
        assertEquals(Arrays.asList("d_Copy1", "a b.txt", "link"), rows());

        prefs().edit().putBoolean("rootMode", false).commit();
        // Pausing and resuming is enough for the cleared setting to switch the operations.
        controller.pause().resume();
        assertTrue(activity.fileOps instanceof LocalFileOperations);
    }
}

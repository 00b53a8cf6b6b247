/*
 * Robolectric tests that drive the explorer's search and rename through its menu and dialogs, then
 * check the listed rows, the dialog texts and the toasts. Each test writes its files under home
 * before start(). The search helper chains the menu, the typed answer and a wait for the progress
 * dialog, so the assertions after it see a finished search.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAndRenameTest extends ExplorerFixture {

    /**
     * Opens the search menu, types the query into the latest prompt and returns the progress
     * dialog once its bar is hidden. The dialog is captured before the wait so its message can
     * still be read after the search ends.
     */
    private Dialog search(String query) throws InterruptedException {
        menu(R.id.menu_search);
        answer(query);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting on the bar's visibility instead of a fixed delay keeps later assertions from
        // seeing a partial result list.
        await(() -> progress.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return progress;
    }

    @Test
    public void searchShowsTheResultsUntilBack() throws Exception {
        write(home, "Report.txt", "x");
        write(new File(home, "sub"), "old-report.md", "x");
        write(home, "other.txt", "x");
        start();
        // The query is upper case and the files are "Report.txt" and "old-report.md", so a count
        // of two shows that the match ignores case and reaches into subfolders, while "other.txt"
        // is left out.
        Dialog progress = search("REPORT");
        assertEquals("2 files found.", text(progress, R.id.message));
        assertEquals(ExplorerActivity.searchDir, ExplorerActivity.currentDir);
        assertEquals(Arrays.asList("Report.txt", "old-report.md"), rows());
        assertEquals("Search results", ((TextView) activity.findViewById(R.id.current_path)).getText().toString());

        // a search from the results searches the folder before them again
        search("other");
        assertEquals(Arrays.asList("other.txt"), rows());

        activity.findViewById(R.id.back).performClick();
        assertEquals(home, ExplorerActivity.currentDir);
        // After back, the home listing returns with the folder "sub" ahead of the two files.
        assertEquals(Arrays.asList("sub", "Report.txt", "other.txt"), rows());
    }

    @Test
    public void searchWithoutResultSaysSo() throws Exception {
        write(home, "a.txt", "x");
        start();
        Dialog progress = search("zzz");
        assertEquals("No files found.", text(progress, R.id.message));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.icon_error).getVisibility());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void renameTakesTheNameAsTypedAndSaysWhenItFails() throws Exception {
        write(home, "a.txt", "x");
        start();
        select(R.id.menu_rename, "a.txt");
        // The rename prompt's view is an EditText prefilled with the current name.
        EditText input = (EditText) org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("a.txt", input.getText().toString());
        answer("B.txt");
        assertEquals(Arrays.asList("B.txt"), rows());

        select(R.id.menu_rename, "B.txt");
        // A target inside a folder that does not exist makes the rename fail, so the row keeps its
        // old name and a toast names the file.
        answer("missing/c.txt");
        assertEquals("Could not rename B.txt.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("B.txt"), rows());
    }
}

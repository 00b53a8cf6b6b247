/*
 * Gives the explorer tests a fresh home folder in a temporary directory, preferences that point
 * the activity at it, and helpers that act on the screen as a user would. A test writes its files,
 * calls start, then picks rows by name, opens menus and answers dialogs. Work on worker threads is
 * met by await, which sleeps and drains the main looper until a condition holds; awaitJob and
 * answerOverwrite build on it.
 */
package com.zennorel.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the explorer on a home folder of its own and works its screen as a user does.
 */
abstract class ExplorerFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set anew before each test; it lies inside tmp, so the rule removes it afterwards.
     */
    File home;
    ExplorerActivity activity;

    @Before
    public void makeHome() throws IOException {
        // The folder is named home, which is why a row named home appears once a test moves up to
        // tmp's root.
        home = tmp.newFolder("home");
        // consent already given, so that no dialog comes first
        prefs().edit().putString("homeDirectory", home.getPath()).putBoolean("personalisedAds", true).commit();
    }

    static SharedPreferences prefs() {
        // The app under test reads the same store, so values written here before start are the
        // ones the activity sees.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    ExplorerActivity start() {
        // setup runs the activity through create, start and resume, so the tests read its rows
        // straight after.
        activity = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        return activity;
    }

    static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    ListView list() {
        return activity.findViewById(R.id.list);
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            names.add(((File) list().getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Long-presses the rows of these names and taps the selection bar's item. */
    void select(int action, String... names) {
        for (String name : names) {
            // Rows are found by their index in rows(), so each name must be listed in the folder
            // now shown.
            list().setItemChecked(rows().indexOf(name), true);
        }
        // ListView has no public getter for the selection bar's ActionMode, so its private field
        // is read to reach the menu.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With null nothing is typed, which suits dialogs that only ask for confirmation, such as
        // delete.
        if (text != null) {
            EditText input = (EditText) shadowOf(dialog).getView();
            input.setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of this view in the dialog. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the progress dialog shown last to end, and gives its file-name text. */
    static String awaitJob() throws InterruptedException {
        Dialog progress = null;
        // The last shown dialog that has a progress bar wins, so an earlier job's dialog is passed
        // over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog.findViewById(R.id.progress_bar) != null ? dialog : progress;
        }
        Dialog job = progress;
        // The job has ended once its bar turns GONE; the file-name view then holds the closing
        // message.
        await(() -> job.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return text(job, R.id.file_name);
    }

    /** Waits for the overwrite question about this name and gives the answer at this place. */
    static void answerOverwrite(String name, int choice) throws InterruptedException {
        // The title is compared in full, such as a exists already. for the name a, so a question
        // about another name is not answered.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && (name + " exists already.").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    void open(String name) {
        list().performItemClick(null, rows().indexOf(name), 0);
    }

    /** Runs the UI until the workers bring the condition about. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus a looper drain, which is about ten seconds of
        // sleep before the timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A content provider that holds nothing: the fakes override what their job calls. */
    abstract static class EmptyProvider extends ContentProvider {
        /**
         * Returns true so the provider counts as created; the other methods return null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

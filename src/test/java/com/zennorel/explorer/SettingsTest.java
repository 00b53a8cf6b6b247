/*
 * Robolectric tests for the settings that change how the explorer reaches storage: the home
 * folder, root mode, and writes on a removable card through a granted document tree. CardDocuments
 * serves that tree from a real folder, so the app's tree operations can be checked against plain
 * File state. Each test stores its preferences before start(), because the activity reads them
 * while it sets itself up.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ExplorerFixture {

    @Test
    public void homeFolderChosenInTheSettingsIsWhereHomeGoes() throws Exception {
        File chosen = new File(home, "chosen");
        write(chosen, "inside.txt", "x");
        start();
        menu(R.id.menu_settings);
        // The settings menu only starts an intent, so the settings screen is built from that
        // intent by hand.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView preferences = screen.getListView();
        // Clicking position 0 opens the folder chooser for the home setting, and idle() lets the
        // dialog show.
        preferences.performItemClick(null, 0, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = dialog.findViewById(R.id.list);
        assertEquals(home.getPath(), text(dialog, R.id.path));
        // An unattached ListView has no child views until it is measured and laid out, so
        // getChildAt would return null without these two calls.
        folders.measure(0, 0);
        folders.layout(0, 0, 320, 400);
        View row = folders.getChildAt(1);
        assertEquals("chosen", ((TextView) row.findViewById(R.id.listrow_text1)).getText().toString());
        // Clicking the row's second text view picks that folder, and the positive button stores
        // it.
        row.findViewById(R.id.listrow_text2).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The home button now opens the chosen folder instead of the fixture's home.
        activity.findViewById(R.id.home).performClick();
        assertEquals(chosen, ExplorerActivity.currentDir);
        assertEquals("inside.txt", rows().get(0));

        // a stored file opens the dialog on its folder, with the file checked
        File inside = new File(chosen, "inside.txt");
        // Storing a file path rather than a folder makes the chooser open on the file's parent
        // folder.
        prefs().edit().putString("homeDirectory", inside.getPath()).commit();
        preferences.performItemClick(null, 0, 0);
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chosen.getPath(), text(again, R.id.path));
        ListView listing = again.findViewById(R.id.list);
        // The list's items are File objects, so the checked row's item compares equal to the
        // stored file.
        assertEquals(inside, listing.getItemAtPosition(listing.getCheckedItemPosition()));
    }

    @Test
    public void rootModeWithoutRootSaysSoAndStaysLocal() {
        // no su stand-in on this run's PATH: the machine's su gives no root shell
        prefs().edit().putBoolean("rootMode", true).commit();
        start();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Root mode is switched off in the preferences, so the next start does not try root access
        // again.
        assertFalse(prefs().getBoolean("rootMode", true));
        // File operations fall back to the local implementation.
        assertTrue(activity.fileOps instanceof LocalFileOperations);
    }

    @Test
    public void failedWriteOnTheCardAsksForItsTreeAndKeepsTheGrant() throws Exception {
        // A folder marked removable is where the app asks for a tree grant.
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        write(new File(card, "dir"), "f.txt", "x");
        prefs().edit().putString("homeDirectory", new File(card, "dir").getPath()).commit();
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        // No grant is held before the first failed write.
        assertNull(app.getStorageUri());
        select(R.id.menu_rename, "f.txt");
        // Renaming into a missing folder fails, and on the card that failure is shown as a dialog
        // instead of a toast.
        answer("missing/f.txt");
        assertEquals("Could not rename f.txt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the dialog starts the system picker for a document tree.
        answer(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // Returning a tree URI from the picker stores it on the application as the grant.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, app.getStorageUri());
    }

    @Test
    public void cardWritesThroughTheTreeOverwriteWholeAndRemoveOnlyWhatIsThere() throws Exception {
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        File docs = new File(card, "docs");
        write(docs, "short.txt", "OLD content that is longer than the new one");
        write(docs, "old.txt", "x");
        write(docs, "plan.txt", "x");
        // The new "short.txt" is shorter than the one in docs, so reading back exactly "NEW" shows
        // that the overwrite leaves no tail of the old content.
        write(card, "short.txt", "NEW");
        // card must be set before the provider is created, because file() and id() resolve every
        // document against it.
        CardDocuments.card = card;
        Robolectric.setupContentProvider(CardDocuments.class, CardDocuments.AUTHORITY);
        AndroidApp app = (AndroidApp) RuntimeEnvironment.getApplication();
        // A tree on VOLUME alone is the card's root, the id that id(card) gives.
        app.setStorageUri(DocumentsContract.buildTreeDocumentUri(CardDocuments.AUTHORITY, CardDocuments.VOLUME));
        prefs().edit().putString("homeDirectory", card.getPath()).commit();
        start();
        select(R.id.menu_copy, "short.txt");
        open("docs");
        menu(R.id.menu_paste);
        answerOverwrite("short.txt", 0); // Overwrite
        assertEquals("1 files copied.", awaitJob());
        assertEquals("NEW", read(new File(docs, "short.txt")));

        // a tree one folder below the card's root: the walk from it does not find the files
        app.setStorageUri(DocumentsContract.buildTreeDocumentUri(CardDocuments.AUTHORITY, CardDocuments.VOLUME + "docs"));
        select(R.id.menu_delete, "old.txt");
        answer(null);
        // The delete and the rename below still succeed with the tree one folder down.
        assertEquals("Deleted.", awaitJob());
        select(R.id.menu_rename, "plan.txt");
        answer("plan2.txt");
        assertEquals(Arrays.asList("plan2.txt", "short.txt"), rows());
        // No folder named docs was made inside docs by the rename.
        assertFalse(new File(docs, "docs").exists());
    }

    /** The device's external-storage documents provider over the card's folder. */
    public static class CardDocuments extends EmptyProvider {
        /**
         * Same authority as the platform's external-storage provider, so tree URIs built for that
         * authority resolve to this provider.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Prefix of every document id; what follows it is a path relative to card.
         */
        static final String VOLUME = "1234-5678:";
        static File card;

        /**
         * Strips VOLUME from the document id and resolves the rest against card, e.g. VOLUME +
         * "docs/short.txt" gives card/docs/short.txt and VOLUME alone gives card itself.
         */
        private static File file(Uri uri) {
            return new File(card, DocumentsContract.getDocumentId(uri).substring(VOLUME.length()));
        }

        /**
         * Inverse of file(): drops card's path and one leading slash, so card maps to VOLUME and
         * card/docs to VOLUME + "docs".
         */
        private static String id(File file) {
            return VOLUME + file.getPath().substring(card.getPath().length()).replaceFirst("^/", "");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = file(uri);
            // A URI ending in "children" lists the folder's entries, and any other URI describes
            // the single document.
            File[] rows = uri.getLastPathSegment().equals("children") ? file.listFiles() : new File[]{file};
            for (File row : rows) {
                // A document that no longer exists yields no row, so a query for a deleted file
                // returns an empty cursor.
                if (!row.exists()) {
                    continue;
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                builder.add(Document.COLUMN_DOCUMENT_ID, id(row));
                builder.add(Document.COLUMN_DISPLAY_NAME, row.getName());
                builder.add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File file = file(uri);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File result = file;
            try {
                if (method.equals("android:createDocument")) {
                    // Creation makes a folder for the directory MIME type and an empty file for
                    // any other type, inside the folder named by the URI.
                    result = new File(file, name);
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
                        result.mkdir();
                    } else {
                        result.createNewFile();
                    }
                } else if (method.equals("android:renameDocument")) {
                    // A rename keeps the document in its parent folder and changes only its name.
                    result = new File(file.getParentFile(), name);
                    file.renameTo(result);
                } else if (method.equals("android:deleteDocument")) {
                    // For a delete, result stays the removed file, so the returned URI points at
                    // it.
                    file.delete();
                }
            } catch (IOException e) {
                // An I/O failure while creating is rethrown unchecked, because call() cannot throw
                // a checked exception.
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document's URI is built under the caller's tree from the id of the file that
            // was created or renamed.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(result)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string from the resolver, such as "r" or "wt", is parsed into open flags
            // for the mapped file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }
}

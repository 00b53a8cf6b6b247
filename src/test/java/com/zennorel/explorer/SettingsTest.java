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
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView preferences = screen.getListView();
        preferences.performItemClick(null, 0, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = dialog.findViewById(R.id.list);
        assertEquals(home.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        folders.measure(0, 0);
        folders.layout(0, 0, 320, 400);
        View row = folders.getChildAt(1);
        assertEquals("chosen", ((TextView) row.findViewById(R.id.listrow_text1)).getText().toString());
        row.findViewById(R.id.listrow_text2).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.home).performClick();
        assertEquals(chosen, ExplorerActivity.currentDir);
        assertEquals("inside.txt", rows().get(0));
    }

    @Test
    public void rootModeWithoutRootSaysSoAndStaysLocal() {
        // no su stand-in on this run's PATH: the machine's su gives no root shell
        prefs().edit().putBoolean("rootMode", true).commit();
        start();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("rootMode", true));
        assertTrue(activity.fileOps instanceof LocalFileOperations);
    }

    @Test
    public void failedWriteOnTheCardAsksForItsTreeAndKeepsTheGrant() throws Exception {
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        write(new File(card, "dir"), "f.txt", "x");
        prefs().edit().putString("homeDirectory", new File(card, "dir").getPath()).commit();
        start();
        AndroidApp app = (AndroidApp) activity.getApplication();
        assertNull(app.getStorageUri());
        select(R.id.menu_rename, "f.txt");
        answer("missing/f.txt");
        assertEquals("Could not rename f.txt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, app.getStorageUri());
    }
}

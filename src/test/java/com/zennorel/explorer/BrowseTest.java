/*
 * Checks browsing on the explorer screen: listing order and row contents, the back, forward, up
 * and home buttons, the hidden-name and truncation settings, and opening a file with an app found
 * by its MIME type. Row views are read only after the list is measured and laid out.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ExplorerFixture {

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void listsFoldersFirstAndWalksTheHistory() throws Exception {
        write(home, "b.txt", "12345");
        write(home, "a.mp3", "x");
        write(home, ".hidden", "x");
        write(new File(home, "Music"), "song.ogg", "x");
        new File(home, "docs").mkdir();
        start();

        assertEquals(home.getPath(), ((TextView) activity.findViewById(R.id.current_path)).getText().toString());
        // The hidden file is left out, and Music comes before docs, so folders come first and
        // names are not compared ignoring case.
        assertEquals(Arrays.asList("Music", "docs", "a.mp3", "b.txt"), rows());
        // Without a measure and layout pass, the list has no child views for getChildAt to return.
        list().measure(0, 0);
        list().layout(0, 0, 320, 400);
        TextView details = list().getChildAt(3).findViewById(R.id.details);
        // Row 3 is b.txt, whose five written bytes show as 5 B.
        assertTrue(details.getText().toString().startsWith("5 B"));
        assertEquals(android.view.View.GONE, list().getChildAt(0).findViewById(R.id.details).getVisibility());
        ImageView icon = list().getChildAt(2).findViewById(R.id.icon);
        // Row 2 is a.mp3, whose extension maps to the audio drawable; the icon's tag holds the
        // file's absolute path.
        assertEquals(R.drawable.audio, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new File(home, "a.mp3").getAbsolutePath(), icon.getTag());
        // At the start there is no history and the current folder is home, so back and home are
        // off.
        assertFalse(enabled(R.id.back));
        assertFalse(enabled(R.id.home));

        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("song.ogg"), rows());
        assertTrue(enabled(R.id.back));
        click(R.id.back);
        assertEquals(home, ExplorerActivity.currentDir);
        assertTrue(enabled(R.id.forward));
        click(R.id.forward);
        assertEquals(new File(home, "Music"), ExplorerActivity.currentDir);
        // Two steps up from Music pass home and reach its parent; moving to a new folder this way
        // drops the forward history.
        click(R.id.up);
        click(R.id.up);
        assertEquals(home.getParentFile(), ExplorerActivity.currentDir);
        assertFalse(enabled(R.id.forward));
        click(R.id.home);
        assertEquals(home, ExplorerActivity.currentDir);
    }

    @Test
    public void settingsShowHiddenNamesAndTruncate() throws Exception {
        write(home, ".hidden", "x");
        prefs().edit().putBoolean("showHidden", true).putString("ellipsize", "END").commit();
        start();
        // With showHidden on, the dot-file is listed; the ellipsize string END becomes
        // TextUtils.TruncateAt.END on each name view.
        assertEquals(Arrays.asList(".hidden"), rows());
        list().measure(0, 0);
        list().layout(0, 0, 320, 400);
        TextView name = list().getChildAt(0).findViewById(R.id.name);
        assertEquals(TextUtils.TruncateAt.END, name.getEllipsize());
    }

    @Test
    public void opensAFileByItsType() throws Exception {
        File text = write(home, "notes.txt", "x");
        start();
        list().performItemClick(null, 0, 0);
        // No MIME type is mapped for txt and no app is registered yet, so the click only shows the
        // no-app toast.
        assertEquals(activity.getString(R.string.message_no_app), ShadowToast.getTextOfLatestToast());

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        viewer.activityInfo.applicationInfo = new ApplicationInfo();
        // The registered intent matches the one the click builds: ACTION_VIEW with the file's URI
        // and the type text/plain.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain"), viewer);
        list().performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals(text.getAbsolutePath(), started.getData().getPath());
    }
}

/*
 * Runs one Robolectric test as a command-line tool that shows the explorer's first screen for a
 * folder given on the command line. main runs Screen through JUnitCore and turns the result into
 * the exit code. Screen stores the folder and root flag as preferences before building the
 * activity, prints the path header and the laid-out rows, and draws the window into a PNG.
 */
package com.zennorel.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the explorer under Robolectric on -Dfolder, stored as the home-folder setting (and
 * -DrootMode as the root-access one), prints the path and the rows that the screen shows and
 * writes target/explorer.png.
 */
public final class Start {
    /**
     * Prints the trace of each failure to stderr and exits 0 only if the test passed, so a caller
     * can check the status.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Screen {
        @Test
        public void show() throws Exception {
            // The preferences are written before the activity is built, because it reads them
            // during setup. Boolean.getBoolean is true only when -DrootMode is "true". Without
            // -Dfolder, new File(null) throws and the run fails.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("homeDirectory", new File(System.getProperty("folder")).getAbsolutePath())
                    .putBoolean("rootMode", Boolean.getBoolean("rootMode"))
                    .commit();
            ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
            // Runs pending main-thread work so the listing is filled in before it is printed.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println(((TextView) activity.findViewById(R.id.current_path)).getText());
            ListView list = activity.findViewById(R.id.list);
            // Only rows that have child views after layout are printed, not every item in the
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                TextView details = row.findViewById(R.id.details);
                // A row whose details are visible prints them after three spaces; any other row
                // ends with "/".
                System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                        + (details.getVisibility() == View.VISIBLE ? "   " + details.getText() : "/"));
            }
            // The bitmap matches the window's laid-out size, so the whole screen is captured.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/explorer.png");
            // The path is relative to the working directory, so the target folder must already
            // exist or the stream cannot be opened.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }
}

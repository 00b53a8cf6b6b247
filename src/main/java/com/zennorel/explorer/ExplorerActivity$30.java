package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Background zipping job. It opens a ZipOutputStream on toFile, adds each listed file through
 * ZipUtils.addToZip and stops at the first false return, then reports through uiHandler. An
 * exception, or a stop without the cancel flag, shows the error icon, the failure text and an OK
 * button. Finishing all files or a cancel shows the done icon, hides the button and closes the
 * dialog after 2000 ms. updateButtons is posted afterward whatever the outcome.
 */
final class ExplorerActivity$30 implements Runnable {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;
    final /* synthetic */ List<File> val$files;
    final /* synthetic */ ProgressBar val$progressBar;
    final /* synthetic */ TextView val$textView;
    final /* synthetic */ String val$toFile;

    ExplorerActivity$30(ExplorerActivity explorerActivity, List<File> files, String toFile, ProgressBar progressBar, Dialog dialog, Button button, TextView textView) {
        this.this$0 = explorerActivity;
        this.val$files = files;
        this.val$toFile = toFile;
        this.val$progressBar = progressBar;
        this.val$dialog = dialog;
        this.val$button = button;
        this.val$textView = textView;
    }

    @Override
    public final void run() {
        // zipped becomes true only when every file was added and the stream was flushed and
        // closed.
        boolean zipped = false;
        String error = null;
        // try-with-resources closes the stream on any exit from the block, including the paths
        // that also call close explicitly.
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(this.val$toFile))) {
            Iterator<File> iterator = this.val$files.iterator();
            while (true) {
                // Running out of files is the only place zipped becomes true. An empty list writes
                // an archive with no entries and still counts as success.
                if (!iterator.hasNext()) {
                    stream.flush();
                    stream.close();
                    zipped = true;
                    break;
                }
                // Examples of the base path: /sdcard/a.txt gives "/sdcard/", while /a.txt, or a
                // file with no parent, gives "/".
                File file = iterator.next();
                // Entries are stored under the file's parent path
                if (!ZipUtils.addToZip(stream, file,
                        file.getParent() != null && !file.getParent().equals("/") ? file.getParent() + "/" : "/")) {
                    // If addToZip returns false, for example after a cancel, the stream is closed
                    // but zipped stays false. The partial file is left on disk.
                    stream.close();
                    // break leaves the loop with zipped still false; the cancelled flag then
                    // decides whether this is reported as an abort or a failure.
                    break;
                }
            }
        } catch (Throwable t) {
            // An exception also leaves zipped false; the stream opened above is closed on the way
            // out.
            error = t.getMessage();
        }

        // The error is copied into a final local for the posted Runnable. It stays null when
        // addToZip returned false without throwing, so the message text is set to null.
        final String message = error;

        // A cancel takes priority: with the flag set, even an incomplete archive is reported on
        // the done path as aborted.
        if (!zipped && !ExplorerActivity.cancelled) {
            this.this$0.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    ExplorerActivity$30.this.val$progressBar.setVisibility(View.GONE);
                    ExplorerActivity$30.this.val$dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    ExplorerActivity$30.this.val$button.setEnabled(true);
                    ExplorerActivity$30.this.val$button.setText(R.string.button_ok);
                    ExplorerActivity$30.this.this$0.fileNameText.setText(R.string.message_zipping_progress_failed);
                    ExplorerActivity$30.this.val$textView.setText(message);
                }
            });
        } else {
            this.this$0.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // setSearchDir is called with null before the dialog views are updated.
                    ExplorerActivity.setSearchDir(ExplorerActivity$30.this.this$0, null);
                    ExplorerActivity$30.this.val$progressBar.setVisibility(View.GONE);
                    ExplorerActivity$30.this.val$dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                    ExplorerActivity$30.this.val$button.setVisibility(View.INVISIBLE);
                    if (ExplorerActivity.cancelled) {
                        ExplorerActivity$30.this.this$0.fileNameText.setText(R.string.message_zipping_progress_aborted);
                    } else {
                        ExplorerActivity$30.this.this$0.fileNameText.setText(R.string.message_zipping_progress_success);
                    }
                }
            });
            // The dialog closes itself after 2000 ms only on success or abort; after a failure it
            // waits for the OK button.
            this.this$0.uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ExplorerActivity$30.this.val$dialog.dismiss();
                }
            }, 2000);
        }
        // This is posted last on the same handler, so it runs after the result Runnable has
        // updated the dialog.
        this.this$0.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                ExplorerActivity$30.this.this$0.updateButtons();
            }
        });
    }
}

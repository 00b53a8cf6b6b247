package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.utils.FileUtils;

import java.io.File;

/**
 * Background extraction job. It picks FileUtils.gunzip, unrar or unzip from the file's lowercased
 * extension, extracts into toPath and reports through uiHandler. A failure that is not a cancel
 * shows the error icon and message and turns the button into OK. Success or a cancel shows the
 * done icon, hides the button and closes the dialog after 2000 ms. updateButtons is posted last
 * whatever the outcome.
 */
final class ExplorerActivity$24 implements Runnable {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;
    final /* synthetic */ File val$file;
    final /* synthetic */ ProgressBar val$progressBar;
    final /* synthetic */ TextView val$textView;
    final /* synthetic */ String val$toPath;

    ExplorerActivity$24(ExplorerActivity explorerActivity, File file, String toPath, ProgressBar progressBar, Dialog dialog, Button button, TextView textView) {
        this.this$0 = explorerActivity;
        this.val$file = file;
        this.val$toPath = toPath;
        this.val$progressBar = progressBar;
        this.val$dialog = dialog;
        this.val$button = button;
        this.val$textView = textView;
    }

    @Override
    public final void run() {
        boolean decompressed = false;
        String message = null;
        try {
            // The extension test ignores case: "Data.GZ" goes to gunzip, and any name not ending
            // in .gz or .rar, such as "a.tar", goes to unzip.
            if (this.val$file.getName().toLowerCase().endsWith(".gz")) {
                decompressed = FileUtils.gunzip(this.val$file, this.val$toPath, this.this$0.uiHandler);
            } else if (this.val$file.getName().toLowerCase().endsWith(".rar")) {
                decompressed = FileUtils.unrar(this.val$file, this.val$toPath, this.this$0.uiHandler);
            } else {
                decompressed = FileUtils.unzip(this.val$file, this.val$toPath, this.this$0.uiHandler);
            }
        } catch (Throwable t) {
            // A thrown error leaves decompressed false and keeps its message for the failure text;
            // getMessage may return null.
            message = t.getMessage();
        }

        final String message2 = message;

        // The failure view is shown only when extraction returned false or threw and the cancelled
        // flag is clear. A cancel takes the success path and is labelled aborted.
        if (!decompressed && !ExplorerActivity.cancelled) {
            this.this$0.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    ExplorerActivity$24.this.val$progressBar.setVisibility(View.GONE);
                    ExplorerActivity$24.this.val$dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    // The button is re-enabled and relabelled OK, so a click no longer matches the
                    // cancel label.
                    ExplorerActivity$24.this.val$button.setEnabled(true);
                    ExplorerActivity$24.this.val$button.setText(R.string.button_ok);
                    ExplorerActivity$24.this.this$0.fileNameText.setText(R.string.message_decompress_failed);
                    ExplorerActivity$24.this.val$textView.setText(message2);
                }
            });
        } else {
            this.this$0.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // setSearchDir is called with null before the dialog views are updated.
                    ExplorerActivity.setSearchDir(ExplorerActivity$24.this.this$0, null);
                    ExplorerActivity$24.this.val$progressBar.setVisibility(View.GONE);
                    ExplorerActivity$24.this.val$dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                    ExplorerActivity$24.this.val$button.setVisibility(View.INVISIBLE);
                    if (ExplorerActivity.cancelled) {
                        ExplorerActivity$24.this.this$0.fileNameText.setText(R.string.message_decompress_aborted);
                    } else {
                        ExplorerActivity$24.this.this$0.fileNameText.setText(R.string.message_decompress_success);
                    }
                }
            });
            // The dialog closes 2000 ms after either success or abort; unlike the search job,
            // there is no isShowing check here.
            this.this$0.uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ExplorerActivity$24.this.val$dialog.dismiss();
                }
            }, 2000);
        }
        // This is posted after the result Runnable on the same handler, so it runs after the
        // dialog has been updated.
        this.this$0.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                ExplorerActivity$24.this.this$0.updateButtons();
            }
        });
    }
}

package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.FileBrowserPreference;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.List;

/**
 * Background search job. It clears searchResults, picks the directory to search, lists the files
 * accepted by the filter through fileOps, sorts them with FileBrowserPreference.fileComparator and
 * stores them on the activity. Every view change is posted to uiHandler rather than made directly
 * in run(). A successful search closes the dialog after a delay, 2000 ms when nothing matched and
 * 1000 ms otherwise.
 */
final class ExplorerActivity$17 implements Runnable {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;
    final /* synthetic */ ProgressBar val$progressBar;
    final /* synthetic */ FilenameFilter val$searchFilter;
    final /* synthetic */ TextView val$textView;

    ExplorerActivity$17(ExplorerActivity explorerActivity, FilenameFilter filenameFilter, ProgressBar progressBar, Button button, Dialog dialog, TextView textView) {
        this.this$0 = explorerActivity;
        this.val$searchFilter = filenameFilter;
        this.val$progressBar = progressBar;
        this.val$button = button;
        this.val$dialog = dialog;
        this.val$textView = textView;
    }

    @Override
    public final void run() {
        // Clearing first means a failed search leaves an empty list rather than the previous
        // results.
        this.this$0.searchResults.clear();
        File searchPath = ExplorerActivity.currentDir;
        // When the current directory is the search-results directory, the search runs on the
        // previous history entry instead. historyIndex must then be at least 1; for example,
        // historyIndex 3 searches history.get(2).
        if (searchPath.equals(ExplorerActivity.searchDir)) {
            searchPath = this.this$0.history.get(this.this$0.historyIndex - 1);
        }
        // Any Throwable is caught and kept, so the posted callback can show its message in the
        // dialog.
        Throwable t = null;
        try {
            List<File> results = this.this$0.fileOps.listFilesFiltered(searchPath, this.val$searchFilter);
            Collections.sort(results, FileBrowserPreference.fileComparator);
            // The shared list is replaced only after listing and sorting both succeed.
            this.this$0.searchResults = results;
        } catch (Throwable th) {
            t = th;
        }

        // The error is copied into a final local so the posted Runnable can capture it.
        final Throwable error = t;

        this.this$0.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                ExplorerActivity$17.this.val$progressBar.setVisibility(View.GONE);
                // On failure the message is shown in place of the result count.
                if (error != null) {
                    ExplorerActivity$17.this.val$button.setText(R.string.button_ok);
                    ExplorerActivity$17.this.val$dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                    ExplorerActivity$17.this.val$textView.setText(error.getMessage());
                } else if (ExplorerActivity$17.this.this$0.searchResults.size() == 0) {
                    ExplorerActivity$17.this.val$button.setVisibility(View.INVISIBLE);
                    ExplorerActivity$17.this.val$textView.setText(ExplorerActivity$17.this.this$0.getString( R.string.message_search_no_result_message));
                    ExplorerActivity$17.this.val$dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
                } else {
                    ExplorerActivity$17.this.val$button.setVisibility(View.INVISIBLE);
                    // The count is passed as a string format argument; for example, 12 results
                    // pass "12".
                    ExplorerActivity$17.this.val$textView.setText(ExplorerActivity$17.this.this$0.getString( R.string.message_search_result_message, String.valueOf(ExplorerActivity$17.this.this$0.searchResults.size())));
                    ExplorerActivity$17.this.val$dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
                }
                // This runs in every branch, including failure, and passes the activity's own
                // searchDir back to setSearchDir.
                ExplorerActivity.setSearchDir(ExplorerActivity$17.this.this$0, ExplorerActivity.searchDir);
            }
        });

        // No auto-close is scheduled after an error, so the message stays until the user presses
        // the button now labelled OK.
        if (t == null) {
            long delay;
            // An empty result stays on screen longer (2000 ms) than a non-empty one (1000 ms).
            if (this.this$0.searchResults.size() == 0) {
                delay = 2000;
            } else {
                delay = 1000;
            }
            this.this$0.uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The isShowing check skips the dismissal if the dialog was already closed.
                    if (ExplorerActivity$17.this.val$dialog.isShowing()) {
                        ExplorerActivity$17.this.val$dialog.dismiss();
                    }
                }
            }, delay);
        }
    }
}

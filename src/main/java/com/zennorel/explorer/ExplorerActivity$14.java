package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.filemanager.fileexplorer070719.es.R;

/**
 * Click handler for the search progress dialog's button. While the button reads the cancel string,
 * a click shows the stopped title, disables the button and sets the shared
 * ExplorerActivity.cancelled flag; with any other label it closes the dialog.
 */
final class ExplorerActivity$14 implements View.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;

    ExplorerActivity$14(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        this.this$0 = explorerActivity;
        this.val$button = button;
        this.val$dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The button's mode comes from comparing its text with the localized cancel string, so the
        // label itself serves as the state.
        if (this.val$button.getText().equals(this.this$0.getString( R.string.button_cancel))) {
            this.val$dialog.setTitle(R.string.message_search_progress_title_stopped);
            this.val$button.setEnabled(false);
            ExplorerActivity.cancelled = true;
            // Returning here keeps the dialog open after a cancel.
            return;
        }
        this.val$dialog.dismiss();
    }
}

package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.filemanager.fileexplorer070719.es.R;

/**
 * Click handler for a progress dialog button. While the button reads the cancel string, a click
 * sets ExplorerActivity.cancelled and disables the button; with any other label it dismisses the
 * dialog.
 */
final class ExplorerActivity$31 implements View.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;

    ExplorerActivity$31(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        this.this$0 = explorerActivity;
        this.val$button = button;
        this.val$dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (this.val$button.getText().equals(this.this$0.getString( R.string.button_cancel))) {
            // The shared cancel flag is set first; the dialog stays open and its title is left
            // unchanged.
            ExplorerActivity.cancelled = true;
            this.val$button.setEnabled(false);
            return;
        }
        this.val$dialog.dismiss();
    }
}

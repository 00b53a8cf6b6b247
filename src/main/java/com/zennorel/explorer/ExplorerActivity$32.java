package com.zennorel.explorer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.filemanager.fileexplorer070719.es.R;

/**
 * Key listener that takes over the back key on a progress dialog. If the button is shown and
 * labelled cancel, back sets ExplorerActivity.cancelled and disables the button; otherwise back
 * dismisses the dialog.
 */
final class ExplorerActivity$32 implements DialogInterface.OnKeyListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;

    ExplorerActivity$32(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        this.this$0 = explorerActivity;
        this.val$button = button;
        this.val$dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed so default dialog handling does not close it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both conditions must hold; if the button is hidden or carries any other label, back
            // dismisses instead of cancelling.
            if (this.val$button.isShown() && this.val$button.getText().equals(this.this$0.getString( R.string.button_cancel))) {
                ExplorerActivity.cancelled = true;
                this.val$button.setEnabled(false);
            } else {
                this.val$dialog.dismiss();
            }
            return true;
        }
        // Keys other than back are left to the default dialog handling.
        return false;
    }
}

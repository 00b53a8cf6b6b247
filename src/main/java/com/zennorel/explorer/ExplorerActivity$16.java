package com.zennorel.explorer;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

/**
 * Click handler that dismisses the dialog only when the held button is not shown; while the button
 * is visible, a click does nothing.
 */
final class ExplorerActivity$16 implements View.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ Button val$button;
    final /* synthetic */ Dialog val$dialog;

    ExplorerActivity$16(ExplorerActivity explorerActivity, Button button, Dialog dialog) {
        this.this$0 = explorerActivity;
        this.val$button = button;
        this.val$dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // isShown is false when the button or any of its ancestors is not visible, for example
        // after the button was set INVISIBLE.
        if (!this.val$button.isShown()) {
            this.val$dialog.dismiss();
        }
    }
}

/*
 * Dialog button listener that dismisses the dialog passed to onClick, whichever button was
 * pressed.
 */
package com.zennorel.explorer;

import android.content.DialogInterface;

final class ExplorerActivity$11 implements DialogInterface.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;

    ExplorerActivity$11(ExplorerActivity explorerActivity) {
        this.this$0 = explorerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

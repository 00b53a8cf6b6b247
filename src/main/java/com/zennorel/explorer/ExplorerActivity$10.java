/*
 * Dialog button listener that lowercases the text in the held EditText and passes it, with the
 * held activity, to ExplorerActivity.performSearch.
 */
package com.zennorel.explorer;

import android.content.DialogInterface;
import android.widget.EditText;

final class ExplorerActivity$10 implements DialogInterface.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ EditText val$input;

    ExplorerActivity$10(ExplorerActivity explorerActivity, EditText editText) {
        this.this$0 = explorerActivity;
        this.val$input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The query is lowercased before it leaves the dialog, so performSearch always receives it
        // in lowercase form.
        ExplorerActivity.performSearch(this.this$0, this.val$input.getText().toString().toLowerCase());
    }
}

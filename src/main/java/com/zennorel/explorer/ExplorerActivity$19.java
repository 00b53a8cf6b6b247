/*
 * Dialog button listener that passes the held file and the text of the held EditText, with the
 * held activity, to ExplorerActivity.renameFile.
 */
package com.zennorel.explorer;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

final class ExplorerActivity$19 implements DialogInterface.OnClickListener {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ File val$currentFile;
    final /* synthetic */ EditText val$input;

    ExplorerActivity$19(ExplorerActivity explorerActivity, File file, EditText editText) {
        this.this$0 = explorerActivity;
        this.val$currentFile = file;
        this.val$input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Unlike the search input, the new name is passed exactly as typed, with no lowercasing or
        // trimming, so its letter case is kept.
        ExplorerActivity.renameFile(this.this$0, this.val$currentFile, this.val$input.getText().toString());
    }
}

package com.zennorel.explorer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that accepts a name only when the stored query is non-empty and the lowercased
 * name contains it.
 */
final class ExplorerActivity$13 implements FilenameFilter {
    final /* synthetic */ ExplorerActivity this$0;
    final /* synthetic */ String val$query;

    ExplorerActivity$13(ExplorerActivity explorerActivity, String query) {
        this.this$0 = explorerActivity;
        this.val$query = query;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // An empty query rejects every name, and dir is ignored. For example, the query "log"
        // accepts "Syslog.TXT" because "syslog.txt" contains "log".
        return this.val$query.length() > 0 && filename.toLowerCase().contains(this.val$query);
    }
}

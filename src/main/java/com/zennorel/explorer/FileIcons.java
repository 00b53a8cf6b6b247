package com.zennorel.explorer;

import com.filemanager.fileexplorer070719.es.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons of the known file kinds.
 */
public final class FileIcons {
    /**
     * Lower-case extension with its dot, such as ".mp3", to a drawable id.
     */
    public static final Map<String, Integer> extensionIcons = new HashMap<>();

    static {
        put(R.drawable.audio, ".mp3", ".ogg", ".wma", ".m4a", ".m4b", ".m4p", ".mpc", ".mp+", ".ape", ".flac");
        put(R.drawable.video, ".mp4", ".mpg", ".mpeg", ".divx", ".wmv", ".avi");
        put(R.drawable.picture, ".png", ".gif", ".jpg", ".jpeg");
        put(R.drawable.archive, ".zip", ".gz", ".rar");
    }

    /**
     * A later put of the same extension replaces its icon; keys are matched exactly, so each must
     * be given in lower case with its dot.
     */
    private static void put(int icon, String... extensions) {
        for (String extension : extensions) {
            extensionIcons.put(extension, icon);
        }
    }
}

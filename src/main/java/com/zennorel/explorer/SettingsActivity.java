package com.zennorel.explorer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.filemanager.fileexplorer070719.es.R;

/**
 * The settings: home folder, hidden files, name truncation and root access.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference keys declared here must match those the explorer reads, such as
        // showHidden, ellipsize and rootMode.
        addPreferencesFromResource(R.xml.settings);
    }
}

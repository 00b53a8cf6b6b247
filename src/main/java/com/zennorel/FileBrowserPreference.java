/*
 * Provides a dialog preference that lets the user browse the file system and store one chosen
 * path, as a string, under the preference key. Binding the dialog opens the directory of the
 * stored path, or the folder holding a stored file. It lists that directory's entries behind a
 * ".." entry and hands them to FileBrowserAdapter; tapping a directory reloads the same list in
 * place. On a positive close, the checked entry's absolute path is written to the default shared
 * preferences and shown as the summary. The directoriesSelectable and filesSelectable XML
 * attributes decide which entries may stay checked.
 */
package com.zennorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.explorer.FileIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserPreference extends DialogPreference {
    private ListView listView;

    private File currentDirectory;
    private boolean directoriesSelectable;
    private boolean filesSelectable;

    /**
     * Sorts directories before files, then by String.compareTo on the name, which is
     * case-sensitive, so "Zeta" sorts before "alpha". Entries that are neither files nor
     * directories fall through to the name comparison.
     */
    public static Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // directories first
            if (lhs.isDirectory() && rhs.isFile()) {
                return -1;
            } else if (lhs.isFile() && rhs.isDirectory()) {
                return 1;
            }
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    public FileBrowserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    public FileBrowserPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Read with a null namespace and a default of false, so omitting an attribute makes that
        // kind unselectable.
        directoriesSelectable = attrs.getAttributeBooleanValue(null, "directoriesSelectable", false);
        filesSelectable = attrs.getAttributeBooleanValue(null, "filesSelectable", false);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // dialog takes 90% of the screen height
        int height = (int) (((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() * 0.9);
        // For example, a 2000-pixel-high display gives a minimum height of 1800.
        view.setMinimumHeight (height);

        final TextView pathView = view.findViewById(R.id.path);
        listView = view.findViewById(R.id.list);
        // Single choice keeps at most one entry checked, and onDialogClosed reads that entry.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String path = settings.getString(getKey(), Environment.getExternalStorageDirectory().getAbsolutePath());

        File initialFile = new File(path);
        // A stored path that no longer exists falls back to the external storage root.
        if (!initialFile.exists()) {
            initialFile = Environment.getExternalStorageDirectory();
        }
        currentDirectory = initialFile;
        if (initialFile != null && initialFile.isFile()) {
            // a stored file is listed in its folder, checked
            currentDirectory = initialFile.getParentFile();
        }

        // Covers the case where getParentFile returned null, falling back to the root.
        if (currentDirectory == null) {
            currentDirectory = new File("/");
        }

        pathView.setText(currentDirectory.getAbsolutePath());
        final List<File> entries = new ArrayList<File>();
        // listFiles returns null for an unreadable directory, and Arrays.asList then throws. The
        // empty catch absorbs that, leaving only the ".." entry.
        try {
            entries.addAll(Arrays.asList(currentDirectory.listFiles()));
            Collections.sort(entries, fileComparator);
        } catch (Throwable t) {}

        // Index 0 always holds the up-entry, which is recognised by its name "..".
        entries.add(0, new File("..")); // up one level
        final FileBrowserAdapter adapter = new FileBrowserAdapter(getContext(),
                                                                  entries,
                                                                  directoriesSelectable,
                                                                  filesSelectable,
                                                                  FileIcons.extensionIcons);
        listView.setAdapter(adapter);
        // indexOf is -1 when the saved path is a directory, which leaves nothing checked.
        listView.setItemChecked(entries.indexOf(initialFile), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // In single-choice mode the list has already checked the clicked row, so that
                // check is undone here when its kind is not selectable.
                File entry = (File) listView.getItemAtPosition(position);
                if (entry.isDirectory()) {
                    if (!directoriesSelectable) {
                        listView.setItemChecked(position, false);
                    }
                } else {
                    if (!filesSelectable) {
                        listView.setItemChecked(position, false);
                    }
                }

                // Files are only checked; only directories lead to navigation.
                if (!entry.isDirectory()) {
                    return;
                }

                if (entry.getName().equals("..")) {
                    // ".." resolves against currentDirectory, not against the entry itself. At the
                    // root getParentFile returns null, so the listing stays at "/".
                    entry = currentDirectory.getParentFile();
                    if (entry == null) {
                        entry = new File("/");
                    }
                }

                // Clears choices because the same positions will now refer to different entries.
                listView.clearChoices();

                // keep the up-one-level entry
                File up = entries.get(0);

                // Modified in place because the adapter was built on this same List, so
                // notifyDataSetChanged below shows the new contents.
                entries.clear();
                File[] files = entry.listFiles();
                // An unreadable directory shows only ".." but still becomes currentDirectory.
                if (files != null) {
                    entries.addAll(Arrays.asList(files));
                    try {
                        Collections.sort(entries, fileComparator);
                    } catch (Throwable t) {}
                }
                entries.add(0, up); // up one level
                adapter.notifyDataSetChanged();

                currentDirectory = entry;
                pathView.setText(currentDirectory.getAbsolutePath());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // With nothing checked, getCheckedItemPosition returns -1 and getItemAtPosition
            // returns null for a negative position, so the return below skips saving.
            File selectedFile = (File) listView.getItemAtPosition(listView.getCheckedItemPosition());
            if (selectedFile == null) {
                return;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // commit writes synchronously before the summary is updated.
            settings.edit()
                .putString(getKey(), selectedFile.getAbsolutePath())
                .commit();
            setSummary(selectedFile.getAbsolutePath());
        }
    }
}

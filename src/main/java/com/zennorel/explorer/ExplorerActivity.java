/*
 * Lists one folder at a time, or a held list of search results under the pseudo-folder searchDir,
 * and runs file jobs from the options menu and the multi-choice selection menu. Navigation keeps
 * history as a list plus historyIndex; open adds an entry, show only reloads, and both end in
 * updateButtons. Every listing and file job goes through fileOps, which applySettings sets on each
 * resume to either the local operations or a root-backed one. Each job resets cancelled, shows a
 * non-cancellable progress dialog and works on a new thread. The worker reports through uiHandler
 * and, for an overwrite question, waits on overwriteLock until askOverwrite stores overwriteChoice
 * and notifies it.
 */
package com.zennorel.explorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.filemanager.fileexplorer070719.es.R;
import com.zennorel.FileBrowserPreference;
import com.zennorel.utils.FileUtils;
import com.zennorel.utils.Stats;
import com.zennorel.utils.ThumbnailHandler;
import com.zennorel.utils.ThumbnailLoader;
import com.zennorel.utils.ThumbnailTask;
import com.zennorel.utils.storage.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The explorer: lists a folder, walks its history and runs the file jobs from its menus.
 */
public class ExplorerActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

    /**
     * Answers to the overwrite question: OVERWRITE and SKIP hold for one file, the others for the
     * rest of the job.
     */
    public enum OverwriteMode {
        /**
         * askOverwrite picks the answer as values()[which], so the order of these constants must
         * match the order of the R.array.overwrite_choices items.
         */
        OVERWRITE, OVERWRITE_ALL, SKIP, SKIP_ALL
    }

    /**
     * Matched in onActivityResult to recognise the result of the SD-card tree picker.
     */
    private static final int REQUEST_SD_CARD = 1;

    /**
     * Each job sets this to false before its thread starts. It is volatile so that a change made
     * on one thread is seen by the other.
     */
    public static volatile boolean cancelled;
    /**
     * The folder shown last, or searchDir; the static helpers setSearchDir and renameFile read it.
     * It is null until the first show.
     */
    public static File currentDir;
    /**
     * The pseudo-folder that shows the search results.
     */
    public static final File searchDir = new File("/?search");
    /**
     * Read again from the showHidden setting on every onResume.
     */
    public static boolean showHidden;
    /**
     * Set to null before each paste or extract, so an "all" answer from an earlier job does not
     * carry over. It is volatile because the UI thread writes it and the worker reads it.
     */
    public static volatile OverwriteMode overwriteChoice;
    /**
     * The worker waiting for an overwrite answer and askOverwrite, which wakes it, synchronise on
     * this shared monitor.
     */
    public static final Object overwriteLock = new Object();

    /**
     * Shown in place of a listing while currentDir is searchDir. renameFile replaces renamed
     * entries in place so that the results stay valid.
     */
    List<File> searchResults = new ArrayList<>();
    /**
     * Entries after historyIndex are the forward history; open drops them before it adds a new
     * entry.
     */
    final List<File> history = new ArrayList<>();
    /**
     * -1 means nothing has been opened yet, and onResume uses the empty history to open home.
     */
    int historyIndex = -1;
    /**
     * Either localOps or a root-backed instance chosen in applySettings; onDestroy closes it only
     * when it is not localOps.
     */
    FileOperations fileOps;
    /**
     * The file-name text of the progress dialog shown last.
     */
    TextView fileNameText;
    /**
     * The workers' progress handler: message 1 shows "fileName", message 2 asks whether to
     * overwrite it.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Both kinds of message carry the name under the "fileName" key of their data bundle.
            String fileName = msg.getData().getString("fileName");
            // Before the first progress dialog exists there is no text view, so name updates are
            // dropped.
            if (msg.what == 1 && fileNameText != null) {
                fileNameText.setText(fileName);
            } else if (msg.what == 2) {
                // The dialog is shown on the main looper; the asking worker keeps waiting until an
                // answer is picked.
                askOverwrite(fileName);
            }
        }
    };

    /**
     * The adapter's backing list. show clears it, refills it and then calls notifyDataSetChanged.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Filled by Copy or Cut and replaced on each use. A paste works on a copy of it, and only a
     * move empties it afterwards.
     */
    private final List<File> clipboard = new ArrayList<>();
    private boolean cutting;
    private LocalFileOperations localOps;
    private SharedPreferences settings;
    /**
     * Read from settings by its enum name, MIDDLE by default, and applied to every row's name.
     */
    private TextUtils.TruncateAt ellipsize;
    private ThumbnailLoader thumbnailLoader;
    private TextView pathText;
    private ListView listView;
    private ArrayAdapter<File> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        AndroidApp app = (AndroidApp) getApplication();
        // Built once and kept even while root mode is on, so that switching root mode off can
        // return to it.
        localOps = new LocalFileOperations(app, new StorageHelper(app));
        fileOps = localOps;
        thumbnailLoader = new ThumbnailLoader(this);
        pathText = findViewById(R.id.current_path);
        // The four navigation buttons share onClick, which treats any id other than back, forward
        // and up as home.
        for (int id : new int[]{R.id.back, R.id.forward, R.id.up, R.id.home}) {
            findViewById(id).setOnClickListener(this);
        }
        adapter = new ArrayAdapter<File>(this, R.layout.explorer_row, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles convertView when the list gives one and inflates a row only when it
                // does not.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.explorer_row, parent, false);
                bindRow(row, files.get(position));
                return row;
            }
        };
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A long press starts an action mode with the selection menu; the callbacks below run that
        // menu.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        if (FileUtils.shouldShowAd()) {
            // Shown only when FileUtils.shouldShowAd allows it. The consent question is asked only
            // if no answer is stored yet.
            app.requestConsent(findViewById(R.id.adView), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied before listing, so the hidden-file setting and the choice of fileOps take effect
        // on this listing.
        applySettings();
        // The first resume opens home as a history entry. Later resumes list currentDir again
        // without a new entry, so changes made while paused are picked up.
        if (history.isEmpty()) {
            open(homeDirectory());
        } else {
            show(currentDir);
        }
    }

    @Override
    protected void onDestroy() {
        if (fileOps != localOps) {
            fileOps.close();
        }
        super.onDestroy();
    }

    private void applySettings() {
        showHidden = settings.getBoolean("showHidden", false);
        // The stored string must be the exact name of a TruncateAt constant, because valueOf
        // accepts only those.
        ellipsize = TextUtils.TruncateAt.valueOf(
                settings.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
        boolean rootMode = settings.getBoolean("rootMode", false);
        // With root mode on and the local operations in use, a root instance is made. If that
        // fails, the setting is switched off so the next resume does not try again.
        if (rootMode && fileOps == localOps) {
            try {
                fileOps = new RootFileOperations();
            } catch (IOException e) {
                toast(e.getMessage());
                settings.edit().putBoolean("rootMode", false).apply();
            }
        } else if (!rootMode && fileOps != localOps) {
            fileOps.close();
            fileOps = localOps;
        }
    }

    private File homeDirectory() {
        // The homeDirectory setting, or the external storage root when it is unset.
        return new File(settings.getString("homeDirectory",
                Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    /**
     * Shows a folder, or the search results, as a new history entry.
     */
    private void open(File dir) {
        // Drops the forward entries first. For example, with history [A, B, C] at index 0, opening
        // D removes C and B, giving [A, D] at index 1.
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(dir);
        historyIndex++;
        show(dir);
    }

    private void show(File dir) {
        currentDir = dir;
        files.clear();
        // File.equals compares paths, so a real path of "/?search" would also be taken for the
        // results.
        if (dir.equals(searchDir)) {
            files.addAll(searchResults);
            pathText.setText(R.string.search_results);
        } else {
            try {
                // When the listing fails, a toast gives the message and the folder is shown empty
                // with its path.
                files.addAll(fileOps.listFiles(dir));
            } catch (IOException e) {
                toast(e.getMessage());
            }
            // Only folder listings are sorted with the preference comparator; search results keep
            // their found order.
            Collections.sort(files, FileBrowserPreference.fileComparator);
            pathText.setText(dir.getAbsolutePath());
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Shows a folder or the search results; null leaves the results and reloads the folder.
     */
    static void setSearchDir(ExplorerActivity activity, File dir) {
        // With null while the results are shown, their history entry is removed and the index
        // steps back. For example, [A, search] at 1 becomes [A] at 0 and A is listed again.
        // Otherwise the current entry is only reloaded.
        if (dir == null) {
            if (searchDir.equals(currentDir)) {
                activity.history.remove(activity.historyIndex--);
            }
            activity.show(activity.history.get(activity.historyIndex));
        } else if (dir.equals(currentDir)) {
            activity.show(dir);
        } else {
            activity.open(dir);
        }
    }

    void updateButtons() {
        // Back and forward are enabled only when the index can move, which keeps the history reads
        // in onClick and onBackPressed in range.
        findViewById(R.id.back).setEnabled(historyIndex > 0);
        findViewById(R.id.forward).setEnabled(historyIndex < history.size() - 1);
        // Up is off in search results, which have no parent folder, and at the filesystem root,
        // whose getParentFile is null.
        findViewById(R.id.up).setEnabled(!searchDir.equals(currentDir) && currentDir.getParentFile() != null);
        findViewById(R.id.home).setEnabled(!homeDirectory().equals(currentDir));
        // Asks for the options menu to be prepared again, so paste and new-folder follow the
        // folder now shown.
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            // Moves through history without adding an entry, unlike up and home, which call open.
            show(history.get(--historyIndex));
        } else if (id == R.id.forward) {
            show(history.get(++historyIndex));
        } else if (id == R.id.up) {
            open(currentDir.getParentFile());
        } else {
            open(homeDirectory());
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through history first and lets the system close the activity only at the
        // first entry.
        if (historyIndex > 0) {
            show(history.get(--historyIndex));
        } else {
            super.onBackPressed();
        }
    }

    private void bindRow(View row, File file) {
        ImageView icon = row.findViewById(R.id.icon);
        TextView name = row.findViewById(R.id.name);
        TextView details = row.findViewById(R.id.details);
        String path = file.getAbsolutePath();
        // The icon is tagged with the path of the file this row now shows, including when the row
        // is reused.
        icon.setTag(path);
        name.setText(file.getName());
        name.setEllipsize(ellipsize);
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.folder);
            details.setVisibility(View.GONE);
            return;
        }
        // The key includes the dot and is lower-cased: "photo.JPG" looks up ".jpg". A name with no
        // dot gets the unknown icon, while ".bashrc" looks up its whole name.
        int dot = file.getName().lastIndexOf('.');
        Integer kind = dot < 0 ? null : FileIcons.extensionIcons.get(file.getName().substring(dot).toLowerCase());
        icon.setImageResource(kind != null ? kind : R.drawable.unknown);
        // kind is checked for null before it is unboxed and compared with the picture drawable id.
        if (kind != null && kind == R.drawable.picture) {
            Bitmap thumbnail = thumbnailLoader.cache.get(path);
            // A cached bitmap is set straight away; otherwise a ThumbnailTask is started with a
            // ThumbnailHandler bound to this icon.
            if (thumbnail != null) {
                icon.setImageBitmap(thumbnail);
            } else {
                new ThumbnailTask(thumbnailLoader, path, new ThumbnailHandler(thumbnailLoader, icon)).start();
            }
        }
        details.setVisibility(View.VISIBLE);
        // Size and modification time, separated by three spaces; folders returned earlier with no
        // details.
        details.setText(FileUtils.formatSize(file.length()) + "   "
                + FileUtils.dateTimeFormat.format(new Date(file.lastModified())));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        // A link target is followed: an absolute one is used as it is and a relative one is
        // resolved against the link's folder. For example, "b" from /x/l gives /x/b.
        String link = fileOps.getLinkTarget(file);
        if (link != null) {
            file = new File(link).isAbsolute() ? new File(link) : new File(file.getParentFile(), link);
        }
        if (file.isDirectory()) {
            open(file);
            return;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FileUtils.getExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        // Checking for a handler first turns a missing viewer into a toast instead of a failed
        // startActivity.
        if (intent.resolveActivity(getPackageManager()) == null) {
            toast(getString(R.string.message_no_app));
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.explorer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // New folder and paste need a real target folder, so both are off in the search results;
        // paste also needs something in the clipboard.
        boolean folder = !searchDir.equals(currentDir);
        menu.findItem(R.id.menu_new_folder).setEnabled(folder);
        menu.findItem(R.id.menu_paste).setEnabled(folder && !clipboard.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            EditText input = input("");
            ask(R.string.menu_search, input, new ExplorerActivity$10(this, input), new ExplorerActivity$11(this));
        } else if (id == R.id.menu_new_folder) {
            // The field is final so that the click listener can read the typed name when OK is
            // pressed.
            final EditText input = input("");
            ask(R.string.menu_new_folder, input, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createFolder(input.getText().toString());
                }
            }, null);
        } else if (id == R.id.menu_paste) {
            paste();
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_about) {
            TextView text = new TextView(this);
            text.setPadding(40, 24, 40, 0);
            text.setText(R.string.about_text);
            FileUtils.linkify(this, text, getString(R.string.about_consent), "method://processConsent");
            new AlertDialog.Builder(this).setTitle(R.string.menu_about).setView(text)
                    .setPositiveButton(R.string.button_ok, null).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<File> selected = selectedFiles();
        // Rename and properties need exactly one selected item.
        boolean one = selected.size() == 1;
        menu.findItem(R.id.menu_rename).setVisible(one);
        menu.findItem(R.id.menu_properties).setVisible(one);
        // Extract also needs a name ending in .zip, .gz or .rar in any case; matches tests the
        // whole name, so "a.tar.gz" qualifies.
        menu.findItem(R.id.menu_extract).setVisible(one
                && selected.get(0).getName().toLowerCase().matches(".*\\.(zip|gz|rar)"));
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Re-runs onPrepareActionMode so the menu follows every change in the selection.
        mode.invalidate();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Read once and final, so the delete and zip callbacks use this selection even after
        // mode.finish below clears the checks.
        final List<File> selected = selectedFiles();
        int id = item.getItemId();
        if (id == R.id.menu_rename) {
            EditText input = input(selected.get(0).getName());
            ask(R.string.menu_rename, input, new ExplorerActivity$19(this, selected.get(0), input), null);
        } else if (id == R.id.menu_copy || id == R.id.menu_cut) {
            // The clipboard is replaced, not added to. cutting makes the next paste a move, and
            // the options menu is refreshed to enable paste.
            clipboard.clear();
            clipboard.addAll(selected);
            cutting = id == R.id.menu_cut;
            invalidateOptionsMenu();
        } else if (id == R.id.menu_delete) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message_delete_confirm, selected.size()))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete(selected);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null).show();
        } else if (id == R.id.menu_properties) {
            showProperties(selected.get(0));
        } else if (id == R.id.menu_zip) {
            final EditText input = input(selected.get(0).getName() + ".zip");
            ask(R.string.menu_zip, input, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    zip(selected, input.getText().toString());
                }
            }, null);
        } else if (id == R.id.menu_extract) {
            extract(selected.get(0));
        } else {
            // Unknown items are left to the system, and the action mode stays open.
            return false;
        }
        // The selection ends at once; dialogs opened above keep running on their own.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    private List<File> selectedFiles() {
        List<File> selected = new ArrayList<>();
        // The array can hold positions that were unchecked again with the value false, hence the
        // valueAt test. Positions index files, so the list must not have changed since the
        // selection.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selected.add(files.get(checked.keyAt(i)));
            }
        }
        return selected;
    }

    private EditText input(String text) {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(text);
        return input;
    }

    private void ask(int title, EditText input, DialogInterface.OnClickListener ok,
                     DialogInterface.OnClickListener cancel) {
        // A null cancel listener still closes the dialog; it only means nothing else happens.
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(R.string.button_ok, ok)
                .setNegativeButton(R.string.button_cancel, cancel).show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Says that a write failed, and on the SD card without a granted tree asks for the card's
     * tree.
     */
    private void failed(File file, String message) {
        // The card dialog stands in for the toast; askForCard reports whether it showed one.
        if (!askForCard(file, message)) {
            toast(message);
        }
    }

    private boolean askForCard(File file, String message) {
        // Returns false, so the caller shows its own message, below Lollipop (the tree picker
        // needs API 21), off the SD card, or when a tree was already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !StorageHelper.isOnSdCard(file)
                || ((AndroidApp) getApplication()).getStorageUri() != null) {
            return false;
        }
        new AlertDialog.Builder(this).setTitle(message).setMessage(R.string.message_sd_card)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SD_CARD);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is made persistable before the tree is stored, so later writes keep
        // access after a restart.
        if (requestCode == REQUEST_SD_CARD && resultCode == RESULT_OK && data != null) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ((AndroidApp) getApplication()).setStorageUri(data.getData());
        }
    }

    private void askOverwrite(String fileName) {
        // The dialog cannot be cancelled, so a worker waiting on overwriteLock always gets an
        // answer. The choice is written before notifyAll, so the woken worker reads it.
        new AlertDialog.Builder(this).setTitle(getString(R.string.message_overwrite_title, fileName))
                .setCancelable(false)
                .setItems(R.array.overwrite_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        overwriteChoice = OverwriteMode.values()[which];
                        synchronized (overwriteLock) {
                            overwriteLock.notifyAll();
                        }
                    }
                }).show();
    }

    static void performSearch(ExplorerActivity activity, String query) {
        // Reset before the search thread starts. The dialog's button, key and tap handlers and the
        // thread's runnable all get the activity, the button and the dialog.
        cancelled = false;
        Dialog dialog = activity.progressDialog(R.string.message_search_progress_title);
        Button button = dialog.findViewById(R.id.button);
        activity.showProgress(dialog, new ExplorerActivity$14(activity, button, dialog),
                new ExplorerActivity$15(activity, button, dialog), new ExplorerActivity$16(activity, button, dialog));
        new Thread(new ExplorerActivity$17(activity, new ExplorerActivity$13(activity, query),
                dialog.findViewById(R.id.progress_bar), button, dialog,
                dialog.findViewById(R.id.message))).start();
    }

    static void renameFile(ExplorerActivity activity, File file, String name) {
        // The new name stays in the same parent folder. On success the matching search result is
        // replaced; on failure the SD-card path may be offered. The view is reloaded either way.
        File renamed = new File(file.getParentFile(), name);
        if (activity.fileOps.renameFile(file, renamed)) {
            int index = activity.searchResults.indexOf(file);
            if (index >= 0) {
                activity.searchResults.set(index, renamed);
            }
        } else {
            activity.failed(file, activity.getString(R.string.message_rename_failed, file.getName()));
        }
        activity.show(currentDir);
    }

    private void createFolder(String name) {
        File folder = new File(currentDir, name);
        // An empty name or an existing entry only gets a toast. The SD-card prompt through failed
        // is kept for a creation that was tried and failed.
        if (name.isEmpty() || fileOps.exists(folder)) {
            toast(getString(R.string.message_folder_failed, name));
        } else if (!fileOps.createDirectory(folder)) {
            failed(folder, getString(R.string.message_folder_failed, name));
        }
        show(currentDir);
    }

    private Dialog progressDialog(int title) {
        // Not cancellable. fileNameText points to this dialog's text, so uiHandler's name updates
        // and endFileJob act on the dialog made last.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.progress);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        fileNameText = dialog.findViewById(R.id.file_name);
        return dialog;
    }

    private void showProgress(Dialog dialog, View.OnClickListener onButton, DialogInterface.OnKeyListener onKey,
                              View.OnClickListener onTap) {
        // The button, the key listener and taps on the root view each get their own handler before
        // the dialog appears.
        dialog.findViewById(R.id.button).setOnClickListener(onButton);
        dialog.setOnKeyListener(onKey);
        dialog.findViewById(R.id.progress_root).setOnClickListener(onTap);
        dialog.show();
    }

    /**
     * The progress dialog of a paste or delete, with the cancel button, back key and tap.
     */
    private Dialog fileProgressDialog(int title) {
        Dialog dialog = progressDialog(title);
        Button button = dialog.findViewById(R.id.button);
        showProgress(dialog, new ExplorerActivity$31(this, button, dialog),
                new ExplorerActivity$32(this, button, dialog), new ExplorerActivity$33(this, button, dialog));
        return dialog;
    }

    /**
     * Ends a paste or delete: on an error its icon, message and the OK button; else the done icon
     * and the message, closing on its own. The list is then reloaded.
     */
    private void endFileJob(final Dialog dialog, String message, String error) {
        dialog.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        Button button = dialog.findViewById(R.id.button);
        // Writes through fileNameText, so it relies on no other progress dialog having been made
        // since this one.
        fileNameText.setText(message);
        if (error != null) {
            dialog.findViewById(R.id.icon_error).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.message)).setText(error);
            button.setEnabled(true);
            button.setText(R.string.button_ok);
        } else {
            dialog.findViewById(R.id.icon_done).setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
            // On success the dialog closes itself after 2000 ms on the main looper; on error it
            // waits for OK.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 2000);
        }
        // Reloads the folder. If the search results were shown, their entry is dropped and the
        // view returns to the folder they came from.
        setSearchDir(this, null);
    }

    private void paste() {
        // Clipboard, mode and target are copied before the thread starts, so UI changes during the
        // job do not affect it.
        final List<File> sources = new ArrayList<>(clipboard);
        final boolean move = cutting;
        final File target = currentDir;
        cancelled = false;
        overwriteChoice = null;
        final Dialog dialog = fileProgressDialog(R.string.message_paste_progress_title);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                int moved = 0;
                try {
                    for (File source : sources) {
                        if (move) {
                            // Move results have three values: FALSE stops the job with an error,
                            // null is not counted, TRUE counts. For example, TRUE, null, TRUE
                            // gives moved = 2.
                            Boolean result = fileOps.moveFile(source, target, uiHandler);
                            if (Boolean.FALSE.equals(result)) {
                                throw new IOException(getString(R.string.message_move_failed, source.getName()));
                            }
                            moved += result != null ? 1 : 0;
                        } else if (!fileOps.copyFile(source, target, uiHandler)) {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including an error, ends the loop; String.valueOf turns a null
                    // message into "null" rather than a success.
                    error = String.valueOf(t.getMessage());
                }
                final String message = error;
                final int count = move ? moved : fileOps.getCopyCount();
                // Media among the copied files are found on the worker, and the main thread then
                // asks for them to be scanned.
                final Set<File> media = FileUtils.findMediaFiles(fileOps.getCopiedFiles().toArray(new File[0]));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a move empties the clipboard, so copied items can be pasted again.
                        if (move) {
                            clipboard.clear();
                        }
                        if (!media.isEmpty()) {
                            FileUtils.scanMediaFiles(ExplorerActivity.this, media);
                        }
                        endFileJob(dialog, message == null ? getString(R.string.message_paste_success, count)
                                : getString(R.string.message_paste_failed), message);
                        // After an error the SD-card tree is offered for the target folder, when
                        // askForCard allows it.
                        if (message != null) {
                            askForCard(target, message);
                        }
                    }
                });
            }
        }).start();
    }

    private void delete(final List<File> targets) {
        cancelled = false;
        // Media files are gathered before anything is deleted, while they still exist.
        final Set<File> media = FileUtils.findMediaFiles(targets.toArray(new File[0]));
        final Dialog dialog = fileProgressDialog(R.string.message_delete_progress_title);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File failed = null;
                for (File target : targets) {
                    // A false result after cancelled was set is not recorded as a failure; the
                    // first real failure stops the loop.
                    if (!fileOps.deleteFile(target, uiHandler) && !cancelled) {
                        failed = target;
                        break;
                    }
                }
                final File failedFile = failed;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Files that still exist are dropped, so only the media entries of deleted
                        // files are removed.
                        for (Iterator<File> i = media.iterator(); i.hasNext(); ) {
                            if (i.next().exists()) {
                                i.remove();
                            }
                        }
                        FileUtils.deleteMediaEntries(ExplorerActivity.this, media);
                        String error = failedFile == null ? null
                                : getString(R.string.message_delete_failed, failedFile.getName());
                        // With no failure the success text is shown; otherwise the failure text
                        // serves both as the line and as the error.
                        endFileJob(dialog, error == null ? getString(R.string.message_delete_success) : error, error);
                        if (error != null) {
                            askForCard(failedFile, error);
                        }
                    }
                });
            }
        }).start();
    }

    private void showProperties(final File file) {
        // Files show their size at once. Folders show the scanning text until the background scan
        // replaces the message.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(file.getName())
                .setMessage(properties(file, file.isDirectory() ? getString(R.string.message_scan_progress)
                        : FileUtils.formatSize(file.length())))
                .setPositiveButton(R.string.button_ok, null).show();
        if (!file.isDirectory()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Stats stats = new Stats();
                fileOps.startScan(file, stats);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // folderCount of -1 marks a failed scan. Otherwise one less than
                        // folderCount is shown; for example, 3 is shown as 2.
                        dialog.setMessage(properties(file, stats.folderCount == -1 ? getString(R.string.message_scan_failed)
                                : getString(R.string.message_scan_result, stats.fileCount, stats.folderCount - 1,
                                FileUtils.formatSize(stats.total))));
                    }
                });
            }
        }).start();
    }

    private String properties(File file, String size) {
        // Path, size text, short date and the readable and writable flags, as booleans, fill the
        // properties string.
        return getString(R.string.message_properties, file.getAbsolutePath(), size,
                FileUtils.shortDateFormat.format(new Date(file.lastModified())), file.canRead(), file.canWrite());
    }

    private void zip(List<File> targets, String name) {
        cancelled = false;
        // Search results have no folder of their own, so the archive goes beside the first
        // selected file; otherwise into the current folder.
        File folder = searchDir.equals(currentDir) ? targets.get(0).getParentFile() : currentDir;
        Dialog dialog = progressDialog(R.string.message_zipping_progress_title);
        Button button = dialog.findViewById(R.id.button);
        showProgress(dialog, new ExplorerActivity$27(this, button, dialog),
                new ExplorerActivity$28(this, button, dialog), new ExplorerActivity$29(this, button, dialog));
        // The full path is built from that folder and the typed name, which defaults to the first
        // item's name plus ".zip".
        new Thread(new ExplorerActivity$30(this, targets, new File(folder, name).getAbsolutePath(),
                dialog.findViewById(R.id.progress_bar), dialog, button,
                dialog.findViewById(R.id.message))).start();
    }

    private void extract(File archive) {
        cancelled = false;
        // Reset so that an "all" answer from an earlier job does not apply to this archive.
        overwriteChoice = null;
        Dialog dialog = progressDialog(R.string.message_decompress_progress_title);
        Button button = dialog.findViewById(R.id.button);
        showProgress(dialog, new ExplorerActivity$20(this, button, dialog),
                new ExplorerActivity$21(this, button, dialog), new ExplorerActivity$22(this, button, dialog));
        // The archive and its parent path are passed to ExplorerActivity$24 with the dialog's
        // progress bar, button and message views.
        new Thread(new ExplorerActivity$24(this, archive, archive.getParent(),
                dialog.findViewById(R.id.progress_bar), dialog, button,
                dialog.findViewById(R.id.message))).start();
    }
}

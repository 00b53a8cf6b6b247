/*
 * Supplies the rows of a file picker list. Each row shows a File's name, an icon chosen by whether
 * it is a directory or by its lowercased extension, and a check box that toggles the list's
 * checked state. Both the check box's enabled state and its clicks respect the two selectable
 * flags, so only allowed kinds of entry end up checked. Name truncation follows the "ellipsize"
 * value in the default shared preferences, which is read at construction and then kept current by
 * a registered listener. The parent must be a ListView, because rows read and write that list's
 * checked state instead of keeping their own.
 */
package com.zennorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class FileBrowserAdapter extends ArrayAdapter<File> {
    private boolean directoriesSelectable;
    private boolean filesSelectable;

    private TextUtils.TruncateAt ellipsize;
    private Map<String, Integer> iconMap;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. The stored
     * string must be a TruncateAt constant name, or valueOf throws IllegalArgumentException.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("ellipsize".equals(key)) {
                    ellipsize = TextUtils.TruncateAt.valueOf(
                        prefs.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
                }
            }
        };

    public FileBrowserAdapter(Context context,
                              List<File> items,
                              boolean directoriesSelectable,
                              boolean filesSelectable,
                              Map<String, Integer> iconMap) {
        super(context, R.layout.file_browser_preference_listrow, items);

        this.directoriesSelectable = directoriesSelectable;
        this.filesSelectable = filesSelectable;
        this.iconMap = iconMap;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // MIDDLE is used when no value has been stored yet.
        ellipsize = TextUtils.TruncateAt.valueOf(
                settings.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
        settings.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        File item = getItem(position);

        LinearLayout v = (LinearLayout) convertView;

        // Rows are recycled, so only a newly inflated row gets a holder and a click listener. That
        // listener reads holder.position when clicked rather than capturing the position, so it
        // acts on whatever entry the row currently shows.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (LinearLayout) vi.inflate(R.layout.file_browser_preference_listrow, null);

            final ViewHolder holder = new ViewHolder();
            holder.nameView = v.findViewById(R.id.listrow_text1);
            holder.dummyView = v.findViewById(R.id.dummy_text);
            holder.checkBox = v.findViewById(R.id.listrow_text2);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListView parentList = (ListView) parent;
                    File item = (File) parentList.getItemAtPosition(holder.position);
                    // The new state is the inverse of the list's current state, then forced to
                    // false for a kind that is not selectable. For example, with filesSelectable
                    // false, clicking a file row always leaves it unchecked.
                    boolean checked = !parentList.isItemChecked(holder.position);
                    if (item.isDirectory()) {
                        checked = directoriesSelectable ? checked : false;
                    } else {
                        checked = filesSelectable ? checked : false;
                    }
                    parentList.setItemChecked(holder.position, checked);
                }
            });

            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        TextView nameView = holder.nameView;
        TextView dummyView = holder.dummyView;
        CheckedTextView checkBox = holder.checkBox;

        checkBox.setVisibility(View.VISIBLE);

        // Reassigned on every bind so the click listener above targets the entry now shown.
        holder.position = position;

        Drawable drawable = v.getResources().getDrawable(R.drawable.unknown);
        String extension = "";
        // The extension keeps its leading dot, so "Photo.JPG" gives ".jpg" and iconMap keys need
        // that form. A name with no dot keeps "" and falls back to the unknown icon.
        if (item.getName().lastIndexOf(".") >= 0) {
            extension = item.getName().substring(item.getName().lastIndexOf(".")).toLowerCase();
        }            
        if (item.isDirectory()) {
            drawable = v.getResources().getDrawable(R.drawable.folder);
        } else if (iconMap.containsKey(extension)) {
            drawable = v.getResources().getDrawable(iconMap.get(extension));
        }
        // Reuses the bounds of the layout's existing left drawable, so the row layout must give
        // nameView a left compound drawable.
        drawable.setBounds(nameView.getCompoundDrawables()[0].getBounds());

        nameView.setCompoundDrawables(drawable, null, null, null);
        nameView.setEllipsize(ellipsize);
        nameView.setText(item.getName());

        // An entry that is neither a file nor a directory leaves the enabled state the view
        // already had.
        if (item.isFile()) {
            checkBox.setEnabled(filesSelectable);
        }
        if (item.isDirectory()) {
            checkBox.setEnabled(directoriesSelectable);
        }

        // The ".." up-entry hides its check box and dummy view with INVISIBLE rather than GONE, so
        // both keep their space and rows stay aligned.
        boolean isDirUp = item.getName().equals("..");
        checkBox.setVisibility(isDirUp ? View.INVISIBLE : View.VISIBLE);
        dummyView.setVisibility(isDirUp ? View.INVISIBLE : View.VISIBLE);

        // Checked state is taken from the ListView on every bind, so it survives scrolling and row
        // reuse.
        checkBox.setChecked(((ListView)parent).isItemChecked(position));

        return v;
    }
    
    /**
     * Caches the row's child views and the position it currently shows, stored as the row's tag.
     */
    static final class ViewHolder {
        int position;
        TextView nameView;
        TextView dummyView;
        CheckedTextView checkBox;
    }

}

/*
 * Stand-in for the folder picker library com.codekidlabs.storagechooser, written for this project
 * (the library itself is not served here). Only the members the app calls.
 *
 * A folder picker made of plain android.app.AlertDialogs. show() opens an overview of the storages
 * (the shared storage and any removable ones, optionally with their free space). Picking a storage
 * selects it, or, when custom paths are allowed, opens a browser of its folders: tapping a folder
 * goes into it, ".." goes up, the select button chooses the folder shown, and (when allowed) the
 * create button makes a new folder in it. The chosen folder's absolute path goes to the
 * OnSelectListener. Only folders can be chosen (type DIRECTORY_CHOOSER).
 */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {

    /** The type of a chooser that picks a folder. */
    public static final String DIRECTORY_CHOOSER = "dir";

    public interface OnSelectListener {
        void onSelect(String path);
    }

    // The slots of a colour scheme (see Theme).
    private static final int OVERVIEW_HEADING = 0;
    private static final int OVERVIEW_BACKGROUND = 1;
    private static final int STORAGE_TEXT = 2;
    private static final int MEMORY_TEXT = 3;
    private static final int BROWSER_BACKGROUND = 4;
    private static final int PATH_TEXT = 5;
    private static final int SELECT_BUTTON = 6;
    private static final int CANCEL_BUTTON = 7;
    private static final int FOLDER_TEXT = 8;
    private static final int PARENT_TEXT = 9;
    private static final int CREATE_BACKGROUND = 10;
    private static final int CREATE_HEADING = 11;
    private static final int CREATE_BUTTON = 12;
    private static final int NAME_FIELD_TEXT = 13;
    private static final int NEW_FOLDER_BUTTON = 14;
    private static final int SCHEME_SIZE = 15;

    private final Activity activity;
    private final Content content;
    private final int[] scheme;
    private final boolean memoryBar;
    private final boolean customPath;
    private final boolean addFolder;
    private OnSelectListener onSelectListener;

    private StorageChooser(Builder builder) {
        activity = builder.activity;
        content = builder.content != null ? builder.content : new Content();
        scheme = builder.theme != null ? builder.theme.scheme.clone() : new Theme(activity).getDefaultScheme();
        memoryBar = builder.memoryBar;
        customPath = builder.customPath;
        addFolder = builder.addFolder;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    /** Opens the picker. */
    public void show() {
        final File primary = Environment.getExternalStorageDirectory();
        final List<File> roots = storageRoots(primary);

        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<File>(activity, 0, roots) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                File root = getItem(position);
                String label = root.equals(primary) ? content.internalStorageText : root.getName();
                return row(label, STORAGE_TEXT, memoryBar ? spaceText(root) : null);
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(panel(heading(content.overviewHeading, OVERVIEW_HEADING), list))
                .setNegativeButton(content.cancelLabel, null)
                .create();
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            dialog.dismiss();
            if (customPath) {
                new Browser(roots.get(position)).show();
            } else {
                select(roots.get(position));
            }
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(scheme[OVERVIEW_BACKGROUND]));
        color(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), CANCEL_BUTTON);
    }

    private void select(File folder) {
        if (onSelectListener != null) {
            onSelectListener.onSelect(folder.getAbsolutePath());
        }
    }

    /** The shared storage, then the roots of removable storages holding this app's folders. */
    private List<File> storageRoots(File primary) {
        List<File> roots = new ArrayList<>();
        roots.add(primary);
        for (File appFolder : activity.getExternalFilesDirs(null)) {
            if (appFolder == null) {
                continue;
            }
            String path = appFolder.getAbsolutePath();
            int cut = path.indexOf("/Android/data/");
            if (cut > 0) {
                File root = new File(path.substring(0, cut));
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    private String spaceText(File root) {
        try {
            StatFs stats = new StatFs(root.getAbsolutePath());
            return Formatter.formatShortFileSize(activity, stats.getAvailableBytes()) + " free of "
                    + Formatter.formatShortFileSize(activity, stats.getTotalBytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Browses the folders under one storage root. */
    private final class Browser {

        private final File root;
        private final TextView path;
        private final ArrayAdapter<File> adapter;
        private File current;

        Browser(File root) {
            this.root = root;
            path = heading("", PATH_TEXT);
            adapter = new ArrayAdapter<File>(activity, 0, new ArrayList<>()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    File folder = getItem(position);
                    boolean up = !current.equals(root) && position == 0;
                    return row(up ? ".." : folder.getName(), up ? PARENT_TEXT : FOLDER_TEXT, null);
                }
            };
        }

        void show() {
            ListView list = new ListView(activity);
            list.setAdapter(adapter);
            list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                    open(adapter.getItem(position)));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setView(panel(path, list))
                    .setPositiveButton(content.selectLabel, (d, which) -> select(current))
                    .setNegativeButton(content.cancelLabel, null);
            if (addFolder) {
                builder.setNeutralButton(content.createLabel, null);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(scheme[BROWSER_BACKGROUND]));
            color(dialog.getButton(AlertDialog.BUTTON_POSITIVE), SELECT_BUTTON);
            color(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), CANCEL_BUTTON);
            if (addFolder) {
                Button create = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                color(create, NEW_FOLDER_BUTTON);
                // Set after show() so the browser stays open while a folder is named.
                create.setOnClickListener(v -> askFolderName());
            }
            open(root);
        }

        private void open(File folder) {
            current = folder;
            path.setText(folder.getAbsolutePath());
            adapter.clear();
            if (!folder.equals(root)) {
                adapter.add(folder.getParentFile());
            }
            File[] children = folder.listFiles(File::isDirectory);
            if (children != null) {
                Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File child : children) {
                    if (!child.getName().startsWith(".")) {
                        adapter.add(child);
                    }
                }
            }
        }

        private void askFolderName() {
            final EditText name = new EditText(activity);
            name.setSingleLine(true);
            name.setHint(content.textfieldHintText);
            name.setTextColor(scheme[NAME_FIELD_TEXT]);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(panel(heading(content.createLabel, CREATE_HEADING), name))
                    .setPositiveButton(content.createLabel, (d, which) -> createFolder(name.getText().toString().trim()))
                    .setNegativeButton(content.cancelLabel, null)
                    .create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(scheme[CREATE_BACKGROUND]));
            color(dialog.getButton(AlertDialog.BUTTON_POSITIVE), CREATE_BUTTON);
            color(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), CANCEL_BUTTON);
        }

        private void createFolder(String name) {
            boolean created = !name.isEmpty() && !name.contains(File.separator)
                    && !name.equals(".") && !name.equals("..") && new File(current, name).mkdir();
            Toast.makeText(activity, created ? content.folderCreatedToastText : content.folderErrorToastText,
                    Toast.LENGTH_SHORT).show();
            if (created) {
                open(current);
            }
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView heading(String text, int slot) {
        TextView heading = new TextView(activity);
        heading.setText(text);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        heading.setTextColor(scheme[slot]);
        heading.setPadding(dp(24), dp(20), dp(24), dp(8));
        return heading;
    }

    private LinearLayout panel(View top, View body) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(top);
        if (body instanceof EditText) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(24), 0, dp(24), 0);
            panel.addView(body, params);
        } else {
            panel.addView(body);
        }
        return panel;
    }

    private View row(String label, int slot, String detail) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(24), dp(12), dp(24), dp(12));
        TextView title = new TextView(activity);
        title.setText(label);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(scheme[slot]);
        row.addView(title);
        if (detail != null) {
            TextView detailText = new TextView(activity);
            detailText.setText(detail);
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            detailText.setTextColor(scheme[MEMORY_TEXT]);
            row.addView(detailText);
        }
        return row;
    }

    private void color(Button button, int slot) {
        if (button != null) {
            button.setTextColor(scheme[slot]);
        }
    }

    /**
     * The picker's colours: an array of 15 ARGB colours, by slot
     *  0 overview heading, 1 overview background, 2 storage names, 3 free-space text,
     *  4 browser background, 5 current path, 6 select button, 7 cancel buttons, 8 folder names,
     *  9 the ".." entry, 10 new-folder dialog background, 11 its heading, 12 its create button,
     *  13 the folder name being typed, 14 the browser's create button.
     */
    public static class Theme {

        private final int[] defaults;
        private int[] scheme;

        /** Defaults: dark text on white, with the context theme's accent colour for highlights. */
        public Theme(Context context) {
            int accent = 0xFF1E88E5;
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                accent = value.data;
            }
            int background = 0xFFFFFFFF;
            int text = 0xDE000000;
            int secondary = 0x8A000000;
            defaults = new int[]{
                    accent, background, text, secondary,
                    background, accent, accent, secondary, text,
                    secondary, background, accent, accent,
                    text, accent};
            scheme = defaults.clone();
        }

        /** A copy of the default colours, to change and pass to setScheme. */
        public int[] getDefaultScheme() {
            return defaults.clone();
        }

        public void setScheme(int[] scheme) {
            if (scheme.length != SCHEME_SIZE) {
                throw new IllegalArgumentException("A scheme has " + SCHEME_SIZE + " colours");
            }
            this.scheme = scheme.clone();
        }
    }

    public static class Builder {

        private Activity activity;
        private Content content;
        private Theme theme;
        private boolean memoryBar;
        private boolean customPath;
        private boolean addFolder;

        public Builder() {
        }

        /** The activity the picker's dialogs belong to (required). */
        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** Accepted for callers that have one; the dialogs here are the activity's own. */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            // The library shows its chooser as a dialog fragment through this manager; this stub
            // ignores the argument and builds plain AlertDialogs on the activity instead.
            return this;
        }

        /** Whether the overview shows each storage's free space. */
        public Builder withMemoryBar(boolean memoryBar) {
            this.memoryBar = memoryBar;
            return this;
        }

        public Builder withContent(Content content) {
            this.content = content;
            return this;
        }

        /** Whether the folders of a storage can be browsed (otherwise a storage root is chosen). */
        public Builder allowCustomPath(boolean allow) {
            customPath = allow;
            return this;
        }

        /** Whether the browser can create folders. */
        public Builder allowAddFolder(boolean allow) {
            addFolder = allow;
            return this;
        }

        /** Only DIRECTORY_CHOOSER is supported. */
        public Builder setType(String type) {
            // The library also accepts a file picker type, while any value other than
            // DIRECTORY_CHOOSER throws here.
            if (!DIRECTORY_CHOOSER.equals(type)) {
                throw new IllegalArgumentException("Only folders can be chosen (type \"" + DIRECTORY_CHOOSER + "\")");
            }
            return this;
        }

        public Builder setTheme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public StorageChooser build() {
            if (activity == null) {
                throw new IllegalStateException("withActivity was not called");
            }
            return new StorageChooser(this);
        }
    }
}

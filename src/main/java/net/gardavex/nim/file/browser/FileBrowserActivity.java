/*
 * Starts at the external storage root. show() lists a folder into the adapter and stores it in
 * dir, and onBackPressed reads dir to go up to its parent until it reaches root, then closes.
 * Tapping a folder calls show; tapping a file sets RESULT_OK with its path and finishes. The
 * caller reads EXTRA_DATA_PATH in onActivityResult for the request code it passed to
 * startActivityForResult.
 */
package net.gardavex.nim.file.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.widget.NimTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.gardavex.nim.R;
import net.gardavex.nim.file.FileIcons;

/**
 * Browses the shared storage from its root; tapping a folder opens it, back goes up, and tapping
 * a file returns its path under EXTRA_DATA_PATH.
 */
public class FileBrowserActivity extends UI {
    public static final String EXTRA_DATA_PATH = "EXTRA_DATA_PATH";
    /**
     * The start folder; back stops walking up here.
     */
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The folder now listed, set by show and read by onBackPressed.
     */
    private File dir;
    private TextView pathLabel;
    private ArrayAdapter<File> adapter;

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FileBrowserActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        ((NimTitleBar) findViewById(R.id.title_bar)).setOnLeftClickListener(this::finish);
        pathLabel = findViewById(R.id.tv_path);
        // The resource id is 0 because getView inflates its own row.
        adapter = new ArrayAdapter<File>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.file_browser_list_item, parent, false);
                File file = getItem(position);
                ImageView icon = v.findViewById(R.id.file_image);
                // INVISIBLE rather than GONE keeps the icon's space, so folder and file names line
                // up.
                icon.setVisibility(file.isDirectory() ? View.INVISIBLE : View.VISIBLE);
                icon.setImageResource(FileIcons.smallIcon(file.getName()));
                ((TextView) v.findViewById(R.id.file_name)).setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                return v;
            }
        };
        ListView list = findViewById(R.id.file_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = adapter.getItem(position);
            if (file.isDirectory()) {
                show(file);
            } else {
                // Leaving by back at root instead gives the default RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA_PATH, file.getPath()));
                finish();
            }
        });
        show(root);
    }

    /** Lists the folder: subfolders first, then files, each by name; hidden ones left out. */
    private void show(File folder) {
        dir = folder;
        pathLabel.setText(folder.getPath());
        List<File> files = new ArrayList<>();
        // listFiles returns null for an unreadable folder, which then shows as empty.
        File[] all = folder.listFiles();
        if (all != null) {
            for (File f : all) {
                if (!f.getName().startsWith(".")) {
                    files.add(f);
                }
            }
        }
        // Example: b.txt, A/, a.png and c/ sort to A/, c/, a.png, b.txt.
        Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        adapter.clear();
        adapter.addAll(files);
    }

    @Override
    public void onBackPressed() {
        // Equal paths mean the top of the browse.
        if (dir.equals(root)) {
            super.onBackPressed();
        } else {
            // show only opens root or a child of dir, so dir is always below root here and has a
            // non-null parent.
            show(dir.getParentFile());
        }
    }
}

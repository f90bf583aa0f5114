/*
 * Lets the user browse plain file-system folders and pick one, starting from the
 * "initial_directory" extra or from external storage. show() fills the rows and labels lists side
 * by side, so a click position indexes both; row 0 returns the folder and every other row
 * navigates.
 */
package com.telmero.telmero;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain folder list: the first row chooses the folder shown, ".." goes up, a folder opens.
 * The chosen folder is returned as "selected_dir" with result code 1.
 */
public class DirectoryChooserActivity extends ListActivity {
    private File directory;
    /**
     * Holds the File behind each list position, in the same order as the labels given to the
     * adapter.
     */
    private final List<File> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("directory_name");
        if (title != null) {
            setTitle(title);
        }
        String initial = getIntent().getStringExtra("initial_directory");
        File start = initial != null ? new File(initial) : Environment.getExternalStorageDirectory();
        // A missing or non-folder start path falls back to external storage.
        show(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        directory = dir;
        rows.clear();
        List<String> labels = new ArrayList<>();
        rows.add(dir);
        labels.add(getString(R.string.use_this_folder, dir.getPath()));
        // The root has no parent, so no ".." row appears there.
        if (dir.getParentFile() != null) {
            rows.add(dir.getParentFile());
            labels.add("..");
        }
        // Only folders are listed, sorted by path; a null from an unreadable folder leaves just
        // the chooser row and the ".." row.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                rows.add(child);
                labels.add(child.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            // RESULT_FIRST_USER has the value 1, the result code named in the class comment.
            setResult(RESULT_FIRST_USER, new Intent().putExtra("selected_dir", directory.getPath()));
            finish();
        } else {
            show(rows.get(position));
        }
    }
}

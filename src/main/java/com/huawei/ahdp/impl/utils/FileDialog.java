package com.huawei.ahdp.impl.utils;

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
 * File picker that SSLHelpActivity and SslAuthActivity start for a result. It lists the folders
 * and files of one folder, starting at external storage: a folder (or "..") opens, a file is
 * handed back as its absolute path in the RESULT_FILE extra with RESULT_OK. Back cancels.
 */
public class FileDialog extends ListActivity {
    public static final String RESULT_FILE = "RESULT_FILE";

    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Folders come first, then files, each sorted by name; folder names end with "/".
     */
    private void showFolder(File folder) {
        File[] children = folder.listFiles();
        // listFiles gives null when the folder cannot be read or is not a directory. The empty
        // array then shows an unreadable folder with only its ".." entry.
        if (children == null) {
            children = new File[0];
        }
        // Directories sort before files. Within each kind, names compare case-sensitively with
        // String.compareTo, so "B" sorts before "a".
        Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));

        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = folder.getParentFile();
        // The filesystem root has no parent, so it gets no ".." entry. entries and names are
        // filled in step, so a list position indexes both.
        if (parent != null) {
            entries.add(parent);
            names.add("../");
        }
        for (File child : children) {
            entries.add(child);
            names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
        }

        setTitle(folder.getAbsolutePath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position counts the ".." row when there is one, matching entries.
        File chosen = entries.get(position);
        if (chosen.isDirectory()) {
            showFolder(chosen);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE, chosen.getAbsolutePath()));
        finish();
    }
}

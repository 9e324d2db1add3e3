/*
 * File picker that lists a folder in a ListView, opens a tapped folder, and returns a tapped
 * file's absolute path as the result. show rebuilds both files and the adapter on each call, so a
 * row's position indexes the same File in files. The first folder comes from the "path" extra, or
 * external storage when that extra is empty or absent.
 */
package com.calrenor.mobile.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Set_font;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File picker. Starts in the folder of extra "path" (empty: external storage) and returns the
 * chosen file's absolute path as extra "file_path".
 */
public class Filechoosermain extends AppCompatActivity {
    /**
     * Kept in step with the adapter: index 0 is the parent folder when there is one.
     */
    List<File> files = new ArrayList<File>();
    ArrayAdapter<String> adapter;
    TextView tv_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filechooser);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        tv_path = (TextView) findViewById(R.id.tv_path);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lv_files = (ListView) findViewById(R.id.lv_files);
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                // The ".." entry is a directory, so tapping it moves up one level.
                if (f.isDirectory()) {
                    show(f);
                } else {
                    // Only a file ends the activity with RESULT_OK; leaving any other way keeps
                    // the default canceled result.
                    setResult(RESULT_OK, new Intent().putExtra("file_path", f.getAbsolutePath()));
                    finish();
                }
            }
        });
        String path = getIntent().getStringExtra("path");
        show(path == null || path.length() == 0 ? Environment.getExternalStorageDirectory() : new File(path));
    }

    /**
     * Lists dir: ".." (its parent) first, then folders, then files, each sorted by name.
     */
    private void show(File dir) {
        tv_path.setText(dir.getAbsolutePath());
        files.clear();
        // listFiles returns null for a folder that cannot be read, and then the list shows only
        // "..".
        File[] list = dir.listFiles();
        if (list != null)
            files.addAll(Arrays.asList(list));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files whatever their names.
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                // Case is ignored, so "b.txt" sorts before "C.txt".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        File up = dir.getParentFile();
        // The parent is inserted after sorting so it stays first; the root has no parent and gets
        // no ".." row.
        if (up != null)
            files.add(0, up);
        adapter.clear();
        for (File f : files)
            adapter.add(f == up ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName());
    }
}

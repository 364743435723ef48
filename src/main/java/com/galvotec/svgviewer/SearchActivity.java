package com.galvotec.svgviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists every SVG file found under external storage and hands the chosen path back to the caller
 * as the activity result.
 */
public class SearchActivity extends AppCompatActivity implements SearchResultAdapter.OnSearchResultItemClickListener {
    private RecyclerView mRvSearch;
    private ProgressBar pbSearch;
    private ArrayList<String> filepaths;
    // Filled by the background scan and added to filepaths on the UI thread once the scan ends.
    private final ArrayList<String> foundPaths = new ArrayList<>();
    private SearchResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        pbSearch = findViewById(R.id.pb_search);
        mRvSearch = findViewById(R.id.rv_search);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvSearch.setLayoutManager(layoutManager);

        filepaths = new ArrayList<>();
        // The adapter keeps this same list object, so later additions become visible after a
        // change notification; the field must not be reassigned.
        mAdapter = new SearchResultAdapter(this, filepaths, this);
        mRvSearch.setAdapter(mAdapter);

        if (savedInstanceState != null && savedInstanceState.containsKey(getString(R.string.filepaths))) {
            // After recreation the paths of a finished scan are reused instead of scanning again.
            filepaths.addAll(savedInstanceState.getStringArrayList(getString(R.string.filepaths)));
        } else {
            pbSearch.setVisibility(View.VISIBLE);

            // Scan external storage off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The walk fills foundPaths; the adapter's list gets them and the adapter is
                    // notified only once, after the whole tree has been visited.
                    walkdir(Environment.getExternalStorageDirectory());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filepaths.addAll(foundPaths);
                            mAdapter.notifyDataSetChanged();
                            pbSearch.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A scan still running is not saved, so that the recreated screen scans again.
        if (pbSearch.getVisibility() != View.VISIBLE) {
            outState.putStringArrayList(getString(R.string.filepaths), filepaths);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Depth-first recursive walk. listFiles returns null for unreadable directories, so those are
     * skipped. Only names ending in either extension resource are added, as absolute paths.
     */
    public void walkdir(File dir) {
        File listFile[] = dir.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    walkdir(listFile[i]);
                } else {
                    String name = listFile[i].getName();

                    if (name.endsWith(getString(R.string.extension_svg))
                            || name.endsWith(getString(R.string.extension_svg_cap))) {
                        foundPaths.add(listFile[i].getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns the tapped path with RESULT_OK and closes this screen.
     */
    @Override
    public void onSearchResultItemClick(String filePath) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(getString(R.string.key_file_path), filePath);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}

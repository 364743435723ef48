package com.galvotec.svgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SVG_40x20 = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\""
            + " viewBox=\"0 0 40 20\"><rect width=\"20\" height=\"20\" fill=\"#ff0000\"/></svg>";

    private MainActivity main;
    private File root;

    @Before
    public void setUp() {
        main = Robolectric.setupActivity(MainActivity.class);
        root = Environment.getExternalStorageDirectory();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static void clickMenu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(actionBar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PictureDrawable drawing(MainActivity main) {
        return (PictureDrawable) ((ImageView) main.findViewById(R.id.iv_main)).getDrawable();
    }

    private SearchActivity startSearch() throws Exception {
        clickMenu(main, R.id.action_open);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final RecyclerView rv = search.findViewById(R.id.rv_search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2;
            }
        });
        return search;
    }

    @Test
    public void opensAnSvgFoundOnTheDevice() throws Exception {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(main.getSupportActionBar());
        File a = write(new File(root, "x/y/a.svg"), SVG_40x20);
        File b = write(new File(root, "x/b.SVG"), SVG_40x20.replace("40", "30"));
        write(new File(root, "x/y/c.txt"), SVG_40x20);

        SearchActivity search = startSearch();
        RecyclerView rv = search.findViewById(R.id.rv_search);
        Set<String> paths = new HashSet<>();
        View row = null;
        for (int i = 0; i < 2; i++) {
            View child = rv.getChildAt(i);
            paths.add(((TextView) child.findViewById(R.id.tv_item_file_path)).getText().toString());
            if (((TextView) child.findViewById(R.id.tv_item_file_name)).getText().toString().equals("b.SVG")) {
                row = child;
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())), paths);

        row.performClick();
        ShadowActivity shadowSearch = shadowOf(search);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowSearch.getResultCode());
        shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowSearch.getResultIntent());
        assertEquals(30, drawing(main).getPicture().getWidth());
    }

    @Test
    public void recreatedSearchShowsTheSavedListWithoutScanning() throws Exception {
        write(new File(root, "a.svg"), SVG_40x20);
        write(new File(root, "b.svg"), SVG_40x20);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        final RecyclerView rv = controller.get().findViewById(R.id.rv_search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2;
            }
        });
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        write(new File(root, "c.svg"), SVG_40x20);
        SearchActivity recreated = Robolectric.buildActivity(SearchActivity.class).setup(state).get();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) recreated.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }
}

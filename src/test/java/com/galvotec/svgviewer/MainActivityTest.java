package com.galvotec.svgviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SVG_40x20 = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\""
            + " viewBox=\"0 0 40 20\"><rect width=\"20\" height=\"20\" fill=\"#ff0000\"/></svg>";

    private MainActivity main;
    private File root;

    @Before
    public void setUp() {
        main = Robolectric.setupActivity(MainActivity.class);
        root = Environment.getExternalStorageDirectory();
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private void clickMenu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(actionBar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PictureDrawable drawing() {
        return (PictureDrawable) ((ImageView) main.findViewById(R.id.iv_main)).getDrawable();
    }

    /** Opens a drawing as the search screen's result does. */
    private File open(File file) {
        clickMenu(R.id.action_open);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(main.getString(R.string.key_file_path), file.getAbsolutePath()));
        return file;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void select(AlertDialog dialog, int id, int position) {
        ((Spinner) dialog.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence click(AlertDialog dialog, int errorFieldId) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return errorFieldId == 0 ? null : ((EditText) dialog.findViewById(errorFieldId)).getError();
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void opensAnSvgFoundOnTheDevice() throws Exception {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(main.getSupportActionBar());
        File a = write(new File(root, "x/y/a.svg"), SVG_40x20);
        File b = write(new File(root, "x/b.SVG"), SVG_40x20.replace("40", "30"));
        write(new File(root, "x/y/c.txt"), SVG_40x20);

        clickMenu(R.id.action_open);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final RecyclerView rv = search.findViewById(R.id.rv_search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2;
            }
        });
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
        assertEquals(30, drawing().getPicture().getWidth());

        // A row rebound before its earlier preview arrives keeps its spinner for the new path.
        SearchResultAdapter.ViewHolder holder = (SearchResultAdapter.ViewHolder) rv.getChildViewHolder(row);
        holder.bind(search, a.getAbsolutePath(), search);
        holder.bind(search, new File(root, "gone.svg").getAbsolutePath(), search);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, holder.pbSearch.getVisibility());
    }

    @Test
    public void recreatedSearchReusesOnlyAFinishedScan() throws Exception {
        write(new File(root, "a.svg"), SVG_40x20);
        write(new File(root, "b.svg"), SVG_40x20);
        // Saved while the scan runs: the list shows nothing yet, and the recreated screen scans again.
        ActivityController<SearchActivity> scanning = Robolectric.buildActivity(SearchActivity.class).create();
        Thread.sleep(200);
        assertEquals(0, ((RecyclerView) scanning.get().findViewById(R.id.rv_search)).getAdapter().getItemCount());
        Bundle partial = new Bundle();
        scanning.saveInstanceState(partial);
        write(new File(root, "d.svg"), SVG_40x20);
        final RecyclerView rescanned = Robolectric.buildActivity(SearchActivity.class).setup(partial).get()
                .findViewById(R.id.rv_search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rescanned.getAdapter().getItemCount() == 3;
            }
        });

        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        final RecyclerView rv = controller.get().findViewById(R.id.rv_search);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 3;
            }
        });
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        write(new File(root, "c.svg"), SVG_40x20);
        SearchActivity recreated = Robolectric.buildActivity(SearchActivity.class).setup(state).get();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) recreated.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }

    @Test
    public void loadsAnSvgFromAUrl() throws Exception {
        HttpServer server = serve();
        try {
            clickMenu(R.id.action_load_from_url);
            AlertDialog dialog = dialog();
            fill(dialog, R.id.et_dialog_url, "not a url");
            assertEquals(main.getString(R.string.invalid_url), click(dialog, R.id.et_dialog_url));
            assertTrue(dialog.isShowing());

            fill(dialog, R.id.et_dialog_url, url(server, "/d.svg"));
            click(dialog, 0);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return drawing() != null;
                }
            });
            assertEquals(40, drawing().getPicture().getWidth());

            clickMenu(R.id.action_load_from_url);
            dialog = dialog();
            fill(dialog, R.id.et_dialog_url, url(server, "/bad.svg"));
            click(dialog, 0);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getLatestToast() != null;
                }
            });
            assertEquals(40, drawing().getPicture().getWidth());
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = (exchange.getRequestURI().getPath().equals("/d.svg") ? SVG_40x20 : "not svg").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void exportsPngAndJpegAtTheGivenSizeAndBackground() throws Exception {
        open(write(new File(root, "a.svg"), SVG_40x20));
        clickMenu(R.id.action_export);
        AlertDialog dialog = dialog();
        assertEquals("a", ((EditText) dialog.findViewById(R.id.et_dialog_file_name)).getText().toString());
        assertEquals("40", ((EditText) dialog.findViewById(R.id.et_dialog_width)).getText().toString());
        fill(dialog, R.id.et_dialog_width, "80");
        fill(dialog, R.id.et_dialog_height, "40");
        select(dialog, R.id.spinner_background, 1);
        click(dialog, 0);
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.png");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(png.getPath()));
        Bitmap bitmap = decode(png);
        assertEquals(80, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(20, 20));
        assertEquals(Color.WHITE, bitmap.getPixel(60, 20));

        clickMenu(R.id.action_export);
        dialog = dialog();
        select(dialog, R.id.spinner_dialog, 1);
        click(dialog, 0);
        bitmap = decode(new File(png.getParentFile(), "a.jpg"));
        assertTrue(Color.red(bitmap.getPixel(30, 10)) > 240 && Color.blue(bitmap.getPixel(30, 10)) > 240);
    }

    @Test
    public void exportRefusesBadInputAndNeedsADrawing() throws Exception {
        clickMenu(R.id.action_export);
        assertNull(ShadowDialog.getLatestDialog());

        open(write(new File(root, "a.svg"), SVG_40x20));
        clickMenu(R.id.action_export);
        AlertDialog dialog = dialog();
        fill(dialog, R.id.et_dialog_width, "0");
        assertEquals(main.getString(R.string.too_small), click(dialog, R.id.et_dialog_width));
        fill(dialog, R.id.et_dialog_width, "5000");
        assertEquals(main.getString(R.string.too_big), click(dialog, R.id.et_dialog_width));
        fill(dialog, R.id.et_dialog_width, "40");
        fill(dialog, R.id.et_dialog_height, "3000000000");
        assertEquals(main.getString(R.string.too_big), click(dialog, R.id.et_dialog_height));
        fill(dialog, R.id.et_dialog_file_name, "a b");
        assertEquals(main.getString(R.string.invalid_file_name), click(dialog, R.id.et_dialog_file_name));
        ((EditText) dialog.findViewById(R.id.et_dialog_file_name)).setError(null);
        fill(dialog, R.id.et_dialog_file_name, ".a");
        assertEquals(main.getString(R.string.invalid_file_name), click(dialog, R.id.et_dialog_file_name));
        assertTrue(dialog.isShowing());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void sharesTheSvgSourceOrARenderedImage() throws Exception {
        File a = open(write(new File(root, "a.svg"), SVG_40x20));
        clickMenu(R.id.action_share);
        AlertDialog dialog = dialog();
        assertFalse(dialog.findViewById(R.id.et_dialog_share_width).isEnabled());
        assertFalse(dialog.findViewById(R.id.spinner_dialog_share_background).isEnabled());
        click(dialog, 0);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/svg+xml", send.getType());
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        clickMenu(R.id.action_share);
        dialog = dialog();
        select(dialog, R.id.spinner_dialog_share, 1);
        assertTrue(dialog.findViewById(R.id.et_dialog_share_height).isEnabled());
        fill(dialog, R.id.et_dialog_share_width, "60");
        click(dialog, 0);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(60, decode(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).getWidth());
    }
}

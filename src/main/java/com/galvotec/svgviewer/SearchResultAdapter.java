/*
 * Lists file paths as rows that show the file name, the full path and a rendered preview of the
 * file. onBindViewHolder hands each path to the holder's bind, which parses and renders the file
 * on a new thread and posts the drawable back through the activity to the UI thread. The list is
 * kept by reference, so the owner can add paths to it and then call notifyDataSetChanged. A click
 * on a row passes its path to the listener.
 */
package com.galvotec.svgviewer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    /**
     * Used only to post the rendered preview back to the UI thread.
     */
    private Activity activity;
    /**
     * The caller's list itself, not a copy: getItemCount and binding read its current contents, so
     * any change to it must be followed by a notify call.
     */
    private List<String> files;
    private OnSearchResultItemClickListener listener;

    public SearchResultAdapter(Activity activity, List<String> files,
                               OnSearchResultItemClickListener listener) {
        this.activity = activity;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public SearchResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultAdapter.ViewHolder holder, int position) {
        String filePath = files.get(position);
        holder.bind(activity, filePath, listener);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public interface OnSearchResultItemClickListener {
        void onSearchResultItemClick(String filePath);
    }

    /**
     * Finds the row's views once per inflated row; a holder is then rebound to other paths as rows
     * are recycled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivImage;
        public TextView tvFileName;
        public TextView tvFilePath;
        public ProgressBar pbSearch;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_item);
            // PictureDrawable is drawn with software rendering
            ivImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            tvFileName = itemView.findViewById(R.id.tv_item_file_name);
            tvFilePath = itemView.findViewById(R.id.tv_item_file_path);
            pbSearch = itemView.findViewById(R.id.pb_item_search);
        }

        /**
         * Holders are recycled, so the path text set below also marks which file the row now
         * shows; the render posted from the thread compares against it before touching the image.
         */
        public void bind(final Activity activity, final String filePath,
                         final OnSearchResultItemClickListener listener) {
            ivImage.setVisibility(View.INVISIBLE);
            pbSearch.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(filePath);
                        // A missing file or a parse error is caught below and only logged, so that
                        // row keeps its spinner and hidden image.
                        InputStream inputStream = new FileInputStream(file);

                        SVG svg = SVG.getFromInputStream(inputStream);
                        // The SVG is recorded into a Picture, which the PictureDrawable then draws
                        // at the image view.
                        final Drawable drawable = new PictureDrawable(svg.renderToPicture());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped when the holder has been rebound to another path since.
                                if (!filePath.equals(tvFilePath.getText().toString())) {
                                    return;
                                }
                                ivImage.setImageDrawable(drawable);
                                ivImage.setVisibility(View.VISIBLE);
                                pbSearch.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (FileNotFoundException | SVGParseException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // The name is the text after the last slash: "/sdcard/a/b.svg" gives "b.svg", and a
            // path with no slash gives lastIndexOf -1, so the whole path.
            tvFileName.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
            tvFilePath.setText(filePath);
            // Set on every bind so a recycled row reports the path it shows now, not the one it
            // was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onSearchResultItemClick(filePath);
                }
            });
        }
    }
}

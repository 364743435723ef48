/*
 * Asks the user for a URL and passes it as a java.net.URL to the hosting activity's loadFromUrl.
 * onCreateDialog builds the form with a positive button that has no listener. onResume installs
 * the handler that validates the text. On success it calls loadFromUrl and dismisses; otherwise it
 * sets an error and leaves the dialog open.
 */
package com.galvotec.svgviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

public class LoadFromUrlDialog extends AppCompatDialogFragment {

    public interface LoadFromUrlDialogListener {
        void loadFromUrl(URL url);
    }

    private EditText etUrl;
    private LoadFromUrlDialogListener listener;
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.load_from_url_dialog, null);
        // Not cancelable, so only the cancel button or the back key, handled in the key listener
        // below, closes it.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.load_from_url)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.load, null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogInterface.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
        etUrl = view.findViewById(R.id.et_dialog_url);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is already shown by onResume, so getButton returns the button; overriding its
        // click listener stops the automatic dismiss.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strUrl = etUrl.getText().toString();
                // URLUtil.isValidUrl screens the text first; an empty or scheme-less string such
                // as "example" gets the error here.
                if (!URLUtil.isValidUrl(strUrl)) {
                    etUrl.setError(getString(R.string.invalid_url));
                } else {
                    try {
                        URL url = new URL(strUrl);
                        listener.loadFromUrl(url);
                        dialog.dismiss();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        etUrl.setError(getString(R.string.invalid_url));
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the hosting context implements
        // LoadFromUrlDialogListener.
        listener = (LoadFromUrlDialogListener)context;
    }
}

/*
 * Collects export settings (file name, pixel width and height, image format and background colour)
 * and hands them to the hosting activity through ExportDialogListener. onCreateDialog builds the
 * form and fills it from the fragment arguments. onResume then attaches the validating handler to
 * the positive button. That handler either marks the first bad field with setError and keeps the
 * dialog open, or calls export once and dismisses.
 */
package com.galvotec.svgviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class ExportDialog extends AppCompatDialogFragment {

    /**
     * Implemented by the hosting activity; export only ever receives values that passed
     * validation, with both sizes in 1..4096.
     */
    public interface ExportDialogListener {
        void export(String fileName, int width, int height, Bitmap.CompressFormat format, int backgroundColor);
    }

    private EditText etFileName;
    private EditText etWidth;
    private EditText etHeight;
    private Spinner spinnerFormat;
    private Spinner spinnerBackground;
    private ExportDialogListener listener;
    private AlertDialog alertDialog;
    private static final int MIN_SIZE = 1;
    private static final int MAX_SIZE = 4096;
    /**
     * Whole-name pattern: one or more word characters or the listed punctuation and nothing else;
     * a leading dot is rejected separately.
     */
    private String ALLOWED_CHARACTERS = "^[\\w-.,]+$";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View view = getActivity().getLayoutInflater().inflate(R.layout.export_dialog,null);
        // Non-cancelable, so the dialog does not close on its own; the key listener below still
        // closes it on back by dismissing explicitly.
        setCancelable(false);
        // The positive button gets no listener here, so AlertDialog does not auto-dismiss on it;
        // its real handler is set in onResume.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.export)
                .setPositiveButton(R.string.export, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            result = true;
                            dialog.dismiss();
                        }
                        return result;
                    }
                });
        etFileName = view.findViewById(R.id.et_dialog_file_name);
        etWidth = view.findViewById(R.id.et_dialog_width);
        etHeight = view.findViewById(R.id.et_dialog_height);
        spinnerFormat = view.findViewById(R.id.spinner_dialog);
        spinnerBackground = view.findViewById(R.id.spinner_background);
        // The caller must supply arguments with file name, width and height under these
        // resource-string keys; a missing int key reads as 0.
        Bundle arguments = getArguments();
        etFileName.setText(arguments.getString(getString(R.string.key_file_name)));
        etFileName.setSelection(etFileName.getText().length());   // set cursor to the end of the file name
        etWidth.setText(String.valueOf(arguments.getInt(getString(R.string.key_width))));
        etHeight.setText(String.valueOf(arguments.getInt(getString(R.string.key_height))));
        alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // By onResume the dialog is shown, so the button exists; replacing its click listener lets
        // a failed check return with the dialog still open.
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check on incorrect file name
                String fileName = etFileName.getText().toString();
                // Example: ".hidden" fails on its first character, "my file" fails the pattern
                // because of the space, and an empty name fails the length test.
                if (fileName.length() < 1 || fileName.charAt(0) == '.' || !fileName.matches(ALLOWED_CHARACTERS)) {
                    etFileName.setError(getString(R.string.invalid_file_name));
                    return;
                }
                // check on wrong width and height
                String strWidth = etWidth.getText().toString();
                String strHeight = etHeight.getText().toString();
                // Only the first bad field gets an error: a non-numeric width skips the height
                // check. \d+ rejects signs and blanks, so parsing below can fail only on overflow.
                if (!strWidth.matches("\\d+")) {
                    etWidth.setError(getString(R.string.invalid_width));
                } else if (!strHeight.matches("\\d+")) {
                    etHeight.setError(getString(R.string.invalid_height));
                } else {
                    int width;
                    int height;
                    // Digit strings too long for an int are reported as too big.
                    try {
                        width = Integer.parseInt(strWidth);
                    } catch (NumberFormatException e) {
                        etWidth.setError(getString(R.string.too_big));
                        return;
                    }
                    try {
                        height = Integer.parseInt(strHeight);
                    } catch (NumberFormatException e) {
                        etHeight.setError(getString(R.string.too_big));
                        return;
                    }
                    // Example: "0" passes \d+ but is reported too small, and "5000" is reported
                    // too big; height is checked only when width is in range.
                    if (!checkSize(etWidth, width) || !checkSize(etHeight, height)) {
                        return;
                    }
                    String format = spinnerFormat.getSelectedItem().toString();
                    int backgroundColor;
                    // Matches the spinner's label text; any unlisted label falls back to
                    // transparent.
                    switch (spinnerBackground.getSelectedItem().toString()) {
                        case "Transparent": backgroundColor = Color.TRANSPARENT; break;
                        case "White": backgroundColor = Color.WHITE; break;
                        case "Black": backgroundColor = Color.BLACK; break;
                        default: backgroundColor = Color.TRANSPARENT; break;
                    }
                    if (format.equals(Bitmap.CompressFormat.PNG.toString())) {
                        listener.export(fileName, width, height, Bitmap.CompressFormat.PNG, backgroundColor);
                    } else {
                        // Every non-PNG choice is exported as JPEG, which has no alpha channel, so
                        // a transparent choice becomes white; white and black pass through
                        // unchanged.
                        backgroundColor = (backgroundColor == Color.TRANSPARENT) ? Color.WHITE : backgroundColor;
                        listener.export(fileName, width, height, Bitmap.CompressFormat.JPEG, backgroundColor);
                    }
                    alertDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting context does not implement
        // ExportDialogListener.
        listener = (ExportDialogListener)context;
    }

    /**
     * Sets the too-small or too-big error on editText and returns false when size lies outside
     * MIN_SIZE..MAX_SIZE; e.g. 4096 passes, 4097 fails.
     */
    private boolean checkSize(EditText editText, int size) {
        if (size < MIN_SIZE) {
            editText.setError(getString(R.string.too_small));
            return false;
        } else if (size > MAX_SIZE) {
            editText.setError(getString(R.string.too_big));
            return false;
        }
        return true;
    }
}

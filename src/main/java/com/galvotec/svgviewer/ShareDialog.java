/*
 * Asks for a file name, an output width and height, a format and a background, and hands the
 * checked values to the host activity through share. The host must implement ShareDialogListener,
 * which onAttach casts it to, and must supply arguments with the name, width and height to
 * prefill. onCreateDialog builds the dialog with no handler on the positive button; onResume then
 * installs one that validates the input, marks the first failing field with an error and dismisses
 * only after share has been called. Choosing the first format entry disables the size and
 * background fields.
 */
package com.galvotec.svgviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class ShareDialog extends AppCompatDialogFragment {
    /**
     * Width and height must each lie in 1..4096 inclusive.
     */
    private static final int MIN_SIZE = 1, MAX_SIZE = 4096;
    /**
     * The name matches only if every character is in the bracketed set; the leading-dot test in
     * the click handler refuses names such as ".svg" that this alone would allow.
     */
    private String ALLOWED_CHARACTERS = "^[\\w-.,]+$";
    private EditText etFileName, etWidth, etHeight;
    private Spinner spinnerFormat, spinnerBackground;
    private ShareDialogListener listener;
    private AlertDialog alertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.share_dialog, null);

        // Back and outside touches no longer cancel through the default path; the key listener
        // below dismisses on back itself.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.share)
                .setPositiveButton(R.string.share, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

        etFileName = view.findViewById(R.id.et_dialog_share_file_name);
        etWidth = view.findViewById(R.id.et_dialog_share_width);
        etHeight = view.findViewById(R.id.et_dialog_share_height);
        spinnerFormat = view.findViewById(R.id.spinner_dialog_share);
        spinnerBackground = view.findViewById(R.id.spinner_dialog_share_background);

        spinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first format entry uses no size or background, so those inputs are disabled
                // and the background reset to its first entry.
                switch(position) {
                    case 0:
                        etWidth.setEnabled(false);
                        etHeight.setEnabled(false);
                        spinnerBackground.setEnabled(false);
                        spinnerBackground.setSelection(0);
                        break;
                    default:
                        etWidth.setEnabled(true);
                        etHeight.setEnabled(true);
                        spinnerBackground.setEnabled(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Arguments are required here; getInt gives 0 for a missing key, which shows "0" and is
        // later refused as too small.
        Bundle args = getArguments();
        etFileName.setText(args.getString(getString(R.string.key_file_name)));
        // Puts the cursor after the prefilled name.
        etFileName.setSelection(etFileName.getText().length());
        etWidth.setText(String.valueOf(args.getInt(getString(R.string.key_width))));
        etHeight.setText(String.valueOf(args.getInt(getString(R.string.key_height))));

        alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replace the default handler so the dialog stays open on invalid input
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = etFileName.getText().toString();
                // Refused when empty, starting with a dot, or containing any character outside
                // ALLOWED_CHARACTERS.
                if (fileName.length() < 1 || fileName.charAt(0) == '.' || !fileName.matches(ALLOWED_CHARACTERS)) {
                    etFileName.setError(getString(R.string.invalid_file_name));
                    return;
                }

                String widthString = etWidth.getText().toString();
                String heightString = etHeight.getText().toString();
                // Digits only, so "-5" or " 12" is reported as invalid, not too small.
                if (!widthString.matches("\\d+")) {
                    etWidth.setError(getString(R.string.invalid_width));
                    return;
                }

                if (!heightString.matches("\\d+")) {
                    etHeight.setError(getString(R.string.invalid_height));
                    return;
                }

                int width;
                int height;
                // Digit strings too long for an int are reported as too big
                try {
                    // For example "99999999999" exceeds Integer.MAX_VALUE and lands in the catch.
                    width = Integer.parseInt(widthString);
                } catch (NumberFormatException e) {
                    etWidth.setError(getString(R.string.too_big));
                    return;
                }
                try {
                    height = Integer.parseInt(heightString);
                } catch (NumberFormatException e) {
                    etHeight.setError(getString(R.string.too_big));
                    return;
                }

                // The height is checked only once the width passes, so at most one size error is
                // shown per click; a width of 5000 gives too big.
                if (checkSize(etWidth, width) && checkSize(etHeight, height)) {
                    String format = spinnerFormat.getSelectedItem().toString();
                    int backgroundColor = Color.TRANSPARENT;

                    // Compares against the spinner's item text; any entry other than these two
                    // keeps the transparent default.
                    switch(spinnerBackground.getSelectedItem().toString()) {
                        case "White":
                            backgroundColor = Color.WHITE;
                            break;
                        case "Black":
                            backgroundColor = Color.BLACK;
                            break;
                    }

                    // JPEG has no alpha channel
                    if (format.equals("JPEG") && backgroundColor == Color.TRANSPARENT) {
                        backgroundColor = Color.WHITE;
                    }
                    // Called before dismissing, while the dialog's views are still live.
                    listener.share(fileName, width, height, format, backgroundColor);

                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sets the matching error on the field and returns false when size is outside
     * MIN_SIZE..MAX_SIZE; 1 and 4096 pass.
     */
    private boolean checkSize(EditText editText, int size) {
        boolean success = false;
        if (size < MIN_SIZE) {
            editText.setError(getString(R.string.too_small));
        } else if (size > MAX_SIZE){
            editText.setError(getString(R.string.too_big));
        } else {
            success = true;
        }
        return success;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ShareDialogListener fails here with ClassCastException.
        listener = (ShareDialogListener) context;
    }

    public interface ShareDialogListener {
        void share(String fileName, int width, int height, String format, int backgroundColor);
    }
}

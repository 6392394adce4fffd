/*
 * Shows an OK/Cancel dialog with a single-line text field and hands the entered text to a
 * listener. newInstance puts the title resource and the starting text in the arguments and keeps
 * the listener in a field. onCreateDialog builds the field and dialog, and once the dialog is
 * shown it ties the OK button's enabled state to the text.
 */
package com.brilabex.aura.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.brilabex.aura_voucher.R;

/**
 * Asks for one line of text (a name), pre-filled with a value. OK is enabled only while the text
 * is not blank, and hands the text to the listener.
 */
public class InputDialogFragment extends AbstractDialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_VALUE = "arg_value";

    public interface DialogFragmentClickListener {
        void onPositiveButtonClicked(Editable value);
    }

    private DialogFragmentClickListener mListener;

    /**
     * The title resource id and the starting value go into the arguments; the listener is kept
     * only in a field.
     */
    public static InputDialogFragment newInstance(Activity activity, @StringRes int titleRes, String value,
                                                  DialogFragmentClickListener listener) {
        final InputDialogFragment fragment = new InputDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putString(ARG_VALUE, value);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    public void showDialog(Activity activity) {
        // The activity must be a FragmentActivity; the dialog is added under the tag
        // "input_dialog".
        show(((FragmentActivity) activity).getSupportFragmentManager(), "input_dialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // With an id, the EditText's text is saved and restored with the view hierarchy state.
        final EditText editText = new EditText(requireActivity());
        editText.setId(R.id.input_dialog_text);
        editText.setSingleLine(true);
        editText.setText(args.getString(ARG_VALUE));
        // This puts the cursor after the starting text: "Home" gives position 4, and a null value
        // gives empty text and position 0.
        editText.setSelection(editText.length());

        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setView(editText)
                .setPositiveButton(R.string.anui_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener, OK only closes the dialog.
                        if (mListener != null) {
                            // The listener gets the field's own Editable; it should turn it into a
                            // String if it keeps the value.
                            mListener.onPositiveButtonClicked(editText.getText());
                        }
                    }
                })
                .setNegativeButton(R.string.anui_button_cancel, null)
                .create();

        // The dialog's buttons exist only once it is shown, so the OK button is looked up in
        // onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // This sets the first state from the starting text; text of only spaces, such as "
                // ", trims to empty and disables OK.
                ok.setEnabled(!TextUtils.isEmpty(editText.getText().toString().trim()));
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The check runs again after every edit, so OK turns on and off as the
                        // text stops or starts being blank.
                        ok.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                    }
                });
            }
        });
        return dialog;
    }
}

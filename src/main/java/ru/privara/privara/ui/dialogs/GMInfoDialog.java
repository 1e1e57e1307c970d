/*
 * The message is kept in the fragment arguments, not in a field, so onCreateDialog can rebuild the
 * dialog from them after the fragment is recreated.
 */
package ru.privara.privara.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button.
 */
public class GMInfoDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static GMInfoDialog newInstance(String message) {
        GMInfoDialog dialog = new GMInfoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; AlertDialog dismisses itself on the click.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

/*
 * Shows a dialog with one text field and passes the trimmed name to the listener only once the
 * subclass's validateName accepts it. A rejected name keeps the dialog open and puts an error on
 * the field.
 */
package com.brabenia.streampat.nononsenseapps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brabenia.streampat.R;

/** Asks for a name; a name that passes validateName goes to the listener. */
public abstract class BaseNameDialogFragment extends DialogFragment {

    public interface Listener {
        void onNameEntered(String name);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected abstract boolean validateName(String name);

    /** Closes the dialog when the work it asked for can't go on. */
    public void onCancelled() {
        if (isAdded()) dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText name_et = new EditText(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(requireActivity()).setTitle(R.string.nnf_new_folder).setView(name_et)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        // The click handler is set after the dialog is shown so that a rejected name does not
        // close it. A button listener given to the builder would dismiss the dialog on every
        // click.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = name_et.getText().toString().trim();
            if (!validateName(name)) {
                name_et.setError(getString(R.string.nnf_invalid_name));
                return;
            }
            // The dialog is dismissed before the listener is told. With no listener set, the
            // accepted name is dropped.
            dismiss();
            if (listener != null) listener.onNameEntered(name);
        }));
        return dialog;
    }
}

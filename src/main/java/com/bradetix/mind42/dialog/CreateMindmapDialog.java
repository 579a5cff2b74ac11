/*
 * Asks for a new mindmap's name in an AlertDialog built around an inflated layout, and reports the
 * outcome to a listener. The create button forwards the typed name only if the field holds at
 * least one character. The cancel button calls the listener's negative callback. Both handlers
 * read the listener when they are clicked, so it must be set through the setter before the user
 * presses a button.
 */
package com.bradetix.mind42.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bradetix.mind42.R;
import com.bradetix.mind42.utils.UiUtils;

public class CreateMindmapDialog extends DialogFragment {

    public static interface CreateMindmapDialogListener {
        public void onCreateMindmapDialogPositiveClick(DialogFragment dialog, String mindmapName);
        public void onCreateMindmapDialogNegativeClick(DialogFragment dialog);
    }

    private EditText mNameView;

    /**
     * Package-private and null until setCreateMindmapDialogListener is called; both button
     * handlers dereference it.
     */
    CreateMindmapDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_mindmap_create, null);
        mNameView = (EditText) dialogView.findViewById(R.id.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton(R.string.create_mindmap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty field closes the dialog without any callback, so the listener
                        // never sees an empty name; whitespace-only names still get through.
                        if (mNameView.length() > 0)
                            mListener.onCreateMindmapDialogPositiveClick(CreateMindmapDialog.this, mNameView.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel is reported whatever the field holds.
                        mListener.onCreateMindmapDialogNegativeClick(CreateMindmapDialog.this);
                    }
                });
        AlertDialog dialog = builder.create();
        UiUtils.forceKeyboardForDialog(dialog, mNameView);
        return dialog;
    }

    public CreateMindmapDialogListener getCreateMindmapDialogListener() {
        return mListener;
    }

    public void setCreateMindmapDialogListener(CreateMindmapDialogListener listener) {
        mListener = listener;
    }
}

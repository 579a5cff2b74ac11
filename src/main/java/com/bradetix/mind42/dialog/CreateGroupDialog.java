/*
 * Asks for a new group's name in an AlertDialog built around an inflated layout, and reports the
 * result to a listener. The fragment is its own TextWatcher, so the name field's background
 * switches between two drawables as the field empties or fills. Pressing create passes the typed
 * name to the listener only when the field holds at least one character, and pressing cancel calls
 * the listener's negative callback. The listener must be set through the setter before the user
 * presses a button, because both handlers call it directly.
 */
package com.bradetix.mind42.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.bradetix.mind42.R;
import com.bradetix.mind42.utils.UiUtils;

public class CreateGroupDialog extends DialogFragment implements TextWatcher{

    public interface CreateGroupDialogListener {
        void onCreateGroupDialogPositiveClick(DialogFragment dialog, String groupName);
        void onCreateGroupDialogNegativeClick(DialogFragment dialog);
    }

    private EditText mNameView;

    /**
     * Package-private and null until setCreateGroupDialogListener is called; it is read only when
     * a button is clicked.
     */
    CreateGroupDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_group_create, null);
        mNameView = (EditText) dialogView.findViewById(R.id.name);
        // onTextChanged runs only on edits, so until the first keystroke the field keeps whatever
        // background the layout gives it.
        mNameView.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton(R.string.create_group, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With an empty field the click only closes the dialog and the listener is
                        // never called, so it never receives an empty name; a name of only spaces
                        // still passes, since only length is checked.
                        if (mNameView.length() > 0)
                            mListener.onCreateGroupDialogPositiveClick(CreateGroupDialog.this, mNameView.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onCreateGroupDialogNegativeClick(CreateGroupDialog.this);
                    }
                });
        AlertDialog dialog = builder.create();
        UiUtils.forceKeyboardForDialog(dialog, mNameView);
        return dialog;
    }

    public CreateGroupDialogListener getCreateGroupDialogListener() {
        return mListener;
    }

    public void setCreateGroupDialogListener(CreateGroupDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text gets the untagged drawable and any other text the tagged one; typing "a"
        // switches to tagged, and deleting that character switches back.
        if(s.length() == 0)
            mNameView.setBackgroundResource(R.drawable.untagged_background);
        else
            mNameView.setBackgroundResource(R.drawable.tagged_background);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

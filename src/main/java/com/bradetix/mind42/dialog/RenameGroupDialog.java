/*
 * Lets the user rename an existing group in an AlertDialog whose name field is prefilled with the
 * group's current name. configure must be called before the dialog is created, because
 * onCreateDialog reads the group's name directly, and the listener must be set before the user
 * presses a button. The fragment is its own TextWatcher, so the field's background flips between
 * two drawables as it empties or fills. Rename hands the listener the original group object
 * together with the new name, but only when the field is non-empty.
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
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.utils.UiUtils;

public class RenameGroupDialog extends DialogFragment implements TextWatcher{

    /**
     * Kept so the positive callback can return the same group object alongside the new name; the
     * dialog itself never changes it.
     */
    private M42MindmapGroup mMindmapGroup;

    public void configure(M42MindmapGroup mindmapGroup) {
        this.mMindmapGroup = mindmapGroup;
    }

    public interface RenameGroupDialogListener {
        void onRenameGroupDialogPositiveClick(DialogFragment dialog, M42MindmapGroup group, String groupName);
        void onRenameGroupDialogNegativeClick(DialogFragment dialog);
    }

    private EditText mNameView;

    /**
     * Package-private and null until setRenameGroupDialogListener is called; both button handlers
     * dereference it.
     */
    RenameGroupDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_group_rename, null);
        mNameView = (EditText) dialogView.findViewById(R.id.name);
        // The watcher is registered before setText so that the prefill itself fires onTextChanged,
        // which gives a non-empty current name the tagged background before the user types
        // anything.
        mNameView.addTextChangedListener(this);
        mNameView.setText(mMindmapGroup.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton(R.string.rename_group, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty field closes the dialog with no callback; an unchanged name is
                        // still reported, since the text is never compared with the group's name.
                        if (mNameView.length() > 0)
                            mListener.onRenameGroupDialogPositiveClick(RenameGroupDialog.this, mMindmapGroup, mNameView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel is reported whatever the field contains.
                        mListener.onRenameGroupDialogNegativeClick(RenameGroupDialog.this);
                    }
                });
        AlertDialog dialog = builder.create();
        UiUtils.forceKeyboardForDialog(dialog, mNameView);
        return dialog;
    }

    public RenameGroupDialogListener getRenameGroupDialogListener() {
        return mListener;
    }

    public void setRenameGroupDialogListener(RenameGroupDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text selects the untagged drawable and any other text the tagged one; clearing the
        // prefilled name switches to untagged.
        if(s.length() == 0)
            mNameView.setBackgroundResource(R.drawable.untagged_background);
        else
            mNameView.setBackgroundResource(R.drawable.tagged_background);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

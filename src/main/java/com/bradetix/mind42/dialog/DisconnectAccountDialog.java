/*
 * Builds a confirmation dialog with a disconnect button and a cancel button. Each button passes
 * this fragment to the listener set through setDisconnectAccountListener. What disconnecting does
 * is left to that host.
 */
package com.bradetix.mind42.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bradetix.mind42.R;

/**
 * Asks before the stored account is disconnected. The listener must be set before a button can
 * be clicked.
 */
public class DisconnectAccountDialog extends DialogFragment {

    /**
     * Both callbacks get the dialog fragment itself, so one host can answer several dialogs.
     */
    public interface DisconnectAccountDialogListener {
        void onDisconnectAccountPositiveClicked(DialogFragment dialog);
        void onDisconnectAccountNegativeClicked(DialogFragment dialog);
    }

    /**
     * This field is not part of the saved state. After a recreation the fragment starts with it
     * null, and the host must set it again before a button is clicked.
     */
    DisconnectAccountDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_disconnect_account)
                .setPositiveButton(R.string.pref_account_disconnect_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button takes the disconnect preference's title as its
                        // label. Like the negative one, the AlertDialog dismisses itself after the
                        // listener returns.
                        mListener.onDisconnectAccountPositiveClicked(DisconnectAccountDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDisconnectAccountNegativeClicked(DisconnectAccountDialog.this);
                    }
                });
        return builder.create();
    }

    public void setDisconnectAccountListener(DisconnectAccountDialogListener listener) {
        mListener = listener;
    }
}

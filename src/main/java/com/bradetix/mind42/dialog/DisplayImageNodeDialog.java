/*
 * Shows a node's text above its image in an alert dialog whose only button closes it. The text and
 * the bitmap come from setData and are read once, when the dialog is built.
 */
package com.bradetix.mind42.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetix.mind42.R;

/**
 * Shows the image of a node with the node's text. setData must be called before the dialog is
 * created.
 */
public class DisplayImageNodeDialog extends DialogFragment {

    private String mText;

    /**
     * Both fields are held as given and are not saved. After a recreation they are null, and the
     * views show no text and no image.
     */
    private Bitmap mBitmap;

    public void setData(String text, Bitmap bitmap) {
        mText = text;
        mBitmap = bitmap;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because the AlertDialog takes it through setView.
        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_node_image, null);
        ((TextView) dialogView.findViewById(R.id.text)).setText(mText);
        ((ImageView) dialogView.findViewById(R.id.image)).setImageBitmap(mBitmap);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

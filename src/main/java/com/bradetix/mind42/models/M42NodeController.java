/*
 * Ties one node model to its view and expand/collapse handle, and turns touches on them into
 * actions. onTouchEvent acts only on finger-up over a drawn view. A hit on the node selects it,
 * and a second hit on an already-selected node opens its content. A miss on a non-leaf, non-root
 * node is tested against the expand/collapse handle. Collapsing runs under the shared context
 * lock, clears the selection and relays out the map, and images load through Picasso from a task
 * posted to the main thread.
 */
package com.bradetix.mind42.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.bradetix.mind42.dialog.DisplayImageNodeDialog;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.UiUtils;
import com.bradetix.mind42.view.ExpandCollapseView;
import com.squareup.picasso.Picasso;

/**
 * Controller class
 */
public class M42NodeController {
    public boolean isCollapsed;
    public boolean isSelected;

    public M42Node model;
    public M42NodeView view;

    public ExpandCollapseView expandCollapseView;

    private static final String TAG = M42NodeController.class.getSimpleName();

    /**
     * The collapse handle is created first because the view's constructor takes it; it is then
     * assigned to the view's field a second time.
     */
    public M42NodeController(M42Node node) {
        model = node;
        expandCollapseView = new ExpandCollapseView(this);
        view = new M42NodeView(model, expandCollapseView);
        view.expandCollapseView = expandCollapseView;
        isCollapsed = false;
        isSelected = false;
    }

    @Override
    public String toString() {
        return String.format("controller for %s, isCollapsed %s", model.toStringShort(), isCollapsed);
    }

    /**
     * Only an image with a src and a positive size triggers a network load.
     */
    public void loadExternalData() {
        if (model.attributes.image != null && !model.attributes.image.isEmpty())
            loadNetworkImage();
    }

    public void loadNetworkImage() {
        final M42NodeImage image = model.attributes.image;

        if (image != null) {
            // Posted to the main thread; Picasso then fetches the image and delivers it into the
            // view.
            M42Context.getInstance().executeTaskOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(M42Context.getInstance().getContext()).load(image.src).into(view);
                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    public void openNodeContent() {
        // Images take precedence over links, so an image node that also has a link still opens the
        // image dialog.
        if (model.isImage()) {
            Log.d(TAG, "TODO fill is image opening");

            // The context held by M42Context must be an Activity here; the cast throws otherwise.
            Activity activity = (Activity) M42Context.getInstance().getContext();

            DisplayImageNodeDialog dialog = new DisplayImageNodeDialog();
            dialog.setRetainInstance(true);
            dialog.setData(model.attributes.text, view.imageBitmap);
            dialog.show(activity.getFragmentManager(), "DisplayImageNodeDialog");
        } else if (model.attributes.hasLink()) {
            Intent i = new Intent(Intent.ACTION_VIEW);

            String url = model.attributes.links.url;
            // in case of www in the beggining of the url
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = "http://" + url;
            }
            i.setData(Uri.parse(url));
            M42Context.getInstance().getContext().startActivity(i);
        }
    }

    public void toggleExpandCollapse() {
        M42Context m42Context = M42Context.getInstance();

        // Holding the context lock makes the collapse, selection reset and relayout one step for
        // other code that takes the same lock.
        m42Context.lock();

        // Passes the opposite of isCollapsed, so each toggle flips the state.
        M42NodeUtils.toggleCollapse(model, !isCollapsed, true, true, false);
        // The selection is cleared on every toggle.
        m42Context.setNodeSelected(null);
        M42NodeUtils.updateLayout();

        m42Context.unlock();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = false;

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        M42Context m42Context = M42Context.getInstance();

        // The state before this event decides between a first selection and a second tap.
        boolean wasSelected = isSelected;

        if (view.isDrawn && action == MotionEvent.ACTION_UP) {
            // Hit test against the node rectangle, widened by TOUCH_MARGIN and mapped through the
            // canvas matrix.
            processed = UiUtils.isCoordinateInRect(x, y, view.position.x,
                    view.position.y, view.size.x, view.size.y, M42Constants.TOUCH_MARGIN,
                    m42Context.viewport.canvasMatrix);

            // Any finger-up outside the node deselects it, even when it then hits the expand
            // handle.
            isSelected = processed;

            if (processed) {
                if (!wasSelected && isSelected) {
                    m42Context.setNodeSelected(model);
                    Log.d(TAG, String.format("Node '%s' is now selected", m42Context.selectedNode.attributes.text));
                } else if (wasSelected && isSelected) {
                    Log.d(TAG, "2nd selection of node");
                    openNodeContent();
                }
            } else if (!model.isLeaf() && !model.isRoot()) {
                // maybe expandCollapseView
                processed = UiUtils.isCoordinateInRect(x, y, expandCollapseView.position.x,
                        expandCollapseView.position.y, expandCollapseView.size.x, expandCollapseView.size.y, M42Constants.TOUCH_MARGIN,
                        m42Context.viewport.canvasMatrix);

                if (processed) {
                    toggleExpandCollapse();
                }
            }
        }

        // True when the touch hit either the node or its expand handle.
        return processed;
    }
}

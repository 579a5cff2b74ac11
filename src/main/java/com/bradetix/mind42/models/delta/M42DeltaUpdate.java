/*
 * Replaces a node's attributes under the context lock and has its view refresh the rendered font.
 * If the node is selected, selection is applied to it again. A missing controller or null
 * attributes leaves the tree unchanged and only logs a message.
 */
package com.bradetix.mind42.models.delta;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeAttributes;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.SystemUtils;

public class M42DeltaUpdate extends M42Delta {

    public String id;
    public M42NodeAttributes attributes;

    public M42DeltaUpdate() {
        super(M42Delta.ACTION_UPDATE);
    }

    @Override
    public void execute(final boolean shouldUpdateLayout) {
        // pre
        final M42Context mind42Context = M42Context.getInstance();
        mind42Context.lock();

        // execute action
        final M42NodeController controller = M42NodeUtils.getControllerForId(this.id);
        // A delta naming an id with no controller, such as one already deleted, is skipped rather
        // than applied.
        if (controller != null) {
            if (attributes != null) {
                final M42Node node = controller.model;
                node.id = this.id;
                node.attributes = attributes;
                controller.view.updateRenderedFont();
                // Calling setNodeSelected with the node that is already selected re-applies the
                // selection after its attributes change.
                if (mind42Context.selectedNode == node) {
                    mind42Context.setNodeSelected(node);
                }

                // post
                if (shouldUpdateLayout) {
                    M42NodeUtils.updateLayout();
                }
            } else {
                SystemUtils.logOnCrashlytics("attributes was null! Hotfix applied.");
            }
        } else {
            SystemUtils.logOnCrashlytics("controller was null! Hotfix applied.");
        }
        // Both logging branches reach this unlock, as does the success path.
        mind42Context.unlock();
    }

}

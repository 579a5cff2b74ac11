/*
 * Positions every visible node around a root centred on the origin. layout puts the first
 * floor(n/2) children of the root on the left and the rest on the right. layoutElements stacks
 * each sibling list vertically and recurses one column further out for expanded nodes. Vertical
 * space comes from itemHeight, which measures each subtree above and below its connection point
 * and memoises the result by node id in the context's heightCache. During placement a bounding box
 * grows; it is written to the viewport at the end, and the WorkspaceManager receives one
 * connection per placed node.
 */
package com.bradetix.mind42.rendering;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.Vector2;
import com.bradetix.mind42.view.ExpandCollapseView;

import java.util.HashMap;
import java.util.List;

public class AutomaticLayout {

    private static final String TAG = "AutomaticLayout";

    /**
     * All three gaps are multiplied by the screen density before use. SPACE_Y is the least room
     * below a node, SPACE_X separates a node from its children's column, and SPACE_X_ROOT
     * separates the root from its first columns.
     */
    public static final float SPACE_Y = 50f;
    public static final float SPACE_X = 60f;
    public static final float SPACE_X_ROOT = 100f;

    /**
     * Bounding box of placed nodes, as top-left and bottom-right corners, grown in layoutElements
     * and copied into the viewport.
     */
    private Vector2 mPointMin, mPointMax;

    /**
     * Read once at the start of each layout, so one pass uses a single density throughout.
     */
    private float mScreenDensity;

    private WorkspaceManager mWorkspaceManager;

    public AutomaticLayout(final WorkspaceManager workspaceManager) {
        this.mWorkspaceManager = workspaceManager;
        this.mPointMin = new Vector2();
        this.mPointMax = new Vector2();
    }

    public void layout() {
        final M42Context mind42Context = M42Context.getInstance();

        // reset
        this.mWorkspaceManager.reset();
        mind42Context.resetViewData();
        this.mScreenDensity = mind42Context.viewport.screenDensity;

        // init
        this.mPointMin.set(Float.MAX_VALUE, Float.MAX_VALUE);
        this.mPointMax.set(Float.MIN_VALUE, Float.MIN_VALUE);

        M42NodeController rootController = mind42Context.rootController;

        // controller null
        if (rootController == null) {
            Log.e(TAG, "rootController is undefined, aborting layout");
            return;
        }

        final List<M42Node> children = rootController.model.children;

        final int childrenSize = children.size();
        // With 5 children, the half is 2: indexes 0–1 go left and 2–4 go right. A single child
        // goes right. Both subList results are views backed by the root's own children list.
        final int childrenHalfSize = (childrenSize / 2);
        final List<M42Node> leftChildren = children.subList(0, childrenHalfSize);
        final List<M42Node> rightChildren = children.subList(childrenHalfSize, childrenSize);

        // Shifting the root by half its rounded size puts its centre on (0, 0).
        final float rootWidthHalf = Math.round(rootController.view.size.x / 2f);
        final float rootHeightHalf = Math.round(rootController.view.size.y / 2f);

        // init root
        rootController.view.position.add(-rootWidthHalf, -rootHeightHalf);

        float currentY = 0;
        HeightCache itemHeight;

        // A lone child starts at -upperHeight, so its connection point sits at y 0. Several
        // children get their start from rootOffsetY. An empty side keeps the old currentY, which
        // has no effect because layoutElements then places nothing.
        if (leftChildren.size() == 1) {
            itemHeight = itemHeight(leftChildren.get(0));
            currentY = -itemHeight.upperHeight;
        } else if (leftChildren.size() > 1) {
            currentY = rootOffsetY(leftChildren);
        }
        // The left column's inner edge lies SPACE_X_ROOT left of the root's left edge. Connections
        // on this side start at the root's left edge at y 0.
        layoutElements(0, true, leftChildren, -rootWidthHalf - (SPACE_X_ROOT * mScreenDensity), currentY, -rootWidthHalf, 0);

        if (rightChildren.size() == 1) {
            itemHeight = itemHeight(rightChildren.get(0));
            currentY = -itemHeight.upperHeight;
        } else if (rightChildren.size() > 1) {
            currentY = rootOffsetY(rightChildren);
        }
        layoutElements(0, false, rightChildren, rootWidthHalf + (SPACE_X_ROOT * mScreenDensity), currentY, rootWidthHalf, 0);

        final Viewport viewport = mind42Context.viewport;
        // When no node moved a corner, that corner falls back to one screen's half-extent around
        // the origin.
        if (mPointMin.x == Float.MAX_VALUE) {
            mPointMin.x = viewport.screenSize.x / -2;
            mPointMin.y = viewport.screenSize.y / -2;
        }
        if (mPointMax.x == Float.MIN_VALUE) {
            mPointMax.x = viewport.screenSize.x / 2;
            mPointMax.y = viewport.screenSize.y / 2;
        }

        viewport.size.x = Math.abs(mPointMax.x - mPointMin.x);
        viewport.size.y = Math.abs(mPointMax.y - mPointMin.y);
        viewport.positionMin.set(mPointMin);
        viewport.positionMax.set(mPointMax);
    }

    /**
     * Places one sibling list from top to bottom, starting at currentY. currentX is the column
     * edge nearest the parent: a right edge when alignLeft is true, a left edge otherwise.
     * connectX and connectY give the parent's connection point, and level 0 means children of the
     * root.
     */
    private void layoutElements(final int level, final boolean alignLeft, final List<M42Node> children, float currentX, float currentY, float connectX, float connectY) {

        final M42Context mind42Context = M42Context.getInstance();
        final HashMap<String, M42NodeController> controllers = mind42Context.controllers;

        // init
        final int size = children.size();
        M42Node node;
        M42NodeController controller;
        HeightCache itemHeight;
        float deltaX, deltaY, childrenX, childrenY;
        final float offsetX = (SPACE_X * this.mScreenDensity);

        for (int i = 0; i < size; i++) {
            node = children.get(i);
            controller = controllers.get(node.id);
            controller.view.isAlignLeft = alignLeft;
            itemHeight = itemHeight(node);

            // On the left side a node's right edge sits on currentX, so its x is currentX minus
            // its width.
            deltaX = alignLeft ? (currentX - controller.view.size.x) : (currentX);
            // The connection y is currentY + upperHeight. Text nodes put their bottom edge on that
            // line and images put their centre there. Example: currentY 0, upperHeight 80, text
            // height 40 gives deltaY 40, so the node spans 40–80.
            deltaY = node.isImage()
                    ? (itemHeight.upperHeight + currentY - (controller.view.size.y / 2f))
                    : (itemHeight.upperHeight + currentY - controller.view.size.y);

            // update render position
            controller.view.position.add(deltaX, deltaY);
            final Vector2 itemSize = controller.view.size;

            // update viewport bounding box
            if (deltaX < this.mPointMin.x) {
                this.mPointMin.x = deltaX;
            }
            if (deltaY < this.mPointMin.y) {
                this.mPointMin.y = deltaY;
            }
            if (deltaX + itemSize.x > this.mPointMax.x) {
                this.mPointMax.x = deltaX + itemSize.x;
            }
            if (deltaY + itemSize.y > this.mPointMax.y) {
                this.mPointMax.y = deltaY + itemSize.y;
            }

            // process children
            if (!controller.isCollapsed && !controller.model.children.isEmpty()) {

                // compute total height of all children nodes
                this.totalHeight(controller.model.children);

                // The children's column begins one SPACE_X gap beyond this node's outer edge.
                childrenX = alignLeft ? (currentX - itemSize.x - offsetX) : (controller.view.size.x + currentX + offsetX);
                // upperChildrenHeight reaches from the first child's top to the middle child's
                // connection point. Subtracting it puts the middle child's connection level with
                // this node's.
                childrenY = itemHeight.upperHeight + currentY - itemHeight.upperChildrenHeight;

                layoutElements(level + 1, alignLeft, controller.model.children,
                        childrenX, childrenY,
                        (alignLeft ? (currentX - itemSize.x) : (currentX + itemSize.x)), currentY + itemHeight.upperHeight);
            }

            // The expand/collapse toggle is centred 30×density beyond the node's outer edge. It
            // sits level with the connection point: at the bottom edge for text, at the centre for
            // images.
            if (!(controller.model.isRoot() || controller.model.isLeaf())) {
                final Vector2 pos = controller.view.position;
                final ExpandCollapseView expandCollapseView = controller.expandCollapseView;
                float toggleX = pos.x;
                final float offset = 30f * this.mScreenDensity;
                if (alignLeft) {
                    toggleX -= offset + (expandCollapseView.size.x / 2f);
                } else {
                    toggleX += itemSize.x + offset - (expandCollapseView.size.x / 2f);
                }
                float toggleY;
                if (controller.model.isImage()) {
                    toggleY = pos.y - (expandCollapseView.size.y / 2f) + (controller.view.size.y / 2f);
                } else {
                    toggleY = pos.y - (expandCollapseView.size.y / 2f) + (controller.view.size.y);
                }
                expandCollapseView.position.set(
                        toggleX,
                        toggleY
                );
            }

            // retrieve parent color on itemRendered connection
            final int color = controllers.get(node.parent.id).view.renderedFont.colorValue;

            // add connection
            if (level > 0) {
                // Each line runs from the parent's connection point to this node's inner edge at
                // its own connection y.
                this.mWorkspaceManager.addConnection(connectX, connectY,
                        currentX, currentY + itemHeight.upperHeight, color);
            } else {
                this.mWorkspaceManager.addRootConnection(connectX, connectY,
                        currentX, currentY + itemHeight.upperHeight, color);
            }

            // The next sibling starts just below this node's whole subtree extent.
            currentY += (itemHeight.upperHeight + itemHeight.lowerHeight);
        }
    }

    /**
     * Sums upper and lower heights over the list; each itemHeight call also fills the cache for
     * that node.
     */
    private float totalHeight(final List<M42Node> list) {
        float total = 0;
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final HeightCache heightCache = itemHeight(list.get(i));
            total += (heightCache.upperHeight + heightCache.lowerHeight);
        }
        return total;
    }

    /**
     * Returns how far a node's subtree reaches above and below its connection point, computed once
     * per id.
     */
    private HeightCache itemHeight(final M42Node node) {

        final M42Context mind42Context = M42Context.getInstance();
        final HashMap<String, HeightCache> heightCache = mind42Context.heightCache;

        if (!heightCache.containsKey(node.id)) {
            float value;
            final M42NodeController controller = mind42Context.controllers.get(node.id);

            final HeightCache itemHeight = new HeightCache();

            final boolean isImage = node.isImage();

            // process children
            if (!controller.isCollapsed && !controller.model.children.isEmpty()) {
                // With 4 children, middle is 2. Children 0 and 1 count fully above, child 2 is
                // split at its own connection point, and child 3 counts below. If each has upper
                // 40 and lower 50, the upper height is 220 and the lower height is 140.
                final int middle = (controller.model.children.size() / 2);
                final int size = node.children.size();
                for (int i = 0; i < size; i++) {
                    HeightCache childHeight = itemHeight(node.children.get(i));
                    if (i < middle) {
                        // top
                        itemHeight.upperHeight += childHeight.upperHeight + childHeight.lowerHeight;

                    } else if (i == middle) {
                        // middle : its upper part goes up, its lower part goes down
                        itemHeight.upperHeight += childHeight.upperHeight;
                        itemHeight.lowerHeight += childHeight.lowerHeight;

                    } else {
                        // bottom
                        itemHeight.lowerHeight += childHeight.upperHeight + childHeight.lowerHeight;
                    }
                }
                // Saved before the node's own size can raise upperHeight, because layoutElements
                // needs the children's share alone to place their column.
                itemHeight.upperChildrenHeight = itemHeight.upperHeight;

                // An image's connection point is its centre, so it needs half its height above and
                // half plus SPACE_Y below.
                if (isImage) {
                    value = (controller.view.size.y) / 2f;
                    itemHeight.upperHeight = Math.max(itemHeight.upperHeight, value);
                    itemHeight.lowerHeight = Math.max(itemHeight.lowerHeight, (SPACE_Y * this.mScreenDensity + value));
                }

                // Every expanded node, image or not, ends with at least its full view height above
                // and one SPACE_Y gap below.
                itemHeight.upperHeight = Math.max(itemHeight.upperHeight, controller.view.size.y);
                itemHeight.lowerHeight = Math.max(itemHeight.lowerHeight, (SPACE_Y * this.mScreenDensity));


            } else {
                // just itself with a space in between (to attach connections)
                itemHeight.upperHeight = controller.view.size.y;
                itemHeight.lowerHeight = (SPACE_Y * this.mScreenDensity);

                if (isImage) {
                    value = itemHeight.upperHeight = (controller.view.size.y / 2f);
                    itemHeight.lowerHeight = value + (SPACE_Y * this.mScreenDensity);
                }
            }

            // Later calls reuse this entry until the context's heightCache is cleared, so changes
            // to size or children after this point are not seen.
            heightCache.put(node.id, itemHeight);
        }
        return heightCache.get(node.id);
    }

    /**
     * Returns the starting y that centres the span of the side's connection points on y 0. y
     * measures from the first connection to the last. Two children, each with upper 40 and lower
     * 50, give y 90 and a start of -85, so their connections fall at -45 and 45.
     */
    private float rootOffsetY(final List<M42Node> children) {
        float y = 0;
        float firstUpperHeight = 0;
        final int size = children.size();

        for (int i = 0; i < size; i++) {
            final HeightCache itemHeight = itemHeight(children.get(i));
            if (i != 0) {
                y += itemHeight.upperHeight;
            } else {
                firstUpperHeight = itemHeight.upperHeight;
            }
            if (i < size - 1) {
                y += itemHeight.lowerHeight;
            }
        }

        return Math.round((-y / 2f) - firstUpperHeight);
    }

}

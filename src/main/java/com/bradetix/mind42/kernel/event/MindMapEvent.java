/*
 * Carries one user-interaction event: an integer type code taken from the constants above and an
 * optional node the event concerns. reset() returns the object to EVENT_UNDEFINED with no node, so
 * one instance can be reused for later events.
 */
package com.bradetix.mind42.kernel.event;

import com.bradetix.mind42.models.M42Node;

/**
 * Event triggerd by user interactions
 *
 */
public final class MindMapEvent {
    public static final int EVENT_NO_SELECTION = 0;
    public static final int EVENT_NODE_SELECTED = 1;
    public static final int EVENT_TOOLBAR_ACTION_CLEAR = 2;
    public static final int EVENT_TOOLBAR_ACTION_SAVE = 3;
    public static final int EVENT_UPDATE_DELTA_RESET_TIMER = 4;
    public static final int EVENT_EDIT_STARTED = 5;
    public static final int EVENT_EDIT_FINISHED = 6;
    public static final int EVENT_MINDMAP_DIRTY = 7;
    public static final int EVENT_UNDEFINED = -1;


    public int eventType;
    public M42Node node;

    /**
     * Events that concern no particular node use this form, and node stays null.
     */
    public MindMapEvent(int eventType) {
        this(eventType, null);
    }

    public MindMapEvent(int eventType, M42Node node) {
        this.eventType = eventType;
        this.node = node;
    }

    public void reset() {
        eventType = EVENT_UNDEFINED;
        node = null;
    }
}

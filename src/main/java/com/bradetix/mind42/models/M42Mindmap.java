/*
 * Models one mindmap: its server metadata, sync state, root node tree, collaborators and group
 * memberships, plus comparators for sorting lists of mindmaps. A new instance leaves the
 * constructor through reset() with an empty id and revisionId, version -1 and no root. A caller
 * must therefore either fill it, for example by JSON deserialization, or call initialize() to
 * create a fresh root before using the tree. The thumbnail URL is built lazily from the current
 * access token and cached on first use.
 */
package com.bradetix.mind42.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.repo.M42Repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Object representing one mind42 mindmap
 */
public class M42Mindmap {
    /**
     * Jackson reads and writes this field under the key mindmapId.
     */
    @JsonProperty("mindmapId")
    public String id;
    public String name;
    public int version;
    public long dateCreation;
    public long dateEdit;
    public boolean published;
    public boolean publishedPublic;
    public String revisionId;
    public boolean contentInCache;
    public String role;
    public String sessionId;

    @JsonIgnore
    private String mThumbnailUrl;

    /**
     * Excluded from JSON; being final, the same SyncState object stays with the mindmap for its
     * whole life.
     */
    @JsonIgnore
    public final SyncState syncState = new SyncState();
    /**
     * This initial node is discarded right away, because the constructor's reset() sets root to
     * null.
     */
    public M42Node root = new M42Node();
    public ArrayList<M42Collaborator> collaborators = new ArrayList<M42Collaborator>();
    public ArrayList<String> mindmapGroups = new ArrayList<String>();
    public Map<String, String> groupNames = new HashMap<>();


    public M42Mindmap() {
        reset();
    }

    /**
     * Also run by the constructor; it leaves name, dates, collaborators and groups untouched.
     */
    public void reset() {
        id = "";
        revisionId = "";
        root = null;
        version = -1;
    }

    public String cacheId() {
        return M42Repo.getMindmapId(id);
    }

    /**
     * The URL is built once and cached, so later changes to the access token or id do not alter
     * the returned value; nothing in this class clears mThumbnailUrl.
     */
    public String getThumbnailUrl() {
        if (TextUtils.isEmpty(mThumbnailUrl)) {
            mThumbnailUrl = M42Constants.BASE_URL + M42Constants.URL_MINDMAP_THUMBNAIL + "?"
                    + "access_token="
                    + M42Application.getInstance().accessToken
                    + "&mindmapId=" + id;
        }
        return mThumbnailUrl;
    }

    public void initialize(final String mindmapName) {
        name = mindmapName;
        // Creation and edit dates start equal, in epoch milliseconds.
        dateEdit = dateCreation = System.currentTimeMillis();
        root = new M42Node();
        root.initialize(mindmapName);
        // The node's initialize() sets its type to container, so the root type has to be
        // overwritten after that call.
        root.attributes.type = M42NodeAttributes.TYPE_ROOT;
    }

    public void initialize(String mindmapName, String groupId) {
        initialize(mindmapName);
        // A null group leaves the mindmap in no group; a non-null id is appended even if the list
        // already holds it.
        if (groupId != null) {
            mindmapGroups.add(groupId);
        }
    }

    @Override
    public String toString() {
        return String.format("id: %s | name: %s\n ", id, name);
    }

    /**
     * Linear scan using equals, so a null groupId returns false.
     */
    public boolean belongsToMindmapGroup(String groupId) {
        boolean result = false;
        for (String mindmapGroupId : mindmapGroups) {
            if (mindmapGroupId.equals(groupId)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True as soon as one collaborator is listed, whatever its role.
     */
    public boolean hasMultipleEditors() {
        return !collaborators.isEmpty();
    }

    /**
     * SORT_BY_LAST_EDITED sorts newest first, SORT_BY_NAME by name, SORT_BY_CREATION_DATE oldest
     * first. Any other value returns null.
     */
    public static Comparator<M42Mindmap> getComparatorFromSortMethod(int sortMethod) {
        Comparator<M42Mindmap> result = null;
        switch (sortMethod) {
            case M42Constants.SORT_BY_LAST_EDITED:
                result = sLastEditedComparator;
                break;
            case M42Constants.SORT_BY_NAME:
                result = sNameComparator;
                break;
            case M42Constants.SORT_BY_CREATION_DATE:
                result = sDateCreationComparator;
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Two shared Date objects reused by compareTimestamps, so no Date is allocated per comparison.
     */
    private static final Date sDate1 = new Date();
    private static final Date sDate2 = new Date();

    /**
     * Loads both timestamps into the shared dates and compares them; the sign follows the
     * millisecond values, e.g. 100 against 200 gives a negative result.
     */
    private static final int compareTimestamps(long timestamp1, long timestamp2) {
        sDate1.setTime(timestamp1);
        sDate2.setTime(timestamp2);

        return sDate1.compareTo(sDate2);
    }

    /**
     * Reverses ascending edit-time order, so a map edited at 200 sorts before one edited at 100.
     */
    private static final Comparator<M42Mindmap> sLastEditedComparator =
            Collections.reverseOrder((mindmap1, mindmap2) ->
                    compareTimestamps(mindmap1.dateEdit, mindmap2.dateEdit));

    /**
     * Case-insensitive, so "alpha" and "Alpha" compare as equal.
     */
    private static final Comparator<M42Mindmap> sNameComparator =
            (m1, m2) -> m1.name.compareToIgnoreCase(m2.name);

    /**
     * Ascending order, oldest creation date first.
     */
    private static final Comparator<M42Mindmap> sDateCreationComparator =
            (m1, m2) -> compareTimestamps(m1.dateCreation, m2.dateCreation);
}

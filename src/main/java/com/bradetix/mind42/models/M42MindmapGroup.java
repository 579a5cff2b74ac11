/*
 * Models one mindmap group. Jackson maps id to the key mindmapGroupId and skips the sync state,
 * dates and count. initialize() gives a new group a random UUID and marks it as created in its
 * sync state. Equality and hashing use only the id, so two objects with the same id count as one
 * group in sets and maps.
 */
package com.bradetix.mind42.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bradetix.mind42.repo.M42Repo;

import java.util.Comparator;
import java.util.UUID;

/**
 * Object representing one mind42 mindmap group
 */
public class M42MindmapGroup {
    @JsonProperty("mindmapGroupId")
    public String id;
    public String name;
    @JsonIgnore
    public final SyncState syncState = new SyncState();
    @JsonIgnore
    public long dateEdit;
    @JsonIgnore
    public long dateCreation;
    @JsonIgnore
    public int mindmapCount;

    public void initialize(final String groupName) {
        name = groupName;
        id = UUID.randomUUID().toString();
        syncState.isCreated = true;
    }

    @Override
    public String toString() {
        return String.format("id: %s | name: %s\n ", id, name);
    }

    /**
     * Formats the id into the repository's group key pattern.
     */
    public String cacheId() {
        return String.format(M42Repo.GROUP_FORMAT, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        M42MindmapGroup group = (M42MindmapGroup) obj;
        return this.id.equals(group.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Compares names case-sensitively, so "Zoo" sorts before "apple".
     */
    public static final Comparator<M42MindmapGroup> sComparatorName = new Comparator<M42MindmapGroup>() {
        public int compare(M42MindmapGroup group1, M42MindmapGroup group2) {
            return group1.name.compareTo(group2.name);
        }
    };
}

package com.bradetix.mind42.models;

/**
 * The first three flags record local changes; the others record what the synchronizer confirmed.
 */
public class SyncState {
    /**
     * local variables that represent status of node
     */
    public boolean isCreated;
    public boolean isDeleted;
    public boolean isUpdated;

    /**
     * status that confirmed from synchronizer
     */
    public boolean isCreateSynchronized;
    public boolean isDeleteSynchronized;
    public boolean isUpdateSynchronized;

}

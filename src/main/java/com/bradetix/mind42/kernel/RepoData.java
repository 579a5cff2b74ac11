/*
 * Carries one bus or repository result: either a value with a flag saying it came from local
 * storage, or an error.
 */
package com.bradetix.mind42.kernel;

import com.bradetix.mind42.models.exception.RepoRemoteException;

public class RepoData<T> {

    public T value;

    private boolean isLocal;

    public Throwable error;

    public RepoData(T value, boolean isLocal) {
        this.value = value;
        this.isLocal = isLocal;
    }

    /**
     * value stays null and isLocal stays false.
     */
    public RepoData(Throwable error) {
        this.error = error;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isFailed() {
        return (error != null);
    }

    public boolean isRemoteFailed() {
        // Separates remote failures, RepoRemoteException or a subclass, from all other errors.
        return isFailed() && (error instanceof RepoRemoteException);
    }
}

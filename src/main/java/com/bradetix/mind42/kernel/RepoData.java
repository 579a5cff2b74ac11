package com.bradetix.mind42.kernel;

import com.bradetix.mind42.models.exception.RepoRemoteException;

/**
 * Carries either a value with its origin flag, or an error.
 */
public class RepoData<T> {

    public T v;

    private boolean isLocal;

    public Throwable e;

    public RepoData(T value, boolean isLocal) {
        this.v = value;
        this.isLocal = isLocal;
    }

    /**
     * v stays null and isLocal stays false.
     */
    public RepoData(Throwable error) {
        this.e = error;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isFailed() {
        return (e != null);
    }

    /**
     * A subset of isFailed(): only failures wrapped as RepoRemoteException.
     */
    public boolean isRemoteFailed() {
        return isFailed() && (e instanceof RepoRemoteException);
    }
}

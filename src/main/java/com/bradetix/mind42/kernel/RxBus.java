/*
 * Broadcasts values and errors to subscribers, wrapping each one in RepoData.
 */
package com.bradetix.mind42.kernel;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus<T> {

    private final Subject<RepoData<T>, RepoData<T>> mBus;

    public RxBus() {
        // SerializedSubject lets several threads publish at once; PublishSubject delivers only the
        // events published after a subscription.
        mBus = new SerializedSubject<>(PublishSubject.<RepoData<T>>create());
    }

    public Subscription subscribe(Action1<RepoData<T>> onNext, Action1<Throwable> onError) {

        return mBus.subscribe(onNext, onError);
    }

    public void pubValue(T value) {
        pubValue(value, false);
    }

    public void pubValue(T value, boolean isLocal) {
        pub(new RepoData<>(value, isLocal));
    }

    public void pubError(Throwable error) {
        // Errors travel through onNext as RepoData, so the stream stays open; subscribers check
        // isFailed.
        pub(new RepoData<T>(error));
    }

    private void pub(RepoData<T> event) {
        mBus.onNext(event);
    }
}

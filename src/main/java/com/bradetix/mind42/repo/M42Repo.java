/*
 * Supplies the cache key names the repositories share, plus a helper that turns a callback-based
 * M42HttpRequest into an RxJava Observable. Subclasses keep the Context passed at construction.
 * The static helpers build per-mindmap keys from the format constants.
 */
package com.bradetix.mind42.repo;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;

import rx.Observable;
import rx.Subscriber;

/**
 * Repo is a service that allow to encapsulate some kind of Domain logic
 * for my Data manipulations.
 */
public abstract class M42Repo{
    static final String TAG = "M42Repo";
    /**
     * Keys and printf-style formats for Reservoir cache entries; the %s slot takes an id, so
     * GROUP_FORMAT with "7" gives "group-7".
     */
    public final static String MINDMAPS_IDS = "mindmapIds";
    public final static String MINDMAP_FORMAT = "mindmap-%s";
    public final static String MINDMAP_CONTENT_FORMAT = "mindmap-content-%s";
    public final static String GROUP_FORMAT = "group-%s";
    public final static String GROUP_IDS = "groupIds";
    // 10 MB
    public final static int CACHE_SIZE = 10*1024*1024;

    protected final Context mContext;

    public M42Repo(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Get a String representing this Mindmap. This will be used
     * as cacheId or cache files name
     * @param mindmapId
     */
    public static String getMindmapId(String mindmapId){
        // An id of "abc" yields "mindmap-abc", and getMindmapContentId gives
        // "mindmap-content-abc".
        return String.format(MINDMAP_FORMAT, mindmapId);
    }

    public static String getMindmapContentId(String mindmapId){
        return String.format(MINDMAP_CONTENT_FORMAT, mindmapId);
    }

    /**
     * The Observable is cold, so every subscription runs the request again. It runs on the
     * subscribing thread, because isAsync is forced to false on the passed request object. Success
     * emits one value and completes; failure goes to onError and returns false to the request.
     */
    public static <T> Observable<T> getRequestResult(final M42HttpRequest<T> request) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                M42HttpRequestListener<T> listener = new M42HttpRequestListener<T>() {
                    @Override
                    public void onHttpRequestSuccess(T result) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }

                    @Override
                    public boolean onHttpRequestFailure(Throwable e, String error) {
                        subscriber.onError(e);
                        return false;
                    }
                };
                request.isAsync = false;
                request.execute(listener);
            }
        });
    }
}

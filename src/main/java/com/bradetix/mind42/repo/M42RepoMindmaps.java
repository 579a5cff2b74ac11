/*
 * Keeps mindmaps in the Reservoir disk cache under two kinds of keys: a per-mindmap entry
 * (cacheId/getMindmapId) listed in the MINDMAPS_IDS index, and a separate content entry
 * (getMindmapContentId) that holds a downloaded mindmap with its node tree. The Rx observables
 * read these entries or fetch the remote list, and saveInCache writes the entries and then the
 * index. loadMindmap ties the paths together: offline it reads cached content, online it fetches
 * and caches content, falling back to the cache on error. The Func2 builders change an in-memory
 * list after a create, delete or group-assign request.
 */
package com.bradetix.mind42.repo;

import android.content.Context;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.bradetix.mind42.R;
import com.bradetix.mind42.exception.Mind42Exception;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.exception.RepoLocalException;
import com.bradetix.mind42.models.exception.RepoRemoteException;
import com.bradetix.mind42.request.M42MindmapCreateRequest;
import com.bradetix.mind42.request.M42MindmapDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupAssignRequest;
import com.bradetix.mind42.request.M42MindmapListRequest;
import com.bradetix.mind42.request.M42MindmapRequest;
import com.bradetix.mind42.utils.M42JsonUtils;
import com.bradetix.mind42.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class M42RepoMindmaps extends M42Repo {

    /**
     * One shared callback for every asynchronous put, so failed background writes are only logged.
     */
    private final PutCallback mPutCallback = new PutCallback();

    public M42RepoMindmaps(Context context) {
        super(context);
    }

    public Observable<M42Mindmap> getLocalMindmapContent(final String mindmapId) {
        return Observable.create(subscriber -> {
            try {
                // A missing content entry is reported as a user-facing "not downloaded" error
                // rather than as a cache read failure.
                if (!Reservoir.contains(getMindmapContentId(mindmapId))) {
                    subscriber.onError(new Mind42Exception(R.string.error_mindmap_not_downloaded));
                } else {
                    M42Mindmap mindmap = Reservoir.get(getMindmapContentId(mindmapId), M42Mindmap.class);
                    // The cached content is passed through loadNode before it is emitted, so
                    // subscribers receive the processed root.
                    M42JsonUtils.loadNode(mindmap.root, true);
                    subscriber.onNext(mindmap);
                    subscriber.onCompleted();
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not load mindmap content from cache", e);
                subscriber.onError(e);
            }
        });
    }

    public Observable<M42Mindmap> getLocalMindmap(final String mindmapId) {
        return Observable.create(subscriber -> {
            try {
                // There is no contains check here, so a missing entry surfaces as whatever
                // Reservoir.get throws, passed on through onError.
                M42Mindmap mindmap = Reservoir.get(getMindmapId(mindmapId), M42Mindmap.class);
                subscriber.onNext(mindmap);
                subscriber.onCompleted();
            } catch (Exception e) {
                Log.e(TAG, "Could not load mindmap content from cache", e);
                subscriber.onError(e);
            }
        });
    }

    public Observable<List<M42Mindmap>> getRemoteMindmaps() {
        return Observable.create(subscriber -> {
            M42MindmapListRequest r = new M42MindmapListRequest(mContext);
            // The request is set to run synchronously, so the listener callbacks run on the thread
            // that subscribed to this observable.
            r.isAsync = false;
            r.execute(new M42HttpRequestListener<List<M42Mindmap>>() {
                @Override
                public void onHttpRequestSuccess(List<M42Mindmap> result) {
                    Log.d(TAG, "Loaded remote mindmaps");
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }

                @Override
                public boolean onHttpRequestFailure(Throwable e, String error) {
                    subscriber.onError(new RepoRemoteException(e));
                    // In RxJava 1, a subscriber that has already received onError ignores this
                    // onCompleted.
                    subscriber.onCompleted();
                    return false;
                }
            });
        });
    }

    public Observable<List<M42Mindmap>> getLocalMindmaps(final boolean filterDeleted) {
        return Observable.create(subscriber -> {
            List<M42Mindmap> list = new ArrayList<>();
            try {
                // A missing or unreadable index gives an empty list, so a fresh cache emits an
                // empty list rather than an error.
                List<String> ids = getIdsFromCache();

                for (String id : ids) {
                    // The same key that cacheId() gives in saveInCache.
                    String cacheId = getMindmapId(id);
                    // Any single unreadable entry aborts the whole load, and the subscriber gets a
                    // RepoLocalException instead of a partial list.
                    M42Mindmap m = Reservoir.get(cacheId, M42Mindmap.class);

                    // With filterDeleted set, entries marked deleted in syncState are left out.
                    // For example, with three cached ids and one of them deleted, two mindmaps are
                    // emitted.
                    if (filterDeleted && m.syncState.isDeleted) {
                        continue;
                    }

                    list.add(m);
                }
                Log.d(TAG, "Loaded cache mindmaps");
                subscriber.onNext(list);

            } catch (Exception e) {
                subscriber.onError(new RepoLocalException(e));
            }
            subscriber.onCompleted();
        });
    }

    private List<String> getIdsFromCache() {
        List<String> list;
        try {
            // The index is wrapped in an ArrayList so callers get a list they can change.
            list = new ArrayList<>(Arrays.asList(Reservoir.get(MINDMAPS_IDS, String[].class)));

        } catch (Exception e) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Writes each mindmap under its cacheId and then replaces the id index with exactly the ids in
     * this list. Ids dropped from the list leave their entries in the cache but remove them from
     * the index. Errors in synchronous mode are printed, and any writes already done stay.
     */
    public void saveInCache(List<M42Mindmap> list, boolean isAsync) {
        try {
            List<String> ids = new ArrayList<>();
            for (M42Mindmap mindmap : list) {
                if (isAsync) {
                    // In async mode, failures reach mPutCallback and are only logged, not thrown
                    // to the caller.
                    Reservoir.putAsync(mindmap.cacheId(), mindmap, mPutCallback);
                } else {
                    Reservoir.put(mindmap.cacheId(), mindmap);
                }
                ids.add(mindmap.id);
            }

            if (isAsync) {
                Reservoir.putAsync(MINDMAPS_IDS, ids, mPutCallback);
            } else {
                Reservoir.put(MINDMAPS_IDS, ids);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Func2<String, List<M42Mindmap>, List<M42Mindmap>> createFunc(final M42MindmapCreateRequest request) {
        // The id argument is ignored. The request's mindmap is appended to the passed list, which
        // is changed in place and returned.
        return (id, list) -> {
            list.add(request.mindmap);
            return list;
        };
    }

    public Func2<Boolean, List<M42Mindmap>, List<M42Mindmap>> deleteFunc(M42MindmapDeleteRequest request) {
        return (success, list) -> {
            if (!success) {
                throw new RuntimeException("Could not create mindmap!");
            }

            // The index i tracks the position of m so the match can be removed by position.
            int i = 0;
            for (M42Mindmap m : list) {
                if (m.id.equals(request.mindmapId)) {
                    try {
                        // Both the entry and the content entry are deleted. A failure here is only
                        // printed, and the mindmap is still removed from the list.
                        Reservoir.delete(m.cacheId());
                        Reservoir.delete(getMindmapContentId(m.id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    list.remove(i);
                    // Breaking right after the removal ends the for-each before its iterator can
                    // see the changed list. Only the first match is removed.
                    break;
                }
                i++;
            }
            return list;
        };
    }

    public Func2<Boolean, List<M42Mindmap>, List<M42Mindmap>> assignGroupFunc(M42MindmapGroupAssignRequest request) {
        return (success, list) -> {
            // Only the first mindmap whose id matches gets the request's group ids. The list is
            // changed in place.
            for (M42Mindmap m : list) {
                if (m.id.equals(request.mindmapId)) {
                    m.mindmapGroups = request.groupIds;
                    break;
                }
            }
            return list;
        };
    }

    public void loadMindmap(M42MindmapRequest request, M42HttpRequestListener<RepoData<M42Mindmap>> listener) {
        // A one-element array lets the lambdas below set and read a flag that marks whether the
        // result came from the cache.
        final boolean[] isLocal = {false};
        // Offline, only the cached content is tried. Its "not downloaded" error goes straight to
        // the listener's failure callback.
        if (!SystemUtils.isDeviceOnline(mContext)) {
            getLocalMindmapContent(request.mindmapId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mindmap -> {
                        isLocal[0] = true;
                        RepoData<M42Mindmap> data = new RepoData<>(mindmap, isLocal[0]);
                        listener.onHttpRequestSuccess(data);
                    }, error -> listener.onHttpRequestFailure(error, error.getMessage()));

        } else {
            getRequestResult(request)
                    .onErrorResumeNext(error -> {
                        isLocal[0] = true;
                        return getLocalMindmapContent(request.mindmapId);
                    })
                    .doOnNext(mindmap -> {
                        // Only freshly fetched mindmaps are cached. It first sets contentInCache
                        // on the entry, then stores the full mindmap under the content key. If the
                        // entry cannot be read, the exception skips both writes.
                        if (!isLocal[0]) {
                            String cacheId = mindmap.cacheId();
                            try {
                                M42Mindmap mindmapMeta = Reservoir.get(mindmap.cacheId(), M42Mindmap.class);
                                mindmapMeta.contentInCache = true;
                                Reservoir.put(cacheId, mindmapMeta);

                                mindmap.contentInCache = true;
                                Reservoir.put(getMindmapContentId(mindmap.id), mindmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mindmap -> {
                        RepoData<M42Mindmap> data = new RepoData<>(mindmap, isLocal[0]);
                        listener.onHttpRequestSuccess(data);
                    }, error -> listener.onHttpRequestFailure(error, error.getMessage()));
        }


    }

    public void renameMindmap(final String id, final String name) {
        Observable<M42Mindmap> mindmap = getLocalMindmap(id);
        // Reads the entry, sets the new name and writes it back under the same key. Nothing is
        // returned to the caller, and failures are only logged.
        mindmap.doOnNext(m -> {
            m.name = name;
            try {
                Reservoir.put(getMindmapId(id), m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(m -> {
                }, e -> {
                    Log.w("Could not rename local mindmap", e);
                });
    }

    /**
     * Receives the results of asynchronous puts. Success needs no action, so only failures are
     * logged.
     */
    private class PutCallback implements ReservoirPutCallback {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "could not save data to cache", e);
        }
    }

}

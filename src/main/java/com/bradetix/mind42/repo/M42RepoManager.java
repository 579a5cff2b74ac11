/*
 * Loads, changes and publishes the user's mindmap groups and mindmaps. A load zips cached groups
 * and mindmaps, then the server's, through fillMetadata and posts each result to the application's
 * group and mindmap RxBus instances. A change action runs an HTTP request and applies a function
 * to the request result and the cached list. It then recomputes metadata, tells the caller's
 * listener and posts both lists. Results not marked local are written back to the cache inside
 * fillMetadata, and the constructor initialises Reservoir before it builds the two repositories.
 */
package com.bradetix.mind42.repo;

import android.content.Context;

import com.anupcowkur.reservoir.Reservoir;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.kernel.RxBus;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.request.M42MindmapCreateRequest;
import com.bradetix.mind42.request.M42MindmapDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupAssignRequest;
import com.bradetix.mind42.request.M42MindmapGroupCreateRequest;
import com.bradetix.mind42.request.M42MindmapGroupDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupRenameRequest;
import com.bradetix.mind42.request.M42MindmapRequest;
import com.bradetix.mind42.utils.SystemUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

public class M42RepoManager {

    public final M42RepoGroups groups;
    public final M42RepoMindmaps mindmaps;

    private final Context mContext;

    public M42RepoManager(Context context) {
        super();
        this.mContext = context;
        try {
            // A failed Reservoir initialisation is only logged; construction still goes on to
            // build both repositories.
            Reservoir.init(context, M42Repo.CACHE_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.groups = new M42RepoGroups(context);
        this.mindmaps = new M42RepoMindmaps(context);
    }

    public void clear() {
        try {
            // Empties the app's files directory. An IOException is ignored, so some files may
            // remain after a failed clear.
            SystemUtils.deleteContents(mContext.getFilesDir());
        } catch (IOException e) {
            // Nothing to do
        }
    }

    public void requestGroups() {
        // Groups and mindmaps are always loaded together, because each list's metadata is derived
        // from the other.
        requestGroupsOrMindmaps();
    }

    public void requestMindmaps() {
        requestGroupsOrMindmaps();
    }

    private void requestGroupsOrMindmaps() {
        final RxBus<List<M42MindmapGroup>> busGroups = M42Application.getInstance().busGroups;
        final RxBus<List<M42Mindmap>> busMindmaps = M42Application.getInstance().busMindmaps;

        // zip emits no more items than its shortest source. Observable.just emits a single item,
        // so at most one local tuple comes out, tagged isLocal true.
        Observable<Tuple> obsLocal = Observable.zip(
            this.groups.getLocalGroups(true),
            this.mindmaps.getLocalMindmaps(true),
            Observable.just(true),
            (groups, mindmaps, isLocal) -> fillMetadata(groups, mindmaps, isLocal)
        );

        Observable<Tuple> obsRemote = Observable.zip(
            this.groups.getRemoteGroups(),
            this.mindmaps.getRemoteMindmaps(),
            Observable.just(false),
            (groups, mindmaps, isLocal) -> fillMetadata(groups, mindmaps, isLocal)
        );

        // concat subscribes to the remote zip only after the local one completes, so cached data
        // is published before server data. An error in the local part stops the sequence, so no
        // remote request is made, and the error goes to both buses.
        Observable.concat(obsLocal, obsRemote)
          .subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Tuple>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable throwable) {
                  busGroups.pubError(throwable);
                  busMindmaps.pubError(throwable);
              }

              @Override
              public void onNext(Tuple tuple) {
                  // Each emitted tuple reaches both buses together with its isLocal flag, so
                  // subscribers can tell cached results from server results.
                  busGroups.pubValue(tuple.groups, tuple.isLocal);
                  busMindmaps.pubValue(tuple.mindmaps, tuple.isLocal);
              }
          });
    }

    public void createGroup(M42MindmapGroupCreateRequest req, M42HttpRequestListener<String> listener) {
        groupAction(req, listener, groups.createFunc(req));
    }

    public void renameGroup(M42MindmapGroupRenameRequest req, M42HttpRequestListener<Boolean> listener) {
        groupAction(req, listener, groups.renameFunc(req));
    }

    public void deleteGroup(M42MindmapGroupDeleteRequest req, M42HttpRequestListener<Boolean> listener) {
        groupAction(req, listener, groups.deleteFunc(req));
    }

    public void createMindmap(M42MindmapCreateRequest req, M42HttpRequestListener<String> listener) {
        mindmapAction(req, listener, mindmaps.createFunc(req));
    }

    public void deleteMindmap(M42MindmapDeleteRequest req, M42HttpRequestListener<Boolean> listener) {
        mindmapAction(req, listener, mindmaps.deleteFunc(req));
    }

    public void assignGroupsToMindmap(M42MindmapGroupAssignRequest req, M42HttpRequestListener<Boolean> listener) {
        mindmapAction(req, listener, mindmaps.assignGroupFunc(req));
    }

    public void loadMindmap(M42MindmapRequest req, M42HttpRequestListener<RepoData<M42Mindmap>> listener) {
        this.mindmaps.loadMindmap(req, listener);
    }

    public void renameMindmap(String id, String title) {
        this.mindmaps.renameMindmap(id, title);
    }

    public <T> void groupAction(M42HttpRequest<T> req, final M42HttpRequestListener<T> listener, Func2<T, List<M42MindmapGroup>, List<M42MindmapGroup>> action) {
        final RxBus<List<M42MindmapGroup>> busGroups = M42Application.getInstance().busGroups;
        final RxBus<List<M42Mindmap>> busMindmaps = M42Application.getInstance().busMindmaps;

        // Both zips below subscribe to the request result. A ReplaySubject gives each of them the
        // value even when the request finishes before that subscription happens.
        ReplaySubject<T> actionMainSubject = ReplaySubject.create();

        // This subscription starts the request at once, on its own thread, before the combined
        // observable is subscribed.
        M42Repo.<T>getRequestResult(req)
                .subscribeOn(Schedulers.newThread())
                .subscribe(actionMainSubject);

        // action takes the request result and the cached group list and returns the group list to
        // publish.
        Observable<List<M42MindmapGroup>> actionSubject = Observable.zip(
                actionMainSubject,
                this.groups.getLocalGroups(true),
                action
        );

        // The flag is false, so fillMetadata treats the result as server data and saves both lists
        // back to the cache.
        Observable<Tuple<T>> obs = Observable.zip(
                actionMainSubject,
                actionSubject,
                this.mindmaps.getLocalMindmaps(true),
                Observable.just(false),
                (result, groups, mindmaps, isLocal) -> fillRequestMetadata(result, groups, mindmaps, isLocal)
        );

        obs.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tuple -> {
                            // listener may be null; the buses are updated whether or not there is
                            // a listener.
                            if (listener != null) {
                                listener.onHttpRequestSuccess(tuple.requestResult);
                            }
                            busGroups.pubValue(tuple.groups, tuple.isLocal);
                            busMindmaps.pubValue(tuple.mindmaps, tuple.isLocal);
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onHttpRequestFailure(throwable, "");
                            }
                        }
                );
    }

    /**
     * Works like groupAction, except that action rewrites the cached mindmap list while the group
     * list is read from the cache unchanged.
     */
    public <T> void mindmapAction(M42HttpRequest<T> req, final M42HttpRequestListener<T> listener, Func2<T, List<M42Mindmap>, List<M42Mindmap>> action) {
        final RxBus<List<M42MindmapGroup>> busGroups = M42Application.getInstance().busGroups;
        final RxBus<List<M42Mindmap>> busMindmaps = M42Application.getInstance().busMindmaps;

        ReplaySubject<T> actionMainSubject = ReplaySubject.create();

        M42Repo.<T>getRequestResult(req)
                .subscribeOn(Schedulers.newThread())
                .subscribe(actionMainSubject);

        Observable<List<M42Mindmap>> actionSubject = Observable.zip(
                actionMainSubject,
                this.mindmaps.getLocalMindmaps(true),
                action
        );

        Observable<Tuple<T>> obs = Observable.zip(
                actionMainSubject,
                this.groups.getLocalGroups(true),
                actionSubject,
                Observable.just(false),
                (result, groups, mindmaps, isLocal) -> fillRequestMetadata(result, groups, mindmaps, isLocal)
        );

        obs.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tuple -> {
                            if (listener != null) {
                                listener.onHttpRequestSuccess(tuple.requestResult);
                            }
                            busGroups.pubValue(tuple.groups, tuple.isLocal);
                            busMindmaps.pubValue(tuple.mindmaps, tuple.isLocal);
                        },
                        throwable -> {
                            if (listener != null) {
                                listener.onHttpRequestFailure(throwable, "");
                            }
                        }
                );

    }

    final <T> Tuple<T> fillRequestMetadata(T reqResult, List<M42MindmapGroup> groups, List<M42Mindmap> mindmaps, boolean isLocal) {
        // fillMetadata builds a raw Tuple, so this cast is unchecked; requestResult is set
        // afterwards.
        Tuple<T> res = (Tuple<T>) fillMetadata(groups, mindmaps, isLocal);
        res.requestResult = reqResult;
        return res;
    }

    /**
     * Changes the given group and mindmap objects in place and returns them in a new Tuple.
     */
    final Tuple fillMetadata(List<M42MindmapGroup> groups, List<M42Mindmap> mindmaps, boolean isLocal) {
        Map<String, Integer> mindmapCountByGroupId = new HashMap<>();
        Map<String, M42MindmapGroup> groupMap = new HashMap<>();
        for (M42MindmapGroup g : groups) {
            groupMap.put(g.id, g);
        }
        // Example: groups a and b, mindmap M1 lists [a, x] and M2 lists [a]. M1 keeps only [a],
        // a's count becomes 2 and b's becomes 0.
        for (M42Mindmap m : mindmaps) {
            int size = m.mindmapGroups.size();
            // groupNames is rebuilt from scratch, so names always follow the current group list.
            m.groupNames.clear();
            for (int i = 0; i < size; i++) {
                String gid = m.mindmapGroups.get(i);
                M42MindmapGroup g = groupMap.get(gid);
                if (g == null) {
                    // The group doesn't exist anymore so we'll remove it
                    m.mindmapGroups.remove(i);
                    m.groupNames.remove(gid);
                    // remove(i) shifts later ids left. Stepping i and size back keeps the loop
                    // from skipping the next id or reading past the end.
                    i--;
                    size--;
                } else {
                    // An id listed twice on one mindmap is counted twice.
                    Integer count = mindmapCountByGroupId.get(gid);
                    if (count == null) {
                        mindmapCountByGroupId.put(gid, 1);
                    } else {
                        mindmapCountByGroupId.put(gid, count + 1);
                    }
                    m.groupNames.put(gid, g.name);
                }
            }
            if (!isLocal) {
                // The cache flag is refreshed only for server data. If the lookup throws, the
                // earlier value of contentInCache is kept.
                try {
                    m.contentInCache = Reservoir.contains(M42Repo.getMindmapContentId(m.id));
                } catch (Exception e) {
                }
            }
        }
        for (M42MindmapGroup g : groups) {
            Integer count = mindmapCountByGroupId.get(g.id);
            // Groups that no mindmap references get a count of zero and not a missing value.
            if (count == null) {
                count = 0;
            }
            g.mindmapCount = count;
        }
        if (!isLocal) {
            // Only server data is saved, so publishing cached data never rewrites the cache.
            this.groups.saveInCache(groups, false);
            this.mindmaps.saveInCache(mindmaps, false);
        }
        return new Tuple(groups, mindmaps, isLocal);
    }

    /**
     * Carries one publishable snapshot of both lists. requestResult is the only mutable field; it
     * is set by fillRequestMetadata and stays null for plain loads.
     */
    static class Tuple<T> {
        public final List<M42MindmapGroup> groups;
        public final List<M42Mindmap> mindmaps;
        public final boolean isLocal;
        public T requestResult;

        Tuple(List<M42MindmapGroup> groups, List<M42Mindmap> mindmaps, boolean isLocal) {
            super();
            this.groups = groups;
            this.mindmaps = mindmaps;
            this.isLocal = isLocal;
        }
    }

}

/*
 * Loads, merges and persists mindmap groups, combining the Reservoir disk cache with server
 * requests. The cache holds each group under its own key plus a GROUP_IDS list of ids, which
 * getLocalGroups walks. requestRxGroups emits the cached groups first and then the result of
 * zipGroups. zipGroups pairs the full local list with the server list and hands both to
 * mergeLocalAndServerGroups, which sends pending deletes, renames and creates and rewrites the
 * cache. The createFunc, deleteFunc and renameFunc factories build combiners that apply a finished
 * request's result to an in-memory list.
 */
package com.bradetix.mind42.repo;

import android.content.Context;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.bradetix.mind42.http.GenericHttpListener;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.models.exception.RepoLocalException;
import com.bradetix.mind42.models.exception.RepoRemoteException;
import com.bradetix.mind42.request.M42MindmapGroupCreateRequest;
import com.bradetix.mind42.request.M42MindmapGroupDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupListRequest;
import com.bradetix.mind42.request.M42MindmapGroupRenameRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class M42RepoGroups extends M42Repo {

    private ReservoirPutCallback mPutCallback = new PutCallback();

    public M42RepoGroups(Context context) {
        super(context);
    }

    /**
     * Request local groups first, then the merge of local and remote groups,
     * always in background and delivered on the main thread
     */
    public void requestRxGroups(final M42HttpRequestListener<List<M42MindmapGroup>> listener, boolean invalidateCache){
        // concat subscribes to zipGroups only after the local read completes, so the listener can
        // get two successes: first the cached groups without deleted ones, then the merged list.
        // Work runs on a new thread, and the listener is called on the main thread.
        Observable<List<M42MindmapGroup>> groupsByPriority = Observable.concat(getLocalGroups(true), zipGroups());
        groupsByPriority
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<M42MindmapGroup>>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "requestRxGroups.onCompleted()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error loading group", e);
                        // An error from either stage reaches the listener with the fixed text
                        // "Oops".
                        listener.onHttpRequestFailure(e, "Oops");
                    }

                    @Override
                    public void onNext(List<M42MindmapGroup> m42MindmapGroups) {
                        Log.d(TAG, "requestRxGroups.onNext()");
                        listener.onHttpRequestSuccess(m42MindmapGroups);
                    }
                });
    }

    /**
     * Walks the GROUP_IDS index and loads each group from its "group-<id>" key in index order.
     * With filterDeleted true, groups marked deleted are skipped; zipGroups passes false so their
     * deletes can still reach the server. An empty or unreadable index yields an empty list, while
     * a failure on any single group turns the whole read into a RepoLocalException.
     */
    public Observable<List<M42MindmapGroup>> getLocalGroups(final boolean filterDeleted){
        return Observable.create(new Observable.OnSubscribe<List<M42MindmapGroup>>() {
            @Override
            public void call(Subscriber<? super List<M42MindmapGroup>> subscriber) {
                List<M42MindmapGroup> list = new ArrayList<>();
                try {
                    List<String> groupIds = getGroupIdsFromCache();
                    for(String id:groupIds){
                        String cacheId = String.format(GROUP_FORMAT, id);
                        M42MindmapGroup g = Reservoir.get(cacheId, M42MindmapGroup.class);
                        if (filterDeleted==true && g.syncState.isDeleted==true){
                            continue;
                        }
                        list.add(g);
                    }
                    subscriber.onNext(list);
                } catch (Exception e) {
                    subscriber.onError(new RepoLocalException(e));
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns a fresh mutable ArrayList so deleteFromCache can remove ids from it. A missing key
     * or any read failure gives an empty list rather than an error.
     */
    private List<String> getGroupIdsFromCache(){
        try {
            if(Reservoir.contains(GROUP_IDS)){
                return new ArrayList<>(Arrays.asList(Reservoir.get(GROUP_IDS, String[].class)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load group ids", e);
        }
        return new ArrayList<>();
    }

    /**
     * Runs the list request on the subscribing thread. Success emits the server list once; failure
     * is wrapped in RepoRemoteException.
     */
    public Observable<List<M42MindmapGroup>> getRemoteGroups(){
        return Observable.create(new Observable.OnSubscribe<List<M42MindmapGroup>>() {
            @Override
            public void call(final Subscriber<? super List<M42MindmapGroup>> subscriber) {
                M42MindmapGroupListRequest request = new M42MindmapGroupListRequest(mContext);
                request.isAsync = false;
                request.execute(new M42HttpRequestListener<List<M42MindmapGroup>>() {
                    @Override
                    public void onHttpRequestSuccess(List<M42MindmapGroup> remoteGroups) {
                        Log.d(TAG, "Loaded remote groups");
                        subscriber.onNext(remoteGroups);
                        subscriber.onCompleted();
                    }

                    @Override
                    public boolean onHttpRequestFailure(Throwable e, String error) {
                        Log.d(TAG, "Loaded remote groups");
                        subscriber.onError(new RepoRemoteException(e));
                        subscriber.onCompleted();
                        return false;
                    }
                });

            }
        });
    }

    public Observable<List<M42MindmapGroup>> zipGroups(){
        Log.d(TAG, "Start of zipGroups");
        return Observable.create(new Observable.OnSubscribe<List<M42MindmapGroup>>() {
            @Override
            public void call(final Subscriber<? super List<M42MindmapGroup>> subscriber) {
                // zip waits for one list from each source before merging, and an error from either
                // source goes straight to the outer subscriber.
                Observable.zip(getLocalGroups(false), getRemoteGroups(), new Func2<List<M42MindmapGroup>, List<M42MindmapGroup>, List<M42MindmapGroup>>() {
                    @Override
                    public List<M42MindmapGroup> call(List<M42MindmapGroup> localGroups, List<M42MindmapGroup> remoteGroups) {
                        Log.d(TAG, "zip groups");
                        return mergeLocalAndServerGroups(localGroups, remoteGroups);
                    }
                }).subscribe(new Action1<List<M42MindmapGroup>>() {
                    @Override
                    public void call(List<M42MindmapGroup> mergeGroups) {
                        Log.d(TAG, "zipGroups - Action1.call()");
                        subscriber.onNext(mergeGroups);
                        subscriber.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        subscriber.onError(e);
                    }
                });
            }
        });
    }

    /**
     * When remoteGroups is null, localGroups is returned unchanged and the cache is left alone.
     * Example: local A(deleted), B("x", updated), C(create-synced), D(new) against remote A,
     * B("y"), E. The merge sends a rename and B keeps "x", and E is taken from the server. C is
     * dropped from the cache and D gets a create request. A leaves the merge if its delete
     * succeeds.
     */
    public List<M42MindmapGroup> mergeLocalAndServerGroups(List<M42MindmapGroup> localGroups, List<M42MindmapGroup> remoteGroups){
        // Requests get the application instance as their Context, not mContext.
        Context context = M42Application.getInstance();
        // Merge local and remote
        List<M42MindmapGroup> mergeGroups = new ArrayList<>();
        if (remoteGroups!=null) {
            // Merge when they exists in both local and remote
            for (M42MindmapGroup rg : remoteGroups) {
                boolean foundLocally = false;
                // Once saved, this flag makes a later merge that no longer finds the group online
                // drop it as deleted on the server.
                rg.syncState.isCreateSynchronized=true;
                for (final M42MindmapGroup lg : localGroups) {
                    if (rg.id.equals(lg.id)) {
                        foundLocally = true;
                        // A local delete wins over the server copy. The group is left out of the
                        // merge, and its cache entry is removed only when the server confirms the
                        // delete; until then it stays in the merge, still marked deleted.
                        if (lg.syncState.isDeleted == true) {
                            // send delete command and delete from cache
                            M42MindmapGroupDeleteRequest r = new M42MindmapGroupDeleteRequest(context, lg.id);
                            r.isAsync = false;
                            // On success the group's entry and id are removed from the cache. On
                            // failure it rejoins the merge still marked deleted, so the next merge
                            // sends the delete again.
                            r.execute(new GenericHttpListener<Boolean>() {
                                @Override
                                public void onHttpRequestSuccess(Boolean result) {
                                    deleteFromCache(lg);
                                }

                                @Override
                                public boolean onHttpRequestFailure(Throwable e, String error) {
                                    mergeGroups.add(lg);
                                    return false;
                                }
                            });
                            continue;
                        }
                        // The local isUpdated flag decides a name mismatch. A pending local rename
                        // is pushed and kept; otherwise the server name overwrites the local one.
                        if (rg.name.equals(lg.name) == false) {
                            if (lg.syncState.isUpdated == true) {
                                // send rename to server
                                final M42MindmapGroupRenameRequest r = new M42MindmapGroupRenameRequest(context, lg, lg.name);
                                r.isAsync = false;
                                r.execute(new GenericHttpListener<Boolean>() {
                                    @Override
                                    public void onHttpRequestSuccess(Boolean result) {
                                        // The flag is cleared only on success, so a failed rename
                                        // stays pending for a later merge.
                                        lg.syncState.isUpdated = false;
                                    }
                                });
                            } else {
                                //last editor has won
                                lg.name = rg.name;
                            }
                        }
                        // The local object goes into the merge, not the server copy, so its
                        // syncState flags are kept.
                        mergeGroups.add(lg);
                    }
                }
                if (foundLocally == false) {
                    mergeGroups.add(rg);
                }
            }
            // Merge when they do not exist on the server
            for (final M42MindmapGroup lg : localGroups) {
                boolean foundOnline = false;
                for (M42MindmapGroup rg : remoteGroups) {
                    if (rg.id.equals(lg.id)) {
                        foundOnline = true;
                    }
                }
                if (foundOnline == false) {
                    // when the group is createSync but not found online, it was deleted
                    if (lg.syncState.isCreateSynchronized == true) {
                        // deleteFromCache rewrites GROUP_IDS here, but saveInCache below replaces
                        // that index with the merged ids.
                        deleteFromCache(lg);
                        continue;
                    }
                    // when the group is delete and not found online, it was also deleted
                    if (lg.syncState.isDeleted == true) {
                        deleteFromCache(lg);
                        continue;
                    }
                    // when the group is not createSync and is not delete and it was not found online, we created it
                    M42MindmapGroupCreateRequest r = new M42MindmapGroupCreateRequest(context, lg);
                    r.isAsync = false;
                    // On success the local id is replaced by the id the server returns. The group
                    // joins the merge whether or not the create succeeds, so an unsent create is
                    // tried again next time.
                    r.execute(new GenericHttpListener<String>() {
                        @Override
                        public void onHttpRequestSuccess(String result) {
                            lg.id = result;
                            lg.syncState.isCreateSynchronized = true;
                        }
                    });
                    mergeGroups.add(lg);
                }
            }
            // Save merge to cache
            saveInCache(mergeGroups, false);
            // The merged list has just been written synchronously and becomes the return value.
            localGroups = mergeGroups;
        }
        return localGroups;
    }

    /**
     * Writes each group under its cacheId, then replaces GROUP_IDS with the ids in list order.
     * Groups missing from the list drop out of the index, but their own entries stay. With isAsync
     * true, failures are only logged by mPutCallback; in the synchronous path any exception is
     * swallowed and earlier writes remain.
     */
    public void saveInCache(List<M42MindmapGroup> list, boolean isAsync){
        try {
            List<String> ids = new ArrayList<>();
            for(M42MindmapGroup g:list){
                if(isAsync){
                    Reservoir.putAsync(g.cacheId(), g, mPutCallback);
                }else{
                    Reservoir.put(g.cacheId(), g);
                }
                ids.add(g.id);
            }
            if(isAsync){
                Reservoir.putAsync(GROUP_IDS, ids, mPutCallback);
            }else{
                Reservoir.put(GROUP_IDS, ids);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the group's entry, then rereads the index and writes it back without that id; any
     * failure is ignored.
     */
    private void deleteFromCache(M42MindmapGroup g) {
        try {
            Reservoir.delete(g.cacheId());
            List<String> groupIds = getGroupIdsFromCache();
            groupIds.remove(g.id);
            Reservoir.put(GROUP_IDS, groupIds);
        } catch (Exception e) {
        }
    }

    /**
     * The id passed in is ignored. The request's group, captured here, is appended to the given
     * list, which is changed in place and returned.
     */
    public Func2<String, List<M42MindmapGroup>, List<M42MindmapGroup>> createFunc(M42MindmapGroupCreateRequest request){
        final M42MindmapGroup group = request.group;
        return new Func2<String, List<M42MindmapGroup>, List<M42MindmapGroup>>() {
            @Override
            public List<M42MindmapGroup> call(String groupId, List<M42MindmapGroup> list) {
                list.add(group);
                return list;
            }
        };
    }
    /**
     * A false result throws, which becomes an error in an Rx chain. Otherwise the first group
     * whose id matches is removed from the list and its cache entry deleted. With no match, the
     * list comes back unchanged.
     */
    public Func2<Boolean,List<M42MindmapGroup>,List<M42MindmapGroup>> deleteFunc(M42MindmapGroupDeleteRequest request){
        final String groupId = request.groupId;
        return new Func2<Boolean, List<M42MindmapGroup>, List<M42MindmapGroup>>() {
            @Override
            public List<M42MindmapGroup> call(Boolean success, List<M42MindmapGroup> list) {
                if (success==false){throw new RuntimeException("Could not execute request "+request);}
                // Breaking right after remove keeps the cached size from running past the
                // shortened list.
                for(int i = 0,size=list.size(); i<size;i++){
                    M42MindmapGroup group = list.get(i);
                    if(groupId.equals(group.id)){
                        String cacheId = group.cacheId();
                        list.remove(i);
                        try {
                            Reservoir.delete(cacheId);
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
                return list;
            }
        };
    }
    /**
     * On a false result this throws. Otherwise indexOf finds the entry equal to the request's
     * group (by M42MindmapGroup's equals) and renames it. With no match, indexOf gives -1 and get
     * throws.
     */
    public Func2<Boolean,List<M42MindmapGroup>,List<M42MindmapGroup>> renameFunc(M42MindmapGroupRenameRequest request){
        final String newName = request.newName;
        final M42MindmapGroup group = request.group;
        return new Func2<Boolean, List<M42MindmapGroup>, List<M42MindmapGroup>>() {
            @Override
            public List<M42MindmapGroup> call(Boolean success, List<M42MindmapGroup> list) {
                if (success==false){throw new RuntimeException("Could not execute request "+request);}
                M42MindmapGroup g = list.get(list.indexOf(group));
                g.name = newName;
                return list;
            }
        };
    }

    /**
     * Receives the outcome of async Reservoir writes. Success needs no action; failures are only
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

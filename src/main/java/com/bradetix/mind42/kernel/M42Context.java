/*
 * Holds the state of the mind map being viewed as a lazily created singleton: the model, viewport,
 * selection, node controllers by key, cached heights and queues of outgoing and incoming deltas.
 * reset clears per-map state but keeps the collections and the viewport object. releaseInstance
 * resets and drops the singleton, so the next getInstance starts fresh. Selection changes and
 * queued deltas are announced on the application's mind map event bus. setContext must run before
 * getContext or executeTaskOnMainThread, because it creates the weak context and the main-thread
 * handler.
 */
package com.bradetix.mind42.kernel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bradetix.mind42.kernel.event.MindMapEvent;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.rendering.AutomaticLayout;
import com.bradetix.mind42.rendering.HeightCache;
import com.bradetix.mind42.rendering.Viewport;
import com.bradetix.mind42.toolbar.ToolbarAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class M42Context {

    public final static String TAG = "M42Context";

    private static M42Context mInstance;

    /**
     * synchronized so two threads calling this at once cannot build two contexts.
     */
    public static synchronized M42Context getInstance() {
        if (mInstance == null) {
            mInstance = new M42Context();
        }

        return mInstance;
    }

    public static void releaseInstance() {
        // Expects an instance to exist; reset runs first, so any holder of the old object sees
        // cleared state.
        mInstance.reset();
        mInstance = null;
    }

    public M42Mindmap mindmap;

    public Viewport viewport;

    public M42Node selectedNode;

    public M42Node cuttedNode;

    public M42NodeController rootController;

    public HashMap<String, M42NodeController> controllers;

    public HashMap<String, HeightCache> heightCache;

    public RelativeLayout overlayView;

    public int toolbarAction;

    public ViewGroup parentView;

    public final RxBus<MindMapEvent> busMindmapEvent;

    private WeakReference<Context> mContext;

    private Lock lock;

    private Handler mMainHandler;

    public List<M42Delta> pendingSendDeltas;

    public List<M42Delta> pendingReceiveDeltas;

    public AutomaticLayout automaticLayout;

    private MindMapEvent mEventDeltaResetTimer;

    private M42Context() {

        viewport = new Viewport();

        // Retrieve mindmap event bus
        busMindmapEvent = M42Application.getInstance().busMindmapEvent;

        lock = new ReentrantLock();

        controllers = new HashMap<>();

        heightCache = new HashMap<>();

        pendingSendDeltas = new ArrayList<>();

        pendingReceiveDeltas = new ArrayList<>();

        // reset clears the collections and viewport created above and builds the reusable
        // delta-reset event, so it must come last.
        reset();
    }

    public void reset() {

        toolbarAction = ToolbarAction.NONE;

        viewport.reset();
        mindmap = null;
        selectedNode = null;
        cuttedNode = null;
        overlayView = null;
        controllers.clear();
        heightCache.clear();

        // This one event object is reused for every sendUpdateDelta publication.
        mEventDeltaResetTimer = new MindMapEvent(MindMapEvent.EVENT_UPDATE_DELTA_RESET_TIMER);
    }

    public void resetViewData() {

        // Drops all cached heights and zeroes each controller's view position before update, so
        // the next layout starts from scratch.
        heightCache.clear();

        for (Map.Entry<String, M42NodeController> entry : controllers.entrySet()) {

            M42NodeController nodeController = entry.getValue();

            nodeController.view.position.zero();
            nodeController.view.update();
        }
    }

    public boolean isNodeSelected() {
        return selectedNode != null;
    }

    public void sendUpdateDelta(M42Delta delta) {

        // Guarded by the list itself, so code that drains pendingSendDeltas must lock the same
        // list.
        synchronized (pendingSendDeltas) {
            pendingSendDeltas.add(delta);
        }

        // Re-initialize interval session delta thread timer
        busMindmapEvent.pubValue(mEventDeltaResetTimer);
    }

    public void setNodeSelected(M42Node selectedNode) {

        this.selectedNode = selectedNode;

        // A null node yields EVENT_NO_SELECTION, and the event still carries that null node.
        sendMindmapEvent(isNodeSelected() ? MindMapEvent.EVENT_NODE_SELECTED : MindMapEvent.EVENT_NO_SELECTION,
                selectedNode);
    }

    public void executeTaskOnMainThread(Runnable task) {

        // mMainHandler is created only in setContext; before that call this throws.
        if (mMainHandler == null) {
            throw new IllegalStateException("Trying to execute a task while main handler not ready");
        } else {
            mMainHandler.post(task);
        }
    }

    public void sendMindmapEvent(int type, M42Node node) {

        if (M42Constants.DEBUG_MINDMAP) Log.d(TAG, String.format("sendMindmapEvent(%s)", type));

        busMindmapEvent.pubValue(new MindMapEvent(type, node));
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public Context getContext() { return mContext.get(); }

    public void setContext(Context context) {
        mContext = new WeakReference<>(context);
        mMainHandler = new Handler(context.getMainLooper());
    }
}

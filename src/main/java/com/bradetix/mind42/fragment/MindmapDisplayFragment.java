/*
 * Shows one mindmap in a retained fragment and keeps it in step with the server through a polling
 * loop. onAttach subscribes to the application's mindmap event bus and resets the shared
 * M42Context singleton. onActivityCreated wires the views and the two toolbars into that context
 * and loads the map for mindmapId through the repo manager. Once a remote map is loaded, a
 * Handler-driven task sends the deltas queued in the context, applies the deltas the server
 * returns and shows the outcome in the sync status view. Bus events decide toolbar visibility and
 * which menu items show, and onDetach cancels requests, unsubscribes and releases the context.
 */
package com.bradetix.mind42.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.exception.Mind42Exception;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.kernel.event.MindMapEvent;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42SessionDelta;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.rendering.MindmapSurfaceView;
import com.bradetix.mind42.repo.M42RepoManager;
import com.bradetix.mind42.request.M42MindmapRequest;
import com.bradetix.mind42.request.M42SessionDeltaRequest;
import com.bradetix.mind42.request.M42SessionEndRequest;
import com.bradetix.mind42.toolbar.M42Toolbar;
import com.bradetix.mind42.toolbar.ToolbarAction;
import com.bradetix.mind42.toolbar.ToolbarMindMap;
import com.bradetix.mind42.toolbar.ToolbarNode;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.SystemUtils;
import com.bradetix.mind42.view.RelativeLayoutBackPressed;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Receives back presses from the main layout and clicks on the sync status view; both listeners
 * are registered in onActivityCreated.
 */
public class MindmapDisplayFragment extends Fragment implements RelativeLayoutBackPressed.OnBackPressedListener, View.OnClickListener
{
  /**
   * Sync states passed to updateSyncStatus, which picks the status text, glyph and color from
   * them.
   */
  public static final int SYNC_ERROR = 2;
  public static final int SYNC_IN_PROGRESS = 1;
  public static final int SYNC_UP_TO_DATE = 0;
  private static final String TAG = "MindmapDisplayFragment";

  /**
   * The view fields are filled by ButterKnife in onCreateView and stay null before that.
   */
  @InjectView(R.id.mainLayout)
  RelativeLayoutBackPressed mMainLayout;
  @InjectView(R.id.mindmapDisplay)
  MindmapSurfaceView mMindmapView;
  @InjectView(R.id.overlay)
  ViewGroup mOverlayView;
  @InjectView(R.id.loading)
  View mLoadingDisplay;
  @InjectView(R.id.syncStatus)
  TextView mSyncStatus;

  /**
   * Set true only in initContextFromMindmap and false on a failed load; startUpdateDeltaTask does
   * nothing until it is true.
   */
  public boolean isMindmapLoaded;
  /**
   * Read by onActivityCreated to load the map, so a caller sets it before the activity is created.
   */
  public String mindmapId;
  /**
   * Taken from the load result; when true the delta task never runs, the editing menu items stay
   * hidden and onMindmapEvent leaves the node toolbar alone.
   */
  public boolean isLocal;
  /**
   * Set true when an EVENT_MINDMAP_DIRTY event renames the mindmap.
   */
  public boolean isDirty;

  private Activity mActivity;
  private ToolbarNode mToolbarNode;
  protected ToolbarMindMap mToolbarMindMap;
  private Subscription mSubMindmapEvents;

  /**
   * Snapshot of the pending deltas sent by the latest sync, replaced on every run.
   */
  private ArrayList<M42Delta> mSentDeltas;

  /**
   * Delay in milliseconds between syncs, chosen by updateIntervalDeltaUpdate; it stays 0 until a
   * mindmap is present.
   */
  private int mIntervalUpdateDelta;

  /**
   * Created in onAttach on the main thread, so the sync task posted to it runs on that thread.
   */
  private Handler mHandler;

  private Runnable mSendDeltaTask = new Runnable()
  {
    @Override
    public void run()
    {
      // run() is also called directly by startUpdateDeltaTask. Dropping any queued post first
      // keeps a single chain alive instead of stacking a second timer. The next run is posted
      // before the sync, so a sync that stops the task removes it.
      mHandler.removeCallbacks(mSendDeltaTask);
      mHandler.postDelayed(mSendDeltaTask, mIntervalUpdateDelta);
      updateSessionDeltaRead();
    }
  };
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    mActivity = activity;
    // A retained instance keeps isMindmapLoaded and mindmapId across activity recreation. As
    // onDetach released the context, onActivityCreated fetches the mindmap again.
    setRetainInstance(true);
    setHasOptionsMenu(true);
    mHandler = new Handler();
    // Each bus event goes to onMindmapEvent; errors on the stream are only logged.
    mSubMindmapEvents = M42Application.getInstance().busMindmapEvent
        .subscribe(
            (o) -> onMindmapEvent(o),
            (o) -> Log.e(TAG, "Could not get bus data : " + o)
        );

    M42Context m42Context = M42Context.getInstance();
    m42Context.reset();
    m42Context.setContext(mActivity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.mindmap_display, container, false);
    // Fills the @InjectView fields, which onActivityCreated uses right after.
    ButterKnife.inject(this, view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    M42Context m42Context = M42Context.getInstance();
    m42Context.setContext(mActivity);
    m42Context.viewport.screenDensity = getResources().getDisplayMetrics().density;
    // The cast needs the layout's overlay view to be a RelativeLayout.
    m42Context.overlayView = (RelativeLayout) mOverlayView;
    m42Context.parentView = mMainLayout;

    mMainLayout.setOnBackPressedListener(this);

    mSyncStatus.setOnClickListener(this);

    mToolbarMindMap = new ToolbarMindMap();
    mToolbarMindMap.init(mActivity);

    mToolbarNode = new ToolbarNode();
    mToolbarNode.alignement = M42Toolbar.ALIGN_BOTTOM;
    mToolbarNode.orientation = M42Toolbar.ORIENTATION_HORIZONTAL;
    mToolbarNode.init(mActivity);
    // The node toolbar starts hidden; onMindmapEvent shows it when the selected node is not the
    // root.
    mToolbarNode.setVisiblity(View.GONE, true, null);

    // Hides the loading view; loadMindmap shows it again while it fetches.
    toggleLoading(false);

    // Loads on first creation, and after a configuration change too, since onDetach released the
    // context that held the mindmap.
    if (!isMindmapLoaded || m42Context.mindmap == null)
    {
      loadMindmap(mindmapId);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Paired with onPause, so no sync runs while the fragment is paused.
    startUpdateDeltaTask();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    stopUpdateDeltaTask();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The session is ended only when the activity is closing for good, not when it is merely
    // stopped or recreated.
    if (mActivity.isFinishing())
      sessionEnd();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    M42Context m42Context = M42Context.getInstance();
    // Order matters: the context is cleared and this activity's requests are cancelled while
    // mActivity is still set, and mActivity is nulled last; updateSessionDeltaRead and
    // updateSyncStatus check it for callbacks that arrive later.
    m42Context.toolbarAction = ToolbarAction.NONE;
    m42Context.setNodeSelected(null);

    M42HttpRequest.cancelRequests(mActivity);
    mSubMindmapEvents.unsubscribe();
    M42Context.releaseInstance();
    mActivity = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Icons are set here once, while visibility is decided in onPrepareOptionsMenu each time the
    // menu is invalidated.
    inflater.inflate(R.menu.mindmap, menu);
    menu.findItem(R.id.createChild).setIcon(new IconDrawable(mActivity, M42Constants.GLYPH_CREATE).colorRes(R.color.actionbar_item).actionBarSize());
    menu.findItem(R.id.edit).setIcon(new IconDrawable(mActivity, Iconify.IconValue.fa_pencil_square_o).colorRes(R.color.actionbar_item).actionBarSize());
    menu.findItem(R.id.cut).setIcon(new IconDrawable(mActivity, Iconify.IconValue.fa_scissors).colorRes(R.color.actionbar_item).actionBarSize());
    menu.findItem(R.id.paste).setIcon(new IconDrawable(mActivity, Iconify.IconValue.fa_paste).colorRes(R.color.actionbar_item).actionBarSize());
    menu.findItem(R.id.delete).setIcon(new IconDrawable(mActivity, Iconify.IconValue.fa_trash_o).colorRes(R.color.actionbar_item).actionBarSize());
    menu.findItem(R.id.collapseExpandAll).setIcon(new IconDrawable(mActivity, M42Constants.GLYPH_ROOT).colorRes(R.color.actionbar_item).actionBarSize());
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    M42Context m42Context = M42Context.getInstance();
    boolean isNodeSelected = m42Context.isNodeSelected();
    boolean isNodeRoot = m42Context.selectedNode != null && m42Context.selectedNode.isRoot();
    boolean isNodeCutted = m42Context.cuttedNode != null;
    // Nothing is editable in a local copy. Example: with the root selected and no node cut, only
    // create and edit show; cut and delete need a non-root node, paste needs a cut node, and cut
    // hides while one is pending.
    menu.findItem(R.id.createChild).setVisible(!isLocal && isNodeSelected);
    menu.findItem(R.id.edit).setVisible(!isLocal && isNodeSelected);
    menu.findItem(R.id.cut).setVisible(!isLocal && isNodeSelected && !isNodeRoot && !isNodeCutted);
    menu.findItem(R.id.paste).setVisible(!isLocal && isNodeSelected && isNodeCutted);
    menu.findItem(R.id.delete).setVisible(!isLocal && isNodeSelected && !isNodeRoot);
  }

  /**
   * Back button
   */
  @Override
  public boolean onBackPressed()
  {
    boolean consumed = false;
    M42Context m42Context = M42Context.getInstance();
    // While a text is edited, back sends EVENT_TOOLBAR_ACTION_CLEAR, which cancels both toolbar
    // actions in onMindmapEvent, and consumes the press. Otherwise false lets the activity handle
    // back.
    if (m42Context.toolbarAction == ToolbarAction.EDIT_TEXT)
    {
      m42Context.sendMindmapEvent(MindMapEvent.EVENT_TOOLBAR_ACTION_CLEAR, null);
      consumed = true;
    }

    return consumed;
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.syncStatus:
          // Tapping the status forces a sync at once and restarts the interval from now, because
          // run drops any queued post.
          startUpdateDeltaTask();
        break;
    }
  }

  /**
   * Each event picks a node toolbar visibility and whether the toolbar is touched at all, and the
   * block after the switch applies it. Example: EVENT_NODE_SELECTED for a child node gives
   * VISIBLE, but if that node is not the context's selectedNode the result becomes GONE.
   */
  final void onMindmapEvent(RepoData<MindMapEvent> e)
  {
    MindMapEvent event = e.value;

    // Unknown event types keep these defaults and still go through the selection check below.
    int toolbarNodeVisibility = View.VISIBLE;
    boolean isToolbarUpdated = true;
    boolean forceVisibility = false;

    try
    {
      Log.d(TAG, String.format("onMindmapEvent(%s)", event.eventType));

      switch (event.eventType)
      {
        case MindMapEvent.EVENT_NO_SELECTION:
        case MindMapEvent.EVENT_TOOLBAR_ACTION_CLEAR:
          mToolbarMindMap.cancelToolbarAction();
          mToolbarNode.cancelToolbarAction();
          toolbarNodeVisibility = View.GONE;
          break;

        case MindMapEvent.EVENT_NODE_SELECTED:

          toolbarNodeVisibility = event.node.isRoot() ? View.GONE : View.VISIBLE;
          break;

        case MindMapEvent.EVENT_TOOLBAR_ACTION_SAVE:
          mToolbarMindMap.saveToolbarAction();
          mToolbarNode.saveToolbarAction();
          toolbarNodeVisibility = View.GONE;
          break;

        // A timer reset leaves the toolbar as it is; resetUpdateDeltaTask syncs now and restarts
        // the interval.
        case MindMapEvent.EVENT_UPDATE_DELTA_RESET_TIMER:
          resetUpdateDeltaTask();
          isToolbarUpdated = false;
          break;

        case MindMapEvent.EVENT_EDIT_STARTED:
          toolbarNodeVisibility = View.GONE;
          forceVisibility = true;
          break;

        case MindMapEvent.EVENT_EDIT_FINISHED:
          toolbarNodeVisibility = View.GONE;

          // A null node keeps the toolbar hidden and is only logged; the selection check below
          // also yields GONE, because a null node never matches a non-null selectedNode.
          if (event.node == null)
          {
            SystemUtils.logOnCrashlytics("Hotfix applied. EVENT_EDIT_FINISHED with a null node");
          }
          else
          {
            toolbarNodeVisibility = event.node.isRoot() ? View.GONE : View.VISIBLE;
          }

          forceVisibility = false;
          break;

        case MindMapEvent.EVENT_MINDMAP_DIRTY:

          // The root node's text is the mindmap's title, so the activity title and the name kept
          // by the repo follow it.
          String title = M42Context.getInstance().rootController.model.attributes.text;
          updateActivityTitle(title);

          M42RepoManager repomanager = M42Application.getInstance().repo;
          repomanager.renameMindmap(mindmapId, title);
          isDirty = true;

          break;

        default:

      }

      // In a local copy the node toolbar and the menu are not refreshed here.
      if (isToolbarUpdated && !isLocal)
      {
        M42Context m42Context = M42Context.getInstance();

        // selectedNode is read under the context lock, which is also taken when the mindmap is set
        // and when the layout is updated after a sync.
        m42Context.lock();
        M42Node selectedNode = m42Context.selectedNode;
        m42Context.unlock();

        toolbarNodeVisibility = selectedNode != null && event.node == selectedNode ?
          toolbarNodeVisibility : View.GONE;

        mToolbarNode.setVisiblity(toolbarNodeVisibility, forceVisibility, event.node);
        // Rebuilds the menu so that onPrepareOptionsMenu reflects the new selection.
        mActivity.invalidateOptionsMenu();
      }
    }

    catch (Exception ex)
    {
      // Catching here keeps a failure on one event from reaching the bus subscription, so later
      // events are still handled.
      Log.e(TAG, "FATAL ERROR : " + ex);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {    
    int itemId = item.getItemId();

    // The mindmap toolbar is asked first, then the node toolbar; returning false lets other
    // handlers process the item.
    boolean isActionDone = mToolbarMindMap.doAction(itemId);
    if (!isActionDone)
    {
      isActionDone = mToolbarNode.doAction(itemId);
    }

    if (!isActionDone)
    {
      Log.w(TAG, String.format("Action %s was not found in toolbar", item.getTitle()));
    }

		return isActionDone;
	}

  public void loadMindmap(final String id)
  {
    M42RepoManager repoManager = M42Application.getInstance().repo;
    M42MindmapRequest request = new M42MindmapRequest(mActivity, id);

    // The loading view stays up until the load either succeeds or fails.
    toggleLoading(true);

    // whether the mindmap is loaded remotely or locally
    // the response will be handled the same way
    repoManager.loadMindmap(request, new M42HttpRequestListener<RepoData<M42Mindmap>>()
    {
      @Override
      public void onHttpRequestSuccess(RepoData<M42Mindmap> result)
      {
        // Set before initContextFromMindmap, which reads it to choose between starting the sync
        // and showing the offline status.
        isLocal = result.isLocal();
        initContextFromMindmap(result.value);
      }

      @Override
      public boolean onHttpRequestFailure(Throwable e, String error)
      {
        Log.e(TAG, "Oops, could not load mindmap: ");

        toggleLoading(false);
        isMindmapLoaded = false;

        if (e instanceof Mind42Exception)
        {
          Mind42Exception m = (Mind42Exception) e;
          Toast.makeText(mActivity, m.getErrorMessageId(), Toast.LENGTH_LONG).show();
        }

        // A map that cannot be loaded closes the screen; a Mind42Exception first shows its
        // message.
        mActivity.finish();

        return false;
      }
    });
  }

  /**
   * Publishes the loaded map on the shared context under its lock, then updates the title, loading
   * view and sync status.
   */
  private void initContextFromMindmap(M42Mindmap mindmap)
  {
    M42Context m42Context = M42Context.getInstance();

    m42Context.lock();
    m42Context.mindmap = mindmap;
    m42Context.unlock();
    
    updateActivityTitle(m42Context.mindmap.root.attributes.text);
    toggleLoading(false);
    // For a remote map the first sync starts right after this and switches the status to saving.
    updateSyncStatus(SYNC_UP_TO_DATE);

    isMindmapLoaded = true;

    if (!isLocal)
    {
      startUpdateDeltaTask();
    }
    else
    {
      displayCacheSyncStatus();
    }
  }

  /**
   * Shows a fixed no-network status with a red error glyph; used for local copies and when a sync
   * finds no mindmap in the context.
   */
  private void displayCacheSyncStatus()
  {
    int statusString  = R.string.sync_status_no_network;
    int iconColor = R.color.red;
    String iconValue =  M42Constants.GLYPH_ERROR;

    mSyncStatus.setText(statusString);
    IconDrawable icon = new IconDrawable(mActivity, iconValue)
      .colorRes(iconColor)
      .sizeDp(18);

    mSyncStatus.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    mSyncStatus.setVisibility(View.VISIBLE);
  }

  private void updateActivityTitle(String name)
  {
    mActivity.setTitle(name);
  }

  private void updateSyncStatus(int status)
  {
    // Skipped once onDetach has cleared mActivity, which a request callback can reach after the
    // fragment is detached.
    if (mActivity != null)
    {

      int statusString    = R.string.sync_status_no_network;
      String iconValue    = null;
      int iconColor       = -1;

      switch (status)
      {
        case SYNC_UP_TO_DATE:
          statusString  = R.string.sync_status_up_to_date;
          iconValue     = M42Constants.GLYPH_CHECK;
          iconColor     = R.color.green;
          break;

        case SYNC_IN_PROGRESS:
          statusString  = R.string.sync_status_saving;
          iconValue     = M42Constants.GLYPH_ERROR;
          iconColor     = R.color.cyan;
          break;

        case SYNC_ERROR:
          statusString  = R.string.sync_status_desynchronized;
          iconValue     = M42Constants.GLYPH_ERROR;
          iconColor     = R.color.red;
          break;

      }

      AnimatorSet set = new AnimatorSet();
      set.playTogether(
        ObjectAnimator.ofFloat(mSyncStatus, "alpha", 1, 0),
        ObjectAnimator.ofFloat(mSyncStatus, "alpha", 0, 1)
      );

      set.setDuration(100).start();

      mSyncStatus.setText(statusString);
      IconDrawable icon = new IconDrawable(mActivity, iconValue)
          .colorRes(iconColor)
          .sizeDp(18);

      mSyncStatus.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
  }

  /**
   * Syncs more often when the mindmap has several editors; with no mindmap the previous interval
   * is kept.
   */
  private void updateIntervalDeltaUpdate()
  {
    if (M42Context.getInstance().mindmap != null)
    {
      if (M42Context.getInstance().mindmap.hasMultipleEditors())
      {
        mIntervalUpdateDelta = M42Constants.INTERVAL_SESSION_DELTA_UPDATE_SHORT;
      } else {
        mIntervalUpdateDelta = M42Constants.INTERVAL_SESSION_DELTA_UPDATE_LONG;
      }
    }
  }

  /**
   * Asks the server to close the mindmap's session; the result is ignored and a failure is only
   * logged.
   */
  public void sessionEnd()
  {
    M42Context m42Context = M42Context.getInstance();
    // A map that never loaded has no session to end.
    if (m42Context.mindmap == null)
    {
      Log.e(TAG, "Undefined mindmap, cancelling session end request");
      return;
    }

    // Sent with the application's context: onDetach, which follows at once, cancels the
    // requests of the closing activity.
    M42SessionEndRequest request = new M42SessionEndRequest(mActivity.getApplicationContext(), m42Context.mindmap.sessionId);
    request.execute(new M42HttpRequestListener<Boolean>()
    {
      @Override
      public void onHttpRequestSuccess(Boolean result)
      {
      }

      @Override
      public boolean onHttpRequestFailure(Throwable e, String error)
      {
        Log.e(TAG, "Failed to end session");
        return false;
      }
    });
  }

  /**
   * One sync round: sends the pending local deltas with the session id, then applies the deltas
   * the server returns to the shared model.
   */
  public void updateSessionDeltaRead()
  {
    // A sync that runs after onDetach finds no activity and stops here.
    if (mActivity == null)
      return;

    M42Context m42Context = M42Context.getInstance();
    // Without a mindmap the loop stops for good and the offline status shows.
    if (m42Context.mindmap == null)
    {
      displayCacheSyncStatus();
      stopUpdateDeltaTask();
      return;
    }

    synchronized (m42Context.pendingSendDeltas)
    {
      // copy the pending deltas; they are removed from the queue
      // only once the request succeeds
      mSentDeltas = new ArrayList<>(m42Context.pendingSendDeltas);
    }
    // This request's own snapshot: a later request replaces mSentDeltas before this one answers.
    final List<M42Delta> sentDeltas = mSentDeltas;

    M42SessionDeltaRequest request =
        new M42SessionDeltaRequest(mActivity, m42Context.mindmap.sessionId);

    // An empty queue leaves request.deltas unset; the request still goes out so that deltas from
    // the server are fetched.
    if (mSentDeltas != null && !mSentDeltas.isEmpty())
    {
      request.deltas = mSentDeltas;
    }

    updateSyncStatus(SYNC_IN_PROGRESS);
    request.execute(new M42HttpRequestListener<M42SessionDelta>()
    {
      @Override
      public void onHttpRequestSuccess(M42SessionDelta result)
      {
        synchronized (m42Context.pendingSendDeltas)
        {
          // remove only the deltas sent in this request
          // new deltas might have been added
          m42Context.pendingSendDeltas.removeAll(sentDeltas);
        }

        List<M42Delta> deltas = result.deltas;

        // With no deltas returned, the code goes straight to the up-to-date status.
        int size = deltas.size();
        if (size > 0)
        {
          boolean isWorkspaceDirty = false;

          for (int i = 0; i < size; i++)
          {
            // A delta about a node this copy no longer has, such as a child created elsewhere
            // under a node deleted here, is skipped rather than ending the sync.
            try
            {
              deltas.get(i).execute(false);
            }
            catch (RuntimeException ex)
            {
              Log.e(TAG, "Could not apply a delta", ex);
            }
            // Marked even when the delta failed, so every non-empty batch leads to one layout
            // update.
            isWorkspaceDirty = true;
          }
          deltas.clear();

          if (isWorkspaceDirty)
          {
            m42Context.lock();
            // The layout is recomputed once for the whole batch, under the context lock, after all
            // deltas are applied.
            M42NodeUtils.updateLayout();
            m42Context.unlock();
          }

          else
          {
            Log.e(TAG, "Oops! We received deltas but did not update anything... something wrong?");
            return;
          }
        }

        // Reached when no deltas came back, or after the layout was updated.
        updateSyncStatus(SYNC_UP_TO_DATE);
      }

      @Override
      public boolean onHttpRequestFailure(Throwable e, String error)
      {
        Log.e(TAG, "Oops! Could not send our deltas" + error, e);
        // The queued deltas stay in place and go out with the next run, which run posted before
        // this request started.
        updateSyncStatus(SYNC_ERROR);
        return true;
      }
    });
  }

  public void startUpdateDeltaTask()
  {
    // Calls made before loading completes are dropped. initContextFromMindmap starts the task once
    // the mindmap is in place. Local mindmaps are never polled.
    if (!isMindmapLoaded)
    {
      Log.w(TAG, "M42SessionDelta Task is deferred. Mindmap is not yet loaded.");
    }
    else if (!isLocal)
    {
      mSyncStatus.setVisibility(View.VISIBLE);
      updateIntervalDeltaUpdate();
      mSendDeltaTask.run();
    }
  }

  /**
   * Removes only a queued run; a request already in flight still completes and updates the status.
   */
  public void stopUpdateDeltaTask()
  {
    mHandler.removeCallbacks(mSendDeltaTask);
  }

  /**
   * The start half syncs at once and posts the next run a full interval later.
   */
  public void resetUpdateDeltaTask()
  {
    stopUpdateDeltaTask();
    startUpdateDeltaTask();
  }

  /**
   * Shows or hides the loading view; it is shown only during loadMindmap.
   */
  private void toggleLoading(boolean show)
  {
    int visibility = show ? View.VISIBLE : View.GONE;
    mLoadingDisplay.setVisibility(visibility);
  }

}

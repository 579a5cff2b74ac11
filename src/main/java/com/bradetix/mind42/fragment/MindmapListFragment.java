/*
 * Shows the user's mindmaps in a list or a grid that share one adapter, filled from a repository
 * through an event bus subscription. loadMindmaps sets the loading state and asks the repository
 * for data. Results arrive in displayMindmaps, which replaces the backing list, reapplies any
 * group filter and updates the empty view. Long clicks select items and open a contextual action
 * mode offering info, group assignment and deletion. Create and delete callbacks edit the same
 * backing list. The instance is retained, so the list and adapter built in the first
 * onActivityCreated are reused when the views are recreated.
 */
package com.bradetix.mind42.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.activity.GroupListActivity;
import com.bradetix.mind42.activity.MindmapDisplayActivity;
import com.bradetix.mind42.adapter.M42MindmapAdapter;
import com.bradetix.mind42.dialog.CreateMindmapDialog;
import com.bradetix.mind42.dialog.InfoMindmapDialog;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Preferences;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapFilterCategory;
import com.bradetix.mind42.repo.M42RepoManager;
import com.bradetix.mind42.request.M42MindmapCreateRequest;
import com.bradetix.mind42.request.M42MindmapDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupAssignRequest;
import com.bradetix.mind42.utils.UiUtils;
import com.bradetix.mind42.view.HeaderBarLayout;
import com.bradetix.mind42.view.M42SearchView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class MindmapListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    protected final static String TAG = MindmapListFragment.class.getSimpleName();

    /**
     * Title shown in the header bar. onActivityCreated falls back to the all-mindmaps string while
     * it is null, and filterFromCategory resets it to that string.
     */
    public String headerTitle;
    /**
     * When non-null, each successful load is filtered to this group, and each created mindmap is
     * assigned to it. Null means all mindmaps are shown.
     */
    public String mindmapGroupId;

    /**
     * Assigned in onActivityCreated; applySortMethod writes through it, so sorting must come after
     * that point.
     */
    M42Preferences mPrefs;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_ASSIGN_GROUP = 0;
    private static final int REQUEST_DISPLAY_MINDMAP = 1;

    /**
     * Last sort method applied; applySortMethod also writes it to preferences under
     * PREF_SORT_METHOD_INDEX.
     */
    public int mSortMethod;

    /**
     * Opened in onAttach and closed in onDetach, so bus results reach displayMindmaps only while
     * attached.
     */
    protected Subscription mSubcriptionMindmaps;

    @InjectView(R.id.swipeLayout)
    SwipeRefreshLayout mSwipeLayout;
    @InjectView(R.id.list)
    ListView mList;
    @InjectView(R.id.grid)
    GridView mGrid;
    @InjectView(R.id.empty)
    View mEmptyView;
    @InjectView(R.id.noNetwork)
    View mNoNetworkView;

    /**
     * Held between onAttach and onDetach. toggleLoading checks it for null, so callbacks arriving
     * after detach skip their view and menu updates there.
     */
    private Activity mActivity;
    private HeaderBarLayout.OnHeaderBarUpdater mHeaderBarUpdater;

    /**
     * The adapter wraps mMindmapsOriginal itself, so edits to that list appear after
     * notifyDataSetChanged. Both are created once, on the first onActivityCreated.
     */
    private M42MindmapAdapter mListAdapter;
    private List<M42Mindmap> mMindmapsOriginal;
    private M42SearchView mSearchView;

    private M42RepoManager mRepo;

    public enum DisplayMindmapMode {
        LIST,
        GRID
    }

    /**
     * setDisplayListMode keeps only the view for this mode attached to the adapter.
     */
    private DisplayMindmapMode mDisplayMindmapMode;

    // Whether mindmaps are currently being loaded.
    private boolean mIsLoadingMindmaps;
    /**
     * True until the first successful load, so the empty view stays hidden while nothing has
     * loaded yet.
     */
    private boolean mIsFirstLoad;

    /**
     * Non-null while the contextual selection mode is open; onItemClick uses it to choose between
     * opening an item and selecting it.
     */
    private ActionMode mActionMode;
    /**
     * Number of selected ids when an action item was clicked. Each successful delete counts it
     * down, and reaching zero ends the batch.
     */
    private int mSelectedCount;

    private OnMindmapListListener mMindmapListListener;

    // =======================================================================
    // INITIALIZATION
    // =======================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnHeaderBarUpdater; any other activity makes attach fail
            // with a ClassCastException naming the activity.
            mHeaderBarUpdater = (HeaderBarLayout.OnHeaderBarUpdater) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeaderBarChangeListener");
        }
        mActivity = activity;

        // Retaining the instance keeps the list, adapter and selection across activity recreation.
        // onAttach still runs again with the new activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mRepo = M42Application.getInstance().repo;

        // Starting in the loading state makes onCreateOptionsMenu leave the menu empty until
        // toggleLoading(false) runs.
        mIsLoadingMindmaps = true;
        // The mode resets to LIST on each attach, including after recreation, even though other
        // fields are retained.
        mDisplayMindmapMode = DisplayMindmapMode.LIST;

        // Every repository result, local or remote, reaches the screen only through
        // displayMindmaps.
        mSubcriptionMindmaps = M42Application.getInstance().busMindmaps.subscribe(
                data -> displayMindmaps(data),
                e -> Log.e(TAG, "Could not get bus data : " + e));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mindmap_list, container, false);
        // Fills the @InjectView fields and binds the two @OnClick handlers on the new view
        // hierarchy.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null list means this is the first creation. On a retained instance the list and
        // adapter are kept, and mIsFirstLoad is false, so the empty view may show at once.
        if (mMindmapsOriginal == null) {
            mMindmapsOriginal = new ArrayList<>();
            mListAdapter = new M42MindmapAdapter(mActivity, R.layout.row_mindmap, mMindmapsOriginal);
            mIsFirstLoad = true;
        }
        else mIsFirstLoad = false;

        // Both views get the same listeners, so clicks, long clicks and the swipe gating in
        // onScroll work in either mode.
        mSwipeLayout.setOnRefreshListener(this);
        mList.setTextFilterEnabled(true);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        mList.setOnScrollListener(this);

        mGrid.setTextFilterEnabled(true);
        mGrid.setOnItemClickListener(this);
        mGrid.setOnItemLongClickListener(this);
        mGrid.setOnScrollListener(this);
        // Attaches the shared adapter to the view for the current mode and hides the other view.
        setDisplayListMode(mDisplayMindmapMode);

        if (headerTitle == null) {
            headerTitle = getString(R.string.all_mindmaps);
        }
        mHeaderBarUpdater.setHeaderBarTitle(headerTitle);

        // Redraws rows kept from a retained instance in the newly created view.
        if (!mMindmapsOriginal.isEmpty()) mListAdapter.notifyDataSetChanged();

        // Shows the menu and updates the empty view before loadMindmaps switches loading on again.
        toggleLoading(false);
        updateEmptyDisplay();

        // Must be set before any sort is applied, since applySortMethod saves through it.
        mPrefs = M42Application.getInstance().prefs;

        // Runs on every view creation, including after recreation; the retained list is replaced
        // when the result arrives.
        loadMindmaps();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // If we're back from group assignement.
            case REQUEST_ASSIGN_GROUP:
                if (resultCode == Activity.RESULT_OK) {
                    loadMindmaps();
                }
                break;

            // If we're back from displaying a mindmap.
            case REQUEST_DISPLAY_MINDMAP:
                // Reloads only when the display activity returned OK with the refresh extra set.
                // The && order means data is read only after an OK result.
                if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("refresh", false)) {
                    loadMindmaps();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Finishing the mode runs onDestroyActionMode, which clears the adapter's selection and
        // the field.
        if (mActionMode != null) mActionMode.finish();

        // Cancel any requests from this fragment.
        M42HttpRequest.cancelRequests(mActivity);

        // Stops bus results from reaching displayMindmaps while detached; the next onAttach
        // subscribes again.
        mSubcriptionMindmaps.unsubscribe();

        // Clear the activity.
        mActivity = null;
    }

    // =======================================================================
    // OPTIONS MENU
    // =======================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While loading, nothing is inflated and the menu stays empty. toggleLoading calls
        // invalidateOptionsMenu, so the menu is rebuilt when the state changes.
        if (!mIsLoadingMindmaps) {
            inflater.inflate(R.menu.mindmap_list, menu);

            menu.findItem(R.id.createMindmap).setIcon(
                    new IconDrawable(mActivity, M42Constants.GLYPH_CREATE).colorRes(R.color.actionbar_item).actionBarSize());
            menu.findItem(R.id.refresh).setIcon(
                    new IconDrawable(mActivity, Iconify.IconValue.fa_refresh).colorRes(R.color.actionbar_item).actionBarSize());

            // The toggle item shows the mode it would switch to: grid icon and title in list mode,
            // list icon and title in grid mode.
            Iconify.IconValue dispIcon = Iconify.IconValue.fa_th_large;
            int dispTitleId = R.string.grid;
            if (mDisplayMindmapMode == DisplayMindmapMode.GRID) {
                dispIcon = Iconify.IconValue.fa_th_list;
                dispTitleId = R.string.list;
            }
            menu.findItem(R.id.toggleDisplayMode).setTitle(dispTitleId).setIcon(
                    new IconDrawable(mActivity, dispIcon).colorRes(R.color.actionbar_item).actionBarSize());

            MenuItem searchItem = menu.findItem(R.id.search).setIcon(
                    new IconDrawable(mActivity, M42Constants.GLYPH_SEARCH).colorRes(R.color.actionbar_item).actionBarSize());
            // Kept for onQueryTextChange and clearSearch; it is assigned only when the menu is
            // built outside the loading state.
            mSearchView = (M42SearchView) searchItem.getActionView();

            mSearchView.setQueryHint(getString(R.string.hint_search_mindmap));
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);

            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(!mIsLoadingMindmaps);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false, so the host activity or other fragments can still handle them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshAll();
                break;

            case R.id.createMindmap:
                showCreateMindmapDialog();
                break;

            case R.id.toggleDisplayMode:
                toggleDisplayListMode();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    // =======================================================================
    // SEARCH HANDLER
    // =======================================================================

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true tells SearchView the submit is handled here, so it takes no default
        // submit action.
        mListAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled;
        // An empty text on a collapsed search view is left unhandled and runs no filter. Any other
        // change filters the adapter, including an empty text while the view is expanded.
        if (!mSearchView.isExpanded() && TextUtils.isEmpty(newText)) {
            handled = false;
        } else {
            if (mListAdapter != null) mListAdapter.getFilter().filter(newText);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onClose() {
        // Returning true tells SearchView the close is handled, which skips its default clearing
        // and collapsing of the field.
        mListAdapter.clearFilter();
        return true;
    }

    // =======================================================================
    // ITEM CLICK HANDLER
    // =======================================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside selection mode a tap opens the mindmap; inside the mode, a tap toggles selection
        // the same way a long click does.
        if (mActionMode == null) {
            M42Mindmap mindmap = mListAdapter.getItem(position);
            displayMindmap(mindmap, false);
        } else {
            onListItemCheck(position);
        }
    }


    // =======================================================================
    // ITEM LONG CLICK HANDLER
    // =======================================================================

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long click, so no regular click follows it.
        onListItemCheck(position);
        return true;
    }

    /**
     * Starts the action mode on the first selection and ends it when the last one is cleared. For
     * example, select two items and clear one: the mode stays open titled 1. Clearing the second
     * finishes it.
     */
    private void onListItemCheck(int position) {
        mListAdapter.toggleSelection(position);
        int checkedItemsCount = mListAdapter.getSelectedCount();
        if (checkedItemsCount > 0 && mActionMode == null) {
            mActionMode = mActivity.startActionMode(new ActionModeCallback());
        } else if (checkedItemsCount == 0 && mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(checkedItemsCount));
            UiUtils.customizeActionBarMode(getActivity());
            // invalidate reruns onPrepareActionMode, so the info and assign items follow the new
            // count.
            mActionMode.invalidate();
        }
    }

    // =======================================================================
    // ACTION MODE
    // =======================================================================

    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.mindmap_list_contextual, menu);
            menu.findItem(R.id.infoMindmap).setIcon(
                    new IconDrawable(mActivity, Iconify.IconValue.fa_info).colorRes(R.color.actionbar_item).actionBarSize());
            menu.findItem(R.id.assignGroupMindmap).setIcon(
                    new IconDrawable(mActivity, Iconify.IconValue.fa_tag).colorRes(R.color.actionbar_item).actionBarSize());
            menu.findItem(R.id.deleteMindmap).setIcon(
                    new IconDrawable(mActivity, Iconify.IconValue.fa_trash_o).colorRes(R.color.actionbar_item).actionBarSize());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selectedCount = mListAdapter.getSelectedCount();

            // Info and group assignment act on a single mindmap, so they show only when exactly
            // one item is selected. Delete stays visible for any count.
            menu.findItem(R.id.infoMindmap).setVisible(selectedCount == 1);
            menu.findItem(R.id.assignGroupMindmap).setVisible(selectedCount == 1);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            SparseBooleanArray selectedIds = mListAdapter.getSelectedIds();

            // Stored on the fragment because each delete callback counts it down to find the last
            // deletion.
            mSelectedCount = selectedIds.size();

            switch (item.getItemId()) {
                case R.id.infoMindmap:
                    if (mSelectedCount == 1) {
                        // keyAt(0) is the adapter position of the only selected entry, used to
                        // fetch its mindmap.
                        M42Mindmap mindmap = mListAdapter.getItem(selectedIds.keyAt(0));
                        displayInfoDialog(mindmap);

                    } else {
                        Log.e(TAG, String.format("Info on mindmap with selected count %d... That's just wrong", mSelectedCount));
                        handled = false;
                    }
                    break;

                case R.id.assignGroupMindmap:
                    if (mSelectedCount == 1) {
                        M42Mindmap mindmapSelected = mListAdapter.getItem(selectedIds.keyAt(0));
                        displayGroupsAssignment(mindmapSelected);

                    } else {
                        Log.e(TAG, String.format("Assign groups to mindmap with selected count %d... That's just wrong", mSelectedCount));
                        handled = false;
                    }
                    break;

                case R.id.deleteMindmap:
                    // Each entry whose value is true starts its own delete request. For example,
                    // three checked entries send three requests, and the third success ends the
                    // mode.
                    for (int i = 0; i < mSelectedCount; i++) {
                        if (selectedIds.valueAt(i)) {
                            M42Mindmap mindmap = mListAdapter.getItem(selectedIds.keyAt(i));
                            deleteMindmap(mindmap);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, clearing the selection and the field so the next tap
            // opens a mindmap again.
            mListAdapter.removeSelection();
            mActionMode = null;
        }
    }

    // =======================================================================
    // SCROLL LISTENER
    // =======================================================================

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount) {
        // Pull-to-refresh is allowed only at the very top: the first item is visible and its top
        // edge is not above the view. An empty view counts as the top; a first row at top -10
        // disables it.
        final int topRowVerticalPosition = (view == null || view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop());
        mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
    }

    @Override
    public void onRefresh() {
        loadMindmaps();
    }


    // =======================================================================
    // PUBLIC METHODS
    // =======================================================================

    public void toggleLoading(boolean show) {
        // Does nothing while detached, so late request callbacks do not touch views or the
        // activity here.
        if (mActivity != null) {
            // Only hides the empty view; callers show it again through updateEmptyDisplay.
            if (show) mEmptyView.setVisibility(View.GONE);

            mIsLoadingMindmaps = show;
            mSwipeLayout.setRefreshing(show);
            // Rebuilds the options menu, which onCreateOptionsMenu leaves empty while loading.
            mActivity.invalidateOptionsMenu();
        }
    }

    public void toggleDisplayListMode() {
        setDisplayListMode(mDisplayMindmapMode == DisplayMindmapMode.LIST ? DisplayMindmapMode.GRID
                : DisplayMindmapMode.LIST);
    }

    /**
     * Only one of the two views holds the adapter at a time; the other is detached and hidden.
     */
    private void setDisplayListMode(DisplayMindmapMode mode) {
        mDisplayMindmapMode = mode;

        mListAdapter.setDisplayMode(mode);
        AbsListView oldList = null;
        AbsListView newList = null;
        switch (mode) {
            case LIST:
                oldList = mGrid;
                newList = mList;
                break;
            case GRID:
                oldList = mList;
                newList = mGrid;
                break;
        }
        oldList.setAdapter(null);
        oldList.setVisibility(View.GONE);
        newList.setAdapter(mListAdapter);
        newList.setVisibility(View.VISIBLE);

        // Rebuilds the menu so the toggle item shows the mode to switch to.
        mActivity.invalidateOptionsMenu();
    }

    public void clearSearch() {
        // Acts only on an expanded search view, and needs mSearchView to have been set by
        // onCreateOptionsMenu.
        if (mSearchView.isExpanded()) {
            mSearchView.onActionViewCollapsed();
            mSearchView.setIconified(true);
        }
    }

    public void refreshAll() {
        updateNoNetworkDisplay(false);
        toggleLoading(true);
        loadMindmaps();
    }

    public void loadMindmaps() {
        Log.i(TAG, "Loading mindmaps");

        updateNoNetworkDisplay(false);
        toggleLoading(true);

        // The header progress bar stays visible until a non-local result reaches displayMindmaps.
        mHeaderBarUpdater.toggleHeaderProgressBarVisibility(true);
        // Results come back asynchronously through the bus subscription to displayMindmaps, not as
        // a return value.
        mRepo.requestMindmaps();
    }

    /**
     * Any result ends the loading state, but only a non-local one hides the header progress bar. A
     * local result shown first therefore leaves the bar up until a remote one arrives.
     */
    final void displayMindmaps(final RepoData<List<M42Mindmap>> result) {
        toggleLoading(false);
        if (!result.isLocal()) mHeaderBarUpdater.toggleHeaderProgressBarVisibility(false);

        // A failed result leaves the current list on screen unchanged.
        if (!result.isFailed()) {
            // Replaced in place because the adapter holds this same list object.
            mMindmapsOriginal.clear();
            mMindmapsOriginal.addAll(result.value);
            // Filters are cleared and then the group filter, if any, is applied again to the new
            // data; a search query is not reapplied.
            mListAdapter.clearFilter();
            if (mindmapGroupId != null) filterFromMindmapGroup(mindmapGroupId);
            // After the first successful load, an empty adapter makes the empty view visible.
            mIsFirstLoad = false;
            updateEmptyDisplay();
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void updateNoNetworkDisplay(boolean isNoNetworkVisible) {
        mNoNetworkView.setVisibility(isNoNetworkVisible ? View.VISIBLE : View.GONE);
    }

    private void updateEmptyDisplay() {
        // The empty view shows only when the adapter has no items and a load has finished. For
        // example, a count of 0 with mIsFirstLoad still true keeps it hidden.
        mEmptyView.setVisibility(mListAdapter.getCount() > 0 || mIsFirstLoad ? View.GONE : View.VISIBLE);
    }

    // =======================================================================
    // INTERNAL METHODS
    // =======================================================================

    private void displayMindmap(M42Mindmap mindmap, boolean refreshOnBack) {
        // The display activity receives refreshOnBack and can ask for a reload through the refresh
        // extra checked in onActivityResult.
        Intent intent = new Intent(mActivity, MindmapDisplayActivity.class);
        intent.putExtra("mindmapId", mindmap.id);
        intent.putExtra("isLocal", false);
        intent.putExtra("refreshOnBack", refreshOnBack);
        startActivityForResult(intent, REQUEST_DISPLAY_MINDMAP);
    }

    private void deleteMindmap(final M42Mindmap mindmap) {
        // Loading stays on until the last selected deletion succeeds or any one of them fails.
        toggleLoading(true);
        M42MindmapDeleteRequest request = new M42MindmapDeleteRequest(mActivity, mindmap.id);
        mRepo.deleteMindmap(request, new M42HttpRequestListener<Boolean>() {
            @Override
            public void onHttpRequestSuccess(Boolean result) {
                // Looked up again at callback time, since a reload may have cleared and refilled
                // the list in between, and then it may no longer hold the mindmap.
                int mindmapPosition = mMindmapsOriginal.indexOf(mindmap);
                if (mindmapPosition >= 0) mMindmapsOriginal.remove(mindmapPosition);

                mListAdapter.clearFilter();
                mListAdapter.notifyDataSetChanged();

                // Counts down from the value set in onActionItemClicked. Deleting two mindmaps,
                // the first success leaves 1. The second reaches 0, which shows the toast, ends
                // loading and closes the mode.
                mSelectedCount--;
                if (mSelectedCount <= 0) {
                    mSelectedCount = 0;
                    Toast.makeText(mActivity, R.string.info_mindmap_deleted, Toast.LENGTH_SHORT).show();
                    toggleLoading(false);
                    // The user may have closed the mode already.
                    if (mActionMode != null) mActionMode.finish();
                }
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                Log.e(TAG, "Failed to delete mindmap " + mindmap.name);
                toggleLoading(false);
                return false;
            }
        });
    }

    private void createMindmap(String name, String groupId) {
        // The mindmap is built locally and gets its id only from the create request's String
        // result.
        final M42Mindmap mindmap = new M42Mindmap();
        mindmap.initialize(name);

        M42MindmapCreateRequest request = new M42MindmapCreateRequest(mActivity, mindmap);
        mRepo.createMindmap(request, new M42HttpRequestListener<String>() {
            @Override
            public void onHttpRequestSuccess(String result) {
                mindmap.id = result;
                // Added to the backing list, then resorted through applySortMethod, which also
                // saves the current sort index to preferences.
                mMindmapsOriginal.add(mindmap);
                applySortMethod(mSortMethod);

                // In a group view (mindmapGroupId set when the dialog confirmed), the new mindmap
                // is also assigned to that one group.
                if (groupId != null) {
                    ArrayList<String> listGroup = new ArrayList<>();
                    listGroup.add(groupId);
                    assignGroupsToMindmap(mindmap.id, listGroup);
                }

                // Opens the new mindmap with refreshOnBack true.
                displayMindmap(mindmap, true);
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                Log.e(TAG, "Could not create mindmap: " + error, e);
                Toast.makeText(mActivity, R.string.please_refresh, Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    private void assignGroupsToMindmap(String mindmapId, ArrayList<String> groupIds) {
        M42MindmapGroupAssignRequest request = new M42MindmapGroupAssignRequest(mActivity, mindmapId, groupIds);
        toggleLoading(true);
        // Sent through request.execute rather than the repository; its callbacks only log.
        request.execute(new M42HttpRequestListener<Boolean>() {
            @Override
            public void onHttpRequestSuccess(Boolean result) {
                Log.d(TAG, "Assign OK !");
            }

            @Override
            public boolean onHttpRequestFailure(Throwable e, String error) {
                Log.e(TAG, "Assign ERROR: " + error, e);
                return false;
            }
        });
    }

    /**
     * Also bound to the empty view's create button through ButterKnife. A positive click creates
     * the mindmap in the current group, if any.
     */
    @OnClick(R.id.emptyCreate)
    protected void showCreateMindmapDialog() {
        CreateMindmapDialog dialog = new CreateMindmapDialog();
        dialog.setCreateMindmapDialogListener(new CreateMindmapDialog.CreateMindmapDialogListener() {
            @Override
            public void onCreateMindmapDialogPositiveClick(DialogFragment dialog, String name) {
                createMindmap(name, mindmapGroupId);
            }

            @Override
            public void onCreateMindmapDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(mActivity.getFragmentManager(), "CreateMindmapDialog");
    }

    @OnClick(R.id.noNetworkRefresh)
    protected void onNoNetworkRefreshClicked() {
        refreshAll();
    }

    private void displayInfoDialog(M42Mindmap mindmap) {
        InfoMindmapDialog dialog = new InfoMindmapDialog();
        dialog.setMindmap(mindmap);
        dialog.show(mActivity.getFragmentManager(), "InfoMindmapDialog");
    }

    private void displayGroupsAssignment(M42Mindmap mindmap) {
        Intent intent = new Intent(mActivity, GroupListActivity.class);
        intent.putExtra("mindmapId", mindmap.id);
        intent.putExtra("mindmapGroups", mindmap.mindmapGroups);
        intent.putExtra("mindmapName", mindmap.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Comes back to onActivityResult under REQUEST_ASSIGN_GROUP, which reloads when the result
        // is OK.
        startActivityForResult(intent, REQUEST_ASSIGN_GROUP);
    }

    // =======================================================================
    // MUTATORS
    // =======================================================================

    public void setMindmapListListener(OnMindmapListListener mindmapListListener) {
        mMindmapListListener = mindmapListListener;
    }

    /**
     * Saves the index first, then has the adapter sort and redraw. The empty view is rechecked
     * after.
     */
    public void applySortMethod(int sortMethod) {
        mPrefs.edit().putInt(M42Preferences.PREF_SORT_METHOD_INDEX, sortMethod).apply();
        mSortMethod = sortMethod;
        mListAdapter.setSortMethod(sortMethod);
        mListAdapter.notifyDataSetChanged();
        updateEmptyDisplay();
    }

    /**
     * The parameter shadows the field and does not change it; the field alone decides whether
     * later loads reapply a group filter.
     */
    public void filterFromMindmapGroup(String mindmapGroupId) {
        mListAdapter.filterFromMindmapGroup(mindmapGroupId);
        updateEmptyDisplay();
        mListAdapter.notifyDataSetChanged();
        mHeaderBarUpdater.setHeaderBarTitle(headerTitle);
    }

    /**
     * Only ALL_MINDMAPS is handled; any other value does nothing.
     */
    public void filterFromCategory(int category) {
        switch (category) {
            case M42MindmapFilterCategory.ALL_MINDMAPS:
                mListAdapter.clearFilter();

                // Clearing the group id stops displayMindmaps from reapplying a group filter on
                // later loads.
                mindmapGroupId = null;
                headerTitle = getString(R.string.all_mindmaps);
                mHeaderBarUpdater.setHeaderBarTitle(getString(R.string.all_mindmaps));
                updateEmptyDisplay();
                mListAdapter.notifyDataSetChanged();
                break;
        }
    }

    // =======================================================================
    // PUBLIC INTERFACES
    // =======================================================================

    public interface OnMindmapListListener {
        void onMindmapGroupAssignementEvent(M42Mindmap mindmap);
    }
}

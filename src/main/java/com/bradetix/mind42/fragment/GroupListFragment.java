/*
 * Shows the user's mindmap groups in a filterable list and lets the user create, rename and delete
 * them. When it is given a mindmap id, it instead lets the user check which groups that mindmap
 * belongs to and save the choice. Group data arrives through the application's busGroups
 * subscription opened in onAttach: loadGroups asks the repository to publish, and displayGroups
 * swaps each result into the adapter. Long clicks start a contextual action mode whose callback
 * drives delete and rename. setMindmapData must be called before onActivityCreated, because that
 * is where the mode, title and preassigned ids are read into the adapter and views.
 */
package com.bradetix.mind42.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.adapter.M42MindmapGroupAdapter;
import com.bradetix.mind42.dialog.CreateGroupDialog;
import com.bradetix.mind42.dialog.RenameGroupDialog;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.RepoData;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.repo.M42RepoManager;
import com.bradetix.mind42.request.M42MindmapGroupAssignRequest;
import com.bradetix.mind42.request.M42MindmapGroupCreateRequest;
import com.bradetix.mind42.request.M42MindmapGroupDeleteRequest;
import com.bradetix.mind42.request.M42MindmapGroupRenameRequest;
import com.bradetix.mind42.utils.UiUtils;
import com.bradetix.mind42.view.HeaderBarLayout;
import com.bradetix.mind42.view.M42SearchView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The instance is retained across activity recreation (see onAttach), so fields such as
 * mGroupsOriginal keep their data, while view fields are injected again in onCreateView.
 */
@SuppressWarnings("FieldCanBeLocal")
public class GroupListFragment extends Fragment
		implements AdapterView.OnItemClickListener,
				   AdapterView.OnItemLongClickListener,
				   SearchView.OnQueryTextListener, SearchView.OnCloseListener,
				   SwipeRefreshLayout.OnRefreshListener,
				   AbsListView.OnScrollListener {

	/**
	 * Filled by the view injector in onCreateView; they are null before that.
	 */
	@InjectView(R.id.headerTitle)       TextView              mTitle;
	@InjectView(R.id.swipeLayout)       SwipeRefreshLayout    mSwipeLayout;
	@InjectView(R.id.list)              ListView              mList;
	@InjectView(R.id.empty)             View                  mEmptyView;
	@InjectView(R.id.saveCancel)        View                  mSaveCancelLayout;
	@InjectView(R.id.save)              View                  mSaveView;
	@InjectView(R.id.cancel)            View                  mCancelView;
	@InjectView(R.id.noNetwork)     View                  mNoNetworkView;

	/**
	 * Opened in onAttach and closed in onDetach, so each attach is paired with exactly one
	 * unsubscribe.
	 */
	private Subscription                                               mSubscriptionGroups;
	private boolean                                                    mIsLoadingGroups;
	private M42MindmapGroupAdapter                                     mListAdapter;
	private Activity                                                   mActivity;
	private M42RepoManager                                             mRepo;
	private HeaderBarLayout.OnHeaderBarUpdater                         mHeaderBarUpdater;
	/**
	 * mAssignedGroupsIds is the working set of ids that clicks toggle, and it is shared with the
	 * adapter; mAssignedGroupsIdsOriginal holds the ids the mindmap had on entry and is used to
	 * adjust the mindmap count shown in a row.
	 */
	private ArrayList<String>                                          mAssignedGroupsIds;
	private ArrayList<String>                                          mAssignedGroupsIdsOriginal;
	private ArrayList<String>                                          mMindmapGroups;
	private String                                                     mTitleText;
	private M42SearchView                                              mSearchView;
	private String                                                     mMindmapId;
	/**
	 * True only when setMindmapData received a non-empty mindmap id.
	 */
	private boolean                                                    mIsInGroupAssignmentMode;
	/**
	 * The full, unfiltered list; while a search filter is active, adapter positions do not match
	 * its indices.
	 */
	private List<M42MindmapGroup>                                      mGroupsOriginal;

	public int                                                         mSortMethod;
	private ActionMode mActionMode;
	private int mSelectedCount;
	/**
	 * Save does nothing until this is set; a row click, a create, a successful rename or the last
	 * of a batch of deletions sets it.
	 */
	private boolean mIsDirty;
	private ForegroundColorSpan mColorSpan;
	private static final String TAG = GroupListFragment.class.getSimpleName();

	public interface OnGroupFragmentListener {
		void onGroupSelectedEvent(M42MindmapGroup group);
	}
	private OnGroupFragmentListener                                    mOnGroupListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnHeaderBarUpdater; otherwise attaching fails with a
		// ClassCastException naming the activity.
		try {
			mHeaderBarUpdater = (HeaderBarLayout.OnHeaderBarUpdater) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
										 + " must implement OnHeaderBarChangeListener");
		}

		mActivity = activity;
		setRetainInstance(true);
		setHasOptionsMenu(true);

		mRepo = M42Application.getInstance().repo;
		// Each item on the bus is cast to RepoData of a group list and displayed; errors are only
		// logged, so the list keeps its previous content.
		mSubscriptionGroups = M42Application.getInstance().busGroups
							.subscribe(new Action1() {
								@Override
								public void call(
										Object data) {

									displayGroups((RepoData<List<M42MindmapGroup>>) data);
								}
							}, new Action1() {
								@Override
								public void call(Object error) {
									Log.e(TAG,
										  "Could not get bus data : " + error);
								}
							});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.group_list, container, false);

		// Populates the @InjectView fields from the inflated layout, which onActivityCreated then
		// uses.
		ButterKnife.inject(this, v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With a retained instance, a list kept from an earlier attach is reused here rather than
		// replaced.
		if (mGroupsOriginal == null) {
			mGroupsOriginal = new ArrayList<M42MindmapGroup>();
		}

		mSwipeLayout.setOnRefreshListener(this);

		// The original set is rebuilt empty on every call; the working set is refilled only when a
		// mindmap group list was provided. Otherwise the adapter receives whatever
		// mAssignedGroupsIds already holds.
		mAssignedGroupsIdsOriginal = new ArrayList<String>();
		if (mMindmapGroups != null) {
			mAssignedGroupsIds = new ArrayList<String>();
			mAssignedGroupsIds.addAll(mMindmapGroups);
			mAssignedGroupsIdsOriginal.addAll(mMindmapGroups);
		}

		// Prepare the list
		mListAdapter = new M42MindmapGroupAdapter(mActivity,
												  R.layout.row_mindmap_group,
												  mGroupsOriginal,
												  mAssignedGroupsIds);
		// In assignment mode Save starts disabled, and the first row click enables it.
		if (mIsInGroupAssignmentMode) {
			mTitle.setVisibility(View.VISIBLE);
			mSaveCancelLayout.setVisibility(View.VISIBLE);
			mSaveView.setEnabled(false);
		}
		mIsDirty = false;

		mTitle.setText(mTitleText);

		mList.setTextFilterEnabled(true);
		mList.setAdapter(mListAdapter);
		mList.setOnScrollListener(this);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);

		mColorSpan = new ForegroundColorSpan(
				mActivity.getResources()
						.getColor(R.color.tagged_background));

		// An empty list triggers a repository request; otherwise the kept data is shown and only
		// the loading state is cleared.
		if (mGroupsOriginal.isEmpty()) {
			loadGroups();
		} else {
			toggleLoading(false);
		}
	}


	@Override public void onDetach() {
		super.onDetach();

		if (mActionMode != null) {
			mActionMode.finish();
		}
		// An assignment save in flight is left running; its callbacks check mActivity, which is
		// cleared below.
		if (!mIsInGroupAssignmentMode) {
			M42HttpRequest.cancelRequests(mActivity);
		}
		mSubscriptionGroups.unsubscribe();
		mActivity = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While loading, no items are inflated; toggleLoading calls invalidateOptionsMenu, so the
		// menu is rebuilt once loading ends.
		if (!mIsLoadingGroups) {
			inflater.inflate(R.menu.group_list, menu);

			menu.findItem(R.id.createGroup).setIcon(new IconDrawable(mActivity,
					M42Constants.GLYPH_CREATE)
					.colorRes(R.color.actionbar_item).actionBarSize());
			menu.findItem(R.id.refresh).setIcon(
					new IconDrawable(mActivity, Iconify.IconValue.fa_refresh)
					.colorRes(R.color.actionbar_item).actionBarSize());

			MenuItem searchItem = menu.findItem(R.id.search);
			searchItem.setIcon(new IconDrawable(mActivity, M42Constants.GLYPH_SEARCH)
					.colorRes(R.color.actionbar_item).actionBarSize());

			// The search item's action view must be an M42SearchView, because onQueryTextChange
			// and clearSearch call its isExpanded.
			mSearchView = (M42SearchView) searchItem.getActionView();
			mSearchView.setQueryHint(getString(R.string.hint_search_group));
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setOnCloseListener(this);

			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(!mIsLoadingGroups);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.createGroup:
				showCreateGroupDialog();
				handled = true;
				break;
			case R.id.refresh:
				loadGroups();
				handled = true;
				break;
			default:
				handled = false;
		}

		return handled;
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		mListAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		boolean handled;
		// The list is filtered while the search is open or the text is non-empty; an empty query
		// on a collapsed view returns false.
		if (mSearchView.isExpanded() || !TextUtils.isEmpty(newText)) {
			if(mListAdapter != null) {
				mListAdapter.getFilter().filter(newText);
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onClose() {
		// Closing the search brings back the unfiltered list.
		mListAdapter.clearFilter();
		return true;
	}

	@Override
	public void onRefresh() {
		loadGroups();
	}

	/**
	 * Cancel leaves the screen without saving and without setting a result code.
	 */
	@OnClick(R.id.cancel)
	public void cancelGroupAssignement() {
		mActivity.finish();
	}

	@OnClick(R.id.save)
	public void saveGroupAssignement() {
		// Saving needs both assignment mode and at least one change; otherwise the click is
		// ignored.
		if (mIsInGroupAssignmentMode && mIsDirty) {
			assignGroupsToMindmap();
		}
	}

	public void updateNoNetworkDisplay(boolean show) {
		mNoNetworkView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@OnClick(R.id.emptyCreate)
	protected void showCreateGroupDialog() {
		CreateGroupDialog createGroupDialog = new CreateGroupDialog();
		createGroupDialog.setCreateGroupDialogListener(
				new CreateGroupDialog.CreateGroupDialogListener() {

					@Override
					public void onCreateGroupDialogPositiveClick(
							DialogFragment dialog, String groupName) {

						createGroup(groupName);
					}

					@Override
					public void onCreateGroupDialogNegativeClick(
							DialogFragment dialog) {
						dialog.dismiss();
					}
				});

		FragmentManager fragmentManager = getActivity().getFragmentManager();
		createGroupDialog.show(fragmentManager, "CreateGroupDialog");
	}

	@OnClick(R.id.noNetworkRefresh)
	protected void onNoNetworkRefreshClicked() {
		loadGroups();
	}

	private void showRenameGroupDialog(final M42MindmapGroup selectedGroup) {
		RenameGroupDialog renameGroupDialog = new RenameGroupDialog();
		renameGroupDialog.configure(selectedGroup);
		renameGroupDialog.setRenameGroupDialogListener(
				new RenameGroupDialog.RenameGroupDialogListener() {

					@Override
					public void onRenameGroupDialogPositiveClick(
							DialogFragment dialog, M42MindmapGroup group,
							String newName) {
						renameGroup(group, newName);
					}

					@Override
					public void onRenameGroupDialogNegativeClick(
							DialogFragment dialog) {
						dialog.dismiss();
					}
				});

		FragmentManager fragmentManager = getActivity().getFragmentManager();
		renameGroupDialog.show(fragmentManager, "RenameGroupDialog");
	}

	private void displayMindmapGroup(M42MindmapGroup group) {
		if(mOnGroupListener != null) {
			mOnGroupListener.onGroupSelectedEvent(group);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
							long id) {

		// position is actually the position inside the adapter,
		// which is different from the position in the original list
		// because of filtering

		if (mActionMode == null) {
			// Without an action mode, a tap either toggles assignment (assignment mode) or reports
			// the group to the listener; with one, it changes the selection instead.
			M42MindmapGroup group = mListAdapter.getItem(position);

			if (mIsInGroupAssignmentMode) {
				mIsDirty = true;
				mSaveView.setEnabled(true);
				// Comparing membership on entry with the new state lets the row show the count the
				// group will have once the assignment is saved.
				boolean wasAssigned = mAssignedGroupsIdsOriginal.contains(group.id);
				boolean isAssigned = toggleGroupAssignment(group);

				CheckBox check = (CheckBox) itemView.findViewById(R.id.check);
				check.setChecked(isAssigned);

				TextView mindmapCount = (TextView) itemView.findViewById(
						R.id.mindmapCount);

				// Example: a group with mindmapCount 3 that was not assigned shows 4 once checked,
				// and 3 again when unchecked; an originally assigned group that is unchecked shows
				// 2.
				int count = group.mindmapCount;
				if(wasAssigned && !isAssigned) {
					count--;
				} else if (!wasAssigned && isAssigned) {
					count++;
				}
				SpannableString content = UiUtils
						.getSpannableStringMindmapCount(
								mActivity,
								count,
								mColorSpan);
				mindmapCount.setText(content);

				TextView name = (TextView) itemView.findViewById(R.id.name);
				// The name's styling depends on whether the adjusted count is zero.
				UiUtils.styleTextViewAsTag(mActivity, name, count == 0);
			} else {
				displayMindmapGroup(group);
			}
		} else {
			onListItemCheck(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
								   View view, int position, long id) {

		// A long click always toggles the row's selection, whether or not an action mode is
		// running, and consumes the event.
		onListItemCheck(position);

		return true;
	}

	/**
	 * Starts the action mode on the first selection and finishes it when the count drops back to
	 * zero. While the mode is active, its title shows the count, and invalidate reruns
	 * onPrepareActionMode so that rename appears only for a single selection.
	 */
	private void onListItemCheck(int position) {
		mListAdapter.toggleSelection(position);
		int checkedCount = mListAdapter.getSelectedCount();

		if (checkedCount > 0 && mActionMode == null) {
			mActionMode = mActivity.startActionMode(new ActionModeCallback());
		} else if (checkedCount == 0 && mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}

		if (mActionMode != null) {
			mActionMode.setTitle(String.valueOf(checkedCount));
			UiUtils.customizeActionBarMode(getActivity());
			mActionMode.invalidate();
		}
	}

	public class ActionModeCallback implements ActionMode.Callback {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.group_list_contextual, menu);

			menu.findItem(R.id.deleteGroup)
					.setIcon(new IconDrawable(mActivity,
											  Iconify.IconValue.fa_trash_o)
					.colorRes(R.color.actionbar_item).actionBarSize());
			menu.findItem(R.id.renameGroup)
					.setIcon(new IconDrawable(mActivity,
											  Iconify.IconValue.fa_pencil_square_o)
					.colorRes(R.color.actionbar_item)
					.actionBarSize());
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int selectedCount = mListAdapter.getSelectedCount();

			// Rename works on exactly one group, so it is hidden when two or more are selected.
			menu.findItem(R.id.renameGroup).setVisible(selectedCount == 1);

			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled;
			SparseBooleanArray selected = mListAdapter.getSelectedIds();
			// mSelectedCount is shared with deleteGroup, which counts it down to tell when the
			// batch is done.
			mSelectedCount = selected.size();

			switch (item.getItemId()) {
				case R.id.deleteGroup: {
					// Collect the groups first: deleting changes the list and the selected count
					List<M42MindmapGroup> selectedGroups = new ArrayList<M42MindmapGroup>();
					for (int i = 0; i < mSelectedCount; i++) {
						if (selected.valueAt(i)) {
							// Each key is the adapter position of a selected row.
							selectedGroups.add(mListAdapter.getItem(selected.keyAt(i)));
						}
					}
					for (M42MindmapGroup selectedGroup : selectedGroups) {
						deleteGroup(selectedGroup);
					}
					handled = true;
					break;
				}
				case R.id.renameGroup: {
					if (mSelectedCount == 1) {
						M42MindmapGroup selectedGroup = mListAdapter.getItem(
								selected.keyAt(0));
						showRenameGroupDialog(selectedGroup);
						handled = true;
					} else {
						Log.e(TAG, String.format(
								"Rename group with selected count %d... "
								+ "That's just wrong", mSelectedCount));
						handled = false;
					}
					break;
				}
				default: {
					handled = false;
				}
			}

			return handled;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends; it clears the adapter's selection and lets the next
			// selection start a new mode.
			mListAdapter.removeSelection();
			mActionMode = null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

		// Swipe-to-refresh is enabled only at the very top of the list: the first item is visible
		// and its top edge is not scrolled above the list. An empty list counts as the top.
		int topRowVerticalPosition =
				(view == null || view.getChildCount() ==0) ?
				0 : view.getChildAt(0).getTop();

		mSwipeLayout.setEnabled(
				firstVisibleItem == 0 && topRowVerticalPosition >= 0);
	}

	/**
	 * Show or hide content between a list and a spinner
	 *
	 * @param isLoading if content should be displayed as a list or a
	 *                  loading view
	 */
	public void toggleLoading(boolean isLoading) {
		// Skipped once onDetach has cleared mActivity, so replies that arrive after detaching do
		// not touch the views.
		if (mActivity != null) {
			if (isLoading) {
				// The empty view is hidden only when loading starts; displayGroups decides whether
				// to show it again.
				mEmptyView.setVisibility(View.GONE);
			}
			mIsLoadingGroups = isLoading;
			mSwipeLayout.setRefreshing(isLoading);
			// Rebuilds the options menu, which onCreateOptionsMenu leaves empty while loading.
			mActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * Close the search field
	 */
	public void clearSearch() {
		// Does nothing unless the search view is open; it must first have been created by
		// onCreateOptionsMenu.
		if (mSearchView.isExpanded()) {
			mSearchView.onActionViewCollapsed();
			mSearchView.setIconified(true);
		}
	}

	/**
	 * The results come back later through the busGroups subscription into displayGroups, not from
	 * this call.
	 */
	public void loadGroups() {
		Log.i(TAG, "Loading groups");
		updateNoNetworkDisplay(false);
		toggleLoading(true);
		// The header progress bar stays visible until a result that is not local reaches
		// displayGroups.
		mHeaderBarUpdater.toggleHeaderProgressBarVisibility(true);
		mEmptyView.setVisibility(View.GONE);

		mRepo.requestGroups();
	}

	/**
	 * Display the groups received from the repository
	 */
	final void displayGroups(RepoData<List<M42MindmapGroup>> results) {

		if (mIsInGroupAssignmentMode && !results.isLocal()) {
			// Only local data is used when assigning groups
			mHeaderBarUpdater.toggleHeaderProgressBarVisibility(false);
			return;
		}

		// Loading ends for any accepted result, local or from the server, even a failed one.
		toggleLoading(false);

		// Server response finished, hide the loading bar
		if (!results.isLocal()) {
			mHeaderBarUpdater.toggleHeaderProgressBarVisibility(false);
		}

		// A failed result leaves the current list and the empty view as they were.
		if (results.isFailed()) {
			return;
		}

		// The adapter gets the new list and its filter is cleared, so earlier search text no
		// longer narrows what is shown.
		mGroupsOriginal = results.value;
		mListAdapter.setObjects(mGroupsOriginal);
		mListAdapter.clearFilter();
		mEmptyView.setVisibility(mGroupsOriginal.isEmpty() ? View.VISIBLE : View.GONE);

		if (mIsInGroupAssignmentMode) {
			// Assignment marks are rebuilt against the new list.
			mListAdapter.initializeAssignedGroup();
		}

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the group locally right after handing the request to the repository, without waiting
	 * for its reply; the listener only logs a failure.
	 */
	private void deleteGroup(final M42MindmapGroup group) {
		Log.i(TAG, "deleting group " + group.toString());
		toggleLoading(true);

		M42MindmapGroupDeleteRequest request = new M42MindmapGroupDeleteRequest(mActivity, group.id);
		mRepo.deleteGroup(request, new M42HttpRequestListener<Boolean>() {

			@Override
			public void onHttpRequestSuccess(Boolean result) {
			}

			@Override
			public boolean onHttpRequestFailure(Throwable cause, String error) {
				Log.e(TAG, "Could not delete group: " + error, cause);
				return false;
			}
		});

		Log.i(TAG, String.format("Group %s successfully deleted", group.name));

		// Position inside the adapter != Position inside the original list if the adapter is filtered
		int index = mGroupsOriginal.indexOf(group);
		mGroupsOriginal.remove(index);
		if (mIsInGroupAssignmentMode) {
			mAssignedGroupsIds.remove(group.id);
			mListAdapter.initializeAssignedGroup();
		}

		mListAdapter.notifyDataSetChanged();
		// Each call counts one deletion. When the count reaches zero, the last selected group has
		// been handled, so the toast is shown, loading ends and the action mode closes. Example:
		// with 2 selected, the count is 1 after the first call and 0 after the second.
		mSelectedCount--;
		if(mSelectedCount <= 0) {
			mSelectedCount = 0;
			Toast.makeText(mActivity, R.string.info_group_deleted,
						   Toast.LENGTH_SHORT).show();

			mIsDirty = true;
			toggleLoading(false);
			mActionMode.finish();
		}
	}

	/**
	 * Rename a mindmap group on the server
	 *
	 * @param newGroupName the new name
	 */
	private void renameGroup(final M42MindmapGroup selectedGroup,
							 final String newGroupName) {
		toggleLoading(true);
		M42RepoManager repo = M42Application.getInstance().repo;
		M42MindmapGroupRenameRequest request = new M42MindmapGroupRenameRequest(
				mActivity, selectedGroup, newGroupName);
		// On success the Boolean decides: false logs the failure and leaves the action mode open,
		// true closes it and marks the screen dirty. Loading ends on every path.
		repo.renameGroup(request, new M42HttpRequestListener<Boolean>() {
			@Override public void onHttpRequestSuccess(Boolean result) {
				toggleLoading(false);
				mListAdapter.removeSelection();

				// Server failed to rename the group
				if (!result) {
					Log.e(TAG, "Failed to rename group");
					return;
				}

				Log.i(TAG, "Rename group ok");
				mActionMode.finish();
				mIsDirty = true;
				mListAdapter.removeSelection();
			}

			@Override public boolean onHttpRequestFailure(Throwable cause, String error) {
				Log.e(TAG, "Could not rename group: " + error, cause);
				toggleLoading(false);
				return false;
			}
		});
	}

	/**
	 * Create a new mindmap group on the server
	 *
	 * @param groupName name of the new group to create
	 */
	private void createGroup(final String groupName) {
		toggleLoading(true);

		final M42MindmapGroup group = new M42MindmapGroup();
		group.initialize(groupName);
		M42MindmapGroupCreateRequest request = new M42MindmapGroupCreateRequest(
				mActivity, group);
		mRepo.createGroup(request, new M42HttpRequestListener<String>() {

			@Override
			public void onHttpRequestSuccess(String result) {

				// The server's reply is the new group's id, stored on the local object before the
				// object is added to the list.
				group.id = result;

				mGroupsOriginal.add(group);
				mListAdapter.notifyDataSetChanged();

				mIsDirty = true;

				toggleLoading(false);
				// After the local add, the groups are requested again from the repository.
				loadGroups();
			}

			@Override
			public boolean onHttpRequestFailure(Throwable cause, String error) {
				Log.e(TAG, "Could not create group: " + error, cause);
				toggleLoading(false);

				Toast.makeText(mActivity, R.string.please_refresh,
							   Toast.LENGTH_LONG).show();

				return true;
			}
		});
	}

	/**
	 * Assign a list of mindmap groups to a single mindmap
	 */
	private void assignGroupsToMindmap() {
		// The request sends the whole working set of ids, not just the changes from the original.
		M42MindmapGroupAssignRequest request =
				new M42MindmapGroupAssignRequest(mActivity, mMindmapId,
												 mAssignedGroupsIds);
		toggleLoading(true);
		mRepo.assignGroupsToMindmap(request, new M42HttpRequestListener<Boolean>() {
			@Override
			public void onHttpRequestSuccess(Boolean result) {
				// The screen may have been left before the answer came.
				if (mActivity == null) {
					return;
				}
				// A false result means the server did not save the groups.
				if (!result) {
					onHttpRequestFailure(null, null);
					return;
				}
				// RESULT_OK tells the calling activity that the assignment was saved before this
				// screen closes.
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}

			@Override
			public boolean onHttpRequestFailure(Throwable cause, String error) {
				if (mActivity == null) {
					return false;
				}
				toggleLoading(false);
				Toast.makeText(mActivity, R.string.error_no_network,
							   Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	/**
	 * Removes the id if it is present and adds it otherwise, then returns whether the group is
	 * assigned afterwards; mAssignedGroupsIds must exist, so mindmap groups must have been set.
	 */
	private boolean toggleGroupAssignment(M42MindmapGroup group) {
		boolean ret;
		if (mAssignedGroupsIds.contains(group.id)) {
			mAssignedGroupsIds.remove(group.id);
			ret = false;
		} else {
			mAssignedGroupsIds.add(group.id);
			ret = true;
		}
		return ret;
	}

	/**
	 * Set needed data for this mindmap
	 */
	public void setMindmapData(String mindmapId, String title,
							   ArrayList<String> mindmapGroups) {
		// Must run before onActivityCreated; a null or empty id leaves the fragment in plain list
		// mode.
		mMindmapId = mindmapId;
		mMindmapGroups = mindmapGroups;
		mTitleText = title;
		mIsInGroupAssignmentMode = !TextUtils.isEmpty(mMindmapId);
	}

	/**
	 * Uses the adapter, so it is valid only after onActivityCreated; the rows are redrawn after
	 * the new sort method is set.
	 */
	public void applySortMethod(int sortMethod) {
		mSortMethod = sortMethod;
		mListAdapter.setSortMethod(mSortMethod);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Without a listener, taps outside assignment mode do nothing.
	 */
	public void setOnGroupFragmentListener(OnGroupFragmentListener onGroupListener) {
		mOnGroupListener = onGroupListener;
	}
}

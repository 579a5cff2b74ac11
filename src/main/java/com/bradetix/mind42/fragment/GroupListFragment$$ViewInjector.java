/*
 * Binds GroupListFragment's layout views to its fields and click handlers, and releases them
 * again. inject looks up each view by id through the Finder, casts the typed ones to their field
 * type, and wraps the save, cancel, empty-create and no-network-refresh clicks in
 * DebouncingOnClickListener so each calls the fragment method of the same binding. reset nulls the
 * eight view fields but leaves the click listeners on the views.
 */
package com.bradetix.mind42.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradetix.mind42.R;

public class GroupListFragment$$ViewInjector<T extends GroupListFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup uses findRequiredView, and the description string names the field or method being
   * bound, so a missing view yields an error that says which binding failed.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerTitle, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.headerTitle, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.swipeLayout, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.swipeLayout, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
    // mEmptyView and the other plain View fields need no cast, so the found view is assigned as
    // is.
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.saveCancel, "field 'mSaveCancelLayout'");
    target.mSaveCancelLayout = view;
    view = finder.findRequiredView(source, R.id.save, "field 'mSaveView' and method 'saveGroupAssignement'");
    target.mSaveView = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view) {
          target.saveGroupAssignement();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel, "field 'mCancelView' and method 'cancelGroupAssignement'");
    target.mCancelView = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view) {
          target.cancelGroupAssignement();
        }
      });
    view = finder.findRequiredView(source, R.id.noNetwork, "field 'mNoNetworkView'");
    target.mNoNetworkView = view;
    // emptyCreate and noNetworkRefresh are bound only for clicks; the fragment keeps no field for
    // them, so reset has nothing to clear for these two.
    view = finder.findRequiredView(source, R.id.emptyCreate, "method 'showCreateGroupDialog'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view) {
          target.showCreateGroupDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.noNetworkRefresh, "method 'onNoNetworkRefreshClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view) {
          target.onNoNetworkRefreshClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mTitle = null;
    target.mSwipeLayout = null;
    target.mList = null;
    target.mEmptyView = null;
    target.mSaveCancelLayout = null;
    target.mSaveView = null;
    target.mCancelView = null;
    target.mNoNetworkView = null;
  }
}

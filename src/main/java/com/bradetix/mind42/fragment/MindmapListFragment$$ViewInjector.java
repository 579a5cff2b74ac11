/*
 * Binds the views of an inflated MindmapListFragment layout to that fragment's fields and wires
 * two click handlers. Butter Knife's Finder looks up each view by id. inject fills the swipe
 * layout, list, grid, empty and no-network views, then attaches listeners that call
 * showCreateMindmapDialog and onNoNetworkRefreshClicked. reset sets the five view fields back to
 * null.
 */
package com.bradetix.mind42.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradetix.mind42.R;

public class MindmapListFragment$$ViewInjector<T extends com.bradetix.mind42.fragment.MindmapListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent, so every one of
    // these ids must exist in the layout. castView converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.swipeLayout, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.swipeLayout, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.list, "field 'mList'");
    target.mList = finder.castView(view, R.id.list, "field 'mList'");
    view = finder.findRequiredView(source, R.id.grid, "field 'mGrid'");
    target.mGrid = finder.castView(view, R.id.grid, "field 'mGrid'");
    // The empty and no-network fields are plain View, so the found view is stored without a cast.
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.noNetwork, "field 'mNoNetworkView'");
    target.mNoNetworkView = view;
    view = finder.findRequiredView(source, R.id.emptyCreate, "method 'showCreateMindmapDialog'");
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap opens the dialog
    // once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showCreateMindmapDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.noNetworkRefresh, "method 'onNoNetworkRefreshClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNoNetworkRefreshClicked();
        }
      });
  }

  /**
   * Only the five view fields are cleared; the click listeners stay attached to their views.
   */
  @Override public void reset(T target) {
    target.mSwipeLayout = null;
    target.mList = null;
    target.mGrid = null;
    target.mEmptyView = null;
    target.mNoNetworkView = null;
  }
}

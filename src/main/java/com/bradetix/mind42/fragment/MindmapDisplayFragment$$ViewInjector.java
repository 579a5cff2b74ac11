/*
 * Binds the five views of the mindmap display layout to the fragment's fields, and clears them
 * again. inject looks up each id in the source through the ButterKnife Finder, which fails when a
 * required view is missing, and casts the view to the field's type. reset nulls the same five
 * fields so the fragment keeps no reference to views that were torn down.
 */
package com.bradetix.mind42.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradetix.mind42.R;
import com.bradetix.mind42.rendering.MindmapSurfaceView;
import com.bradetix.mind42.view.RelativeLayoutBackPressed;

public class MindmapDisplayFragment$$ViewInjector<T extends MindmapDisplayFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mainLayout, "field 'mMainLayout'");
    target.mMainLayout = finder.castView(view, R.id.mainLayout, "field 'mMainLayout'");
    view = finder.findRequiredView(source, R.id.mindmapDisplay, "field 'mMindmapView'");
    target.mMindmapView = finder.castView(view, R.id.mindmapDisplay, "field 'mMindmapView'");
    view = finder.findRequiredView(source, R.id.overlay, "field 'mOverlayView'");
    target.mOverlayView = finder.castView(view, R.id.overlay, "field 'mOverlayView'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingDisplay'");
    // No cast is needed because mLoadingDisplay is declared as a plain View.
    target.mLoadingDisplay = view;
    view = finder.findRequiredView(source, R.id.syncStatus, "field 'mSyncStatus'");
    target.mSyncStatus = finder.castView(view, R.id.syncStatus, "field 'mSyncStatus'");
  }

  /**
   * Clears the fields that inject set; after this they are null until the next inject.
   */
  @Override public void reset(T target) {
    target.mMainLayout = null;
    target.mMindmapView = null;
    target.mOverlayView = null;
    target.mLoadingDisplay = null;
    target.mSyncStatus = null;
  }
}

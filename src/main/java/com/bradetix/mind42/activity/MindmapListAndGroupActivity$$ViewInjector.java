/*
 * Binds MindmapListAndGroupActivity's pager and header bar to their layout views by id, and reset
 * sets both fields back to null.
 */
package com.bradetix.mind42.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.bradetix.mind42.R;
import com.bradetix.mind42.view.HeaderBarLayout;

public class MindmapListAndGroupActivity$$ViewInjector<T extends com.bradetix.mind42.activity.MindmapListAndGroupActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the field in its message, if the id is missing from the
    // source. castView then converts the view to the field's type.
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.header_menu_layout, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.header_menu_layout, "field 'mHeader'");
  }

  @Override public void reset(T target) {
    target.mPager = null;
    target.mHeader = null;
  }
}

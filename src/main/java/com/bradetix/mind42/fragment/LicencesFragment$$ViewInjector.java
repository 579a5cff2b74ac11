/*
 * Binds the licence list into a LicencesFragment: inject looks up R.id.listView in the source,
 * failing if it is absent, and stores it in mListView, while reset clears that field again.
 */
package com.bradetix.mind42.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.bradetix.mind42.R;

public class LicencesFragment$$ViewInjector<T extends com.bradetix.mind42.fragment.LicencesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
  }

  @Override public void reset(T target) {
    target.mListView = null;
  }
}

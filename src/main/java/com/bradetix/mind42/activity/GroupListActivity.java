/*
 * Shows a single group-list fragment as the window's content and hands it one mindmap's id, name
 * and group list from the launching intent. Header sort choices go to that fragment, and the other
 * header callbacks do nothing here.
 */
package com.bradetix.mind42.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bradetix.mind42.R;
import com.bradetix.mind42.fragment.GroupListFragment;
import com.bradetix.mind42.view.HeaderBarLayout;

import java.util.ArrayList;

public class GroupListActivity extends FragmentActivity
				implements HeaderBarLayout.OnHeaderBarChangeListener, HeaderBarLayout.OnHeaderBarUpdater {

	private static final String FRAGMENT_TAG = "groupListFragment";
	
	private GroupListFragment mGroupListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment restored under this tag already holds its data, so a new one is built and
		// added only when none is found. This avoids stacking a second copy after recreation.
		mGroupListFragment = (GroupListFragment) 
				fragmentManager.findFragmentByTag(FRAGMENT_TAG);

		if (mGroupListFragment == null) {
			mGroupListFragment = new GroupListFragment();
			
			Bundle extras = getIntent().getExtras();
			// When the intent carries no name, the title falls back to the my_groups string.
			String name = extras.getString("mindmapName", getString(R.string.my_groups));
			String id = extras.getString("mindmapId");
			ArrayList<String> mindmapGroups = extras.getStringArrayList("mindmapGroups");
			
			mGroupListFragment.setMindmapData(id, name, mindmapGroups);
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.content, mGroupListFragment, FRAGMENT_TAG).commit();
		}
	}
	
	@Override
	public void onMindmapsClicked() { }
	
	@Override
	public void onGroupsClicked() { }

	@Override
	public void onFilterClicked(int filterChoice) {
		// The fragment field is always set in onCreate, either restored or new, before any header
		// click can arrive.
		mGroupListFragment.applySortMethod(filterChoice);
	}

	@Override
	public void setHeaderBarTitle(String pageTitle) { }
	
	@Override
	public void toggleHeaderProgressBarVisibility(boolean visible) { }

}

/*
 * Runs a two-page pager with a mindmap list and a group list, under a header bar that switches
 * tabs, shows the title and picks the sort order. Header clicks, fragment events and page changes
 * all pass through this activity. Picking a group filters the mindmap list and moves to it. Asking
 * to assign a mindmap's groups loads that mindmap into the group page and moves there. Each page
 * change redraws the header and clears the other page's search. The options menu opens settings,
 * about, or an email chooser.
 */
package com.bradetix.mind42.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.fragment.GroupListFragment;
import com.bradetix.mind42.fragment.MindmapListFragment;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapFilterCategory;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.utils.SystemUtils;
import com.bradetix.mind42.view.HeaderBarLayout;

public class MindmapListAndGroupActivity extends FragmentActivity 
				implements HeaderBarLayout.OnHeaderBarChangeListener, HeaderBarLayout.OnHeaderBarUpdater,
				MindmapListFragment.OnMindmapListListener, GroupListFragment.OnGroupFragmentListener {

	/**
	 * Page positions in the pager. They also pick the header state in updateHeader and form the
	 * index part of the fragment tags.
	 */
	private  static final int TAB_MINDMAPS	= 0;
	private  static final int TAB_GROUPS	= 1;
	
	/**
	 * This must match the cases in getItem, because any other position gets a null fragment.
	 */
	private static final int NUM_TABS = 2;
	
	@InjectView(R.id.pager)
	ViewPager mPager;
	
	TabsAdapter mTabsAdapter;

	@InjectView(R.id.header_menu_layout)
	HeaderBarLayout mHeader;
	
	private MindmapListFragment mMindmapFragment;
	private GroupListFragment mGroupFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mindmap_list_and_group);
		// Injection needs the inflated layout, so it must follow setContentView. mPager and
		// mHeader are null before this call.
		ButterKnife.inject(this);

		mTabsAdapter = new TabsAdapter(this);
		mPager.setAdapter(mTabsAdapter);
		// The adapter also listens for page changes, so every switch passes through
		// onPageSelected.
		mPager.setOnPageChangeListener(mTabsAdapter);
		
		mHeader.setHeaderBarListener(this);				
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Turns the mindmaps button on at every start, whichever page is showing.
		mHeader.toggleMindmapsButtonEnabled(true);
	}
	
	/**
	 * Add actions to the ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mindmap_list_activity, menu);

		menu.findItem(R.id.settings).setIcon(
						new IconDrawable(this, Iconify.IconValue.fa_sliders)
											.colorRes(R.color.actionbar_item)
											.actionBarSize());
		return true;
	}
	
	/**
	 * Catch actions event passed from the ActionBar.
	 *
	 * @param item The selected item from the ActionBar
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// The superclass handles the item first. Only items it leaves unhandled reach this switch,
		// and unknown ids return false.
		if (!super.onOptionsItemSelected(item)) {	
			switch (item.getItemId()) {	
				case R.id.settings:
					displaySettings();
					consumed = true;
					break;
				case R.id.contactUs:
					displayContactUs();
					consumed = true;
					break;
				case R.id.about:
					displayAbout();
					consumed = true;
					break;
			}
		}

		return consumed;
	}
	
	/**
	 * Callback functions for the ActionBar's item listener.
	 */
	private void displaySettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void displayAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	private void displayContactUs() {
		String subject = "NeuronalMind42 App - v";
		// The version string is added to the subject, so version 1.2 gives a subject ending in
		// "v1.2".
		subject += SystemUtils.getAppVersion(this);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {M42Constants.EMAIL_RECIPIENT_CONTACT});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		try {			
			// If no app can take the send intent, a short toast says so instead of the chooser
			// opening.
			startActivity(Intent.createChooser(intent, getString(R.string.contact_nm_team)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
	/**
	 * Sets the group id and title on the mindmap fragment before updateHeader reads headerTitle.
	 * It then filters and moves to the mindmaps page. The header is refreshed here directly so it
	 * shows the new title even when that page is already the current one.
	 */
	public void displayMindmapsForGroup(String groupId, String groupName) {
		MindmapListFragment mindmapFragment = getMindmapFragment();
		mindmapFragment.mindmapGroupId 	= groupId;
		mindmapFragment.headerTitle		= groupName;

		updateHeader(TAB_MINDMAPS);
		mindmapFragment.filterFromMindmapGroup(groupId);
		displayMindmaps();	
	}
	
	private void displayMindmaps() {
		mPager.setCurrentItem(TAB_MINDMAPS, true);
	}
	
	private void displayGroups() {
		mPager.setCurrentItem(TAB_GROUPS, true);
	}

	/**
	 * Sets the header for a page. The mindmaps page shows its fragment's title and sort choice.
	 * The groups page turns off the mindmaps button, uses the fixed my_groups title and disables
	 * filters, with name as the sort.
	 */
	private void updateHeader(int currentTab) {
		switch (currentTab) {
			case TAB_MINDMAPS:
				MindmapListFragment mindmapFragment = getMindmapFragment();		
				mHeader.toggleMindmapsButtonEnabled(true);
				mHeader.setTitleText(mindmapFragment.headerTitle);
				mHeader.setSelectedFilter(mindmapFragment.mSortMethod);
				break;
			case TAB_GROUPS:
				mHeader.toggleMindmapsButtonEnabled(false);
				mHeader.setTitleText(getString(R.string.my_groups));
				mHeader.setEnableFilters(false, M42Constants.SORT_BY_NAME);
				break;
		}
	}
	
	@Override
	public void onMindmapsClicked() {
		// The mindmaps button resets the list to the all-mindmaps category before the page
		// switches.
		getMindmapFragment().filterFromCategory(M42MindmapFilterCategory.ALL_MINDMAPS);
		displayMindmaps();	
	}
	
	@Override
	public void onGroupsClicked() {
		displayGroups();
	}

	@Override
	public void onFilterClicked(int filterChoice) {
		// A sort choice goes to whichever page is current.
		switch (mPager.getCurrentItem()) {
			case TAB_MINDMAPS:
				MindmapListFragment mindmapFragment = getMindmapFragment();
				mindmapFragment.applySortMethod(filterChoice);
				break;
			case TAB_GROUPS:
				GroupListFragment groupFragment = getGroupsFragment();
				groupFragment.applySortMethod(filterChoice);
				break;
		}
	}

	@Override
	public void onMindmapGroupAssignementEvent(M42Mindmap mindmap) {
		GroupListFragment groupFragment = getGroupsFragment();
		// Loads the chosen mindmap's id, name and groups into the group page before switching, so
		// that page opens showing the mindmap's data.
		groupFragment.setMindmapData(mindmap.id, mindmap.name, mindmap.mindmapGroups);
		displayGroups();
	}
	
	@Override
	public void onGroupSelectedEvent(M42MindmapGroup mindmapGroup) {
		displayMindmapsForGroup(mindmapGroup.id, mindmapGroup.name);
	}
	
	@Override
	public void setHeaderBarTitle(String pageTitle) {
		mHeader.setTitleText(pageTitle);
	}
	
	@Override
	public void toggleHeaderProgressBarVisibility(boolean visible) {
		mHeader.toggleProgressBarVisibility(visible);
	}	

	/**
	 * TabsAdapter is in charge of arranging the mindmaps and 
	 * groups fragment within a ViewPager.
	 *
	 */
	public class TabsAdapter extends FragmentPagerAdapter 
					implements ViewPager.OnPageChangeListener {
		
		public TabsAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment is stored under that page's
			// tag. Each new fragment is wired to report its events to this activity.
			Fragment fragment = null;
			
			switch (position) {
				case TAB_MINDMAPS:
					MindmapListFragment mindmapFragment = new MindmapListFragment();
					mindmapFragment.setMindmapListListener(MindmapListAndGroupActivity.this);					
					fragment = mindmapFragment;
					break;
				case TAB_GROUPS:
					GroupListFragment groupFragment = new GroupListFragment();
					groupFragment.setOnGroupFragmentListener(MindmapListAndGroupActivity.this);
					fragment = groupFragment;
					break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_TABS;
		}

		@Override
		public void onPageScrolled(int position,
				float positionOffset, int positionOffsetPixels) { }


		@Override
		public void onPageSelected(int position) {
			switch (position) {
				case TAB_MINDMAPS:
					updateHeader(TAB_MINDMAPS);
					// Leaving the groups page clears its search. The other case clears the mindmap
					// page's search in the same way.
					getGroupsFragment().clearSearch();
					break;
				case TAB_GROUPS:
					updateHeader(TAB_GROUPS);
					getMindmapFragment().clearSearch();
					break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) { }
	}
	
	/**
	 * The lookup is cached once it finds the fragment, and repeated on each call while it is still
	 * null.
	 */
	public MindmapListFragment getMindmapFragment() {
		if (mMindmapFragment == null) {
			mMindmapFragment = (MindmapListFragment) getCurrentPagerFragment(TAB_MINDMAPS);
		}

		return mMindmapFragment;
	}

	public GroupListFragment getGroupsFragment() {
		if (mGroupFragment == null) {
			mGroupFragment = (GroupListFragment) getCurrentPagerFragment(TAB_GROUPS);
		}

		return mGroupFragment;
	}

	public Fragment getCurrentPagerFragment(int index) {

		// Builds the tag FragmentPagerAdapter gives its pages. A pager id of 2131 and index 1
		// gives "android:switcher:2131:1". The result is null until the pager has added that page.
		String fragmentTag = "android:switcher:" + mPager.getId() + ":" + index;
		Fragment fragment = getSupportFragmentManager()
							.findFragmentByTag(fragmentTag);

		return fragment;
	}
	
}

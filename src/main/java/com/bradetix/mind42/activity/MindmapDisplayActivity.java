/*
 * Shows one mindmap in a tagged fragment that is seeded from intent extras: a local flag, the
 * mindmap id and a dirty flag. When the screen closes, it returns RESULT_OK with EXTRA_REFRESH set
 * to the fragment's dirty flag.
 */
package com.bradetix.mind42.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bradetix.mind42.fragment.MindmapDisplayFragment;

public class MindmapDisplayActivity extends FragmentActivity {
	
	public static final String EXTRA_REFRESH = "refresh";
	
	private static final String FRAGMENT_TAG = "mindmapDisplayFragment";
	
	private MindmapDisplayFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		mFragment = (MindmapDisplayFragment) 
				fragmentManager.findFragmentByTag(FRAGMENT_TAG);

		// Intent extras seed only a newly built fragment. A restored fragment keeps its own
		// fields.
		if (mFragment == null) {
			Bundle extras = getIntent().getExtras();
			
			mFragment = new MindmapDisplayFragment();
			mFragment.isLocal 		= extras.getBoolean("isLocal", false);
			mFragment.mindmapId 	= extras.getString("mindmapId");
			// The caller's refreshOnBack flag becomes the starting dirty state. A refresh the
			// caller asks for is therefore reported back even if this screen changes nothing.
			mFragment.isDirty 		= extras.getBoolean("refreshOnBack", false);
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(android.R.id.content, mFragment, FRAGMENT_TAG).commit();
			
		} 
		else {
			// A fragment found after recreation is flagged as already loaded.
			mFragment.isMindmapLoaded = true;
		}
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		// The fragment's dirty flag is read at finish time, so later changes to it are what the
		// caller receives.
		intent.putExtra(EXTRA_REFRESH, mFragment.isDirty);
		setResult(RESULT_OK, intent);
		
		super.finish();
	}
	
}

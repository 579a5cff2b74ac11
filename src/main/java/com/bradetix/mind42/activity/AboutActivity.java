/*
 * Shows the licences fragment as the activity's whole content view, adding it in a single
 * transaction only on the first creation.
 */
package com.bradetix.mind42.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bradetix.mind42.fragment.LicencesFragment;

/**
 * The about screen: the licences of the libraries the app uses.
 */
public class AboutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment manager restores the fragment after a configuration change.
		if (savedInstanceState == null) {
			// Adding it on every creation would put a second copy on top of the one the manager
			// restores.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new LicencesFragment())
					.commit();
		}
	}
}

package com.elvotia.catalogair;

import android.app.Activity;
import android.os.Bundle;

import com.elvotia.catalogair.fragments.PreferencesFragment;

/**
 * Settings screen: hosts the platform PreferencesFragment, which starts the folder browser itself
 * and so gets its result directly.
 */
public class PreferencesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a re-creation the fragment manager restores the fragment by itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment(), PreferencesFragment.TAG).commit();
		}
	}
}

/*
 * Shows the contact detail fragment on its own screen, loading the contact id, search pattern and
 * position passed in the intent. A missing contact id becomes -1, and a missing or negative
 * position becomes 0. Back plays a slide animation that mirrors the one used when this screen was
 * opened.
 */
package com.elvotia.catalogair;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.elvotia.catalogair.fragments.ContactDetailFragment;

public class ContactDetailActivity extends ActionBarActivity {
	private static final String TAG = ContactDetailActivity.class.getSimpleName();
	
	private ContactDetailFragment contactDetailFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail_activity);
		
		long contactId = getIntent().getLongExtra(ContactListActivity.CONTACT_ID, -1);
		String searchPattern = getIntent().getStringExtra("searchPattern");
		int position = getIntent().getIntExtra("position", -1);
		if(position < 0) {
			position = 0;
		}
		
		contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.contactDetailFragment);
		contactDetailFragment.loadContact(contactId, searchPattern, position);
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}

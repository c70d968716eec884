/*
 * Hosts the contact list and, on layouts that include one, the detail fragment, and receives the
 * list's selection callbacks. In select mode the chosen contact id is returned to the caller as an
 * activity result. Otherwise the contact opens in the detail fragment when it is present, or in
 * ContactDetailActivity when it is not. clearSelection and updateContactList act only when the
 * detail fragment exists.
 */
package com.elvotia.catalogair;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.elvotia.catalogair.fragments.ContactDetailFragment;
import com.elvotia.catalogair.fragments.ContactListFragment;
import com.elvotia.catalogair.utils.StringUtils;

public class ContactListActivity extends ActionBarActivity implements OnContactSelectedListener {
	private static final String TAG = ContactListActivity.class.getSimpleName();
	public static final String SELECT_MODE = "selectMode";
	public static final String CONTACT_ID = "contactId";
	
	public boolean isSelectMode = false;
	
	private ContactListFragment contactListFragment;
	private ContactDetailFragment contactDetailFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_activity);
		isSelectMode = getIntent().getBooleanExtra(SELECT_MODE, false);

		contactListFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
		// Null when the layout has no detail pane, in which case a selection launches a separate
		// activity instead.
		contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.contactDetailFragment);
	}

	//start : OnContactSelectedListener methods implementation
	@Override
	public void onContactSelected(long contactId, String searchPattern, int position) {
		if(isSelectMode) {
			Bundle bundle = new Bundle();
			// The caller reads the id back under the CONTACT_ID key.
			bundle.putLong(CONTACT_ID, contactId);
			Intent intent = new Intent();   
			intent.putExtras(bundle);       
			setResult(RESULT_OK, intent);    
			finish();    
		} else {
			if(contactDetailFragment == null) {
				Intent newIntent = new Intent(this, ContactDetailActivity.class);
				newIntent.putExtra(CONTACT_ID, contactId);
				newIntent.putExtra("searchPattern", StringUtils.safe(searchPattern));
				newIntent.putExtra("position", position);
				startActivity(newIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				contactDetailFragment.loadContact(contactId, searchPattern, position);
			}
		}
	}

	@Override
	public void clearSelection() {
		clearDetailFragment();
	}

	@Override
	public void updateContactList(String searchPattern, long newSelectedContactId) {
		if(contactDetailFragment != null) {
			contactDetailFragment.reloadContactList(searchPattern, newSelectedContactId);
		}
	}
	//end : OnContactSelectedListener methods implementation
	
	private void clearDetailFragment() {
		if(contactDetailFragment != null) {
			// Contact id -1 with a null pattern at position 0 is used to empty the detail pane.
			contactDetailFragment.loadContact(-1, null, 0);
		}		
	}
}

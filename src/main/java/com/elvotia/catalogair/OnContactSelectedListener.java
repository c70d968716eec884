package com.elvotia.catalogair;

/**
 * Implemented by the activity hosting the contact list: a tap on a contact and a change of the
 * search pattern are handed on through it.
 */
public interface OnContactSelectedListener {

	void onContactSelected(long contactId, String searchPattern, int position);

	void clearSelection();

	void updateContactList(String searchPattern, long newSelectedContactId);
}

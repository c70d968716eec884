package com.elvotia.catalogair.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.models.Contact;
import com.elvotia.catalogair.utils.StringUtils;

/**
 * Shows one contact: company, name, address, e-mail and phone.
 */
public class ContactDetailFragment extends Fragment {
	private View view = null;
	private TextView company = null;
	private TextView name = null;
	private TextView address = null;
	private TextView email = null;
	private TextView phone = null;

	private long contactId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.contact_detail_fragment, container, false);
		company = view.findViewById(R.id.company);
		name = view.findViewById(R.id.name);
		address = view.findViewById(R.id.address);
		email = view.findViewById(R.id.email);
		phone = view.findViewById(R.id.phone);
		displayContact();
		return view;
	}

	public void loadContact(long contactId, String searchPattern, int position) {
		this.contactId = contactId;
		displayContact();
	}

	public void reloadContactList(String searchPattern, long newSelectedContactId) {
		// The list was filtered again: its first contact is the one shown.
		loadContact(newSelectedContactId, searchPattern, 0);
	}

	private void displayContact() {
		if (view == null) {
			return;
		}
		// An unknown id (-1 included) leaves every field empty.
		Contact contact = ContactDAO.getInstance().getById(contactId);
		if (contact == null) {
			contact = new Contact(-1, null, null, null);
		}
		company.setText(StringUtils.safe(contact.getCompany()));
		name.setText((StringUtils.safe(contact.getFirstName()) + " " + StringUtils.safe(contact.getLastName())).trim());
		address.setText(StringUtils.safe(contact.getAddress()));
		email.setText(StringUtils.safe(contact.getEmail()));
		phone.setText(StringUtils.safe(contact.getPhoneNumber()));
	}
}

package com.elvotia.catalogair.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.catalogair.OnContactSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.ContactListCursorAdapter;
import com.elvotia.catalogair.dao.AbstractDAO;
import com.elvotia.catalogair.dao.ContactDAO;

/**
 * Contact list with a search box; every change of the pattern reloads the list and tells the
 * hosting activity (an OnContactSelectedListener) which contact is now first.
 */
public class ContactListFragment extends Fragment {
	private EditText searchPatternEditText = null;
	private ListView listView = null;
	private ContactListCursorAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
		listView = view.findViewById(R.id.listView);
		searchPatternEditText = view.findViewById(R.id.searchPattern);
		searchPatternEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadContacts(s.toString());
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host finds its fragments at the end of its onCreate, so the first list is loaded
		// once that has run.
		loadContacts(searchPatternEditText.getText().toString());
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	public String getSearchPattern() {
		return searchPatternEditText.getText().toString();
	}

	protected void loadContacts(String pattern) {
		Cursor cursor = ContactDAO.getInstance().getFilteredContacts(pattern);
		OnContactSelectedListener listener = (OnContactSelectedListener) getActivity();

		// A new adapter starts without a selection and marks the first contact of the new list.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		adapter = new ContactListCursorAdapter(getActivity(), this, getActivity().getFragmentManager(), listener, cursor);
		listView.setAdapter(adapter);

		if (cursor != null && cursor.moveToFirst()) {
			listener.updateContactList(pattern, cursor.getLong(cursor.getColumnIndex(AbstractDAO.COLUMN_ID)));
		} else {
			listener.clearSelection();
		}
	}
}

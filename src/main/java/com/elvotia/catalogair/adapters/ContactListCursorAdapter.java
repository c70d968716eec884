/*
 * Binds contact rows from a cursor: newView inflates a row with a ViewHolder, and bindView reads
 * the contact at the cursor's row and shows "last, first" with the company. The selected contact's
 * name is highlighted, and when nothing is selected the first contact bound becomes the selection.
 * A click stores the contact id, reports it with the fragment's search pattern and the row's
 * cursor position, then calls notifyDataSetChanged so visible rows rebind and only the new
 * selection stays highlighted.
 */
package com.elvotia.catalogair.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvotia.catalogair.OnContactSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.fragments.ContactListFragment;
import com.elvotia.catalogair.models.Contact;

public class ContactListCursorAdapter extends CursorAdapter implements IAdapter {
    /**
     * -1 until the first bind or click sets a contact id.
     */
    protected long selectedContact = -1;
    protected final LayoutInflater inflater;
    protected final Context context;
    protected final OnContactSelectedListener contactSelectedListener;
    protected final FragmentManager fragmentManager;
    private final ContactListFragment contactListFragment;

    public ContactListCursorAdapter(final Context context, final ContactListFragment contactListFragment, final FragmentManager fragmentManager, final OnContactSelectedListener listener, Cursor c) {
        // The true flag is CursorAdapter's autoRequery argument.
        super(context, c, true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.contactListFragment = contactListFragment;
        this.contactSelectedListener = listener;
        this.fragmentManager = fragmentManager;
    }


    public long getSelectedContact() {
        return selectedContact;
    }

    /**
     * Holds the contact and cursor position of the row's latest binding, so the click handler
     * reads them at click time.
     */
    private class ViewHolder{
        private Contact contact;
        private int position;
        private TextView name;
        private TextView company;

        public ViewHolder(View view){
            if(view != null){
                name = view.findViewById(R.id.name);
                company = view.findViewById(R.id.company);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.contact_list_fragment_item, viewGroup, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        Contact contact = ContactDAO.getInstance().getFromCursor(cursor, false);

        ViewHolder viewHolder = (ViewHolder)view.getTag();
        viewHolder.contact = contact;
        // The position is stored now because the shared cursor is moved to other rows by later
        // binds.
        viewHolder.position = cursor.getPosition();

        // Whichever contact binds first while nothing is selected becomes the selection, and the
        // listener is not told.
        if(selectedContact == -1) {
            selectedContact = contact.getId();
        }
        viewHolder.name.setText(contact.getLastName() + ", " + contact.getFirstName());
        // The highlight is chosen by comparing contact ids, so a recycled view always gets the
        // color of the contact it now shows.
        viewHolder.name.setTextColor(this.context.getResources().getColor(contact.getId() == selectedContact ? R.color.list_item_mark_title_color : R.color.list_item_title_color));
        viewHolder.company.setText(contact.getCompany());


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values come from the tag, which holds the row's latest binding rather than
                // the cursor's current row.
                ViewHolder viewHolder = (ViewHolder)view.getTag();
                long contactId = viewHolder.contact.getId();
                int position = viewHolder.position;

                ((TextView)view.findViewById(R.id.name)).setTextColor(ContactListCursorAdapter.this.context.getResources().getColor(R.color.list_item_mark_title_color));

                selectedContact = contactId;
                contactSelectedListener.onContactSelected(selectedContact, contactListFragment.getSearchPattern(), position);
                // Rebinding the visible rows resets the previously selected row to the normal
                // title color.
                notifyDataSetChanged();
            }
        });


        // Background parity follows the cursor position, for example row 5 is odd.
        if (cursor.getPosition() % 2 != 0) {
            view.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            view.setBackgroundResource(R.drawable.delimiter_background_even);
        }
    }
}

/*
 * Stores contacts, with first and last name, company, address, email and phone, in one SQLite
 * table and returns them as Contact objects or as cursors. Like the other DAOs it is a lazily
 * built singleton that reset can discard, and it relies on AbstractDAO for the db handle, the
 * shared id, uuid, remote-id and last-update columns, and generic queries such as getAllAsCursor.
 * getFilteredContacts runs a LIKE search over every contact column and sorts the result by last
 * name, first name and company.
 */
package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.elvotia.catalogair.helpers.ArrayUtils;
import com.elvotia.catalogair.models.Contact;

import net.sqlcipher.database.SQLiteConstraintException;

public class ContactDAO extends AbstractDAO<Contact> {
	
	// Default order clause
	private static final String DEFAULT_ORDER_CLAUSE = new StringBuilder(ContactDAO.COLUMN_CONTACT_LAST_NAME).append(COLLATE_NOCASE + ASC + AbstractDAO.COLUMN_ARGUMENTS_SEPARATOR)
																						 .append(ContactDAO.COLUMN_CONTACT_FIRST_NAME).append(COLLATE_NOCASE + ASC + AbstractDAO.COLUMN_ARGUMENTS_SEPARATOR)
																						 .append(ContactDAO.COLUMN_CONTACT_COMPANY).append(COLLATE_NOCASE + ASC)
																						 .toString();
	
	// DB table name
	public static final String TABLE_CONTACT = "contact";

	// DB table fields names
	public static final String COLUMN_CONTACT_FIRST_NAME = "first_name";
	public static final String COLUMN_CONTACT_LAST_NAME = "last_name";
	public static final String COLUMN_CONTACT_PHONE_NUMBER = "phone_number";
	public static final String COLUMN_CONTACT_ADDRESS = "address";
	public static final String COLUMN_CONTACT_EMAIL = "email";
	public static final String COLUMN_CONTACT_COMPANY = "company";
	
	
	// Specific table columns 
	public static final String[] SPECIFIC_COLUMNS = new String[] {	COLUMN_CONTACT_FIRST_NAME, 
																	COLUMN_CONTACT_LAST_NAME, 
																	COLUMN_CONTACT_EMAIL, 
																	COLUMN_CONTACT_PHONE_NUMBER, 
																	COLUMN_CONTACT_ADDRESS, 
																	COLUMN_CONTACT_COMPANY};
	
	/**
	 * Shared columns come first, then the contact columns; getFromCursor reads by column name, so
	 * the order here is not relied on.
	 */
	public static final String[] COLUMNS = ArrayUtils.addAll(ABSTRACT_COLUMNS, SPECIFIC_COLUMNS);
	   		
	// SQL create table queries	
	public static final String CREATE_CONTACT_TABLE = CREATE_TABLE 
															   		+ TABLE_CONTACT + SQL_SPACE + 
															   		SQL_BEGIN_SUB_REQUEST +
															   						CREATE_DEFAULT_COLUMNS + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_FIRST_NAME + SQL_TEXT + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_LAST_NAME + SQL_TEXT + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_COMPANY + SQL_TEXT + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_ADDRESS + SQL_TEXT + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_EMAIL + SQL_TEXT + SQL_SEPARATOR + 
															   						COLUMN_CONTACT_PHONE_NUMBER  + SQL_TEXT +
															   			 SQL_END_SUB_REQUEST;
	
	private static final Object lock = new Object();
	
	private static ContactDAO instance = null;
	
	private ContactDAO() {
		super();
	}
	
	/**
	 * The getInstance method.
	 * 
	 * @return the ContactDAO instance
	 */
	public static ContactDAO getInstance() {
		// The unlocked check skips locking once built; the locked recheck stops two racing threads
		// from each creating an instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ContactDAO();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reset the instance.
	 */
	public static void reset() {
		// The next getInstance call after this builds a new instance.
		synchronized (lock) {
			instance = null;
		}
	}

	@Override
	protected String getCreateTableQuery() {
		return CREATE_CONTACT_TABLE;
	}

	/**
	 * The contact's last-update date is written exactly as it already stands, with no new
	 * timestamp. A row that breaks a table constraint is ignored and the contact's id is left
	 * unchanged.
	 */
	@Override
	public void insert(Contact contact) {
		if (contact != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_UUID, contact.getUuid());
			values.put(COLUMN_LAST_UPDATE, contact.getLastUpdateDate());
			values.put(COLUMN_CONTACT_FIRST_NAME, contact.getFirstName());
			values.put(COLUMN_CONTACT_LAST_NAME, contact.getLastName());
			values.put(COLUMN_CONTACT_COMPANY, contact.getCompany());
			values.put(COLUMN_CONTACT_ADDRESS, contact.getAddress());
			values.put(COLUMN_CONTACT_EMAIL, contact.getEmail());
			values.put(COLUMN_CONTACT_PHONE_NUMBER, contact.getPhoneNumber());

			try {
				// The new row id returned by insertOrThrow becomes the contact's id.
				contact.setId(db.insertOrThrow(getTableName(), null, values));
			}
			catch (SQLiteConstraintException ex) {
				// Ignore
			}
		}
	}

	@Override
	protected String getTableName() {
		return TABLE_CONTACT;
	}
	
	@Override
	public Contact getFromCursor (Cursor cursor, boolean closeCursor) {
		
		Contact contact = null;
		
		// The cursor is closed only when a row was read; a cursor already past its end is left
		// open even when closeCursor is true.
		if (cursor != null && !cursor.isAfterLast()) {
			// The four shared columns go through the Contact constructor and the contact fields
			// through setters.
			long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
			String uuid = cursor.getString(cursor.getColumnIndex(COLUMN_UUID));
			String lastUpdateDate = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE));
			String remoteId = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_ID));
			contact = new Contact( id, uuid, remoteId, lastUpdateDate);
			contact.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_FIRST_NAME)));
			contact.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_LAST_NAME)));
			contact.setEmail(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_EMAIL)));
			contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_PHONE_NUMBER)));
			contact.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_ADDRESS)));
			contact.setCompany(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACT_COMPANY)));				
			if (closeCursor) {
				cursor.close();
			}
		}
		return contact;
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public String getDefaultOrderClause() {
		return DEFAULT_ORDER_CLAUSE;
	}
	
	/**
	 * Returns a cursor on the contacts list filtered by its information (first name, last name,
	 * company, adress etc) 
	 * 
	 * @param sampleNamesPattern
	 * @return cursor on the contacts list
	 */
	public Cursor getFilteredContacts( String sampleNamesPattern ){
		Cursor cursor;		
		// A null or empty pattern returns every contact through getAllAsCursor.
		if( TextUtils.isEmpty( sampleNamesPattern ) ) {
			cursor = getAllAsCursor();
		} 
		else {
			// The text is wrapped in the LIKE delimiter on both ends, and sqlEscapeString then
			// quotes it as one SQL literal, so any quotes typed by the user stay inside that
			// literal.
			String namesPattern = DatabaseUtils.sqlEscapeString( AbstractDAO.LIKE_SQL_ARGUMENT_DELIMITER + sampleNamesPattern + AbstractDAO.LIKE_SQL_ARGUMENT_DELIMITER );
	
			StringBuilder stringBuilder = new StringBuilder();
			// Adds one LIKE test per contact column, joined by OR, so a match in any of the six
			// columns keeps the row; the id, uuid, remote id and last-update columns are not
			// searched.
			for (int i = 0 ; i < SPECIFIC_COLUMNS.length ; ++i) {
				if (i > 0) {
					stringBuilder.append(SQL_OR);
				}
				stringBuilder.append(SPECIFIC_COLUMNS[i]).append(" like ").append(namesPattern);
			}
			// Same order as the default clause: last name, then first name, then company, each
			// ascending and ignoring case.
			StringBuilder sortedBy = new StringBuilder();
			sortedBy.append( COLUMN_CONTACT_LAST_NAME ).append( COLLATE_NOCASE + ASC + AbstractDAO.COLUMN_ARGUMENTS_SEPARATOR )
					.append( COLUMN_CONTACT_FIRST_NAME ).append( COLLATE_NOCASE + ASC + AbstractDAO.COLUMN_ARGUMENTS_SEPARATOR )
					.append(COLUMN_CONTACT_COMPANY).append(COLLATE_NOCASE + ASC);
			
			cursor = db.query(TABLE_CONTACT, COLUMNS, stringBuilder.toString(), null, null, null, sortedBy.toString());
		}		
		
		// The cursor is returned open, and the caller must close it.
		return cursor;
	}
}

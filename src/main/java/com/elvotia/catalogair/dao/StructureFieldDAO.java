/*
 * Persists the fields of a structure in the "structure_field" table, each row linked to its parent
 * through the structure's local _id. StructureDAO.insert sets that id on every field and then
 * calls insert here inside its own transaction. StructureDAO.getFromCursor calls getByStructureId,
 * which walks a cursor and builds each field through getFromCursor. Field types are stored as
 * FieldType ordinals, so reading depends on the enum's constant order.
 */
package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.models.StructureField;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

public class StructureFieldDAO {

    public static final String TABLE_NAME = "structure_field";
    public static final String COLUMN_STRUCTURE_FIELD_ID = "_id";
    /**
     * Holds the local _id of the parent row in StructureDAO's table. No foreign key is declared,
     * so StructureDAO.truncate clears this table explicitly.
     */
    public static final String COLUMN_STRUCTURE_FIELD_STRUCTURE_ID = "structure_id";
    public static final String COLUMN_STRUCTURE_FIELD_REMOTE_ID = "remote_id";
    public static final String COLUMN_STRUCTURE_FIELD_SYSTEM_NAME = "system_name";
    public static final String COLUMN_STRUCTURE_FIELD_NAME = "name";
    public static final String COLUMN_STRUCTURE_FIELD_TYPE = "type";
    public static final String COLUMN_STRUCTURE_FIELD_LABEL = "label";
    public static final String COLUMN_STRUCTURE_FIELD_DESCRIPTION = "description";


    public static final String[] COLUMNS = {
            COLUMN_STRUCTURE_FIELD_ID,
            COLUMN_STRUCTURE_FIELD_STRUCTURE_ID,
            COLUMN_STRUCTURE_FIELD_REMOTE_ID,
            COLUMN_STRUCTURE_FIELD_SYSTEM_NAME,
            COLUMN_STRUCTURE_FIELD_NAME,
            COLUMN_STRUCTURE_FIELD_TYPE,
            COLUMN_STRUCTURE_FIELD_LABEL,
            COLUMN_STRUCTURE_FIELD_DESCRIPTION
    };

    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_STRUCTURE_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_STRUCTURE_FIELD_STRUCTURE_ID + " INTEGER, " +
                    COLUMN_STRUCTURE_FIELD_REMOTE_ID + " INTEGER, " +
                    COLUMN_STRUCTURE_FIELD_SYSTEM_NAME + " TEXT, " +
                    COLUMN_STRUCTURE_FIELD_NAME + " TEXT, " +
                    COLUMN_STRUCTURE_FIELD_TYPE + " INTEGER, " +
                    COLUMN_STRUCTURE_FIELD_LABEL + " TEXT, " +
                    COLUMN_STRUCTURE_FIELD_DESCRIPTION + " TEXT)";

    private static final String DEFAULT_ORDER_CLAUSE = "";

    private static StructureFieldDAO instance = null;
    private final static Object lock = new Object();
    /**
     * Captured once when the singleton is built; reset() clears the instance so that the next
     * getInstance() takes the current handle.
     */
    protected final SQLiteDatabase db;

    /**
     * Get a thread-safe instance of StructureFieldDAO.
     */
    public static StructureFieldDAO getInstance() {

        // First check so we don't have the cost of synchronized block
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StructureFieldDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Reset current instance.
     */
    public static void reset() {
        synchronized (lock) {
            instance = null;
        }
    }

    public StructureFieldDAO() {
        db = CatalogAirApplication.getInstance().getDb();
    }

    protected String getCreateTableQuery() {
        return CREATE_TABLE;
    }

    protected String getTableName() {
        return TABLE_NAME;
    }

    public String[] getTableColumns() {
        return COLUMNS;
    }

    /**
     * Returns the fields of one structure in _id order, which is the order they were inserted. The
     * result is an empty list when there are none.
     */
    public List<StructureField> getByStructureId(long structureId) {
        Cursor c = null;
        List<StructureField> result = new ArrayList<StructureField>();
        try {
            c = db.query(TABLE_NAME, COLUMNS, COLUMN_STRUCTURE_FIELD_STRUCTURE_ID + " = ?", new String[]{String.valueOf(structureId)}, null, null, COLUMN_STRUCTURE_FIELD_ID);

            // getFromCursor is called with close false so the loop can keep advancing; the finally
            // block closes the cursor once, even if building a field throws.
            while (c.moveToNext()) {
                result.add(getFromCursor(c, false));
            }

        } finally {
            if (c != null) {
                c.close();
            }

        }
        return result;
    }

    /**
     * Builds a field from the current row without moving the cursor. Returns null when the cursor
     * is null or past its last row.
     */
    public StructureField getFromCursor(Cursor c, boolean close) {
        StructureField result = null;
        if (c != null && !c.isAfterLast()) {
            long id = c.getLong(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_ID));
            long remoteId = c.getLong(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_REMOTE_ID));
            long structureId = c.getLong(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_STRUCTURE_ID));
            // The stored integer is used as an index into values(), so reordering FieldType
            // constants changes existing rows, and an out-of-range value throws.
            FieldType fieldType = FieldType.values()[c.getInt(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_TYPE))];
            String label = c.getString(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_LABEL));
            String name = c.getString(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_NAME));
            String description = c.getString(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_DESCRIPTION));
            String systemName = c.getString(c.getColumnIndex(COLUMN_STRUCTURE_FIELD_SYSTEM_NAME));


            result = new StructureField();
            result.setId(id);
            result.setRemoteId(remoteId);
            result.setStructureId(structureId);
            result.setLabel(label);
            result.setName(name);
            result.setSystemName(systemName);
            result.setDescription(description);
            result.setFieldType(fieldType);
            if (close) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Insert a list of objects in the database.
     */
    public void insert(List<StructureField> objects) {
        if (objects != null) {
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                for (StructureField object : objects) {
                    contentValues.clear();
                    // Fields without a type are skipped entirely: no row is written and their id
                    // is left unchanged. getFromCursor needs a type ordinal in every row.
                    if (object.getFieldType() != null) {
                        contentValues.put(COLUMN_STRUCTURE_FIELD_DESCRIPTION, object.getDescription());
                        contentValues.put(COLUMN_STRUCTURE_FIELD_TYPE, object.getFieldType().ordinal());
                        contentValues.put(COLUMN_STRUCTURE_FIELD_LABEL, object.getLabel());
                        contentValues.put(COLUMN_STRUCTURE_FIELD_NAME, object.getName());
                        // Taken from the object as it stands, so StructureDAO.insert sets it
                        // before calling this method. A field inserted directly keeps whatever
                        // structure id it already carries.
                        contentValues.put(COLUMN_STRUCTURE_FIELD_STRUCTURE_ID, object.getStructureId());
                        contentValues.put(COLUMN_STRUCTURE_FIELD_SYSTEM_NAME, object.getSystemName());
                        contentValues.put(COLUMN_STRUCTURE_FIELD_REMOTE_ID, object.getRemoteId());

                        try {
                            // insertOrThrow returns the new row id, which is written back onto the
                            // field. A constraint failure is caught and the remaining fields are
                            // still inserted.
                            object.setId(db.insertOrThrow(getTableName(), null, contentValues));
                        } catch (SQLiteConstraintException sqlexc) {
                        }
                    }
                }

                // When called from StructureDAO.insert, this only marks the inner transaction as
                // successful; the data is committed when the outer transaction ends.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete all data of the table.
     */
    public void truncate() {
        // Removes every field row, whatever structure it belongs to; StructureDAO.truncate calls
        // this after clearing its own table.
        db.delete(TABLE_NAME, null, null);
    }
}

/*
 * Stores structures in the SQLCipher "structure" table and rebuilds them together with their
 * fields. On insert, each structure row is written first, its new local _id is copied onto its
 * fields, and the fields are passed to StructureFieldDAO inside the same transaction. On read,
 * getStructureByType positions a cursor, and getFromCursor turns the row into a Structure while
 * loading its fields through StructureFieldDAO.getByStructureId. Both DAOs are lazy singletons
 * that take the application's database handle when they are built, so reset() must be called for a
 * new handle to be used.
 */
package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.models.Structure.StructureTypeEnum;
import com.elvotia.catalogair.models.StructureField;

import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

public class StructureDAO {

    public static final String TABLE_NAME = "structure";
    public static final String COLUMN_STRUCTURE_ID = "_id";
    public static final String COLUMN_STRUCTURE_REMOTE_ID = "remote_id";
    public static final String COLUMN_STRUCTURE_TYPE = "type";

    public static final String[] COLUMNS = {
            COLUMN_STRUCTURE_ID,
            COLUMN_STRUCTURE_REMOTE_ID,
            COLUMN_STRUCTURE_TYPE
    };

    /**
     * The type is stored as an enum ordinal. No unique constraint is declared, so several rows can
     * share a type, and lookups by type use whichever row comes first.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_STRUCTURE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_STRUCTURE_REMOTE_ID + " INTEGER, " +
                    COLUMN_STRUCTURE_TYPE + " INTEGER)";

    private static final String DEFAULT_ORDER_CLAUSE = "";

    private static StructureDAO instance = null;
    private final static Object lock = new Object();
    /**
     * Set once in the constructor and reused for every query, so a replaced application database
     * is only seen after reset() and a new getInstance().
     */
    protected final SQLiteDatabase db;

    /**
     * Get a thread-safe instance of StructureDAO.
     */
    public static StructureDAO getInstance() {

        // First check so we don't have the cost of synchronized block
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StructureDAO();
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

    public StructureDAO() {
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
     * Reads the row the cursor is already on and never moves the cursor, so the caller must
     * position it first, as getStructureByType does with moveToFirst. Returns null for a null or
     * exhausted cursor, and in that case the cursor is not closed even when close is true.
     */
    public Structure getFromCursor(Cursor c, boolean close) {
        Structure structure = null;
        if (c != null && !c.isAfterLast()) {
            long id = c.getLong(c.getColumnIndex(COLUMN_STRUCTURE_ID));
            long remoteId = c.getLong(c.getColumnIndex(COLUMN_STRUCTURE_REMOTE_ID));
            // The stored integer indexes values() directly, so reordering StructureTypeEnum
            // constants changes what existing rows mean, and an ordinal outside the enum's range
            // throws.
            StructureTypeEnum type = StructureTypeEnum.values()[c.getInt(c.getColumnIndex(COLUMN_STRUCTURE_TYPE))];

            // Issues a second query, keyed by the local _id rather than the remote id, because
            // fields are linked through the id that insert assigns.
            List<StructureField> structureFields = StructureFieldDAO.getInstance().getByStructureId(id);

            structure = new Structure(remoteId, type, structureFields);
            structure.setId(id);
            if (close) {
                c.close();
            }
        }
        return structure;
    }

    public long getRemoteStructureIdByType(StructureTypeEnum structureTypeEnum) {
        String query = "SELECT " + COLUMN_STRUCTURE_REMOTE_ID + " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_STRUCTURE_TYPE + " = ?";
        // Matches on the enum ordinal, so it must stay in step with how insert writes the type
        // column. Stays -1 when no structure of that type is stored.
        long remoteId = -1;
        try {
            remoteId = DatabaseUtils.longForQuery(db, query, new String[]{String.valueOf(structureTypeEnum.ordinal())});
        } catch (SQLException exception) {
        }
        return remoteId;
    }

    public Structure getStructureByType(StructureTypeEnum structureTypeEnum) {
        Structure structure = null;
        // The type is matched by ordinal, as insert writes it; when several rows match, only the
        // first one the cursor returns is built.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, COLUMN_STRUCTURE_TYPE + " = ?", new String[]{String.valueOf(structureTypeEnum.ordinal())}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                structure = getFromCursor(cursor, true);
            } else {
                cursor.close();
            }
        }
        return structure;
    }

    /**
     * Insert a list of objects in the database.
     */
    public void insert(List<Structure> objects) {
        if (objects != null) {
            // StructureFieldDAO.insert opens its own transaction on the same handle, which nests
            // inside this one, so structure rows and field rows commit together when this
            // transaction ends.
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                for (Structure object : objects) {
                    contentValues.clear();
                    contentValues.put(COLUMN_STRUCTURE_REMOTE_ID, object.getRemoteId());
                    contentValues.put(COLUMN_STRUCTURE_TYPE, object.getType().ordinal());

                    try {
                        // insertOrThrow returns the new _id. A constraint failure is caught, so
                        // the loop carries on and the object keeps whatever id it had before.
                        object.setId(db.insertOrThrow(getTableName(), null, contentValues));
                    } catch (SQLiteConstraintException sqlexc) {
                    }

                    List<StructureField> fields = object.getFields();
                    // Must run after setId above, so that each field receives the structure's new
                    // local _id, which is the key getFromCursor later uses to find them.
                    for (StructureField field : fields) {
                        field.setStructureId(object.getId());
                    }
                    StructureFieldDAO.getInstance().insert(object.getFields());

                }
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
        // Also clears the field table, since field rows only point at structure ids and have
        // nothing else to tie them to.
        db.delete(TABLE_NAME, null, null);
        StructureFieldDAO.getInstance().truncate();
    }

}

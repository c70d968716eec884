package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.models.Relation;

import java.util.List;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * {@link RelationDAO} to manage the relations in the database. Creates the relation table,
 * inserts and updates relations.
 */
public class RelationDAO {

    /** The tag name of the relation table in the database. */
    public static final String TABLE_NAME = "relation";

    /** The tag name of the column ID in the relation table. */
    public static final String COLUMN_RELATION_ID = "_id";

    /** The tag name of the column remote id in the relation table. */
    public static final String COLUMN_RELATION_REMOTE_ID = "remote_id";

    /** The tag name of the column master structure id in the relation table. */
    public static final String COLUMN_RELATION_MASTER_STRUCTURE_ID = "master_structure_id";

    /** The tag name of the column child structure id in the relation table. */
    public static final String COLUMN_RELATION_CHILD_STRUCTURE_ID = "child_structure_id";

    /** The tag name of the column is sent in the relation table. */
    public static final String COLUMN_RELATION_IS_SENT = "is_sent";

    /**
     * Projection used by getRelationByMasterStructureId.
     */
    public static final String[] COLUMNS =
            {
                    COLUMN_RELATION_ID,
                    COLUMN_RELATION_REMOTE_ID,
                    COLUMN_RELATION_MASTER_STRUCTURE_ID,
                    COLUMN_RELATION_CHILD_STRUCTURE_ID,
                    COLUMN_RELATION_IS_SENT};

    /** The default order clause for the relation table (none). */
    private static final String DEFAULT_ORDER_CLAUSE = "";

    /*
     * Query creating the relation table in the database.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_RELATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_RELATION_REMOTE_ID + " INTEGER, " + COLUMN_RELATION_MASTER_STRUCTURE_ID
            + " INTEGER, " + COLUMN_RELATION_CHILD_STRUCTURE_ID + " INTEGER, "
            + COLUMN_RELATION_IS_SENT + " INTEGER)";

    /** Singleton instance. */
    private static RelationDAO instance = null;

    /** Lock object for singleton instance synchronization block. */
    private static final Object lock = new Object();

    /** The database instance. */
    protected final SQLiteDatabase db = CatalogAirApplication.getInstance().getDb();

    /**
     * Singleton getter.
     * 
     * @return The singleton instance for the RelationDAO.
     */
    public static RelationDAO getInstance() {
        // Locking if instance needs to be created
        if (instance == null) {
            // Double-checked locking, the same as in the other DAO singletons.
            synchronized (lock) {
                if (instance == null) {
                    // The database handle is taken from the application when the instance is
                    // built.
                    instance = new RelationDAO();
                }
            }
        }
        // Returns the cached instance.
        return instance;
    }

    /** Resets the singleton instance. */
    public static void reset() {
        // The next getInstance call builds a new instance.
        synchronized (lock) {
            instance = null;
        }
    }

    /** @see AbstractDAO#getCreateTableQuery() */
    protected String getCreateTableQuery() {
        // Statement for creating the relation table.
        return CREATE_TABLE;
    }

    /* ***************** *
     *  Public Methods. *
     * ***************** */

    /**
     * Change database sync status for the relation passed as parameter.
     * 
     * @param relation
     *            the relation to update
     * @return true if the status has successfully been updated, false otherwise
     */
    public boolean updateSentStatus(Relation relation) {

        // Returns false for a null relation, an unsaved one (id -1), or when no row matched.
        boolean res = false;

        // -1 is the id of a relation that was never inserted.
        if (relation == null || relation.getId() == -1) {
            // Nothing is written to the database in this case.
            res = false;
        } else {
            // Building value object with relation business object as value.
            ContentValues values = new ContentValues();
            // Stored as 1 or 0; getFromCursor reads back only 1 as true.
            values.put(COLUMN_RELATION_IS_SENT, relation.isSent() ? 1 : 0);

            // Updating document data in the table (contentValues) by matching with document's ID
            // (whereClause)
            int result =
                    db.update(TABLE_NAME, values, COLUMN_RELATION_ID + " = ?",
                            new String[] {String.valueOf(relation.getId())});

            // If update succeeded.
            if (result > 0) {
                // The relation has been successfully updated in the database.
                res = true;
            } else {
                // No row has this id.
                res = false;
            }
        }
        // Returns whether the update succeeded.
        return res;
    }

    /**
     * Insert list of relations in the database, also setting the id attribute for each relation
     * inserted. If value parameter is {@code null} or carries no value, nothing is done.
     * 
     * @param relations
     *            The relation list to be inserted in the database.
     */
    public void insert(List<Relation> relations) {
        // A null list does nothing; an empty list opens and commits an empty transaction.
        if (relations != null) {
            // Associating this database operation sequence with
            // a transaction.
            db.beginTransaction();
            // endTransaction in finally rolls back if anything throws before
            // setTransactionSuccessful.
            try {
                // One ContentValues object is reused, so it is cleared for each relation.
                ContentValues contentValues = new ContentValues();

                // A null element in the list throws and rolls back the whole batch.
                for (Relation relation : relations) {
                    // Clearing stops values from the previous relation carrying over.
                    contentValues.clear();
                    // Adding its data to contentValues
                    contentValues.put(COLUMN_RELATION_REMOTE_ID, relation.getRemoteId());
                    // Master structure id of this relation.
                    contentValues.put(COLUMN_RELATION_MASTER_STRUCTURE_ID,
                            relation.getMasterStructureId());
                    // Child structure id of this relation.
                    contentValues.put(COLUMN_RELATION_CHILD_STRUCTURE_ID,
                            relation.getChildStructureId());
                    // Sent state stored as 1 or 0.
                    contentValues.put(COLUMN_RELATION_IS_SENT, relation.isSent() ? 1 : 0);

                    // The table's only constraint is the autoincrement primary key, which is left
                    // out of the values, so a constraint error is not expected here.
                    try {
                        // Adding new data to the table, only if it is not already there.
                        long id = db.insertOrThrow(getTableName(), null, contentValues);
                        // Only an inserted relation gets its new row id; a rejected one keeps its
                        // old id.
                        relation.setId(id);
                    } catch (SQLiteConstraintException ignored) {
                    }
                }

                // Commits every insert together.
                db.setTransactionSuccessful();
            } finally {
                // Rolls back when the commit flag was not set.
                db.endTransaction();
            }
        }
    }

    /** @see AbstractDAO#getTableName() */
    protected String getTableName() {
        // Table name used by this DAO's queries.
        return TABLE_NAME;
    }

    /** @see AbstractDAO#getFromCursor(Cursor, boolean) */
    public Relation getFromCursor(Cursor cursor, boolean closeCursor) {
        // Returned value.
        Relation relation = null;
        // If the cursor has not been used yet
        if (cursor != null && !cursor.isAfterLast()) {
            // Getting info in database content
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_RELATION_ID));
            // A NULL remote id reads as 0.
            long remoteId = cursor.getLong(cursor.getColumnIndex(COLUMN_RELATION_REMOTE_ID));
            // A NULL master structure id reads as 0.
            long masterStructureId =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_RELATION_MASTER_STRUCTURE_ID));
            // A NULL child structure id reads as 0.
            long childStructureId =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_RELATION_CHILD_STRUCTURE_ID));
            // Only the value 1 means sent; 0, NULL and any other value mean not sent.
            boolean sent =
                    cursor.getInt(cursor.getColumnIndex(COLUMN_RELATION_IS_SENT)) == 1 ? true
                            : false;

            // Creating the relation to be returned
            relation = new Relation(remoteId, masterStructureId, childStructureId);
            // The local row id is set separately from the constructor.
            relation.setId(id);
            // The sent flag is restored from the row.
            relation.setSent(sent);

            // When closeCursor is true, the caller may close the cursor a second time.
            if (closeCursor) {
                // Clean up
                cursor.close();
            }
        }

        // Returning created relation.
        return relation;
    }

    /**
     * Gets the tabled columns"
     * 
     * @return the list of the table coulumns
     * @see AbstractDAO#getTableColumns()
     */
    public String[] getTableColumns() {
        // Returns the shared static array itself.
        return COLUMNS;
    }

    /**
     * Gets a {@link Relation} by its master structure id from the database. Returns {code null} if
     * it doesn't exist.
     * 
     * @param masterStructureId
     *            The master structure id to be searched
     * @return The associated {@link Relation}. null if doesn't exists.
     */
    public Relation getRelationByMasterStructureId(long masterStructureId) {
        // Returned object.
        Relation relation = null;
        // Getting cursor with "where clause".
        Cursor cursor =
                db.query(TABLE_NAME, COLUMNS, COLUMN_RELATION_MASTER_STRUCTURE_ID + " = ?",
                        new String[] {String.valueOf(masterStructureId)}, null, null, null);

        // Only the first matching row is returned, even if several relations share the master id.
        try {
            // Checking if query has returned anything.
            if (cursor != null && cursor.moveToFirst()) {
                // Getting relation from cursor.
                relation = getFromCursor(cursor, true);
            }
        } finally {
            // getFromCursor already closed the cursor with closeCursor true; closing it again here
            // is harmless.
            if (cursor != null) {
                // Releasing resources.
                cursor.close();
            }
        }
        // Returning retrieved object.
        return relation;
    }

    /** Truncate the database table. */
    public void truncate() {
        // Deletes every row. With AUTOINCREMENT, new rows do not reuse the deleted ids.
        db.delete(TABLE_NAME, null, null);
    }
}

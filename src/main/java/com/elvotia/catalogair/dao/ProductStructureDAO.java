package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.helpers.StructureHelper;
import com.elvotia.catalogair.models.StructureField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * {@link ProductStructureDAO} to manage the product structure in the database. Creates and updates
 * the product structure table, inserts new product structure fields.
 */
public class ProductStructureDAO {

    /** DEBUG TAG. */
    private static final String TAG = "ProductStructureDAO";

    /** The tag name of the column ID in the product structure table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_ID = "_id";

    /** The tag name of the name column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_NAME = "name";

    /** The tag name of the system name column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME = "system_name";

    /** The tag name of the field type column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_FIELD_TYPE = "field_type";

    /** The tag name of the mandatory column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_MANDATORY = "mandatory";

    /** The tag name of the label column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_LABEL = "label";

    /** The tag name of the description column in the scheme table. */
    public static final String COLUMN_PRODUCT_STRUCTURE_DESCRIPTION = "description";

    /** The tag name of the product structure table in the database. */
    public static final String TABLE_PRODUCT_STRUCTURE = "product_structure";

    /**
     * Column order here has no effect on the queries below, which each name their own columns.
     */
    public static final String[] COLUMNS =
            {
                    COLUMN_PRODUCT_STRUCTURE_ID,
                    COLUMN_PRODUCT_STRUCTURE_NAME,
                    COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME,
                    COLUMN_PRODUCT_STRUCTURE_FIELD_TYPE,
                    COLUMN_PRODUCT_STRUCTURE_MANDATORY,
                    COLUMN_PRODUCT_STRUCTURE_LABEL,
                    COLUMN_PRODUCT_STRUCTURE_DESCRIPTION};

    /**
     * The default order clause for the product structure table.
     */
    private static final String DEFAULT_ORDER_CLAUSE = COLUMN_PRODUCT_STRUCTURE_ID + " ASC";

    /**
     * Query creating the product structure table in the database.
     */
    public static final String CREATE_PRODUCT_STRUCTURE_TABLE = "CREATE TABLE "
            + TABLE_PRODUCT_STRUCTURE + " (" + COLUMN_PRODUCT_STRUCTURE_ID
            + " INTEGER PRIMARY KEY, " + COLUMN_PRODUCT_STRUCTURE_NAME + " TEXT, "
            + COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME + " TEXT UNIQUE NOT NULL, "
            + COLUMN_PRODUCT_STRUCTURE_FIELD_TYPE + " TEXT, "
            + COLUMN_PRODUCT_STRUCTURE_MANDATORY + " NUMBER, " + COLUMN_PRODUCT_STRUCTURE_LABEL
            + " TEXT, " + COLUMN_PRODUCT_STRUCTURE_DESCRIPTION + " TEXT)";

    /** Singleton instance. */
    private static ProductStructureDAO instance = null;

    /** Lock object for singleton instance synchronization block. */
    private static final Object lock = new Object();

    /** The images fields. */
    private List<String> imageFields = null;

    /**
     * Map of labels by system names.
     */
    private final Map<String, String> fieldNameMap = new HashMap<String, String>();

    /** The database instance. */
    private final SQLiteDatabase db;

    /**
     * Private constructor for singleton pattern.
     */
    private ProductStructureDAO() {
        // The database handle is taken once when the singleton is built; after a reset, the next
        // instance reads the current handle.
        db = CatalogAirApplication.getInstance().getDb();
    }

    /**
     * Singleton getter.
     * 
     * @return The singleton instance for the ProductStructureDAO.
     */
    public static ProductStructureDAO getInstance() {
        // Locking if instance needs to be created
        if (instance == null) {
            // Double-checked locking, the same as in the other DAO singletons.
            synchronized (lock) {
                if (instance == null) {
                    instance = new ProductStructureDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the singleton instance.
     */
    public static void reset() {
        // Dropping the instance also drops the cached labels and image fields, which are reloaded
        // on next use.
        synchronized (lock) {
            instance = null;
        }
    }

    /**
     * Insert a list of structures in the ProductStructureTable.
     * 
     * @param structureList
     *            The list of {@link StructureField} to insert in the table.
     * @param isFirstSync
     *            Set to true if it is the first product structure table synchronization, clearing
     *            the table before. Or false if it is an update to this table.
     * @return The structure fields that have been inserted.
     */
    public List<StructureField> updateProductStructureTable(List<StructureField> structureList,
            boolean isFirstSync) {
        // Throws on a null list before the transaction starts.
        List<StructureField> retList = new ArrayList<StructureField>(structureList.size());

        // Every insert below shares one transaction, so either they are all kept or, if an
        // exception escapes, none are.
        db.beginTransaction();
        try {
            // Removing old content, if first sync
            if (isFirstSync) {
                // On a first sync the table is emptied inside the same transaction as the inserts,
                // and so are the labels read from it.
                db.delete(TABLE_PRODUCT_STRUCTURE, null, null);
                fieldNameMap.clear();
            }

            // Preparing the content value objects
            ContentValues values;

            // Parsing all structure items
            for (StructureField item : structureList) {
                // Checking the retrieved structure field
                if (item.getFieldType() != null) {
                    // Creating content value to be inserted in the product structure table
                    values = new ContentValues();
                    // Rows keep the id supplied by the server, so inserting the same id twice
                    // breaks the primary key.
                    values.put(COLUMN_PRODUCT_STRUCTURE_ID, item.getId());
                    values.put(COLUMN_PRODUCT_STRUCTURE_NAME, item.getName());
                    values.put(COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME, item.getSystemName());
                    // Items with a null type are skipped completely, before this line can fail on
                    // value().
                    values.put(COLUMN_PRODUCT_STRUCTURE_FIELD_TYPE, item.getFieldType().value());
                    values.put(COLUMN_PRODUCT_STRUCTURE_MANDATORY, item.getMandatory());
                    values.put(COLUMN_PRODUCT_STRUCTURE_LABEL, item.getLabel());
                    values.put(COLUMN_PRODUCT_STRUCTURE_DESCRIPTION, item.getDescription());

                    // Filling the field name map, read first from the table so that it keeps the
                    // labels of the fields already stored
                    getFieldByName().put(item.getSystemName(), item.getLabel());

                    // The label map is filled even when the insert below is rejected as a
                    // duplicate.
                    try {
                        // Duplicates are ignored
                        long id =
                                db.insertOrThrow(TABLE_PRODUCT_STRUCTURE, null, values);
                        // insertOrThrow returns the new row id, and only rows actually inserted go
                        // into the returned list.
                        if (id > 0) {
                            retList.add(item);
                        } else {
                            // This exception is not caught here, so it ends the loop and the
                            // transaction is rolled back.
                            throw new SQLException("Failed to insert row into values_table!");
                        }
                    } catch (SQLiteConstraintException ignored) {
                    }
                }
            }

            // Debug log written once the loop has finished.
            Log.d(TAG, "Values inserted!");

            // Reached only when no exception escaped; otherwise endTransaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return retList;
    }

    /**
     * Returns the system names of all product structure fields.
     * 
     * @return The list... Empty list if no specific field.
     */
    public List<String> getProductExtraFieldNames() {
        // Creating returned value.
        List<String> fields = new ArrayList<String>();
        // Querying the system names of all structure fields
        Cursor cursor =
                db.query(TABLE_PRODUCT_STRUCTURE, new String[] {COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME},
                        null, null, null, null, null);

        // The cursor is used before its null check, so the finally block only guards the close.
        try {
            // Querying...
            while (cursor.moveToNext()) {
                // Adding field to returned value
                fields.add(cursor.getString(0));
            }
        } finally {
            // Clean up
            if (cursor != null) {
                // The cursor is closed whether or not the loop succeeds.
                cursor.close();
            }
        }

        // Returning results.
        return fields;
    }

    /**
     * Gets the images fields names.
     * 
     * @return The list of the images fieldnames
     */
    public List<String> getProductStructureImageFieldNames() {
        // Passes the type value as the single argument bound to the "field_type = ?" placeholder.
        return getProductStructureFieldName(new String[] {FieldType.IMAGE.value()});
    }

    /**
     * Returns the product structure attached files fields names.
     * 
     * @return The product structure attached files fields names. {@code null} if no attached file
     *         field in product.
     * @see #getProductStructureFieldName(String[])
     */
    public List<String> getProductAttachedFileFieldNames() {
        // Returns null, not an empty list, when there is no match.
        return getProductStructureFieldName(new String[] {FieldType.ATTACHED_FILE.value()});
    }

    /**
     * Returns the system names of the product structure fields of the given type.
     * 
     * @param fieldTypes
     *            The field type to match.
     * @return The matching product structure fields. {@code null} if no field matches.
     */
    public List<String> getProductStructureFieldName(String[] fieldTypes) {
        // Stays null when nothing matches, so callers must check for null, not for an empty list.
        List<String> structureFields = null;
        // Querying field's name according to arguments.
        Cursor cursor =
                db.query(TABLE_PRODUCT_STRUCTURE, new String[] {COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME},
                        COLUMN_PRODUCT_STRUCTURE_FIELD_TYPE + " = ? ", fieldTypes, null, null, null);

        // The where clause has one placeholder, so the array must hold exactly one value.
        try {
            // The list is created only when there is at least one row.
            if (cursor.moveToFirst()) {
                // Querying...
                structureFields = new ArrayList<String>(cursor.getCount());
                // do/while is used because moveToFirst has already placed the cursor on the first
                // row.
                do {

                    // Adding field to returned value according to arguments
                    structureFields.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            // Clean up
            if (cursor != null) {
                // The cursor is closed whether or not the loop succeeds.
                cursor.close();
            }
        }

        // Returning results
        return structureFields;
    }

    /**
     * Gets the picture fields of the productStructure.
     * 
     * @return the picture fields.
     */
    public List<String> getImageFields() {
        // An empty result is not cached, so the lookup runs again on every call until image fields
        // exist.
        if (imageFields == null || imageFields.isEmpty()) {
            // Getting the image fields.
            imageFields = StructureHelper.getInstance().getProductStructureImageFields();
        }

        // Returns the cached list itself, not a copy.
        return imageFields;
    }

    /**
     * Gets the label of a field from its system name.
     * 
     * @param field
     *            the system name of the field
     * @return the label of the field, null if the system name is empty or unknown
     */
    public String getFieldName(String field) {
        // Returns null when the name is empty or unknown.
        String name = null;
        // Empty or null names are not looked up.
        if (!TextUtils.isEmpty(field)) {
            // The map is loaded from the table the first time it is needed.
            name = getFieldByName().get(field);
        }
        return name;
    }

    /**
     * Gets a Map of fields <systemName, Label> from the product structure.
     * 
     * @return the map
     */
    private Map<String, String> getFieldByName() {
        // The table is read only while the map is empty; updateProductStructureTable reads it
        // through here before adding its entries, so the map holds every label.
        if (fieldNameMap.isEmpty()) {
            // Declared before the try so the finally block can close it.
            Cursor cursor = null;
            // Loads every system name with its label.
            try {
                // Reads only the system name and label columns.
                cursor =
                        db.query(TABLE_PRODUCT_STRUCTURE, new String[] {
                                COLUMN_PRODUCT_STRUCTURE_SYSTEM_NAME,
                                COLUMN_PRODUCT_STRUCTURE_LABEL}, null, null, null, null, null);
                // A later row with the same system name replaces the earlier one; system_name is
                // UNIQUE, so this does not happen.
                while (cursor.moveToNext()) {
                    // Column 0 is the system name, as ordered in the projection.
                    String systemName = cursor.getString(0);
                    // Column 1 is the label.
                    String label = cursor.getString(1);
                    // The label may be null.
                    fieldNameMap.put(systemName, label);
                }
            } finally {
                // Closed on every path, including when the query throws.
                if (cursor != null) {
                    // The cursor is released here.
                    cursor.close();
                }
            }
        }
        // Returns the live map, not a copy.
        return fieldNameMap;
    }
}

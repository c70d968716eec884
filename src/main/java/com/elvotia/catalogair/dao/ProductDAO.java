package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.helpers.ArrayUtils;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.models.StructureField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteConstraintException;

/**
 * {@link AbstractDAO} to manage products in the database. Creates and updates the product table,
 * inserts new products, gets them easily from the database.
 */
public class ProductDAO extends AbstractDAO<Product> {

    /**
     * Log tag for this DAO.
     */
    private static final String TAG = "ProductDAO";

    /** The tag name of the product table in the database. */
    public static final String TABLE_PRODUCT = "product";
    /** The name under which CommandLineDAO reads the product table. */
    public static final String TABLE_NAME = TABLE_PRODUCT;

    /** The tag name of the reference column in the product table. */
    public static final String COLUMN_PRODUCT_REFERENCE = "reference";

    /** The tag name of the category column in the product table. */
    public static final String COLUMN_PRODUCT_CATEGORY = "category";

    /** The tag name of the name column in the product table. */
    public static final String COLUMN_PRODUCT_NAME = "name";

    /** The tag name of the price column in the product table. */
    public static final String COLUMN_PRODUCT_PRICE = "price";

    /** The tag name of the tax column in the product table. */
    public static final String COLUMN_PRODUCT_TAX = "tax";

    /** The tag name of the short description column in the product table. */
    public static final String COLUMN_PRODUCT_SHORT_DESCRIPTION = "short_description";

    /** The tag name of the long description column in the product table. */
    public static final String COLUMN_PRODUCT_LONG_DESCRIPTION = "long_description";

    /**
     * The tag name of the searchable content column in the product table. Contains a full text
     * content for a search by string in the products.
     */
    public static final String COLUMN_PRODUCT_SEARCHABLE_CONTENT = "searchable_content";

    /** The columns specific to the product table. */
    public static final String[] SPECIFIC_COLUMNS =
            {COLUMN_PRODUCT_REFERENCE, COLUMN_PRODUCT_CATEGORY, COLUMN_PRODUCT_NAME,
                    COLUMN_PRODUCT_PRICE, COLUMN_PRODUCT_TAX, COLUMN_PRODUCT_SHORT_DESCRIPTION,
                    COLUMN_PRODUCT_LONG_DESCRIPTION, COLUMN_PRODUCT_SEARCHABLE_CONTENT};

    /**
     * Column list is the shared base columns followed by SPECIFIC_COLUMNS, in that order;
     * getTableColumns returns this array.
     */
    public static final String[] COLUMNS = ArrayUtils.addAll(ABSTRACT_COLUMNS, SPECIFIC_COLUMNS);

    /** Singleton instance. */
    private static ProductDAO instance = null;

    /** Lock object for singleton instance synchronization block. */
    private static final Object lock = new Object();

    /** The default order clause for the product table. */
    private static final String DEFAULT_ORDER_CLAUSE = COLUMN_ID + " ASC";

    /**
     * The list of product columns to be selected for light product display in quick command form.
     */
    private static String[] lightProductColumns = null;

    /** The list of mandatory fields in the product table scheme. */
    private static final List<String> mandatoryFields = new ArrayList<String>();

    static {
        // These system names are skipped when building extra columns, because their data already
        // goes into the fixed reference, category, name, price, tax and description columns. A
        // structure field with one of these names never gets a column of its own.
        mandatoryFields.add("Categorie");
        mandatoryFields.add("DescriptionLongue");
        mandatoryFields.add("Designation");
        mandatoryFields.add("Prix");
        mandatoryFields.add("ReferenceProduit");
        mandatoryFields.add("DescriptionCourte");
        mandatoryFields.add("Tax");
    }

    /**
     * Private constructor for singleton pattern.
     */
    private ProductDAO() {}

    /**
     * Singleton getter.
     * 
     * @return The singleton instance for the ProductDAO.
     */
    public static ProductDAO getInstance() {
        // Locking if instance needs to be created
        if (instance == null) {
            // Double-checked locking: the outer test skips the lock once the instance exists, and
            // the inner test stops two threads that both saw null from each creating an instance.
            synchronized (lock) {
                if (instance == null) {
                    instance = new ProductDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the singleton instance.
     */
    public static void reset() {
        // After a reset, the next getInstance call builds a new instance; callers holding the old
        // one keep using it.
        synchronized (lock) {
            instance = null;
            lightProductColumns = null;
        }
    }

    @Override
    protected String getCreateTableQuery() {
        // The product table's columns depend on the downloaded structure, so it is built only
        // through createProductTable; this generic entry point always throws.
        throw new RuntimeException("Product table shouldn't be created by calling this method !");
    }

    /**
     * Creates the product table with a specified scheme. The scheme is retrieved from the
     * structureList parameter and transformed to SQlite create table query parts (columns types).
     * 
     * @param structureList
     *            [in] The list of structure fields.
     */
    public void createProductTable(List<StructureField> structureList) {
        // Cleaning table, and the product list's columns computed from the old one
        dropTable();
        lightProductColumns = null;

        // The default columns are defined in the AbstractDAO super class
        String sql = "CREATE TABLE " + TABLE_PRODUCT + " (" + CREATE_DEFAULT_COLUMNS;

        // adding specific query parts (specific columns)
        sql +=
                ", reference TEXT, category TEXT, name TEXT, price NUMBER, tax NUMBER, short_description TEXT, long_description TEXT, searchable_content TEXT";

        // adding columns from structureField list parameter
        String columns = this.getSQLColumnsFromStructureList(structureList);
        sql += columns.isEmpty() ? "" : ", " + columns;

        // adding suffix
        sql += ")";

        // The separator before the extra columns is added only when the structure gives some, so
        // a structure of mandatory fields alone still makes a valid table.
        db.execSQL(sql);
    }

    /**
     * Adds new columns to the product table scheme when the product structure has been updated.
     * 
     * @param structureList
     *            The list of structure fields to be added to this table scheme.
     */
    public void updateProductTableScheme(List<StructureField> structureList) {
        // The product list's columns are computed again from the new structure
        lightProductColumns = null;
        // SQLite adds one column per ALTER TABLE statement; fields giving no column are skipped
        for (StructureField field : structureList) {
            // Creating SQL code for the new column in the table
            String column = this.getSQLColumnsFromStructureList(Collections.singletonList(field));
            if (!column.isEmpty()) {
                String alterTableQuery = "ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + column + ";";

                // Applying changes to the table
                db.execSQL(alterTableQuery);
            }
        }
    }

    /**
     * Translates a list of {@link StructureField} to a String containing the associated column
     * names and their types for the CREATE TABLE SQL query parts.
     * 
     * @param structureList
     *            The list of structure fields to get the columns from.
     * @return a String containing the columns names for the products table associated with the list
     *         parameter. Empty string if the {@code structureList} is null or empty.
     */
    private String getSQLColumnsFromStructureList(List<StructureField> structureList) {
        // Query string
        StringBuilder sql = new StringBuilder();
        // Column counter
        int count = 0;
        // If list is not null
        if (structureList != null) {
            // Parsing the field names (product columns)
            for (StructureField field : structureList) {
                // Checking if field is not a mandatory field (if it is, it has already been added
                // to the create query by default)
                if (mandatoryFields.contains(field.getSystemName())) {
                    // Mandatory fields already have fixed columns; adding them again would define
                    // the same column twice.
                    continue;
                }

                // Only the types listed in the switch map to a column type; any other type is left
                // out of the table and reported.
                boolean validField = false;
                // SQL type of the column
                String columnType = null;

                // Switching field type
                switch (field.getFieldType()) {
                    // Booleans are stored as integers (0 or 1) because SQLite has no boolean type.
                    case BOOLEAN:
                        columnType = " INTEGER";
                        validField = true;
                        break;
                    case NUMBER:
                        columnType = " NUMBER";
                        validField = true;
                        break;
                    case STRING:
                    case DATE:
                    case DATE_TIME:
                    case DURATION:
                    case LABEL:
                    case EMAIL:
                    case IMAGE:
                    case LIST_SINGLE:
                    case ATTACHED_FILE:
                        columnType = " TEXT";
                        validField = true;
                        break;
                    default:
                        // Drop the field
                        break;
                }

                // The separator goes before every column but the first, so three valid fields give
                // "a" T, "b" T, "c" T with no comma at either end.
                if (validField) {
                    // Adding a coma for the columns (but not the first one)
                    if (count++ > 0) {
                        sql.append(", ");
                    }

                    // Appending name and type (required field attribute for SQL query)
                    sql.append(quoteIdentifier(field.getSystemName()));
                    // columnType starts with a space, so it can follow the quoted name directly.
                    sql.append(columnType);
                } else {
                    // Reporting wrong field error to crashlytics
                    Throwable t =
                            new Exception("Invalid field used in the Product Structure. Field name: "
                                    + field.getSystemName() + ", type: "
                                    + field.getFieldType().name());
                    // An unsupported field is only logged; the table is still created without it.
                    Crashlytics.logException(t);
                }
            }
        }
        // Returns an empty string when the list is null, empty, or holds only mandatory or
        // unsupported fields.
        return sql.toString();
    }

    /**
     * Quotes a column name as an SQL identifier, doubling any embedded double quote.
     * 
     * @param name
     *            The column name.
     * @return The quoted identifier.
     */
    private static String quoteIdentifier(String name) {
        // Doubling embedded quotes keeps a system name containing " inside one identifier; a null
        // name becomes "null".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Inserts one product row. Duplicate rows are silently ignored.
     */
    @Override
    public void insert(Product product) {
        // A null product is ignored without error.
        if (product == null) {
            return;
        }

        // Putting the specific field of a Product in the ContentValues
        ContentValues values = new ContentValues();
        // Fills the base columns that AbstractDAO defines for every table.
        values.put(COLUMN_UUID, product.getUuid());
        values.put(COLUMN_LAST_UPDATE, product.getLastUpdateDate());
        values.put(COLUMN_REMOTE_ID, product.getRemoteId());

        values.put(COLUMN_PRODUCT_REFERENCE, product.getReference());
        values.put(COLUMN_PRODUCT_CATEGORY, product.getCategory());
        values.put(COLUMN_PRODUCT_NAME, product.getName());
        values.put(COLUMN_PRODUCT_PRICE, product.getPrice());
        values.put(COLUMN_PRODUCT_TAX, product.getTax());

        values.put(COLUMN_PRODUCT_SHORT_DESCRIPTION, product.getShortDescription());
        values.put(COLUMN_PRODUCT_LONG_DESCRIPTION, product.getLongDescription());

        // Adding structure fields to the document, using getExtraFields method
        Map<String, String> extraFields = product.getExtraFields();

        // Iterating FIELDS
        for (String key : extraFields.keySet()) {
            // Retrieving field Value
            values.put(key, extraFields.get(key));
        }

        // Create the full text search column using the retrieved columns
        StringBuilder searchableField = new StringBuilder();
        // The search text joins every value put so far, including uuid, last_update, remote_id and
        // the extra fields, with a space after each. ContentValues gives no fixed key order, so
        // the word order in this text is not fixed either.
        for (String key : values.keySet()) {
            searchableField.append(values.get(key)).append(" ");
        }

        // Set the searchable field on the product
        product.setSearchableContent(searchableField.toString());
        // Added after the loop so the search column does not include its own text.
        values.put(COLUMN_PRODUCT_SEARCHABLE_CONTENT, product.getSearchableContent());

        // On a constraint violation the product keeps its previous id and no error reaches the
        // caller.
        try {
            // Duplicates are ignored
            product.setId(db.insertOrThrow(getTableName(), null, values));
        } catch (SQLiteConstraintException ignored) {
        }
    }

    /**
     * Table name used by the generic AbstractDAO queries.
     */
    @Override
    protected String getTableName() {
        return TABLE_PRODUCT;
    }

    /**
     * Reads the row at the cursor's current position and never closes the cursor; the closeCursor
     * flag is ignored. Returns null when the cursor is null or past the last row.
     */
    @Override
    public Product getFromCursor(Cursor cursor, boolean closeCursor) {
        Product product = null;
        // The cursor must already be positioned on a row, for example after moveToFirst.
        if (cursor != null && !cursor.isAfterLast()) {
            // Get full columns indexes
            final int columnIdIdx = cursor.getColumnIndex(COLUMN_ID);
            // Fixed columns that are absent from the cursor give index -1, and reading at -1
            // fails.
            final int columnUUIDIdx = cursor.getColumnIndex(COLUMN_UUID);
            final int columnLastUpdateIdx = cursor.getColumnIndex(COLUMN_LAST_UPDATE);
            final int columnRemoteIdIdx = cursor.getColumnIndex(COLUMN_REMOTE_ID);
            final int columnReferenceIdx = cursor.getColumnIndex(COLUMN_PRODUCT_REFERENCE);
            final int columnCategoryIdx = cursor.getColumnIndex(COLUMN_PRODUCT_CATEGORY);
            final int columnNameIdx = cursor.getColumnIndex(COLUMN_PRODUCT_NAME);
            final int columnPriceIdx = cursor.getColumnIndex(COLUMN_PRODUCT_PRICE);
            final int columnTaxIdx = cursor.getColumnIndex(COLUMN_PRODUCT_TAX);
            final int columnShortDescriptionIdx =
                    cursor.getColumnIndex(COLUMN_PRODUCT_SHORT_DESCRIPTION);
            final int columnLongDescriptionIdx =
                    cursor.getColumnIndex(COLUMN_PRODUCT_LONG_DESCRIPTION);
            final int columnSearchableContentIdx =
                    cursor.getColumnIndex(COLUMN_PRODUCT_SEARCHABLE_CONTENT);

            // Reading values from cursor
            final long id = cursor.getLong(columnIdIdx);
            final String uuid = cursor.getString(columnUUIDIdx);
            final String lastUpdateDate = cursor.getString(columnLastUpdateIdx);
            final String remoteId = cursor.getString(columnRemoteIdIdx);

            // Instanciating the product with mandatory fields
            product = new Product(id, uuid, remoteId, lastUpdateDate);

            // Reading the values from cursor
            product.setReference(cursor.getString(columnReferenceIdx));
            product.setCategory(cursor.getString(columnCategoryIdx));
            product.setName(cursor.getString(columnNameIdx));
            product.setPrice(cursor.getDouble(columnPriceIdx));
            product.setTax(cursor.getDouble(columnTaxIdx));
            product.setShortDescription(cursor.getString(columnShortDescriptionIdx));
            product.setLongDescription(cursor.getString(columnLongDescriptionIdx));
            product.setSearchableContent(cursor.getString(columnSearchableContentIdx));

            // Selecting fields from cursor to be set as extra fields
            Set<Integer> extractedColumns = new HashSet<Integer>(cursor.getColumnCount());

            // The indexes of every fixed column are collected so that only the remaining columns
            // become extra fields.
            extractedColumns.add(columnIdIdx);
            extractedColumns.add(columnUUIDIdx);
            extractedColumns.add(columnLastUpdateIdx);
            extractedColumns.add(columnRemoteIdIdx);

            extractedColumns.add(columnReferenceIdx);
            extractedColumns.add(columnCategoryIdx);
            extractedColumns.add(columnNameIdx);
            extractedColumns.add(columnPriceIdx);
            extractedColumns.add(columnTaxIdx);
            extractedColumns.add(columnShortDescriptionIdx);
            extractedColumns.add(columnLongDescriptionIdx);
            extractedColumns.add(columnSearchableContentIdx);

            // Every column not collected above is read as text under its column name, so numeric
            // structure columns come back as strings.
            Map<String, String> extraFields = new HashMap<String, String>();
            // Looping on not set fields and add them to the Product
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // If field has not been set
                if (!extractedColumns.contains(i)) {
                    // Add the field in the extra fields attribute
                    extraFields.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            // Replaces any extra fields already set on the product.
            product.setExtraFields(extraFields);
        }
        return product;
    }

    @Override
    public String[] getTableColumns() {
        // Returns the shared static array itself, so a caller that changes it changes it for every
        // user.
        return COLUMNS;
    }

    @Override
    public String getDefaultOrderClause() {
        // Default sort order returned to the generic DAO code.
        return DEFAULT_ORDER_CLAUSE;
    }

    /**
     * Returns null when the id is -1 or when no row has that id.
     */
    @Override
    public Product getById(long id) {
        Product document = null;
        // -1 is the id of a product that has not been saved.
        if (id != -1) {
            Cursor cursor = null;
            try {
                cursor =
                        db.query(getTableName(), null, COLUMN_ID + " = ?",
                                new String[] {String.valueOf(id)}, null, null, null);
                // moveToFirst is required here because getFromCursor expects the cursor to be on a
                // row already.
                if (cursor != null && cursor.moveToFirst()) {
                    document = getFromCursor(cursor, false);
                }
            } finally {
                if (cursor != null) {
                    // getFromCursor leaves the cursor open, so it is closed here.
                    cursor.close();
                }
            }
        }
        return document;
    }

    /**
     * Gets displayable products, according to the given where clause for filtering. Queries the
     * products displayable fields only, not all of them, along with the quantities from the
     * command lines of the current command.
     * 
     * @param whereClause
     *            The filtering clause, without the "WHERE " section.
     * @return The product cursor. Has to be closed after use.
     */
    public Cursor getDisplayableProducts(String whereClause) {
        // Building query
        StringBuilder sqlQuery = new StringBuilder("SELECT ");

        // Adding the required columns
        String[] columns = getLightProductColumns();
        // Each selected column gets the "P." prefix and a quoted name, and a trailing comma so
        // that L.quantity can follow.
        for (String column : columns) {
            sqlQuery.append("P.").append(quoteIdentifier(column)).append(", ");
        }
        // Quantity comes from the command line table; products with no line for the current
        // command still appear, with a NULL quantity.
        sqlQuery.append("L.").append(CommandLineDAO.COLUMN_LINE_QUANTITY).append(" FROM ")
                .append(ProductDAO.TABLE_PRODUCT).append(" P ");

        // Adding command line field & left join
        sqlQuery.append("LEFT JOIN ").append(CommandLineDAO.TABLE_NAME).append(" L ON ")
                .append("(P.").append(COLUMN_ID).append(" = L.")
                .append(CommandLineDAO.COLUMN_LINE_PRODUCT_ID).append(" AND ")
                .append(" L.").append(CommandLineDAO.COLUMN_LINE_COMMAND_ID).append(" = ")
                .append(CatalogAirApplication.getInstance().getCurrentCommandId()).append(")");

        // Adding the filtering clause, if specified
        if (!TextUtils.isEmpty(whereClause)) {
            // The where clause is added as raw SQL, so it must refer to columns by their P. or L.
            // alias where a name could be ambiguous.
            sqlQuery.append(" WHERE ").append(whereClause);
        }

        // Adding order clause
        sqlQuery.append(" ORDER BY P.").append(COLUMN_ID);

        // Querying data
        return CatalogAirApplication.getInstance().getDb().rawQuery(sqlQuery.toString(), null);
    }

    /**
     * Gets the required columns to display products in the quick command page.
     * 
     * @return The required columns to display products in the quick command page.
     */
    public String[] getLightProductColumns() {
        // Checking if the attribute has been initialized.
        if (lightProductColumns == null) {
            // Adding the constants fields.
            List<String> columns = new ArrayList<String>();
            // These columns are the ones getLightProductFromCursor reads by name.
            columns.add(COLUMN_ID);
            columns.add(COLUMN_PRODUCT_NAME);
            columns.add(COLUMN_PRODUCT_PRICE);
            columns.add(COLUMN_PRODUCT_SHORT_DESCRIPTION);

            // Adding the image fields.
            for (String picture : ProductStructureDAO.getInstance().getImageFields()) {
                // The image columns are added after the fixed ones and later come back as extra
                // fields.
                columns.add(picture);
            }

            // Creating a string array of the column names.
            lightProductColumns = columns.toArray(new String[columns.size()]);
        }

        // Returing the required columns.
        return lightProductColumns;
    }

    /**
     * Creates a light product from the cursor parameter. The light product only contains fields
     * required by the quick command page (the list of these can be obtained with the
     * getLightProductColumns method).
     * 
     * @param cursor
     *            The cursor to read the returned fields from.
     * @param closeCursor
     *            Not used; the cursor is left open.
     * @return The product object that has been read in the cursor.
     */
    public Product getLightProductFromCursor(Cursor cursor, boolean closeCursor) {
        // Reads a row from getDisplayableProducts: _id, name, price, short description, image
        // columns and quantity. Returns null when the cursor is null or past the last row.
        Product product = null;
        // The cursor must already be positioned on a row.
        if (cursor != null && !cursor.isAfterLast()) {
            // Get constant full columns indexes.
            final int columnIdIdx = cursor.getColumnIndex(COLUMN_ID);
            // These indexes are looked up by column name, so the query has to return these exact
            // names.
            final int columnShortDescriptionIdx =
                    cursor.getColumnIndex(COLUMN_PRODUCT_SHORT_DESCRIPTION);
            final int columnNameIdx = cursor.getColumnIndex(COLUMN_PRODUCT_NAME);
            // Price is read as a double; a NULL price gives 0.
            final int columnPriceIdx = cursor.getColumnIndex(COLUMN_PRODUCT_PRICE);

            // Reading values from cursor.
            final long id = cursor.getLong(columnIdIdx);

            // Instanciating the product with mandatory fields.
            product = new Product(id, null, null, null);

            // Reading the values from cursor.
            product.setShortDescription(cursor.getString(columnShortDescriptionIdx));
            // Uuid, remote id and last update date stay null on a light product.
            product.setName(cursor.getString(columnNameIdx));
            // Name and price are the only other fixed values read here.
            product.setPrice(cursor.getDouble(columnPriceIdx));

            // Selecting fields from cursor to be set as extra fields.
            Set<Integer> extractedColumns = new HashSet<Integer>(cursor.getColumnCount());

            // Adding non-extra fields column indexes.
            extractedColumns.add(columnShortDescriptionIdx);
            // _id is not put in this set, so it also shows up among the extra fields.
            extractedColumns.add(columnNameIdx);
            // Everything else, including the image columns and the joined quantity, is read as
            // text into the extra fields.
            extractedColumns.add(columnPriceIdx);

            // Creating the extra fields holder.
            Map<String, String> extraFields = new HashMap<String, String>();

            // Looping on not set fields and add them to the Product object.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // If field has not been set.
                if (!extractedColumns.contains(i)) {
                    // Adding the field in the extra fields attribute (pictures).
                    extraFields.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }

            // Set the list of extra fields to the product object.
            product.setExtraFields(extraFields);
        }

        // Returing the newly created product.
        return product;
    }

}

/*
 * Loads the whole catalog table from the application's database into memory as rows of id, parent
 * id and title. getCatalogStructure runs the query and builds one item per row through the cursor
 * constructor.
 */
package com.elvotia.catalogair.models;

import android.database.Cursor;

import com.elvotia.catalogair.CatalogAirApplication;

import java.util.ArrayList;
import java.util.List;

public class CatalogItem {
    private final int id;
    private final int parentId;
    private final String title;

    public CatalogItem(int id, int parentId, String title) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
    }

    /**
     * Reads the cursor's current row by column name, so the query must return _id, parent_id and
     * title, and the caller must move the cursor to a row before each call.
     */
    private CatalogItem(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
    }

    public static List<CatalogItem> getCatalogStructure() {
        List<CatalogItem> catalogItems = new ArrayList<>();

        // All-null arguments select every column and every row of the catalog table, with no
        // filter and no ordering.
        Cursor cursor = CatalogAirApplication.getInstance().getDb().query("catalog", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                catalogItems.add(new CatalogItem(cursor));
            }
        } finally {
            // Closing in finally releases the cursor even when building an item throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return catalogItems;
    }

    // --------------- Getter -----------------------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }
}

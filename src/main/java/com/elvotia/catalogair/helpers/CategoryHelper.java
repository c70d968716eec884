package com.elvotia.catalogair.helpers;

import android.database.Cursor;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.dao.ProductDAO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Categories of the synced catalogue.
 */
public class CategoryHelper {

    /**
     * @return the number of products of each category, by category name (null or empty names
     *         included)
     */
    public static Map<String, Integer> getCategories() {
        Map<String, Integer> categories = new LinkedHashMap<String, Integer>();
        Cursor cursor = CatalogAirApplication.getInstance().getDb().rawQuery("SELECT "
                + ProductDAO.COLUMN_PRODUCT_CATEGORY + ", COUNT(*) FROM " + ProductDAO.TABLE_PRODUCT
                + " GROUP BY " + ProductDAO.COLUMN_PRODUCT_CATEGORY + " ORDER BY "
                + ProductDAO.COLUMN_PRODUCT_CATEGORY, null);
        try {
            while (cursor.moveToNext()) {
                categories.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }
}

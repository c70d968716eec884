/*
 * Holds one stored document file: an id and an original file name, both fixed at construction,
 * plus a storage path that can be replaced later through setPath.
 */
package com.elvotia.catalogair.models;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private static final String TAG = "Document";

    /**
     * Set only in the constructor; getContentValues writes it under the _id column.
     */
    private final int id;
    private final String origfilename;
    private String path;

    public Document(int id, String origfilename, String path) {
        this.id = id;
        this.origfilename = origfilename;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getOrigfilename() {
        return origfilename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    private static List<ContentValues> getContentValues(List<Document> docList) {
        List<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (Document doc : docList) {
            ContentValues values = new ContentValues();
            values.put("_id", doc.getId());
            values.put("origfilename", doc.getOrigfilename());
            values.put("path", doc.getPath());
            valuesList.add(values);
        }
        return valuesList;
    }
}

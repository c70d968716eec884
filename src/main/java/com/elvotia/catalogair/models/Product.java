/*
 * Models a catalog product on top of AbstractDocument. Fixed columns such as reference, name,
 * price and tax are plain fields, and every other column sits in a name-to-value map of extra
 * fields. The image accessors read that map using the image field names listed by
 * ProductStructureDAO, so thumbnails depend on both the product's extra fields and the current
 * product structure.
 */
package com.elvotia.catalogair.models;

import android.text.TextUtils;

import com.elvotia.catalogair.dao.ProductStructureDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Product extends AbstractDocument {
    private static final String TAG = "Product";

    private String reference = null;
    private String category = null;
    private String name = null;
    private double price = 0.0f;
    private double tax = 0.0f;
    private String shortDescription = null;
    private String longDescription = null;
    private String searchableContent = null;
    private String mainThumbnail = null;
    /**
     * Final map whose contents the setters below replace or extend; its iteration order is not
     * defined.
     */
    private final Map<String, String> extraFields = new HashMap<>();

    public Product(long id, String uuid, String remoteId, String lastUpdateDate) {
        super(id, uuid, remoteId, lastUpdateDate);
    }

    /*
        ------------- Getters & Setters ----------------------------------------------------------------
     */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getSearchableContent() {
        return searchableContent;
    }

    public void setSearchableContent(String searchableContent) {
        this.searchableContent = searchableContent;
    }

    /**
     * @return the first non-empty image field value, cached after the first lookup
     */
    public String getThumbnail() {
        // A null cache means no lookup has found an image yet, so a product with no non-empty
        // image field repeats the scan on every call. Once set, the cached value is returned as
        // is, even if extra fields change later.
        if(mainThumbnail == null) {
            List<String> photoFields = ProductStructureDAO.getInstance().getImageFields();
            // Image fields are tried in the order ProductStructureDAO returns them. For example,
            // with fields [photo1, photo2], photo1 empty and photo2 "b.jpg", the result is
            // "b.jpg".
            for (String photoField : photoFields) {
                String value = extraFields.get(photoField);
                if (!TextUtils.isEmpty(value)) {
                    mainThumbnail = value;
                    break;
                }
            }
        }
        return mainThumbnail;
    }

    /**
     * Recomputed on each call and not cached, so it follows the current map. An empty list means
     * no image field has a value.
     */
    public List<String> getThumbnails() {
        List<String> listOfThumbnail = new ArrayList<>();
        List<String> photoFields = ProductStructureDAO.getInstance().getImageFields();
        for (String photoField : photoFields) {
            String value = extraFields.get(photoField);
            if (!TextUtils.isEmpty(value)) {
                listOfThumbnail.add(value);
            }
        }

        return listOfThumbnail;
    }

    /**
     * Returns the live map, so changes the caller makes alter this product.
     */
    public Map<String, String> getExtraFields() {
        return extraFields;
    }

    public void addExtraFields(String extraFieldsName, String extraFieldsValue) {
        // A null name is ignored; a null value is stored, and a repeated name overwrites the
        // earlier value.
        if (extraFieldsName != null) {
            extraFields.put(extraFieldsName, extraFieldsValue);
        }
    }

    public void setExtraFields(Map<String, String> extraFields) {
        // Clears the existing map and copies the given entries into it, so later changes to the
        // argument do not reach this product; a null argument leaves the current fields unchanged.
        if (extraFields != null) {
            this.extraFields.clear();
            this.extraFields.putAll(extraFields);
        }
    }
}

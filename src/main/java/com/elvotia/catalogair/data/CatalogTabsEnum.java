package com.elvotia.catalogair.data;

/**
 * Tabs of the catalog.
 */
public enum CatalogTabsEnum {

    /**
     * Tab order follows declaration order.
     */
    ALL,
    CATEGORIES,
    CART
}

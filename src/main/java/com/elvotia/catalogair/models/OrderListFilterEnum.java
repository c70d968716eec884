/*
 * Lists the order list filters: everything, orders only, or quotations only.
 */
package com.elvotia.catalogair.models;

public enum OrderListFilterEnum {
    ALL,
    ORDER,
    QUOTATION
}

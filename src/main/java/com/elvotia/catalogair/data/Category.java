package com.elvotia.catalogair.data;

/**
 * A product category with the number of products in it.
 */
public class Category {

    private final String name;
    private final Integer quantity;

    public Category(String name, Integer quantity) {
        this.name = name;
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public Integer getQuantity() {
        return quantity;
    }
}

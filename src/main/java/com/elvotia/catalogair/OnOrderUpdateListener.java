package com.elvotia.catalogair;

/**
 * Told by the order cart adapter when a line of the order changes.
 */
public interface OnOrderUpdateListener {

    void onLineDeleted();

    void onOrderUpdate();

    void onProductQuantityUpdate(long productId, int newQuantity);
}

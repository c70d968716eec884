package com.elvotia.catalogair;

/**
 * Implemented by the activity hosting the product lists: told which product the user selected.
 */
public interface OnProductSelectedListener {

    /**
     * @param productId the id of the selected product, -1 when there is none
     */
    void onProductSelected(long productId);
}

package com.elvotia.catalogair;

/**
 * Implemented by the activity hosting the OrderFragment; called on every order step change.
 */
public interface OnOrderStepModificationListener {

    void onOrderStepModification();
}

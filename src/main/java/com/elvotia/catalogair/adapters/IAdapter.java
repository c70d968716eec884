package com.elvotia.catalogair.adapters;

/**
 * The adapter interface provides common behaviours.
 */
public interface IAdapter {

    /**
     * Notifies the attached observers that the underlying data has been
     * changed and any View reflecting the data set should refresh itself.
     */
    void notifyDataSetChanged(); 
}

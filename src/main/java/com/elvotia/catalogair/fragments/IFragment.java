package com.elvotia.catalogair.fragments;

import com.elvotia.catalogair.adapters.IAdapter;

/**
 * A fragment showing its data through an adapter.
 */
public interface IFragment {

    IAdapter getAdapter();
}

package com.elvotia.catalogair;

/**
 * Listener for the choice of a catalog: logs in with the catalog's credentials.
 */
public interface OnCatalogSelected {

    void login(String login, String password);
}

package com.elvotia.catalogair;

/**
 * A page of the order ViewPager: the pager saves the page it leaves and refreshes the page it
 * shows.
 */
public interface PagerFragment {

    void saveModifications();

    void updateDisplay();
}

package com.elvotia.catalogair.data;

/**
 * Enum of possible display modes.
 */
public enum DisplayModeEnum {

    /**
     * Declaration order fixes each mode's ordinal.
     */
    LIST,
    LARGE_GRID,
    SMALL_GRID
}

/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.elvotia.catalogair.helpers;

public class SalesForceHelper {
}

/*
 * Unit of work on one argument, returning whether it succeeded.
 */
package com.elvotia.catalogair.services.tasks;

public interface Task<T> {
	public boolean perform(final T object);
}

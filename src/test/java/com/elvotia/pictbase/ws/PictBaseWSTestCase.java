package com.elvotia.pictbase.ws;

import junit.framework.TestCase;

/**
 * These overloads turn arrays into strings, so that a test failure shows the full contents of both
 * arrays.
 */
public abstract class PictBaseWSTestCase extends TestCase {

	// Compares arrays through their string representations
	public void assertEquals(Object[] expected, Object[] observed) {
		assertEquals(arrayToString(expected), arrayToString(observed));
	}

	// Compares arrays through their string representations
	public void assertEquals(long[] expected, long[] observed) {
		assertEquals(arrayToString(expected), arrayToString(observed));
	}

	/**
	 * Writes an <code>Object</code> array to its string representation
	 * 
	 * @param array
	 *            The array to write
	 * @return The string representing the given <code>Object</code> array
	 */
	public String arrayToString(Object[] array) {
		// A null array gives null, so two null arrays compare as equal; a null element is written
		// as "null".
		if (array == null)
			return null;

		String result = "[";
		// Each element ends with a newline, so [1,2] becomes "[1\n2\n]" and an empty array becomes
		// "[]".
		for (Object elt : array)
			result += String.valueOf(elt) + "\n";
		result += "]";
		

		return result;
	}
	
	public String arrayToString(long[] array) {
		if (array == null)
			return null;

		String result = "[";
		for (long elt : array)
			result += String.valueOf(elt) + "\n";
		result += "]";

		return result;
	}
}

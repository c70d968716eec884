package com.elvotia.catalogair.helpers;

public class AsciiHelper {

  /**
   * Replace non-Ascii symbols in a String with their corresponding Ascii symbol
   * 
   * @param str : the String to clean.
   * @return : an Ascii String.
   */
  public static String replaceNonAsciiSymbols(final String str) {

    // Lowercases first so only the lower-case accented forms need mapping; characters not listed
    // pass through unchanged, and null input throws.
    return str.toLowerCase()
              .replace('á', 'a')
              .replace('ă', 'a')
              .replace('â', 'a')
              .replace('é', 'e')
              .replace('ę', 'e')
              .replace('í', 'i')
              .replace('ó', 'o')
              .replace('ő', 'o')
              .replace('ô', 'o')
              .replace('ú', 'u')
              .replace('ç', 'c');
  }

}

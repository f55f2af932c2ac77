/*
 * Declares an empty public class with no fields or methods.
 */
package com.torromex.util;

public class cipherUtil {
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.rallanix.nanu.utils;

public class SoftKeyboard {
	
}

/*
 * Two call categories, NANU and NONNANU, with no further data.
 */
package com.rallanix.nanu;

public enum CallType {
	NANU,
	NONNANU
}

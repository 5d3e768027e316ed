/*
 * Tells a listener that a recents entry has been deleted.
 */
package com.rallanix.nanu.interfaces;

public interface RecentsDeleteListener {

    void recentEntryDeleted();
}

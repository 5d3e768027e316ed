package com.rallanix.nanu.interfaces;

/**
 * Status plus group name once a group name request finishes.
 */
public interface OnGroupRequestNameListener {
    void onGroupNameRequestCompleted(String status, String groupName);
}

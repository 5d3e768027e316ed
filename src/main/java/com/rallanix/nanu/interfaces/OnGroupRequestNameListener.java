package com.rallanix.nanu.interfaces;

/**
 * Group id plus group name once a group name request finishes.
 */
public interface OnGroupRequestNameListener {
    void onGroupNameRequestCompleted(String groupId, String groupName);
}

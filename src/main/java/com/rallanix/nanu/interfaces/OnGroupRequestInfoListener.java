/*
 * Reports a group info request's status, group name, image and IDuri.
 */
package com.rallanix.nanu.interfaces;

public interface OnGroupRequestInfoListener {
    void onGroupInfoRequestCompleted(String status, String groupName, String groupImage, String IDuri);
}

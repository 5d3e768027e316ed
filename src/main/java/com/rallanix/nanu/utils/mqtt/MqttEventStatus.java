/*
 * Extra key names for the payload of MQTT event broadcasts; each value is the literal key
 * MqttEventReceiver reads, such as "MESSAGE SENDER" for a message's sender.
 */
package com.rallanix.nanu.utils.mqtt;

public class MqttEventStatus {
    public static final String PUBLISH_STATUS = "PUBLISH STATUS";
    public static final String DELIVERY_STATUS = "DELIVERY STATUS";
    public static final String CONNECT_STATUS = "CONNECT STATUS";
    public static final String MESSAGE_SENDER = "MESSAGE SENDER";
    public static final String MESSAGE_CONTENT = "MESSAGE CONTENT";
    public static final String MESSAGE_TIMESTAMP = "MESSAGE TIMESTAMP";
    public static final String SUBSCRIBE_STATUS = "SUBSCRIBE STATUS";
    public static final String GROUP_REQUEST = "GROUP REQUEST";
    public static final String DELETE_PARTICIPANT = "DELETE PARTICIPANT";
    public static final String ADD_PARTICIPANT = "ADD PARTICIPANT";
    /**
     * GROUP_ID and GROUP_NAME are read from the same keys for both group name and group info
     * requests.
     */
    public static final String GROUP_ID = "GROUP ID";
    public static final String GROUP_NAME = "GROUP NAME";
    public static final String GROUP_MEMBERS = "GROUP MEMBERS";
    public static final String GROUP_ADMINS = "GROUP ADMINS";

    public MqttEventStatus() {
    }
}

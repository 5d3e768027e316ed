/*
 * Result strings for publish and delivery status extras; both successes share the value "SUCCESS".
 */
package com.rallanix.nanu.utils.mqtt;

public class MqttEventResult {
    public static final String PUBLISH_SUCCESS = "SUCCESS";
    public static final String PUBLISH_FAILED = "FAILED";
    public static final String DELIVERY_SUCCESS = "SUCCESS";

    public MqttEventResult() {
    }
}

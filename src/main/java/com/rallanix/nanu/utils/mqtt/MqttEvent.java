/*
 * Holds key constants; MQTT_TYPE names the extra the receiver dispatches on.
 */
package com.rallanix.nanu.utils.mqtt;

public class MqttEvent {
    public static final String MQTT_EVENT = "Mqtt Event";
    public static final String MQTT_TYPE = "Mqtt Type";

    public MqttEvent() {
    }
}

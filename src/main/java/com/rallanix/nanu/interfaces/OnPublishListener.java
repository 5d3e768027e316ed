/*
 * Reports whether an MQTT publish succeeded, with its topic, client id and message.
 */
package com.rallanix.nanu.interfaces;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface OnPublishListener {

    void onPublishCompleted(boolean status, String topic, String clientId, MqttMessage message);
}

/*
 * Reports an MQTT publish result, along with the adapter id and Messages object it belongs to, so
 * the caller can update that entry.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.models.Messages;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface OnPublishV2Listener {

    void onPublishV2Completed(boolean status, int adapterId, Messages sms, String topic, String clientId, MqttMessage message);
}

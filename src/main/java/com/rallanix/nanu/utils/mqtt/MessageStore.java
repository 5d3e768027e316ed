package com.rallanix.nanu.utils.mqtt;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Store of messages received from the MQTT server, grouped by client handle. A message stays until
 * discardArrived is called with the key that storeArrived returned, or until its client's messages
 * are cleared. close ends use of the store.
 */
interface MessageStore
{
	/**
	 * Used to store details of a message. Enables the implementation to persist message details 
	 * ensuring delivery of the message to the MQTT server.
	 */
	interface StoredMessage
	{
		String getMessageId();
		String getClientHandle();
		String getTopic();
		MqttMessage getMessage();
	}
		
	/**
	 * Stores a reference to a message that has been received from a MQTT server
	 * @param clientHandle - indentifies the Android Service connection that is associated with the sender
	 * @param topic - the topic on which the message was delivered 
	 * @param message - the message that was delivered
	 * @return a String reference to the message that has been saved. 
	 * Subsequent calls to {@link #discardArrived(String, String)} must pass the same key value to discard the associated message
	 */
	String storeArrived(String clientHandle, String topic, MqttMessage message);
	
	/**
	 * Deletes the specified message from the list of messages awaiting delivery to the client.
	 * Discards the specified message. Once this method is called the message is deleted.
	 * @param key - a String reference to the message to be deleted. The reference is passed to the
	 * message when it is added using {@link #storeArrived(String, String, MqttMessage)}
	 */
	boolean discardArrived(String clientHandle, String key);
	
	/**
	 * Deletes all messages messages for the specified client.
	 */
	void clearArrivedMessages(String clientHandle);
	
	
	/**
	 * Returns a list of stored messages that are associated with the specified connection
	 * @return iterator to the list of StoredMessages
	 */
	 Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);
	
	/**
	 * Closes the persistent store
	 */
	void close();
}

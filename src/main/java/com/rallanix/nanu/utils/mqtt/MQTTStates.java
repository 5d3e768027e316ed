package com.rallanix.nanu.utils.mqtt;

/**
 * A request sent over MQTT that waits for the server's answer (MQTTStatesSQLiteHelper): the packet
 * tag, the data the answer is matched with, a state and the request's timestamp.
 */
public class MQTTStates {
    private int packet;
    private String data;
    private int state;
    private String timestamp;

    public MQTTStates(int packet, String data, int state, String timestamp) {
        this.packet = packet;
        this.data = data;
        this.state = state;
        this.timestamp = timestamp;
    }

    public int getPacket() {
        return packet;
    }

    public String getData() {
        return data;
    }

    public int getState() {
        return state;
    }

    public String getTimestamp() {
        return timestamp;
    }
}

package com.rallanix.nanu.models;

/**
 * Body of POST /v3/trackEvent for a credit purchase, reported to the server: the RetroSendEvent
 * envelope.
 */
public class RetroPurchaseSendEvent extends RetroSendEvent {

    public RetroPurchaseSendEvent(String username, String accessCode, String eventName, String deviceId, String userId, Object parameters, String version) {
        super(username, accessCode, eventName, deviceId, userId, parameters, version);
    }
}

package com.rallanix.nanu.models;

/**
 * Body of POST /v3/trackEvent for the request for the credit packages (the reply lists them in
 * Data): the RetroSendEvent envelope.
 */
public class RetroCreditListSendEvent extends RetroSendEvent {

    public RetroCreditListSendEvent(String username, String accessCode, String eventName, String deviceId, String userId, Object parameters, String version) {
        super(username, accessCode, eventName, deviceId, userId, parameters, version);
    }
}

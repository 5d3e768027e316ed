package com.rallanix.nanu.models;

/**
 * Body of POST /v3/trackEvent for the request for the credit packages, the type
 * RetroApi.sendCreditListEvent takes; nothing in the app builds one.
 */
public class RetroCreditListSendEvent {
}

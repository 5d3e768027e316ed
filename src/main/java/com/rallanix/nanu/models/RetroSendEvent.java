package com.rallanix.nanu.models;

/**
 * Body of POST /v3/trackEvent (a named event with its parameters object), the type
 * RetroApi.sendEvent takes; nothing in the app builds one.
 */
public class RetroSendEvent {
}

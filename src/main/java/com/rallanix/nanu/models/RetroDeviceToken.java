package com.rallanix.nanu.models;

/**
 * Body of POST /v3/reg_device (the push token), the type RetroApi.deviceToken takes; nothing in the
 * app builds one.
 */
public class RetroDeviceToken {
}

package com.rallanix.nanu.models;

/**
 * Body of POST /v3/trackEvent for a credit purchase, the type RetroApi.sendPurchaseEvent takes;
 * nothing in the app builds one.
 */
public class RetroPurchaseSendEvent {
}

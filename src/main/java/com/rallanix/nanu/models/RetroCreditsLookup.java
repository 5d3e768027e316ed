package com.rallanix.nanu.models;

/**
 * Body of POST /v3/cr_lookup (the user's credit balance), the type RetroApi.creditLookup takes;
 * nothing in the app builds one.
 */
public class RetroCreditsLookup {
}

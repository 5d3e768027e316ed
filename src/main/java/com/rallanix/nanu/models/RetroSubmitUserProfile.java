package com.rallanix.nanu.models;

/**
 * Body of POST /v3/userProfile (the survey answers), the type RetroApi.submitUserProfile takes;
 * nothing in the app builds one.
 */
public class RetroSubmitUserProfile {
}

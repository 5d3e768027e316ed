package com.rallanix.nanu.models;

/**
 * Body of POST /v3/track_install (install attribution), the type RetroApi.regInstallation takes;
 * nothing in the app builds one.
 */
public class RetroInstallation {
}

package com.rallanix.nanu.restservice;

/**
* A class that contains configurations for the Android application.
*/
public class Config {
    // server base url
    public static final String BASE_URL = "https://api.voiceapp.example";

    // show logging or not
    public static final boolean LOGGER = true;
}

package com.rallanix.nanu.models;

/**
 * Body of POST /v3/callLookup: the dialled number, to learn if it is an app user or its rate. Its
 * fields are those of the ct_lookup body, with the one number as "Contacts".
 */
public class RetroCallContactLookup extends RetroContactsLookup {

    public RetroCallContactLookup(String username, String accessCode, String contacts, String version) {
        super(username, accessCode, contacts, version);
    }
}

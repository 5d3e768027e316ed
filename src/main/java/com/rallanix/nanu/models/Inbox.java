/*
 * Plain holder pairing a row id with a message id and a preview text; the fields are public and
 * are also reachable through getters and setters.
 */
package com.rallanix.nanu.models;

public class Inbox {

    public int     mId;
    public int     message_id;
    public String  message_preview;

    /**
     * Leaves both ids at 0 and the preview null until the setters or fields are written.
     */
    public Inbox(){

    }

    public Inbox(int mId, int message_id, String message_preview) {
        this.mId = mId;
        this.message_id = message_id;
        this.message_preview = message_preview;
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public String getMessage_preview() {
        return message_preview;
    }

    public void setMessage_preview(String message_preview) {
        this.message_preview = message_preview;
    }
}

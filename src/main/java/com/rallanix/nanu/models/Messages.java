/*
 * Holds one message as a plain mutable bean: each field has a getter and setter named after it,
 * and nothing checks or converts the values, so the code filling it decides what each one holds.
 * Numeric fields start at 0 and strings at null until set, except message_category.
 */
package com.rallanix.nanu.models;

/**
 * One row of the messaging table (MessagingSQLiteHelper). message_type 1 is an own message, 2 one
 * from another user and 3 a group notification; message_status 100 is pending and 101 sent;
 * message_category 40 is a one-to-one thread and 41 a group.
 */
public class Messages {

    /**
     * An int, separate from the long message_id; the two are set independently and nothing here
     * ties one to the other.
     */
    private int id;
    private long message_id;
    private long receiver_id;
    private long sender_id;
    private String message_body;
    /**
     * Stays 0 until set, which is none of the codes 1, 2 or 3, so an unset type can be told apart
     * from a real one.
     */
    private int message_type;
    /**
     * Date as text and timestamp as a long are kept apart; neither setter derives the other, so a
     * caller must set both if both are read.
     */
    private String message_date;
    private String message_attachment;
    private int message_attachment_type;
    private String receiver_name;
    private String sender_name;
    private String receiver_number;
    private String sender_number;
    private long group_id;
    private String group_name;
    /**
     * Kept as a single string; any list structure inside it is up to the code that writes and
     * reads it.
     */
    private String group_members;
    private String group_admin;
    /**
     * Stays 0 until set, matching neither 100 nor 101.
     */
    private int message_status;
    private long message_timestamp;
    /**
     * Starts at 40, so a message counts as one-to-one unless setMessage_category is called, for
     * example with 41 for a group.
     */
    private int message_category = 40;

    public Messages() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(long message_id) {
        this.message_id = message_id;
    }

    public long getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(long receiver_id) {
        this.receiver_id = receiver_id;
    }

    public long getSender_id() {
        return sender_id;
    }

    public void setSender_id(long sender_id) {
        this.sender_id = sender_id;
    }

    public String getMessage_body() {
        return message_body;
    }

    public void setMessage_body(String message_body) {
        this.message_body = message_body;
    }

    public int getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public String getMessage_date() {
        return message_date;
    }

    public void setMessage_date(String message_date) {
        this.message_date = message_date;
    }

    public String getMessage_attachment() {
        return message_attachment;
    }

    public void setMessage_attachment(String message_attachment) {
        this.message_attachment = message_attachment;
    }

    public int getMessage_attachment_type() {
        return message_attachment_type;
    }

    public void setMessage_attachment_type(int message_attachment_type) {
        this.message_attachment_type = message_attachment_type;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getReceiver_number() {
        return receiver_number;
    }

    public void setReceiver_number(String receiver_number) {
        this.receiver_number = receiver_number;
    }

    public String getSender_number() {
        return sender_number;
    }

    public void setSender_number(String sender_number) {
        this.sender_number = sender_number;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_members() {
        return group_members;
    }

    public void setGroup_members(String group_members) {
        this.group_members = group_members;
    }

    public String getGroup_admin() {
        return group_admin;
    }

    public void setGroup_admin(String group_admin) {
        this.group_admin = group_admin;
    }

    public int getMessage_status() {
        return message_status;
    }

    public void setMessage_status(int message_status) {
        this.message_status = message_status;
    }

    public long getMessage_timestamp() {
        return message_timestamp;
    }

    public void setMessage_timestamp(long message_timestamp) {
        this.message_timestamp = message_timestamp;
    }

    public int getMessage_category() {
        return message_category;
    }

    public void setMessage_category(int message_category) {
        // Accepts any int; nothing here limits it to 40 or 41.
        this.message_category = message_category;
    }
}

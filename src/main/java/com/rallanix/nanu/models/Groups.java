/*
 * Holds one group's name, id, timestamp, participants, admin, numeric row id and subscription
 * state as plain mutable fields. Each constructor fills only part of the fields and starts the
 * subscription as GROUP_SUBSCRIPTION_ACTIVE. Every other field stays null or 0 until its setter is
 * called. toString prints every field and is the only derived behavior.
 */
package com.rallanix.nanu.models;

public class Groups {

    int id;
    String group_name;
    String group_id;
    String group_timeStamp;
    String group_participants;
    String group_admin;
    /**
     * Meant to hold one of the two constants below, but setGroup_subscription stores any int
     * without checking it.
     */
    int group_subscription;


    public static final int GROUP_SUBSCRIPTION_ACTIVE = 200;
    public static final int GROUP_SUBSCRIPTION_INACTIVE = 201;

    /**
     * Id-only form, so name, timestamp, participants and admin stay null and id stays 0.
     */
    public Groups(String group_id) {
        this.group_id = group_id;
        this.group_subscription = GROUP_SUBSCRIPTION_ACTIVE;
    }

    /**
     * Name-and-timestamp form, so group_id stays null until setGroup_id is called.
     */
    public Groups(String group_name, String group_timeStamp) {
        this.group_name = group_name;
        this.group_timeStamp = group_timeStamp;
        this.group_subscription = GROUP_SUBSCRIPTION_ACTIVE;
    }

    public int getGroup_subscription() {
        return group_subscription;
    }

    public void setGroup_subscription(int group_subscription) {
        this.group_subscription = group_subscription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_timeStamp() {
        return group_timeStamp;
    }

    public void setGroup_timeStamp(String group_timeStamp) {
        this.group_timeStamp = group_timeStamp;
    }

    public String getGroup_participants() {
        return group_participants;
    }

    public void setGroup_participants(String group_participants) {
        this.group_participants = group_participants;
    }

    public String getGroup_admin() {
        return group_admin;
    }

    public void setGroup_admin(String group_admin) {
        this.group_admin = group_admin;
    }

    @Override
    public String toString() {
        return "Groups{" +
                "id=" + id +
                ", group_name='" + group_name + '\'' +
                ", group_id='" + group_id + '\'' +
                ", group_timeStamp='" + group_timeStamp + '\'' +
                ", group_participants='" + group_participants + '\'' +
                ", group_admin='" + group_admin + '\'' +
                ", group_subscription=" + group_subscription +
                '}';
    }
}

package com.rallanix.nanu.utils.mqtt;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallanix.nanu.preferences.SettingsManager;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The chat's wire format, kept in this one place for NanuMqtt and the chat server's stand-in.
 * Users are their phone numbers in digits. Each user reads the topic USER_TOPIC + number; requests
 * to the server, and group messages for it to pass on to the members, go to SERVER_TOPIC. A
 * payload is one JSON object of the fields below; its "tag" says what it is. A message is known by
 * its body and its "yyyy-MM-dd HH:mm:ss" date, as in the messaging table.
 */
public class NanuPacket {
    public static final String USER_TOPIC = "nanu/u/";
    public static final String SERVER_TOPIC = "nanu/srv";

    /** one-to-one message, to USER_TOPIC + to: from, to, body, date */
    public static final int CHAT = 1;
    /** group message: from, gid, body, date; the server adds gname and sends it to the other members */
    public static final int GROUP_CHAT = 2;
    /** create a group: from, gname, ts, members (creator included) */
    public static final int GROUP_CREATE = 10;
    /** to every member: gid, gname, ts and from echoed, members, admin, body "group <name> created", date */
    public static final int GROUP_CREATED = 11;
    /** ask a group's name: from, gid; the answer GROUP_NAME_REPLY carries gid, gname */
    public static final int GROUP_NAME = 12;
    public static final int GROUP_NAME_REPLY = 13;
    /** ask a group's name, members and admin: from, gid; answered by GROUP_INFO_REPLY */
    public static final int GROUP_INFO = 14;
    public static final int GROUP_INFO_REPLY = 15;
    /** add members (from, gid, who), remove members (admin only) and leave (who = the leaver) */
    public static final int GROUP_ADD = 16;
    public static final int GROUP_DELETE = 17;
    public static final int GROUP_LEAVE = 18;
    /**
     * Membership events, one per member concerned (who), to the members and to who: gid, gname,
     * members, admin, date and the text for that reader, e.g. "you are added to the group",
     * "<who> added to the group", "you left the group", "<who> removed from the group".
     */
    public static final int GROUP_ADDED = 19;
    public static final int GROUP_REMOVED = 20;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public int tag = SettingsManager.MQTT_TAG_DONT_EXIST;
    public long ts;
    public String from;
    public String to;
    public String body;
    public String date;
    public long gid;
    public String gname;
    public String members;
    public String admin;
    public String who;

    public NanuPacket() {
    }

    public NanuPacket(int tag) {
        this.tag = tag;
    }

    public static String userTopic(String number) {
        return USER_TOPIC + digits(number);
    }

    public static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    public static String now() {
        return new SimpleDateFormat(SettingsManager.DATE_FORMAT).format(new Date());
    }

    public byte[] toBytes() {
        return new Gson().toJson(this).getBytes(UTF8);
    }

    public static NanuPacket parse(byte[] payload) {
        NanuPacket packet = null;
        try {
            packet = new Gson().fromJson(new String(payload, UTF8), NanuPacket.class);
        } catch (JsonParseException err) {
            err.printStackTrace();
        }
        return packet != null ? packet : new NanuPacket(SettingsManager.MQTT_TAG_PARSE_FAIL);
    }
}

// Stand-in for the chat server's side of the MQTT chat (the real one is not available): a client
// on the same broker that allocates group ids, keeps each group's name, members and admin, answers
// name and info requests, applies add, delete and leave, sends the members the membership texts and
// passes group messages on. The wire format is the app's own (utils/mqtt/NanuPacket).
package com.rallanix.nanu.stubs;

import com.rallanix.nanu.utils.mqtt.NanuPacket;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ChatServer implements MqttCallbackExtended {

    /** A group as the server keeps it; members are numbers in digits. */
    public static class Group {
        public final long id;
        public final String name;
        public final LinkedHashSet<String> members = new LinkedHashSet<>();
        public String admin;

        Group(long id, String name, String admin) {
            this.id = id;
            this.name = name;
            this.admin = admin;
        }
    }

    private final MqttAsyncClient client;
    private final Map<Long, Group> groups = new HashMap<>();
    private long nextId = 1001;

    private ChatServer(String brokerUri) throws MqttException {
        client = new MqttAsyncClient(brokerUri, "nanu-chat-server", new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMaxInflight(1000);
        options.setAutomaticReconnect(true);
        client.connect(options).waitForCompletion(10000);
        client.subscribe(NanuPacket.SERVER_TOPIC, 1).waitForCompletion(10000);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            if (reconnect) client.subscribe(NanuPacket.SERVER_TOPIC, 1);
        } catch (MqttException err) {
            err.printStackTrace();
        }
    }

    /** Connects to the broker (e.g. "tcp://127.0.0.1:1883") and serves until stop(). */
    public static ChatServer start(String brokerUri) throws MqttException {
        return new ChatServer(brokerUri);
    }

    public void stop() {
        try {
            if (client.isConnected()) client.disconnect().waitForCompletion(10000);
            client.close();
        } catch (MqttException err) {
            err.printStackTrace();
        }
    }

    /** The group with this id, or null; for tests to look at. */
    public synchronized Group group(long id) {
        return groups.get(id);
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) {
        NanuPacket packet = NanuPacket.parse(message.getPayload());
        String from = NanuPacket.digits(packet.from);
        Group group = groups.get(packet.gid);
        boolean member = group != null && group.members.contains(from);
        switch (packet.tag) {
            case NanuPacket.GROUP_CREATE:
                group = new Group(nextId++, packet.gname, from);
                group.members.addAll(numbers(packet.members));
                group.members.add(from);
                groups.put(group.id, group);
                NanuPacket created = packet(NanuPacket.GROUP_CREATED, group);
                created.ts = packet.ts;
                created.from = from;
                created.body = "group " + group.name + " created";
                for (String number : group.members) send(number, created);
                break;
            case NanuPacket.GROUP_NAME:
            case NanuPacket.GROUP_INFO:
                if (group != null) {
                    NanuPacket reply = packet(packet.tag == NanuPacket.GROUP_NAME ? NanuPacket.GROUP_NAME_REPLY : NanuPacket.GROUP_INFO_REPLY, group);
                    reply.ts = packet.ts;
                    send(from, reply);
                }
                break;
            case NanuPacket.GROUP_CHAT:
                if (member) {
                    packet.from = from;
                    packet.gname = group.name;
                    for (String number : group.members) {
                        if (!number.equals(from)) send(number, packet);
                    }
                }
                break;
            case NanuPacket.GROUP_ADD:
                if (member) {
                    for (String number : numbers(packet.who)) {
                        if (group.members.add(number)) {
                            event(group, NanuPacket.GROUP_ADDED, from, number, new ArrayList<>(group.members),
                                    "you are added to the group", number + " added to the group");
                        }
                    }
                }
                break;
            case NanuPacket.GROUP_DELETE:
                if (member && from.equals(group.admin)) {
                    for (String number : numbers(packet.who)) {
                        List<String> readers = new ArrayList<>(group.members);
                        if (!number.equals(from) && group.members.remove(number)) {
                            event(group, NanuPacket.GROUP_REMOVED, from, number, readers,
                                    "you are removed from the group", number + " removed from the group");
                        }
                    }
                }
                break;
            case NanuPacket.GROUP_LEAVE:
                // Members can only take themselves out.
                if (member && numbers(packet.who).contains(from)) {
                    List<String> readers = new ArrayList<>(group.members);
                    group.members.remove(from);
                    if (from.equals(group.admin) && !group.members.isEmpty()) group.admin = group.members.iterator().next();
                    event(group, NanuPacket.GROUP_REMOVED, from, from, readers, "you left the group", from + " left the group");
                }
                break;
        }
    }

    private void event(Group group, int tag, String from, String who, List<String> readers, String toWho, String toOthers) {
        for (String reader : readers) {
            NanuPacket event = packet(tag, group);
            event.from = from;
            event.who = who;
            event.body = reader.equals(who) ? toWho : toOthers;
            send(reader, event);
        }
    }

    private static NanuPacket packet(int tag, Group group) {
        NanuPacket packet = new NanuPacket(tag);
        packet.gid = group.id;
        packet.gname = group.name;
        packet.admin = group.admin;
        StringBuilder members = new StringBuilder();
        for (String number : group.members) members.append(members.length() > 0 ? "," : "").append(number);
        packet.members = members.toString();
        packet.date = NanuPacket.now();
        return packet;
    }

    private static List<String> numbers(String list) {
        List<String> numbers = new ArrayList<>();
        if (list == null) return numbers;
        for (String number : Arrays.asList(list.split(","))) {
            number = NanuPacket.digits(number);
            if (number.length() > 0) numbers.add(number);
        }
        return numbers;
    }

    private void send(String number, NanuPacket packet) {
        MqttMessage message = new MqttMessage(packet.toBytes());
        message.setQos(1);
        try {
            client.publish(NanuPacket.userTopic(number), message);
        } catch (MqttException err) {
            err.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

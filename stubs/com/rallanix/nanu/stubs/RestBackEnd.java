/*
 * Stands in for the app's REST back end (the /v3/... JSON API behind the ApiServer setting): a
 * small HTTP server on 127.0.0.1 that keeps users, the PINs it "sends" by SMS, activation,
 * profiles, credits, push tokens and what the app reports, and answers each POST from the request
 * and that state. Every answer is HTTP 200 with a JSON body whose "ResponseCode" carries the
 * outcome, as the app expects. It also stands in for the in-call ad server (/ACS/...), with no ad.
 *
 * start(port) (0 = any free port), then useFor(context) writes the ApiServer setting so that every
 * REST call of the app goes here. reg_init prints the SMS it sends; deliverSms(context, number)
 * hands it to the app as an incoming SMS broadcast (SMS_RECEIVED with pdus). The SIP server
 * stand-in answers calls from the users and credits of the one running.
 */
package com.rallanix.nanu.stubs;

import android.content.Context;
import android.content.Intent;

import com.rallanix.nanu.preferences.SettingsManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RestBackEnd {

    /** reg_init calls allowed per number before it is refused as abuse (411). */
    public static final int MAX_PIN_REQUESTS = 5;
    /** Wrong PINs after which the number is locked (461). */
    public static final int MAX_WRONG_PINS = 3;
    /** A user who made a request within this time counts as online. */
    public static final long ONLINE_MILLIS = 5 * 60 * 1000;
    /** The sender the verification SMS comes from. */
    public static final String SMS_SENDER = "6262";

    public static class User {
        public final String number;
        public String accessCode = "";
        public boolean activated;
        public int credits;
        public String deviceToken, deviceId, language, userAgent;
        public long lastSeen;
        public final Map<String, String> profile = new LinkedHashMap<String, String>();

        User(String number) {
            this.number = number;
        }
    }

    public static class Sms {
        public final String to, text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private static class Pending {
        String pin;
        int requests, wrong;
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Pending> pins = new LinkedHashMap<String, Pending>();
    private final List<Sms> sms = new ArrayList<Sms>();
    private final Map<String, List<JSONObject>> requests = new LinkedHashMap<String, List<JSONObject>>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private static volatile RestBackEnd running;

    public static RestBackEnd start(int port) throws IOException {
        RestBackEnd b = new RestBackEnd();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                b.serve(exchange);
            }
        });
        b.server.setExecutor(Executors.newCachedThreadPool());
        b.server.start();
        running = b;
        return b;
    }

    public void stop() {
        server.stop(0);
        if (running == this) running = null;
    }

    /** The back end started last and not stopped, or null. */
    public static RestBackEnd running() {
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Points the app's REST calls at this server (the ApiServer setting). */
    public void useFor(Context context) {
        SettingsManager settings = new SettingsManager(context);
        settings.putString(SettingsManager.API_SERVER_ADDRESS, getBaseUrl());
        settings.commit();
    }

    // ---- state, for tests and the start command ----

    public synchronized User user(String number) {
        return users.get(number);
    }

    /** The PIN last sent to the number and not yet used, or null. */
    public synchronized String pendingPin(String number) {
        Pending p = pins.get(number);
        return p == null ? null : p.pin;
    }

    public synchronized List<Sms> sentSms() {
        return new ArrayList<Sms>(sms);
    }

    public synchronized Sms lastSmsTo(String number) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i).to.equals(number)) return sms.get(i);
        }
        return null;
    }

    /** The bodies the app posted to an endpoint ("user_feedback", "trackEvent", ...), oldest first. */
    public synchronized List<JSONObject> requests(String endpoint) {
        List<JSONObject> list = requests.get(endpoint);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    /** Adds an activated user with the given PIN as password (as after reg_comp). */
    public synchronized User addUser(String number, String pin, int credits) {
        User u = users.get(number);
        if (u == null) {
            u = new User(number);
            users.put(number, u);
        }
        u.accessCode = md5(pin);
        u.activated = true;
        u.credits = credits;
        return u;
    }

    public synchronized void setCredits(String number, int credits) {
        users.get(number).credits = credits;
    }

    /**
     * Delivers the last SMS sent to the number to the app, as the phone does: an
     * android.provider.Telephony.SMS_RECEIVED broadcast with its GSM pdus.
     */
    public boolean deliverSms(Context context, String number) {
        Sms s = lastSmsTo(number);
        if (s == null) return false;
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(SMS_SENDER, s.text)});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        return true;
    }

    /** A GSM SMS-DELIVER pdu with no SMSC, 7-bit default alphabet (ASCII letters, digits, <#>.). */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        writeSemiOctets(out, from);
        out.write(0x00);
        out.write(0x00);
        Calendar c = Calendar.getInstance();
        writeSemiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        out.write(text.length());
        int acc = 0, bits = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc & 0xff);
        return out.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        if (digits.length() % 2 == 1) digits += "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/ACS/")) {
            send(exchange, "text/html; charset=utf-8", "<html><body></body></html>"); // the in-call ad server: no ad
            return;
        }
        String endpoint = exchange.getRequestURI().getPath().replaceFirst("^/v3/", "");
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(readAll(exchange.getRequestBody()));
            synchronized (this) {
                List<JSONObject> list = requests.get(endpoint);
                if (list == null) requests.put(endpoint, list = new ArrayList<JSONObject>());
                list.add(body);
                reply = answer(endpoint, body);
            }
        } catch (JSONException e) {
            reply = code("402");
        }
        send(exchange, "application/json; charset=utf-8", reply.toString());
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private JSONObject answer(String endpoint, JSONObject b) throws JSONException {
        if (endpoint.equals("reg_init")) return regInit(b);
        if (endpoint.equals("reg_comp")) return regComp(b);
        if (endpoint.equals("trackEvent") || endpoint.equals("track_install")) return code("200");

        User u = users.get(b.optString("Username"));
        if (u == null || !u.activated || !u.accessCode.equals(b.optString("AccessCode"))) {
            return code("483");
        }
        u.lastSeen = System.currentTimeMillis();
        switch (endpoint) {
            case "userProfile":
                for (String key : new String[]{"BirthYear", "Gender", "Education", "Employment", "Imei",
                        "CountryCode", "MobileNetwork", "SerialNumber"}) {
                    if (b.has(key)) u.profile.put(key, b.optString(key));
                }
                return code("200");
            case "userStatus": {
                String status = isOnline(users.get(digits(b.optString("Recipient")))) ? "Online" : "Offline";
                return code("200").put("Msg", status).put("Status", status).put("Recipient", b.optString("Recipient"));
            }
            case "ct_lookup": {
                StringBuilder found = new StringBuilder();
                for (String n : b.optString("Contacts").split("\\s*,\\s*")) {
                    User c = users.get(digits(n));
                    if (c != null && c.activated) found.append(found.length() > 0 ? "," : "").append(c.number);
                }
                return code("200").put("Users", found.toString());
            }
            case "callLookup": {
                String n = digits(b.optString("Contacts"));
                if (n.equals(u.number)) return code("489");
                User c = users.get(n);
                return code("200").put("Users", c != null && c.activated ? n : "").put("Rate", rateFor(n));
            }
            case "cr_lookup":
                return code("200").put("Credit", String.valueOf(u.credits));
            case "reg_device":
                u.deviceToken = b.optString("DeviceToken");
                u.language = b.optString("Language");
                u.userAgent = b.optString("UserAgent");
                return code("200");
            case "validateDeviceId":
                u.deviceId = b.optString("DeviceId");
                return code("200");
            case "sendCredits": {
                User r = users.get(digits(b.optString("Recipient")));
                int credits = b.optInt("Credits", 0);
                if (r == null || !r.activated || r == u || credits <= 0 || credits > u.credits) return code("402");
                u.credits -= credits;
                r.credits += credits;
                return code("200");
            }
            case "connectionStat":
            case "update_location":
            case "user_feedback":
            case "diag_log":
                return code("200");
            default:
                return code("404");
        }
    }

    private JSONObject regInit(JSONObject b) throws JSONException {
        String number = b.optString("Username");
        if (!number.matches("[0-9]{8,15}")) return code("402");
        Pending p = pins.get(number);
        if (p == null) pins.put(number, p = new Pending());
        if (p.wrong >= MAX_WRONG_PINS) return code("461");
        if (++p.requests > MAX_PIN_REQUESTS) return code("411");
        p.pin = String.format("%06d", random.nextInt(1000000));
        String text = "your nanu verification code is <#>" + p.pin + ".";
        sms.add(new Sms(number, text));
        System.out.println("[sms to +" + number + "] " + text);
        return code("200").put("SessionID", Long.toHexString(random.nextLong()));
    }

    private JSONObject regComp(JSONObject b) throws JSONException {
        String number = b.optString("Username");
        Pending p = pins.get(number);
        if (p == null || p.pin == null) return code("402");
        if (p.requests > MAX_PIN_REQUESTS) return code("411");
        if (p.wrong >= MAX_WRONG_PINS) return code("461");
        if (!p.pin.equals(b.optString("Pin")) || !md5(p.pin).equals(b.optString("AccessCode"))) {
            return code(++p.wrong >= MAX_WRONG_PINS ? "461" : "455");
        }
        pins.remove(number);
        User u = users.get(number);
        if (u == null) users.put(number, u = new User(number));
        u.accessCode = md5(p.pin);
        u.activated = true;
        u.lastSeen = System.currentTimeMillis();
        for (String key : new String[]{"Country", "CountryCode", "ClickId", "Source", "Manufacturer", "Imei",
                "Model", "OSversion", "Version"}) {
            if (b.has(key)) u.profile.put(key, b.optString(key));
        }
        return code("200");
    }

    private boolean isOnline(User u) {
        if (u == null || !u.activated) return false;
        return System.currentTimeMillis() - u.lastSeen < ONLINE_MILLIS;
    }

    /** Credits per minute to call a phone number, by its country calling code. */
    private static String rateFor(String number) {
        String[][] rates = {{"1", "1"}, {"44", "1"}, {"65", "1"}, {"60", "2"}, {"62", "2"}, {"63", "2"},
                {"66", "2"}, {"86", "2"}, {"91", "2"}};
        for (String[] r : rates) {
            if (number.startsWith(r[0])) return r[1];
        }
        return "3";
    }

    private static JSONObject code(String responseCode) {
        try {
            return new JSONObject().put("ResponseCode", responseCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String md5(String s) {
        try {
            String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            return hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}

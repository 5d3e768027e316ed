package com.rallanix.nanu.start;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Spinner;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallanix.nanu.activities.LaunchActivity;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.stubs.ChatServer;
import com.rallanix.nanu.stubs.RestBackEnd;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start command (README, "Start the app"): the stand-ins come up on loopback, the settings point
 * the app at them, and the manifest's launcher starts as on a phone. After the splash it prints the
 * screen that shows and saves it as a PNG, then takes commands from standard input (one a line, until
 * quit or the end of the input) and shows the screen after each.
 * Run by main() in a plain JVM (so that standard input reaches it), not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String HELP = "commands: tap <text|id>, type <id> <text>, pick <id> <item>, back, "
            + "wait <seconds>, sms, ring <number>, push <text>, restart, show, quit";

    private Phone phone;
    private RestBackEnd rest;
    private File png;

    @Test
    public void start() throws Exception {
        rest = RestBackEnd.start(0);
        Broker broker = new Broker();
        ChatServer chat = ChatServer.start(broker.url());
        try {
            phone = new Phone();
            phone.realTime = true;
            rest.useFor(phone.app);
            phone.settings(broker.url()).commit();
            System.out.println("REST back end " + rest.getBaseUrl() + ", MQTT broker " + broker.url()
                    + ", SIP server 127.0.0.1 (in process)");
            png = new File(System.getProperty("nanu.png", "target/screen.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();

            phone.launch();
            System.out.println("launched: " + phone.screen());
            phone.until(() -> !(phone.top() instanceof LaunchActivity), Duration.ofSeconds(10));
            show();
            System.out.println(HELP);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (!line.trim().isEmpty()) {
                    command(line.trim());
                }
            }
        } finally {
            chat.stop();
            broker.stop();
            rest.stop();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "tap":
                    phone.tap(arg);
                    break;
                case "type": {
                    String[] a = arg.split("\\s+", 2);
                    phone.type(a[0], a.length > 1 ? a[1] : "");
                    break;
                }
                case "pick": {
                    String[] a = arg.split("\\s+", 2);
                    pick((Spinner) phone.find(a[0]), a.length > 1 ? a[1] : "");
                    break;
                }
                case "back":
                    phone.back();
                    break;
                case "wait":
                    phone.run(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                    break;
                case "sms": {
                    String number = new SettingsManager(phone.app).getString("prefRegPhoneNumber", "");
                    if (!rest.deliverSms(phone.app, number)) {
                        System.out.println("no SMS was sent to '" + number + "'");
                    }
                    break;
                }
                case "ring": {
                    // from an activated app user the back end has just seen, as a real caller is
                    RestBackEnd.User caller = rest.user(arg);
                    (caller != null ? caller : rest.addUser(arg, "0000", 0)).lastSeen = System.currentTimeMillis();
                    // as the back end does: pushes without text wake the app to register (it takes none
                    // in its first 10 seconds), then the call comes
                    for (long end = System.currentTimeMillis() + 30000; !SipServerStandIn.isRegistered()
                            && System.currentTimeMillis() < end && push(null); ) {
                        for (long next = System.currentTimeMillis() + 1500; !SipServerStandIn.isRegistered()
                                && System.currentTimeMillis() < next; ) {
                            phone.run(Duration.ofMillis(100));
                        }
                    }
                    int call = SipServerStandIn.ring(arg);
                    if (call < 0) {
                        System.out.println("the app has no SIP registration to ring");
                    } else { // nobody answers: the caller gives up after 30 seconds of ringing (487)
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (String.valueOf(SipServerStandIn.state(call)).matches("INCOMING|EARLY")) SipServerStandIn.hangup(call);
                        }, 30000);
                    }
                    SipServerStandIn.awaitIdle(5000);
                    break;
                }
                case "push":
                    push(arg);
                    break;
                case "restart": // closes the app's screens and starts it from the launcher again
                    phone.closeScreens();
                    phone.launch();
                    phone.until(() -> !(phone.top() instanceof LaunchActivity), Duration.ofSeconds(10));
                    break;
                case "show":
                    break;
                default:
                    System.out.println(HELP);
                    return;
            }
        } catch (AssertionError | RuntimeException e) {
            System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        settle();
        show();
    }

    /** Sends a push with that text (null: a wake-up) to the app's push token. */
    private boolean push(String text) {
        String token = phone.app.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
                .getString("token", null);
        Bundle data = new Bundle();
        if (text != null) {
            data.putString("title", "nanu");
            data.putString("msg", text);
        }
        if (!GoogleCloudMessaging.deliver(phone.app, token, data)) {
            System.out.println("the app holds no push token yet");
            return false;
        }
        return true;
    }

    /**
     * Lets the app run until what shows has not changed for a second of real time (the app's
     * requests and their answers run on real threads), at most 20 seconds. A running clock (a call's
     * timer, "00:05") is no change.
     */
    private void settle() {
        String last = phone.screen().replaceAll("\\d\\d:\\d\\d", "");
        long changed = System.currentTimeMillis(), start = changed;
        while (System.currentTimeMillis() - changed < 1000 && System.currentTimeMillis() - start < 20000) {
            phone.run(Duration.ofMillis(100));
            String now = phone.screen().replaceAll("\\d\\d:\\d\\d", "");
            if (!now.equals(last)) {
                last = now;
                changed = System.currentTimeMillis();
            }
        }
    }

    /** Chooses the spinner item with that text (or at that position), as a person does in its list. */
    private void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            String s = String.valueOf(spinner.getItemAtPosition(i)).trim().toLowerCase();
            if (s.equals(item.toLowerCase()) || s.endsWith("," + item.toLowerCase()) || String.valueOf(i).equals(item)) {
                spinner.setSelection(i);
                phone.settle();
                return;
            }
        }
        throw new AssertionError("no item '" + item + "' in " + spinner.getCount() + " items");
    }

    private void show() throws Exception {
        Activity top = phone.top();
        System.out.println("screen: " + phone.screen());
        ShadowToast.reset();
        if (top != null) {
            phone.png(png);
            System.out.println("saved " + png);
        }
    }

    /** java -cp (test class path) com.rallanix.nanu.start.AppStart [png file [log file for the app's standard error]] */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("nanu.png", args[0]);
        }
        if (args.length > 1) {
            try {
                System.setErr(new PrintStream(new FileOutputStream(args[1], true), true));
            } catch (IOException e) {
                System.out.println("app log stays on standard error: " + e);
            }
        }
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

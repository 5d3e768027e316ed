package com.rallanix.nanu.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.rallanix.nanu.activities.LaunchActivity;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.stubs.BranchLinks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app, on the Robolectric host: it starts the activities and services the app
 * asks for (an activity stack with back, results and the task flags the app uses), lets time pass on
 * the main looper while real threads (network, broker) run, and reads or touches what a person sees.
 * The start command and the tests drive the app through it.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, Service> services = new HashMap<>();
    /** The phone's contacts (com.android.contacts); add(name, numbers...) puts one there. */
    public final PhoneContacts contacts;
    /** What the app asked other apps to do (intents no activity of its own takes), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** The Branch link service the phone reaches (the app's invite links). */
    public final BranchLinks links;
    /** Whether the app's clock follows real time (the start command); in tests it runs ahead, 100 ms a step. */
    public boolean realTime;
    private long realSynced = System.currentTimeMillis();

    /**
     * A phone as a person has it: on Wi-Fi, a SIM from Singapore, the app's permissions granted,
     * a device id, media that plays, a contacts store.
     */
    public Phone() {
        // Retrofit answers on the main looper when it sees Android's VM, as it does on a phone
        System.setProperty("java.vm.name", "Dalvik");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1600, 0));
        // Android's PBE ciphers are BouncyCastle's, which take a salt of any length (the JDK's want 8 bytes);
        // the host has put BouncyCastle last, after the JDK's, and a provider goes in only once
        java.security.Security.removeProvider("BC");
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c7e2f3b4d69");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("sg");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("sg");
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        online(app);
        contacts = Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        // A new phone is a new process: the app's statics that keep an earlier test's context start empty
        ReflectionHelpers.setStaticField(com.rallanix.nanu.jobs.SaveMessageJob.class, "messageDb", null);
        ReflectionHelpers.setStaticField(com.rallanix.nanu.jobs.SaveRecentMessageJob.class, "recentDb", null);
        com.rallanix.nanu.utils.mqtt.NanuMqtt.setClientNull();
        com.rallanix.nanu.utils.SipManager.ep = null; // SipManager.init starts only without one, and keeps its first context
        ReflectionHelpers.setStaticField(com.rallanix.nanu.utils.SipManager.class, "context", null);
        ReflectionHelpers.setStaticField(com.rallanix.nanu.utils.NanuService.class, "context", null); // no service runs yet
        // NetworkService sends no request while an earlier one of its kind is unfinished: an earlier test's never finishes
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(com.rallanix.nanu.restservice.NetworkService.getInstance(), "requests")).clear();
        // the local broadcasts' instance keeps the first context and an earlier test's receivers
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.rallanix.nanu.jobs.SaveMessageJob.class, "localBroadcastManager", null);
        ReflectionHelpers.setStaticField(com.rallanix.nanu.jobs.PublishMessageJob.class, "localBroadcastManager", null);
        // and so do the Branch SDK's (its instance keeps the first context and session)
        for (String[] f : new String[][]{{"Branch", "branchReferral_"}, {"Branch", "isAutoSessionMode_"},
                {"Branch", "isActivityLifeCycleCallbackRegistered_"}, {"PrefHelper", "prefHelper_"}, {"PrefHelper", "Branch_Key"},
                {"ServerRequestQueue", "SharedInstance"}, {"DeviceInfo", "thisInstance_"}, {"BranchViewHandler", "thisInstance_"},
                {"InstallListener", "callback_"}, {"InstallListener", "isWaitingForReferrer"},
                {"InstallListener", "unReportedReferrerAvailable"}, {"BranchStrongMatchHelper", "branchStrongMatchHelper_"}}) {
            Class<?> c = load("io.branch.referral." + f[0]);
            ReflectionHelpers.setStaticField(c, f[1], ReflectionHelpers.getStaticField(c, f[1]) instanceof Boolean ? Boolean.FALSE : null);
        }
        links = BranchLinks.useFor(app);
    }

    /** Each context has its own ConnectivityManager here: the network shows on Wi-Fi and mobile. */
    private static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Closes the app's screens, the top one first. */
    public void closeScreens() {
        while (top() != null) {
            top().finish();
            settle();
        }
    }

    /**
     * The app's settings, pointed at the stand-ins: the SIP server on 127.0.0.1 and the MQTT broker
     * at mqttUrl. The caller adds what else it needs and commits them.
     */
    public SettingsManager settings(String mqttUrl) {
        SettingsManager s = new SettingsManager(app);
        s.putStringSet(SettingsManager.SIP_SERVERS, Collections.singleton("127.0.0.1"));
        s.putString(SettingsManager.MQTT_SERVER_FINAL, mqttUrl);
        return s;
    }

    /**
     * The settings of a user registered with a Singapore number, as OnBoardActivity3 leaves them,
     * whom the launcher takes to the main screen; pointed at the stand-ins as settings(mqttUrl) does.
     */
    public SettingsManager registeredUser(String number, String password, String mqttUrl) {
        SettingsManager s = settings(mqttUrl);
        s.putString("prefPhoneNumber", number);
        s.putString("prefPassword", password);
        s.putString("prefCountryCode", "65");
        s.putString("prefCountryISO", "SG");
        s.putInt("prefCurrentActivity", LaunchActivity.MAIN);
        return s;
    }

    /** Lets the app run for the given time on its main looper, in 100 ms steps, following what it starts. */
    public void run(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 100) {
            step(100);
        }
    }

    /** Runs until nothing is pending: what is due now, and what the app started. */
    public void settle() {
        step(0);
    }

    /** Runs, in 100 ms steps, until the condition holds; fails after the given (app) time. */
    public void until(BooleanSupplier condition, Duration timeout) {
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t > timeout.toMillis()) {
                throw new AssertionError("timed out; showing: " + screen());
            }
            step(100);
        }
    }

    private void step(long millis) {
        long advance = millis;
        try {
            if (realTime) { // the app's clock catches up with the real time that has passed
                Thread.sleep(Math.max(0, realSynced + millis - System.currentTimeMillis()));
                advance = millis > 0 ? System.currentTimeMillis() - realSynced : 0;
                realSynced += advance;
            } else {
                Thread.sleep(millis > 0 ? 20 : 0); // real threads (sockets, AsyncTask pools) get their turn
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < 50; i++) {
            if (advance > 0 && i == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advance));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!followApp()) {
                return;
            }
        }
    }

    /** Starts and stops what the app asked for since the last look; true if anything changed. */
    @SuppressWarnings("unchecked")
    private boolean followApp() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Service s = services.remove(intent.getComponent().getClassName());
            if (s != null) {
                s.onDestroy();
            }
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) load(name), intent).get();
                online(s);
                s.onCreate();
                services.put(name, s);
            }
            s.onStartCommand(intent, 0, 1);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                close(i);
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            System.out.println("[phone] no app for " + intent);
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) load(c.getClassName());
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        online(next.get());
        stack.add(next.setup());
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        Activity gone = c.get();
        boolean wasTop = index == stack.size();
        destroy(c);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
            try {
                shadowOf(now.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(),
                        shadowOf(gone).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // the activity below did not ask for a result
            }
            now.restart().resume();
        }
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (a.isDestroyed()) {
            return;
        }
        try {
            if (!a.isFinishing()) {
                a.finish();
            }
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("[phone] closing " + a.getClass().getSimpleName() + ": " + e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The back key. */
    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The dialog that shows, if any: one that an activity under the top one owns is hidden. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return !(c instanceof Activity) || c == top() ? d : null;
    }

    /** The view a person would mean by a text it shows, or by its id's name; the dialog first. */
    public View find(String textOrId) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, textOrId);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("nothing shows '" + textOrId + "'; showing: " + screen());
    }

    private View find(View v, String key) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() > 0 && key.equals(idName(v))) {
            return v;
        }
        if (v instanceof TextView && !(v instanceof EditText) && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Taps what shows that text or has that id: the view, or the nearest clickable parent. */
    public void tap(String textOrId) {
        View v = find(textOrId);
        while (!v.isClickable() && v.getParent() instanceof View && !v.hasOnClickListeners()) {
            if (v.getParent() instanceof AdapterView) { // a row of a list: the list takes the tap
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    /** Types into the field with that id, as the keyboard would. */
    public void type(String id, String text) {
        TextView field = (TextView) find(id);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** What shows: the activity, its visible texts, a dialog's, and the last toast. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = top();
        s.append(top == null ? "(no activity)" : top.getClass().getName());
        if (top != null) {
            s.append(" ").append(texts(top.getWindow().getDecorView()));
        }
        if (dialog() != null) {
            s.append(" dialog ").append(texts(dialog().getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            s.append(" toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
        }
        return s.toString();
    }

    public List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString().trim();
            if (v instanceof EditText) {
                out.add("[" + (text.isEmpty() && t.getHint() != null ? t.getHint() : text) + "]");
            } else if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Saves what shows as a PNG (needs the native graphics mode). */
    public void png(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(0xffffffff);
        root.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((b.getWidth() - d.getWidth()) / 2f, (b.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

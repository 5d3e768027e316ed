/*
 * Starts background REST requests and keeps at most one live task for each request key. Each
 * public method builds a key and asks existingTaskForKey for a task still pending or running under
 * it. Only when none is found does it create the matching NetworkTask subclass, store it in
 * requests and start it. The single shared instance owns the requests map, which tasks also update
 * from their onPostExecute when they finish or retry. A caller that asks again while a task is
 * live gets that same task back, and its new listener and arguments are not used.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.AsyncTask;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkService {
    private static NetworkTask creditsLookupTask;

    /**
     * Returns the one shared instance. The JVM builds Holder.INSTANCE once, when Holder is first
     * loaded on the first call here.
     */
    public static NetworkService getInstance() {
        return NetworkService.Holder.INSTANCE;
    }

    /**
     * Maps each request key to its task, or to null once that task has completed.
     * NetworkTask.onPostExecute writes null here or swaps in a retry task, so entries change after
     * the starting call has returned. It is a plain HashMap with no locking.
     */
    protected HashMap<String, NetworkTask> requests;

    /**
     * Map keys, one per request kind; two calls count as the same request when they use the same
     * key. Every method except sendEvent uses its key unchanged, so at most one task of each of
     * those kinds is live at a time.
     */
    private class NetworkTaskKeys {
        private static final String NetworkTaskRequestVerificationCodeKey  = "NetworkTaskRequestVerificationCodeKey";

        private static final String NetworkTaskRegisterUserKey  = "NetworkTaskRegisterUserKey";

        private static final String NetworkTaskRegisterDeviceTokenKey  = "NetworkTaskRegisterDeviceTokenKey";

        private static final String NetworkTaskRegisterInstallationKey  = "NetworkTaskRegisterInstallationKey";

        private static final String NetworkTaskSubmitDiagLogKey  = "NetworkTaskSubmitDiagLogKey";

        private static final String NetworkTaskContactsLookupKey  = "NetworkTaskContactsLookupKey";

        private static final String NetworkTaskSendEventKey  = "NetworkTaskSendEventKey";

        private static final String NetworkTaskRegisterUniqueIdKey  = "NetworkTaskRegisterUniqueIdKey";

        private static final String NetworkTaskCreditsLookupKey  = "NetworkTaskCreditsLookupKey";

        private static final String NetworkTaskCallContactLookupKey  = "NetworkTaskCallContactLookupKey";

        private static final String NetworkTaskCheckUserStatusKey  = "NetworkTaskCheckUserStatusKey";

        private static final String NetworkTaskSubmitFeedbackKey  = "NetworkTaskSubmitFeedbackKey";

        /**
         * The stored text differs from the field name; the map only needs these strings to be
         * distinct from one another.
         */
        private static final String NetworkTaskSubmitUserProfileKey  = "NetworkTaskSubmitUserProfileFeedbackKey";

        private static final String NetworkTaskCallStatisticKey  = "NetworkTaskCallStatisticKey";

        private static final String NetworkTaskRegisterLocationsKey  = "NetworkTaskRegisterLocationsKey";

    }

    private static class Holder {
        static final NetworkService INSTANCE = new NetworkService();
    }

    /**
     * Private, so Holder.INSTANCE is the only instance and every caller shares one requests map.
     */
    private NetworkService() {
        this.requests = new HashMap<String, NetworkTask>();
    }

    // Returns the task for the specified key, or null if there is none or it has already finished
    public NetworkTask existingTaskForKey(String key) {
        NetworkTask task = requests.get(key);

        // A null from get covers both a key that was never used and one that onPostExecute has
        // cleared to null.
        if (task != null) {
            try {
                AsyncTask.Status status = task.getStatus();
                // A FINISHED task cannot be executed again, so it is treated as absent and the
                // caller builds a new one.
                if (status == AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                    task = null;
                }
            } catch (IllegalStateException err) {
                err.printStackTrace();
            }
        }

        // A PENDING or RUNNING task comes back as is.
        return task;
    }

    /**
     * Every starter below has this shape: look up the key, and only if nothing is live, create the
     * task with counter 0, record it under the key, then run it. Recording before starting matters
     * because the task's onPostExecute reads requests.get(mKey) when it retries.
     */
    public NetworkTask requestVerificationCode (Context context, OnRequestCompletedListener listener, String newUsername) {
        String key = NetworkTaskKeys.NetworkTaskRequestVerificationCodeKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RequestVerificationCodeTask(this, context, key, listener, 0, newUsername);

            requests.put(key, task);
            // THREAD_POOL_EXECUTOR lets this request run alongside other tasks. The empty string
            // argument is ignored by the base doInBackground.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask registerUser (Context context, OnRequestCompletedListener listener, String phoneNumber, String code, String sessionId, String country, String countryCode, String referral, String campaignId, String version) {
        String key = NetworkTaskKeys.NetworkTaskRegisterUserKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RegisterUserTask(this, context, key, listener, 0, phoneNumber, code, sessionId, country, countryCode, referral, campaignId, version);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask registerDeviceToken(Context context, OnRequestCompletedListener listener, String deviceToken, String version) {
        String key = NetworkTaskKeys.NetworkTaskRegisterDeviceTokenKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RegisterDeviceTokenTask(this, context, key, listener, 0, deviceToken, version);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask registerInstallation(Context context, OnRequestCompletedListener listener, String clickId, String partnerId, String countryCode) {
        String key = NetworkTaskKeys.NetworkTaskRegisterInstallationKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RegisterInstallationTask(this, context, key, listener, 0, clickId, partnerId, countryCode);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask submitDiagLog(Context context, OnRequestCompletedListener listener, String log) {
        String key = NetworkTaskKeys.NetworkTaskSubmitDiagLogKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new SubmitDiagLogTask(this, context, key, listener, 0, log);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask contactsLookup(Context context, OnRequestCompletedListener listener, String contacts) {
        String key = NetworkTaskKeys.NetworkTaskContactsLookupKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new ContactLookupTask(this, context, key, listener, 0, contacts);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask sendEvent(Context context, OnRequestCompletedListener listener, String event, JSONObject values) {
        // The event name is part of the key, so different events run in parallel while a repeat of
        // the same event joins the live task. For example, event open uses the key
        // NetworkTaskSendEventKeyopen.
        String key = NetworkTaskKeys.NetworkTaskSendEventKey + event;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new SendEventTask(this, context, key, listener, 0, event, values);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask registerUniqueID(Context context, OnRequestCompletedListener listener) {
        String key = NetworkTaskKeys.NetworkTaskRegisterUniqueIdKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RegisterUniqueIDTask(this, context, key, listener, 0);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask creditsLookup(Context context, OnRequestCompletedListener listener) {
        String key = NetworkTaskKeys.NetworkTaskCreditsLookupKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new CreditLookupTask(this, context, key, listener, 0);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask callContactLookup (Context context, OnRequestCompletedListener listener, String recipient) {
        String key = NetworkTaskKeys.NetworkTaskCallContactLookupKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new CallContactLookupTask(this, context, key, listener, 0, recipient);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask checkUserStatus(Context context, OnRequestCompletedListener listener, String contact) {
        String key = NetworkTaskKeys.NetworkTaskCheckUserStatusKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            // Starts with counter 3, so the task's mCounter is 4 and onPostExecute's test mCounter
            // < 3 fails. A failed status check therefore goes straight to the listener with a
            // TimeoutException and is never retried.
            task = new CheckUserStatusTask(this, context, key, listener, 3, contact);

            requests.put(key, task);
            // execute() uses AsyncTask's default serial executor, so this task waits behind any
            // other task started with execute.
            task.execute();
        }

        return task;
    }

    public NetworkTask submitFeedback(Context context, OnRequestCompletedListener listener, String name, String email, String message, String clientVersion) {
        String key = NetworkTaskKeys.NetworkTaskSubmitFeedbackKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new SubmitFeedbackTask(this, context, key, listener, 0, name, email, message, clientVersion);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask submitUserProfile(Context context, OnRequestCompletedListener listener, String userName, String userPassword, String userBirthday, String userGender, String userEducation, String userEmployment, String appVersion) {
        String key = NetworkTaskKeys.NetworkTaskSubmitUserProfileKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new SubmitUserProfileTask(this, context, key, listener, 0, userName, userPassword, userBirthday, userGender, userEducation, userEmployment, appVersion);

            requests.put(key, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        return task;
    }

    public NetworkTask sendCallStatistic(Context context, OnRequestCompletedListener listener, String recipient, String networkType, String callType, String callDump) {
        String key = NetworkTaskKeys.NetworkTaskCallStatisticKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new SendConnectionStatisticTask(this, context, key, listener, 0, recipient, networkType, callType, callDump);

            requests.put(key, task);
            // Also run through execute, so call statistics and geolocation batches queue one after
            // another on the serial executor rather than in the thread pool.
            task.execute("");
        }

        return task;
    }

    public NetworkTask registerGeolocations(Context context, OnRequestCompletedListener listener, JSONArray batchObject) {
        String key = NetworkTaskKeys.NetworkTaskRegisterLocationsKey;

        NetworkTask task = existingTaskForKey(key);

        if (task == null) {
            task = new RegisterGeolocationTask(this, context, key, listener, 0, batchObject);

            requests.put(key, task);
            task.execute("");
        }

        return task;
    }
}

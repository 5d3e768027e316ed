/*
 * Base class for REST requests, each run as an AsyncTask that calls the server off the main thread
 * and reports back on it. doInBackground calls prepareRequest and, only if that returns true,
 * executeRequest. executeRequest picks a multipart, custom or JSON POST path from subclass hooks
 * and parses the reply through processJSON and processResponseCode into mParamsMap. onPostExecute
 * reads its ResponseCode: 200 reaches the listener with no error, 600 is retried through
 * duplicateTask while the counter allows, and other outcomes reach the listener with a
 * TimeoutException, then the service entry is cleared or replaced.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.AsyncTask;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result type is the parsed response map, whose ResponseCode string decides what onPostExecute
 * does.
 */
public abstract class NetworkTask extends
        AsyncTask<String, String, HashMap<String, Object>> {
    protected String mRequestUrl;
    protected String mAccessCode;
    /**
     * Service and context are held weakly so a queued task does not keep them alive.
     * doInBackground copies them into mService and mContext, which are null if they were
     * collected.
     */
    protected final WeakReference<NetworkService> mWeakService;
    protected final WeakReference<Context> mWeakContext;
    protected OnRequestCompletedListener mListener;
    protected NetworkService mService;
    protected String mKey;
    protected String mType;
    protected String mUsername;
    /**
     * Attempt number: the constructor stores the passed counter plus one, and onPostExecute
     * compares it with a limit of 3 before retrying.
     */
    protected Integer mCounter;
    protected boolean mIsMultipartRequest = false;
    /**
     * Response fields accumulate here. Every processResponse handler writes ResponseCode into this
     * same map and returns it, so the task's result is this object.
     */
    protected HashMap<String, Object> mParamsMap;
    protected Context mContext;

    public NetworkTask(NetworkService service, Context context, String key,
                       OnRequestCompletedListener listener, Integer counter) {
        mWeakService = new WeakReference<NetworkService>(service);
        mWeakContext = new WeakReference<Context>(context);
        mParamsMap = new HashMap<String, Object>();
        mKey = key;
        mListener = listener;
        mCounter = counter;
        // A caller's 0 becomes 1 here, so the first run counts as attempt 1.
        mCounter = mCounter + 1;
        // Sent to the server as DeviceType by updateDefaultParameters.
        mType = "1";
        SettingsManager settings = new SettingsManager(context);
        String defaultUser = settings.getString("prefPhoneNumber", "");
        String pin = settings.getString("prefPassword", "");
        mUsername = defaultUser;
        mAccessCode = "";
        try {
            if (pin == null || pin.length() == 0) {
                mUsername = settings.getString("prefPhoneNumber", "");
                pin = settings.getString("prefPassword", "");
            }

            // The server receives an MD5 hex string of the stored password. A null password gives
            // null, since md5 returns null unchanged. If MD5 is unavailable, the exception is
            // dropped and mAccessCode keeps the empty string set above.
            mAccessCode = md5(pin);
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Takes a path that getHttpURLResponse passes through Config.getApiUrl. While it is null, no
     * request is made and the result is null, which onPostExecute treats as code 600.
     */
    public void setHttpUrl(String url) {
        mRequestUrl = url;
    }

    /**
     * Default hooks returning null. A subclass overrides getUriRequest to send its own request,
     * with this list as its parameters. It overrides getMulitpartParameters when it has called
     * setMutliPartRequest(true). With neither overridden, the JSON path is used.
     */
    public List<NameValuePair> getListValueParams() {
        List<NameValuePair> values = null;
        return values;
    }

    public MultipartEntity getMulitpartParameters() {
        MultipartEntity values = null;
        return values;
    }

    protected HttpUriRequest getUriRequest() {
        HttpUriRequest request = null;
        return request;
    }

    protected HashMap<String, Object> getHttpURLResponse()
    {
        HashMap<String, Object> parser = null;
        if (mRequestUrl == null)
            return null;

        String response = null;
        if (mIsMultipartRequest)
        {
            response = HttpManager.postMultipartData(mContext, Config.getApiUrl(mContext, mRequestUrl),
                    getMulitpartParameters(), true);
        }
        else
        {
            HttpUriRequest request = this.getUriRequest();

            // With no custom request, the body comes from getJSONObjectParams, which is null
            // unless a subclass overrides it.
            if (request == null)
            {
                JSONObject jSONObject = this.getJSONObjectParams();
                response = HttpManager.postJSONURL(mContext, Config.getApiUrl(mContext, mRequestUrl),
                        jSONObject, true);
            }
            else
            {
                response = HttpManager.execute(mContext, request,
                        getListValueParams());
            }

        }

        if (response == null) {
            // A missing response becomes a body whose ResponseCode is 600. org.json accepts the
            // unquoted key, so parsing yields 600, the code onPostExecute retries on.
            response = "{ResponseCode: 600}";
        }

        parser = this.parseBaseReponse(response);

        return parser;
    }

    public HashMap<String, Object> parseBaseReponse(String parser) {
        HashMap<String, Object> httpParser;
        httpParser = this.getParserResponse(parser);

        // A -1 from responseCheck makes getHttpURLResponse run the whole request again,
        // recursively. The base responseCheck returns 1, so this only happens when a subclass
        // overrides it.
        if (this.responseCheck(httpParser) == -1) {
            httpParser = getHttpURLResponse();
        }

        return httpParser;
    }

    public HashMap<String, Object> executeRequest() {
        return getHttpURLResponse();
    }

    public String parseBaseReponse(String parser, boolean legacy) {
        return parser;
    }

    /**
     * Expects ResponseCode to be stored as a String, as the handlers here store it. Whatever the
     * code, including 503, the base version returns 1, meaning keep this response.
     */
    public int responseCheck(HashMap<String, Object> parser) {
        if (parser != null) {
            String responseCode = (String) parser.get("ResponseCode");
            if (responseCode != null) {
                if (responseCode.equals("503")) {
                }
            }
        }

        return 1;
    }

    public void setMutliPartRequest(boolean isMultipart)
    {
        mIsMultipartRequest = isMultipart;
    }

    public JSONObject getJSONObjectParams() {
        return null;
    }

    /**
     * Adds the stored phone number, hashed password and device type to a request body. A JSON
     * failure, or a null body, is only printed.
     */
    public void updateDefaultParameters(JSONObject jSONObject)
    {
        try {
            jSONObject.put("Username", mUsername);
            jSONObject.put("AccessCode", mAccessCode);
            jSONObject.put("DeviceType", mType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, Object> getParserResponse(String response) {
        HashMap<String, Object> params = processJSON(response);
        return params;
    }

    /**
     * The base version ignores data and only records 200 in the shared map. A subclass can
     * override it to read response fields.
     */
    public HashMap<String, Object> processResponse200(JSONObject data)
    {
        HashMap<String, Object> params = null;
        try
        {
            this.putStringParams("ResponseCode", "200");
            params = this.getParamsHash();
        }
        catch (Exception e)
        {

        }

        return params;
    }

    /**
     * Returns false, so a task that does not override it makes no request and ends with a null
     * result, handled as 600.
     */
    public boolean prepareRequest() { return false;}

    /**
     * onPostExecute builds the retry from this. It returns null here, so retries need a subclass
     * override.
     */
    public NetworkTask duplicateTask() {
        NetworkTask task = null;
        return task;
    }

    public static String md5(String s) throws NoSuchAlgorithmException {
        if (s != null) {
            MessageDigest m;
            m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            m.update(s.getBytes());

            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0f prints as
            // 31 hex characters and the loop pads it back to 32.
            s = new BigInteger(1, m.digest()).toString(16);
            while (s.length() < 32)
                s = "0" + s;

            return s;
        } else
            return s;
    }

    @Override
    protected HashMap<String, Object> doInBackground(String... params) {
        HashMap<String, Object> response = null;
        // The weak references are resolved once, here. A collected service leaves mService null,
        // which the completion paths check before clearing the entry.
        mService = mWeakService.get();
        mContext = mWeakContext.get();

        try {
            // Any exception from the hooks or the request is printed and leaves response null, so
            // onPostExecute handles it like a missing response.
            boolean result = this.prepareRequest();
            if (result)
            {
                response = this.executeRequest();
            }
        } catch (RuntimeException err) {
            err.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(HashMap<String, Object> result) {
        // A null result counts as 600, the code used for no usable response.
        String resp = "600";
        if (result != null) {
            resp = (String) result.get("ResponseCode");
        }

        if (resp.equals("200")) {
            // On success the subclass hook runs first, then the listener gets the result with a
            // null error. The key's entry is then set to null so the next starter call builds a
            // new task.
            this.processSuccessResponse(result);

            if (mListener != null) {
                mListener.onRequestCompleted(mService, result, null);
            }
            if (mService != null) mService.requests.put(mKey, null);

            this.cancel(true);
        } else {
            int nMaxRetries = 3;
            // currentRetry takes the old value and mCounter is incremented. For example, a task
            // made with counter 0 holds 1, becomes 2, and 2 < 3 allows a retry on 600. The retry's
            // own count depends on the counter duplicateTask gives it.
            int currentRetry = mCounter++;

            if (mCounter < nMaxRetries && resp.equals("600")) {
                try {
                    // The live entry is cancelled and replaced by the retry before the retry
                    // starts, so existingTaskForKey returns the retry to later callers. The retry
                    // runs through execute, on the serial executor, even if the first run used the
                    // thread pool.
                    mService.requests.get(mKey).cancel(true);
                    NetworkTask retryTask = duplicateTask();
                    mService.requests.put(mKey, retryTask);
                    retryTask.execute("");
                } catch (Exception err) {
                    err.printStackTrace();
                }

            } else {
                // Out of retries, or a code other than 200 or 600: the listener gets whatever
                // result exists with a TimeoutException, and the key is freed.
                if (mListener != null) {
                    mListener.onRequestCompleted(mService, result,
                            new TimeoutException());
                }
                if (mService != null) mService.requests.put(mKey, null);
            }
        }

    }

    /**
     * Subclass hook, called on the main thread just before the listener on a 200.
     */
    public void processSuccessResponse(HashMap<String, Object> result) {}

    public HashMap<String, Object> processResponseCode(JSONObject jObject) {
        HashMap<String, Object> params;
        if (jObject == null) {
            return null;
        }

        // A missing or non-numeric ResponseCode leaves status 0, which falls to the default branch
        // and is recorded as 0. org.json's getInt also accepts a numeric string such as 200.
        int status = 0;
        try {
            status = jObject.getInt("ResponseCode");
        } catch (JSONException e) {
        }

        // Each case calls a handler that a subclass can override. Every base handler only records
        // its own code; for example, 404 stores the string 404.
        switch (status) {
            case 200:
                params = this.processResponse200(jObject);
                break;

            case 411:
                params = this.processResponse411(jObject);
                break;

            case 401:
                params = this.processResponse401(jObject);
                break;

            case 402:
                params = this.processResponse402(jObject);
                break;

            case 403:
                params = this.processResponse403(jObject);
                break;

            case 404:
                params = this.processResponse404(jObject);
                break;

            case 405:
                params = this.processResponse405(jObject);
                break;

            case 451:
                params = this.processResponse451(jObject);
                break;

            case 452:
                params = this.processResponse452(jObject);
                break;

            case 453:
                params = this.processResponse453(jObject);
                break;

            case 454:
                params = this.processResponse454(jObject);
                break;

            case 455:
                params = this.processResponse455(jObject);
                break;

            case 456:
                params = this.processResponse456(jObject);
                break;

            case 457:
                params = this.processResponse457(jObject);
                break;

            case 458:
                params = this.processResponse458(jObject);
                break;

            case 511:
                params = this.processResponse511(jObject);
                break;

            case 512:
                params = this.processResponse512(jObject);
                break;

            case 514:
                params = this.processResponse514(jObject);
                break;
            case 515:
                params = this.processResponse515(jObject);
                break;
            case 516:
                params = this.processResponse516(jObject);
                break;
            case 517:
                params = this.processResponse517(jObject);
                break;

            case 459:
                params = this.processResponse459(jObject);
                break;

            case 472:
                params = this.processResponse472(jObject);
                break;

            case 483:
                params = this.processResponse483(jObject);
                break;

            case 502:
                params = this.processResponse502(jObject);
                break;

            case 562:
                params = this.processResponse562(jObject);
                break;

            case 592:
                params = this.processResponse592(jObject);
                break;

            case 604:
                params = this.processResponse604(jObject);
                break;

            default:
                params = this.processResponseUnsupportedResponseCode(jObject,
                        status);
                break;

        }

        return params;
    }

    public void putStringParams(String name, Object value) {
        mParamsMap.put(name, value);
    }

    /**
     * Returns the live map, not a copy, so later writes also show in results already handed out.
     */
    public HashMap<String, Object> getParamsHash() {
        return mParamsMap;
    }

    public HashMap<String, Object> processJSON(String jString) {
        JSONObject jObject;

        try {
            // Wrapping the text in brackets and taking element 0 reads an object body. Text that
            // is not JSON, or whose first element is not an object, throws; the method then
            // returns null, which onPostExecute treats as 600.
            String string = "[" + jString + "]";
            JSONArray jsonArray = new JSONArray(string);
            jObject = jsonArray.getJSONObject(0);
        } catch (Exception e) {
            return null;
        }

        HashMap<String, Object> jsonResponse = this.processResponseCode(jObject);
        return jsonResponse;
    }

    /**
     * The per-code handlers below all follow this pattern and differ only in the code string they
     * store. Override one to add fields for that code.
     */
    public HashMap<String, Object> processResponse411(JSONObject jObject) {
        this.putStringParams("ResponseCode", "411");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse401(JSONObject jObject) {
        this.putStringParams("ResponseCode", "401");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse402(JSONObject jObject) {
        this.putStringParams("ResponseCode", "402");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse403(JSONObject jObject) {
        this.putStringParams("ResponseCode", "403");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse404(JSONObject jObject) {
        this.putStringParams("ResponseCode", "404");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse405(JSONObject jObject) {
        this.putStringParams("ResponseCode", "405");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse451(JSONObject jObject) {
        this.putStringParams("ResponseCode", "451");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse452(JSONObject jObject) {
        this.putStringParams("ResponseCode", "452");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse453(JSONObject jObject) {
        this.putStringParams("ResponseCode", "453");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse454(JSONObject jObject) {
        this.putStringParams("ResponseCode", "454");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse455(JSONObject jObject) {
        this.putStringParams("ResponseCode", "455");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse456(JSONObject jObject) {
        this.putStringParams("ResponseCode", "456");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse457(JSONObject jObject) {
        this.putStringParams("ResponseCode", "457");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse458(JSONObject jObject) {
        this.putStringParams("ResponseCode", "458");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse511(JSONObject jObject) {
        this.putStringParams("ResponseCode", "511");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse512(JSONObject jObject) {
        this.putStringParams("ResponseCode", "512");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse514(JSONObject jObject) {
        this.putStringParams("ResponseCode", "514");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse515(JSONObject jObject) {
        this.putStringParams("ResponseCode", "515");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse516(JSONObject jObject) {
        this.putStringParams("ResponseCode", "516");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse517(JSONObject jObject) {
        this.putStringParams("ResponseCode", "517");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse459(JSONObject jObject) {
        this.putStringParams("ResponseCode", "459");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse472(JSONObject jObject) {
        this.putStringParams("ResponseCode", "472");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse483(JSONObject jObject) {
        this.putStringParams("ResponseCode", "483");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse502(JSONObject jObject) {
        this.putStringParams("ResponseCode", "502");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse562(JSONObject jObject) {
        this.putStringParams("ResponseCode", "562");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse592(JSONObject jObject) {
        this.putStringParams("ResponseCode", "592");
        return this.getParamsHash();
    }

    public HashMap<String, Object> processResponse604(JSONObject jObject) {
        this.putStringParams("ResponseCode", "604");
        return this.getParamsHash();
    }

    /**
     * Handles codes with no case of their own, including 0 for a missing code, by storing the
     * number as text; 418 becomes 418.
     */
    public HashMap<String, Object> processResponseUnsupportedResponseCode(JSONObject jObject,
                                                                          int ResponseCode) {
        this.putStringParams("ResponseCode", Integer.toString(ResponseCode));
        return this.getParamsHash();
    }
}

/*
 * Sends HTTP POST and GET requests through Apache HttpClient and returns the response body as a
 * String, or null when sending or reading fails. Most public post helpers build a fresh client
 * with getNewHttpsClient or getNewHttpClient and hand it to a raw* method or postMultiData, which
 * builds and executes the HttpPost. Afterwards they shut that client's connection manager down, so
 * each client serves one call. Every request path reads the body through getServerResponse, which
 * unwraps gzip and joins lines with inputStreamToString. Both client factories share the timeouts,
 * charset, user agent and pool limits from getHttpParams.
 */
package com.rallanix.nanu.restservice;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Class with utilities to process remote HTTP(s) requests
 */
public class HttpManager {

    /**
     * Posts URL-encoded form parameters with the given client.
     *
     * @return response, or null on failure
     */
    @SuppressWarnings("unchecked")
    public static String rawPostURL(Activity activity, String url,
                                    List<NameValuePair> listParams, DefaultHttpClient defaultClient) {
        // Starts as null, so any exception swallowed below reaches the caller as a null result.
        String response = null;
        HttpPost meth = new HttpPost(url);
        HttpResponse rsp;
        // Asks for a compressed body; getServerResponse decompresses it only when the reply's
        // Content-Encoding header says gzip.
        meth.addHeader("Accept-Encoding", "gzip");
        try {
            // Pairs are form-encoded as UTF-8, so the pair ("a", "b c") becomes the body a=b+c.
            meth.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
            rsp = defaultClient.execute(meth);
            if (rsp != null) {
                // The body is read whatever the status code is, so callers receive error bodies as
                // well as 200 replies.
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Posts a JSON body with the given client.
     *
     * @return response, or null on failure
     */
    public static String rawJsonPostURL(Context context, String url,
                                        JSONObject jsonObj, DefaultHttpClient defaultClient) {
        String response = null;
        HttpPost meth = new HttpPost(url);
        HttpResponse rsp;
        // No Accept-Encoding is sent here, but getServerResponse still checks the reply's
        // Content-Encoding header.
        meth.setHeader("Accept", "application/json");
        meth.setHeader("Content-type", "application/json; charset=utf-8");
        try {
            // A null jsonObj throws a NullPointerException here, which the catch of Exception
            // turns into a null result.
            meth.setEntity(new StringEntity(jsonObj.toString(), "UTF-8"));
            rsp = defaultClient.execute(meth);
            if (rsp != null) {
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Posts form parameters using the https client.
     *
     * @return response
     */
    public static String postURL(Context context, String url, List<NameValuePair> listParams,
                                 boolean isHttpsEnabled) {

        // This client registers both http and https schemes, so the scheme of the URL decides the
        // transport.
        DefaultHttpClient client = getNewHttpsClient();
        String result = rawPostURL(context, url, listParams, client);
        // Shutting down the connection manager closes the client's connections, so the client
        // can't be reused after this.
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Posts form parameters using the plain http client.
     *
     * @return response
     */
    public static String postURL(Activity activity, String url, List<NameValuePair> listParams) {
        DefaultHttpClient dClient = getNewHttpClient();

        // The Activity argument selects the Activity overload of rawPostURL at compile time; its
        // body matches the Context overload.
        String result = rawPostURL(activity, url, listParams, dClient);
        dClient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Posts form parameters using the https client.
     *
     * @return response
     */
    public static String postURL(Activity activity, String url, List<NameValuePair> listParams,
                                 boolean isHttpsEnabled) {

        DefaultHttpClient client = getNewHttpsClient();
        String result = rawPostURL(activity, url, listParams, client);
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Posts a JSON body using the https client.
     *
     * @return response
     */
    public static String postJSONURL(Context context, String url, JSONObject jsonObj, boolean isSslConnection) {
        // JSON is posted with the https-capable client, and that client is shut down once the body
        // has been read.
        DefaultHttpClient client = getNewHttpsClient();
        String result = rawJsonPostURL(context, url, jsonObj, client);
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Posts form parameters using the https client.
     *
     * @return response
     */
    public static String postHttpRequest(Context context, String url, List<NameValuePair> postParams) {
        // This does the same as the Context overload of postURL: a form post over the
        // https-capable client.
        DefaultHttpClient client = getNewHttpsClient();
        String result = rawPostURL(context, url, postParams, client);
        client.getConnectionManager().shutdown();
        return result;
    }

    /**
     * Posts URL-encoded form parameters with the given client.
     *
     * @return response, or null on failure
     */
    @SuppressWarnings("unchecked")
    public static String rawJSONPostURL(Context context, String url,
                                    List<NameValuePair> listParams, DefaultHttpClient defaultClient) {
        // Despite its name, this sends a form-encoded body with gzip requested, the same request
        // that rawPostURL builds.
        String response = null;
        HttpPost meth = new HttpPost(url);
        HttpResponse rsp;
        meth.addHeader("Accept-Encoding", "gzip");
        try {
            meth.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
            rsp = defaultClient.execute(meth);
            if (rsp != null) {
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * Posts URL-encoded form parameters with the given client.
     *
     * @return response, or null on failure
     */
    @SuppressWarnings("unchecked")
    public static String rawPostURL(Context context, String url,
                                    List<NameValuePair> listParams, DefaultHttpClient defaultClient) {
        // Chosen for Context arguments; callers whose static type is Activity bind to the Activity
        // overload instead.
        String response = null;
        HttpPost meth = new HttpPost(url);
        HttpResponse rsp;
        meth.addHeader("Accept-Encoding", "gzip");
        try {
            meth.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
            rsp = defaultClient.execute(meth);
            if (rsp != null) {
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Posts a multipart entity, over https when the flag is set.
     *
     * @return response
     */
    public static String postMultipartData(Context context,
                                           String url, MultipartEntity multipartEntity, boolean isDefault) {
        String response = null;
        // isDefault true picks the https-capable client and false picks the plain one; finally
        // shuts the client down even when postMultiData throws.
        if (isDefault) {
            DefaultHttpClient sClient = getNewHttpsClient();
            try {
                response = postMultiData(context, url, multipartEntity, sClient);
            } finally {
                sClient.getConnectionManager().shutdown();
            }
        } else {
            DefaultHttpClient dClient = getNewHttpClient();
            try {
                response = postMultiData(context, url, multipartEntity, dClient);
            } finally {
                dClient.getConnectionManager().shutdown();
            }
        }
        return response;
    }

    /**
     * Method to send the multipart request to the server
     *
     * @return response
     */
    public static String postMultiData(Context context,
                                       String url, MultipartEntity multipartEntity,
                                       DefaultHttpClient defaultClient) {
        String response = null;
        HttpPost meth = new HttpPost(url);
        HttpResponse rsp = null;

        meth.addHeader("Accept-Encoding", "gzip");
        try {
            meth.setEntity(multipartEntity);
            rsp = defaultClient.execute(meth);
            // The entity is checked before reading because getServerResponse dereferences it; a
            // reply with no body yields null.
            if (rsp != null && rsp.getEntity() != null) {
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * Posts form parameters using the https client.
     */
    public static String initialPostURL(Context context, String url,
                                        List<NameValuePair> listParams) {
        String response = null;
        DefaultHttpClient httpClient;
        httpClient = getNewHttpsClient();
        // The Context overload of rawPostURL returns null on any failure, so null passes straight
        // through to the caller.
        response = rawPostURL(context, url, listParams, httpClient);
        httpClient.getConnectionManager().shutdown();
        if (response != null) {
            response = response.toString();
        }
        return response;
    }

    /**
     * Reads the response body, unzipping it when gzip encoded.
     *
     * @param rsp
     * @return response String
     */
    public static String getServerResponse(HttpResponse rsp) {
        try {
            // A response without an entity throws a NullPointerException out of this method, since
            // only the two caught types are handled here.
            InputStream is = rsp.getEntity().getContent();
            Header contentEncoding = rsp.getFirstHeader("Content-Encoding");
            // The match ignores case, so "GZIP" is unwrapped, while any other value, such as a
            // list of encodings, is read raw.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            return inputStreamToString(is);

        } catch (IllegalStateException e) {
            // Both caught failures print a stack trace and fall through to the null return below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the InputStream to a simple String
     *
     * @param is
     * @return response String
     */
    public static String inputStreamToString(InputStream is) {
        String line = "";
        // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            // readLine drops line terminators, so "a\nb" becomes "ab". If an IOException happens
            // partway, null is returned.
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            return null;
        }

        // Return full string
        return total.toString();
    }

    /**
     * If any setup step throws, the plain client is returned instead, so callers never receive
     * null.
     */
    public static DefaultHttpClient getNewHttpsClient() {
        DefaultHttpClient client;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            // Host names are checked with the library's browser-compatible verifier on its default
            // SSL socket factory.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            // Registers http on port 80 and https on 443, so one client can serve URLs of either
            // scheme.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            HttpParams params = getHttpParams();
            // The thread-safe manager pools connections within the limits set in getHttpParams.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            client = getNewHttpClient();
        }
        return client;
    }

    public static DefaultHttpClient getNewHttpClient() {
        // Builds a client with DefaultHttpClient's own connection manager, using the shared
        // parameters.
        return new DefaultHttpClient(HttpManager.getHttpParams());
    }

    public static HttpParams getHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // The release string is appended with no space, e.g. Android release 9 gives a user agent
        // ending in "OS9".
        HttpProtocolParams.setUserAgent(params, "Nanu/Android v1.0 OS" + Build.VERSION.RELEASE);
        // connection timeout in milliseconds
        int timeoutConnection = 60000;
        // The client waits up to 60 seconds to establish a connection.
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        // socket read timeout in milliseconds
        int timeoutSocket = 20000;
        // This limits how long a read may wait for data: 20 seconds of silence on the socket fails
        // the request with an IOException.
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        // Both limits are 20, so a single host may take the whole pool.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));

        return params;
    }

    /**
     * Executes a POST or GET request; parameters go into the body for POST
     * and into the query string for GET.
     *
     * @return response String
     */
    public static String execute(Context context, HttpUriRequest request, List<NameValuePair> listParams) {
        String response = null;
        DefaultHttpClient dClient;

        if (request.getURI().toString().toLowerCase().startsWith("https")) {
            dClient = getNewHttpsClient();
        } else {
            dClient = getNewHttpClient();
        }
        request.addHeader("Accept-Encoding", "gzip");
        // Built from the current URI, so query parameters already in the GET URL are kept and new
        // ones follow them.
        Uri.Builder getUrl = Uri.parse(request.getURI().toString()).buildUpon();
        try {
            // POST puts the pairs in the body; GET appends each encoded pair, e.g. ".../x?a=1"
            // with (b, 2) becomes ".../x?a=1&b=2". Any other request type sends listParams
            // nowhere.
            if (request instanceof HttpPost) {
                ((HttpPost) request).setEntity(
                        new UrlEncodedFormEntity(listParams, "UTF-8"));
            } else if (request instanceof HttpGet) {
                for (NameValuePair pair : listParams) {
                    getUrl.appendQueryParameter(pair.getName(), pair.getValue());
                }
                ((HttpGet) request).setURI(new URI(getUrl.build().toString()));
            }

            HttpResponse rsp = dClient.execute(request);
            if (rsp != null) {
                response = getServerResponse(rsp);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after every catch, so the client is released on both success and failure.
        dClient.getConnectionManager().shutdown();

        return response;
    }
}

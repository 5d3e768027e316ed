/*
 * Stands in for the Branch link service (the server behind the served Branch SDK, which the app
 * uses for its invite links): plugged into the SDK as its network layer, it opens sessions
 * (v1/install, v1/open), makes a short link for the data posted to v1/url and keeps that data,
 * and ends sessions (v1/logout, v1/close).
 *
 * useFor(context) makes the app's Branch instance (as the app gets it, from its application
 * context) reach this service instead; links() lists the data of each link made, in order.
 */
package com.rallanix.nanu.stubs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.branch.referral.Branch;
import io.branch.referral.network.BranchRemoteInterface;

public class BranchLinks extends BranchRemoteInterface {
    public static final String DOMAIN = "https://invite.link.example/";

    private final List<JSONObject> links = new ArrayList<JSONObject>();
    private final String identity = UUID.randomUUID().toString();

    public static BranchLinks useFor(Context context) {
        BranchLinks service = new BranchLinks();
        Branch.getInstance(context.getApplicationContext()).setBranchRemoteInterface(service);
        return service;
    }

    public synchronized List<JSONObject> links() {
        return new ArrayList<JSONObject>(links);
    }

    @Override
    public BranchResponse doRestfulGet(String url) {
        return new BranchResponse("{}", 200);
    }

    @Override
    public synchronized BranchResponse doRestfulPost(String url, JSONObject payload) {
        JSONObject answer = new JSONObject();
        try {
            if (url.endsWith("v1/url")) {
                links.add(payload);
                answer.put("url", DOMAIN + links.size());
            } else if (url.endsWith("v1/install") || url.endsWith("v1/open") || url.endsWith("v1/logout")) {
                answer.put("session_id", UUID.randomUUID().toString());
                answer.put("identity_id", identity);
                answer.put("device_fingerprint_id", identity);
                answer.put("link", DOMAIN + "a/" + identity);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BranchResponse(answer.toString(), 200);
    }
}

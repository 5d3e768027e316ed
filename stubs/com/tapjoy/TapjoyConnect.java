/*
 * Stand-in for the Tapjoy ad SDK (not served by any registry here). There is no ad server behind
 * it and so no offers: a connect request succeeds at once, and asking for the offer wall answers
 * that there are no offers, so no wall opens.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect {

    private static TapjoyConnect instance;

    private String userID = "";
    private TapjoyViewNotifier viewNotifier;

    public static void requestTapjoyConnect(Context context, String appID, String secretKey,
                                            Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
        instance = new TapjoyConnect();
        notifier.connectSuccess();
    }

    /** Null until requestTapjoyConnect has run. */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void showOffers(TapjoyOffersNotifier notifier) {
        notifier.getOffersResponseFailed("no offers");
    }
}

/* Stand-in for the Tapjoy ad SDK's offer wall callback (see TapjoyConnect). */
package com.tapjoy;

public interface TapjoyOffersNotifier {
    void getOffersResponse();

    void getOffersResponseFailed(String error);
}

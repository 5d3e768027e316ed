package com.tapjoy;

/** Stand-in for the Tapjoy ad SDK's connect callback (see TapjoyConnect). */
public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}

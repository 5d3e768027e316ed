package com.tapjoy;

/** Stand-in for the Tapjoy ad SDK's ad view callback (see TapjoyConnect); no ad view opens here. */
public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}

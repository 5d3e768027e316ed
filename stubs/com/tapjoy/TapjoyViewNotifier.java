/* Stand-in for the Tapjoy ad SDK's ad view callback (see TapjoyConnect); no ad view opens here. */
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}

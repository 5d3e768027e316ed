/*
 * Stand-in for the Play install referrer library (served only from Google's own repository), which
 * the Branch SDK asks where the app was installed from. This phone has no Play Store service, so a
 * connection ends as the library ends it there: SERVICE_UNAVAILABLE, and no referrer.
 */
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
    }
}

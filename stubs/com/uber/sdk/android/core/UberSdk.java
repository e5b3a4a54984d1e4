// Stand-in for the Uber Android SDK's UberSdk (core-android, not served): it keeps the session
// configuration of the served uber-core; nothing else of the Android SDK is used.
package com.uber.sdk.android.core;

import com.uber.sdk.core.client.SessionConfiguration;

public final class UberSdk {
    private static SessionConfiguration defaultSessionConfiguration;

    private UberSdk() {
    }

    public static synchronized void initialize(SessionConfiguration sessionConfiguration) {
        defaultSessionConfiguration = sessionConfiguration;
    }
}

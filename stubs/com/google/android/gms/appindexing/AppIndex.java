// Stand-in for Google Play services' app indexing, which no registry here serves: it checks that
// the client is connected when an action starts or ends, and sends nothing anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final String API = "AppIndex.API";

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        /**
         * Returns void and reports nothing, unlike the real call, which returns a pending result.
         */
        public static void start(GoogleApiClient client, Action action) {
            requireConnected(client);
        }

        public static void end(GoogleApiClient client, Action action) {
            requireConnected(client);
        }

        private static void requireConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}

// Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndex (Play services is
// a client of the Play services app and Google's back end, which don't run here). Nothing is
// indexed: start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    /** Passed to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final IndexApi AppIndexApi = new IndexApi();

    private AppIndex() {
    }

    public static final class IndexApi {

        private IndexApi() {
        }

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}

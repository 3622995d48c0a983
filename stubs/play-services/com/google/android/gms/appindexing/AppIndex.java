/*
 * Stand-in for Google Play services app indexing, which no registry here serves: the API token
 * that MainActivity hands to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final AppIndex API = new AppIndex();

    private AppIndex() {
    }
}

// Stand-in for Google Play services' API token (the Play services app is not here): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
    /** The API acts for a signed-in Google account (Drive, Plus). */
    public final boolean needsAccount;

    public Api(boolean needsAccount) {
        this.needsAccount = needsAccount;
    }
}

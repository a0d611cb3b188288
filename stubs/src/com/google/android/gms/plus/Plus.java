// Stand-in for Google Play services' Google+ API token (not served, and the service is gone): the client only adds it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api(true);
}

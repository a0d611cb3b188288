// Stand-in for Google Play services' result callback (the Play services app is not here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

// Stand-in for Google Play services' API result (the Play services app is not here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

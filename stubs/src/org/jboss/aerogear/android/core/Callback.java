// Stand-in for AeroGear's result callback (AeroGear UnifiedPush over FCM needs the Play services app, not here).
package org.jboss.aerogear.android.core;

public interface Callback<T> {
    void onSuccess(T data);

    void onFailure(Exception e);
}

// Stand-in for Google Play services' API client (no Play services app here): connect answers on the main thread, Drive/Plus need a sign-in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context.getApplicationContext());
        }

        public Builder addApi(Api api) {
            client.needsAccount |= api.needsAccount;
            return this;
        }

        public Builder addScope(Scope scope) {
            // Scopes are ignored in this stub; the real client requests them for the signed-in
            // account.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean needsAccount, connecting, connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connecting || connected) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Success here needs only a com.google account from signedInAccount; the real client
            // connects through the Play services app.
            boolean ok = !needsAccount || GoogleAuthUtil.signedInAccount(context) != null;
            synchronized (this) {
                connecting = false;
                connected = ok;
            }
            if (ok) {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners))
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            }
        });
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        // Unlike the real client, this does not forget the account: reconnecting picks the same
        // one through signedInAccount.
        disconnect();
        connect();
        return new PendingResult<>(() -> new Status(Status.SUCCESS));
    }
}

// Stand-in for Google Play services' pending result: await() runs the call here; a callback gets it from a worker on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R extends Result> {
    private final Supplier<R> call;

    public PendingResult(Supplier<R> call) {
        this.call = call;
    }

    public R await() {
        return call.get();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(() -> {
            R result = call.get();
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }).start();
    }
}

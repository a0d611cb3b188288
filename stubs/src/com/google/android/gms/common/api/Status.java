// Stand-in for Google Play services' call status (the Play services app is not here).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0, INTERNAL_ERROR = 8;
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}

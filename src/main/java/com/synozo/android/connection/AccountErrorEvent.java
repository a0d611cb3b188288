package com.synozo.android.connection;

/**
 * Sticky event posted when the account cannot log in (authorization) or cannot connect.
 */
public class AccountErrorEvent {

    public enum Type {
        AUTHORIZATION, CONNECTION
    }

    private final Type type;
    private final String message;

    public AccountErrorEvent(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() {
        return type;
    }
}

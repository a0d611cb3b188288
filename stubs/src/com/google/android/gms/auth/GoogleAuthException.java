// Stand-in for Google Play services' sign-in failure (the Play services app is not here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

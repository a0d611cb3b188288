// Stand-in for the Facebook SDK's error (the Facebook app and servers are not here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

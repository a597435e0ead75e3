/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}

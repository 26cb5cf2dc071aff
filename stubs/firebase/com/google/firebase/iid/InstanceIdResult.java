/*
 * Stand-in for Firebase's instance-id result (not rebuilt): the push token generated for this
 * install.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class InstanceIdResult {
    private final String token = UUID.randomUUID().toString();

    public String getToken() {
        return token;
    }
}

/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here.
 * Plain stand-in: see FacebookSdk.java.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Set;

public final class AccessToken {
    /**
     * Held in memory only; the SDK also caches the token on disk.
     */
    private static AccessToken current;
    final JSONObject account;
    final Set<String> permissions;

    public AccessToken(JSONObject account, Set<String> permissions) {
        this.account = account;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}

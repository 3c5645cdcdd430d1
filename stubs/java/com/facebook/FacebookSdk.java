/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here.
 * Plain stand-in: the login button signs nobody in (its callback gets onCancel) unless a test's
 * own call to setTestAccount names the account that the next tap signs in. A me-request answers
 * from that account, with the fields asked for.
 */
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {
    private static JSONObject testAccount;

    /**
     * Empty here; the SDK's call sets itself up from the app's manifest.
     */
    public static void sdkInitialize(Context context) {
    }

    /** Tests only: the account ({id, name, email, picture URL}) that the login button signs in. */
    public static void setTestAccount(JSONObject account) {
        testAccount = account;
    }

    public static JSONObject getTestAccount() {
        return testAccount;
    }
}

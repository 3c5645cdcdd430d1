/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here.
 * Plain stand-in: see FacebookSdk.java.
 */
package com.facebook;

import android.net.Uri;

public final class Profile {
    private final String picture;

    Profile(String picture) {
        this.picture = picture;
    }

    /** The signed-in account's profile, or null when nobody is signed in. */
    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Derived from the token here; the SDK loads the profile separately.
        return token == null ? null : new Profile(token.account.optString("picture"));
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse(picture).buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}

/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here.
 * Plain stand-in: see FacebookSdk.java.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** The stand-in's login needs no activity result, so none is handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

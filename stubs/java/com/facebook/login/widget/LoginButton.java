/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here.
 * Plain stand-in: see FacebookSdk.java.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A tap signs in the test account at once, or calls onCancel when none is set; the CallbackManager
 * is ignored, whereas the SDK returns login results through it.
 */
public class LoginButton extends Button {
    private Set<String> permissions = new HashSet<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(v -> logIn());
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = new HashSet<>(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null) return;
        if (FacebookSdk.getTestAccount() == null) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(FacebookSdk.getTestAccount(), permissions);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}

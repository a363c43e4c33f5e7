// Stands in for the Facebook SDK's com.facebook.login.LoginManager. It signs nobody in by itself: with no
// Facebook app or web dialog here, a login attempt ends as cancelled unless a test has set what the next
// attempt returns (setNextLoginToken / setNextLoginError).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    /** Request code the login result comes back with (fits the 16 bits a support Fragment allows). */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_ERROR = "com.facebook.login.error";

    private static LoginManager instance;
    private static String nextLoginToken;
    private static String nextLoginError;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the next login attempt succeeds with this token (once). */
    public static synchronized void setNextLoginToken(String token) {
        nextLoginToken = token;
        nextLoginError = null;
    }

    /** Test hook: the next login attempt fails with this message (once). */
    public static synchronized void setNextLoginError(String message) {
        nextLoginError = message;
        nextLoginToken = null;
    }

    /** Login results that reach the callback manager's onActivityResult go to this callback. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Starts a login for the fragment. Its result comes back, on the main thread, through the
     * fragment's onActivityResult with LOGIN_REQUEST_CODE, as the Facebook login screen's would.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final Intent data = new Intent();
        final int resultCode;
        synchronized (LoginManager.class) {
            if (nextLoginToken != null) {
                data.putExtra(EXTRA_TOKEN, nextLoginToken);
                resultCode = Activity.RESULT_OK;
            } else if (nextLoginError != null) {
                data.putExtra(EXTRA_ERROR, nextLoginError);
                resultCode = Activity.RESULT_OK;
            } else {
                resultCode = Activity.RESULT_CANCELED;
            }
            nextLoginToken = null;
            nextLoginError = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fragment that has gone away gets no result, as with the real login screen.
                if (fragment.isAdded()) {
                    fragment.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
                }
            }
        });
    }

    /** Ends the Facebook session. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return false;
        }
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_OK && error != null) {
            callback.onError(new FacebookException(error));
        } else {
            callback.onCancel();
        }
        return true;
    }
}

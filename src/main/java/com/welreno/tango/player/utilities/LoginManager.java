/*
 * Signs a user in by three routes: a Facebook login traded for a service token, email and
 * password, and email verification; it also creates accounts and revokes the refresh token on
 * logout. Each sign-in route sends an asynchronous HttpRequest whose UI-thread callback, on a 200
 * reply, stores the returned AuthTokenMessage through HoloHttpRequest.setAuthToken. It then calls
 * getUser, which saves the current user in Preferences and hands it to the caller's Action;
 * failures pass null instead. The email screens open in a fragment, and this manager and the
 * caller's Action are parked in two static maps under a key passed to that fragment.
 */
package com.welreno.tango.player.utilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.AuthTokenMessage;
import com.welreno.holo.data.api.message.ErrorResponse;
import com.welreno.holo.data.api.message.User;
import com.welreno.tango.player.settings.EmailSignInContainerFragment;
import com.welreno.tango.player.utilities.HttpRequest.Response;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();
    /**
     * Both maps are keyed by a random UUID per email flow; the getters remove the entry, so a key
     * can be redeemed once and a second lookup returns null.
     */
    private static final Map<String, LoginManager> loginManagers = new HashMap<>(1);
    private static final Map<String, Action<User>> emailLoginActions = new HashMap<>(1);
    /**
     * Must be set before facebookLogin, which registers the result callback on it.
     */
    private CallbackManager callbackManager;
    private com.facebook.login.LoginManager facebookLoginManager;

    public LoginManager() {
        facebookLoginManager = com.facebook.login.LoginManager.getInstance();
    }

    public static LoginManager getLoginManagerForId(String actionIdKey) {
        return loginManagers.remove(actionIdKey);
    }

    public static Action<User> getActionForId(String actionIdKey) {
        return emailLoginActions.remove(actionIdKey);
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    /**
     * The Facebook result goes through FacebookLoginCallback, which trades the token for a service
     * token; on success this fetches the user via getUser, otherwise the caller gets null. Only
     * the email read permission is requested.
     */
    public void facebookLogin(final Fragment fragment, final Action<User> action) {
        facebookLoginManager.registerCallback(
                callbackManager,
                new FacebookLoginCallback(new Action<LoginResult>() {
                    @Override
                    public void invoke(LoginResult loginResult) {
                        if (loginResult != null) {
                            getUser(action);
                        } else {
                            action.invoke(null);
                        }
                    }
                })
        );
        facebookLoginManager.logInWithReadPermissions(fragment, Collections.singletonList("email"));
    }

    public void emailSignUp(Fragment fragment, Action<User> action) {
        startEmailAuthFlow(fragment, action, EmailSignInContainerFragment.MODE_SIGN_UP);
    }

    public void emailSignIn(Fragment fragment, Action<User> action) {
        startEmailAuthFlow(fragment, action, EmailSignInContainerFragment.MODE_SIGN_IN);
    }

    /**
     * Does nothing when the fragment has no view, and the caller's action is then never called.
     * Otherwise this manager and the action are parked under a fresh key that the container
     * receives. The container replaces the overlay frame with slide transitions and is put on the
     * back stack, so Back leaves it.
     */
    private void startEmailAuthFlow(Fragment fragment, Action<User> action, int mode) {
        View view = fragment.getView();
        if (view != null) {
            String actionIdKey = UUID.randomUUID().toString();
            loginManagers.put(actionIdKey, this);
            emailLoginActions.put(actionIdKey, action);

            EmailSignInContainerFragment container = EmailSignInContainerFragment
                    .newInstance(mode, actionIdKey);

            container.setEnterTransition(new Slide(Gravity.RIGHT));
            container.setExitTransition(new Slide(Gravity.LEFT));

            FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
            ft.replace(R.id.main_overlayFragmentFrame, container);
            ft.addToBackStack(EmailSignInContainerFragment.TAG);
            ft.commit();
        }
    }

    /**
     * Posts with no body, with userId and code placed into the path; ActivateUserAction handles
     * the reply on the UI thread.
     */
    public void emailVerify(String userId, String code, Action<User> onFinished) {
        String url = String.format("https://auth.service.example/auth/activate/%s/%s", userId, code);
        HttpRequest request = HttpRequest.create(url);
        // The Basic credentials here identify the app client, not the user.
        request.setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                .setContentType(HttpRequest.CONTENT_JSON)
                .setRequestMethod(HttpRequest.POST)
                .setAsync(true).setAsyncUiCallback(new ActivateUserAction(onFinished));

        request.execute();
    }

    /**
     * Revokes the stored refresh token; resultAction gets true only for a 200 reply, after local
     * session state is cleared. executeAsync is called directly, so the async path runs regardless
     * of setAsync.
     */
    public void logOut(final UIAction<Boolean> resultAction) {
        String endPoint = "https://auth.service.example/auth/revoke";
        String urlRequestFormat = "token=%s&grant_type=password&token_type_hint=refresh_token";
        String urlRequestBody;
        String refreshToken = HoloHttpRequest.getRefreshToken();

        try {
            // The token is form-encoded; for example "a+b/c" becomes "a%2Bb%2Fc".
            urlRequestBody = String.format(urlRequestFormat, URLEncoder.encode(refreshToken, "UTF-8"));
            HttpRequest httpRequest = HttpRequest.create(endPoint);
            httpRequest.setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                    .setContentType(HttpRequest.CONTENT_FORM_URLENCODED)
                    .setRequestMethod(HttpRequest.POST)
                    .setBodyData(urlRequestBody)
                    .setAsync(true)
                    .setAsyncUiCallback(new LogoutAction(resultAction));

            httpRequest.executeAsync();

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to revoke token.", e);
            Crashlytics.logException(e);
        }
    }


    /**
     * Sends {"email":…,"password":…} as JSON; the callback gets the parsed UserResponse whatever
     * the status, so callers must check it themselves.
     */
    public void signUp(@NonNull String email, @NonNull String password, @NonNull Action<UserResponse> onFinished) {
        String endPoint = "https://auth.service.example/api/v1/users";
        HttpRequest httpRequest = HttpRequest.create(endPoint);
        httpRequest.setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                .setContentType(HttpRequest.CONTENT_JSON)
                .setRequestMethod(HttpRequest.POST)
                .setBodyData(new CreateUserRequestBody(email, password))
                .setAsync(true)
                .setAsyncUiCallback(new CreateUserInactiveAction(onFinished));

        httpRequest.execute();
    }

    public void signIn(String email, String password, Action<User> onFinished) {
        String endPoint = "https://auth.service.example/auth/token";
        String urlRequestFormat = "grant_type=password&username=%s&password=%s&identity=%s";
        String urlRequestBody;

        try {
            urlRequestBody = String.format(urlRequestFormat,
                    URLEncoder.encode(email, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(Preferences.getInstance().getIdentity(), "UTF-8"));

            HttpRequest httpRequest = HttpRequest.create(endPoint);
            httpRequest.setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                    .setContentType(HttpRequest.CONTENT_FORM_URLENCODED)
                    .setRequestMethod(HttpRequest.POST)
                    .setBodyData(urlRequestBody)
                    .setAsync(true)
                    .setAsyncUiCallback(new SignInUserAction(onFinished));

            httpRequest.execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a 200 reply, parses UserResponse and saves its data to Preferences before invoking
     * action, so the stored user is already set when action runs. On failure it logs the status
     * and passes null. A null action is allowed.
     */
    private void getUser(@Nullable final Action<User> action) {
        HttpRequest httpRequest = HoloHttpRequest.create("/api/v1/users/me")
                .setContentType(HttpRequest.CONTENT_JSON)
                .setAsync(true)
                .setAsyncUiCallback(new Action<Response>() {
                    @Override
                    public void invoke(Response response) {
                        if (response.isValid()) {
                            UserResponse user = response.asObject(UserResponse.class);
                            User data = user.data;
                            Preferences.getInstance().setUser(data);
                            if (action != null) {
                                action.invoke(data);
                            }
                        } else {
                            Log.e(TAG, "GetUserAction. Failed to get User: " + response.getResponseCode());
                            if (action != null) {
                                action.invoke(null);
                            }
                        }
                    }
                });

        httpRequest.execute();
    }


    /**
     * The field names are the JSON keys Gson writes; scope is never set, and Gson leaves null
     * fields out by default.
     */
    private static class SocialAuthData {
        String access_token;
        String identity;
        String scope;
        String type;
    }

    /**
     * Bridges the Facebook SDK result to the auth service: on success it posts the Facebook access
     * token to get a service token before the wrapped action runs.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        private Action<LoginResult> action;

        FacebookLoginCallback(Action<LoginResult> action) {
            this.action = action;
        }

        @Override
        public void onSuccess(final LoginResult loginResult) {
            SocialAuthData socialAuthData = new SocialAuthData();
            socialAuthData.identity = Preferences.getInstance().getIdentity();
            socialAuthData.access_token = loginResult.getAccessToken().getToken();
            socialAuthData.type = "facebook";

            HttpRequest.create("https://auth.service.example/auth/connector-token")
                    .setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                    .setContentType(HttpRequest.CONTENT_JSON)
                    .setRequestMethod(HttpRequest.POST)
                    .setBodyData(socialAuthData)
                    .setAsync(true)
                    .setAsyncUiCallback(new Action<Response>() {
                        @Override
                        public void invoke(Response response) {
                            if (response.isValid()) {
                                AuthTokenMessage authToken = response.asObject(AuthTokenMessage.class);
                                HoloHttpRequest.setAuthToken(authToken);
                                // The action gets the original result only after the service token
                                // is stored, so getUser in facebookLogin runs with it.
                                action.invoke(loginResult);
                            } else {
                                action.invoke(null);
                            }
                        }
                    })
                    .execute();
        }

        /**
         * Cancelling calls no action, so the caller gets no callback.
         */
        @Override
        public void onCancel() {
            // User cancelled login. Do nothing
        }

        /**
         * Logging out of the Facebook SDK clears its session before the caller receives null.
         */
        @Override
        public void onError(FacebookException error) {
            Log.e(TAG, "Facebook Exception: " + error.getMessage());
            facebookLoginManager.logOut();
            action.invoke(null);

        }
    }


    /**
     * On a 200 reply, clears the stored user and auth token, invalidates the token, logs out of
     * the Facebook SDK and reports true. A null or failed reply reports false and leaves all of
     * that state untouched.
     */
    private class LogoutAction implements Action<Response> {

        private final UIAction<Boolean> resultAction;

        LogoutAction(@NonNull UIAction<Boolean> resultAction) {
            this.resultAction = resultAction;
        }

        @Override
        public void invoke(Response response) {
            if(response != null && response.isValid()) {
                Preferences.getInstance().setUser(null);
                HoloHttpRequest.setAuthToken(null);
                HoloHttpRequest.invalidateToken();
                facebookLoginManager.logOut();
                resultAction.invoke(true);
            } else {
                resultAction.invoke(false);
            }
        }
    }

    /**
     * Adds the user, read from the JSON key "data", to the fields inherited from ErrorResponse.
     */
    public static class UserResponse extends ErrorResponse {
        User data;
    }

    /**
     * Forwards the parsed body for any status; nothing is called when response is null.
     */
    private class CreateUserInactiveAction implements Action<Response> {

        @NotNull
        private Action<UserResponse> resultAction;

        CreateUserInactiveAction(@NotNull Action<UserResponse> resultAction) {
            this.resultAction = resultAction;
        }

        @Override
        public void invoke(Response response) {
            if (resultAction != null && response != null) {
                UserResponse userResponse = response.asObject(UserResponse.class);
                resultAction.invoke(userResponse);
            }
        }
    }

    /**
     * On 200, the stored user is cleared first so no earlier user lingers while getUser fetches
     * the new one with the freshly stored token. On failure, the status and body are logged and
     * null is passed on.
     */
    private class SignInUserAction implements Action<Response> {

        @Nullable
        private Action<User> resultAction;

        SignInUserAction(@Nullable Action<User> resultAction) {
            this.resultAction = resultAction;
        }

        @Override
        public void invoke(Response response) {
            if (response.isValid()) {
                Preferences.getInstance().setUser(null);
                Log.d(TAG, "SignInUserAction. Signed in!");
                AuthTokenMessage authToken = response.asObject(AuthTokenMessage.class);
                HoloHttpRequest.setAuthToken(authToken);
                getUser(resultAction);
            } else {
                Log.e(TAG, "SignInUserAction. Failed to sign in: " + response.getResponseCode() + " " + response.asString());
                if (resultAction != null) {
                    resultAction.invoke(null);
                }
            }
        }
    }

    /**
     * Gson writes its two fields as "email" and "password".
     */
    private class CreateUserRequestBody {
        String email;
        String password;

        CreateUserRequestBody(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Follows the same token-then-user path as sign-in, but the stored user is not cleared first;
     * a failure logs the status and passes null.
     */
    private class ActivateUserAction implements Action<Response> {
        private Action<User> resultAction;

        ActivateUserAction(Action<User> onFinished) {
            resultAction = onFinished;
        }

        @Override
        public void invoke(Response response) {
            if (response.isValid()) {
                AuthTokenMessage authToken = response.asObject(AuthTokenMessage.class);
                HoloHttpRequest.setAuthToken(authToken);
                getUser(resultAction);
            } else {
                Log.e(TAG, "ActivateUserAction. Failed to activate new User: " + response.getResponseCode());
                resultAction.invoke(null);
            }
        }
    }
}

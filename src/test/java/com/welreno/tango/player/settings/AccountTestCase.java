package com.welreno.tango.player.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.User;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.unity.SceneLoader;
import com.welreno.test.HoloTestCase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: the ways a user goes through the screens, and accounts made at the server. */
public abstract class AccountTestCase extends HoloTestCase {

    /** The gallery button, then the gallery toolbar's settings item. */
    protected static SettingsFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.secondary_controls_open_gallery).performClick();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.gallery_list_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.gallery_menu_settings, 0);
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /** Taps the preference's row (the list is laid out tall enough to hold every row). */
    protected static void clickPreference(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = shownText(list, fragment.findPreference(key).getTitle().toString());
        assertNotNull("no row for " + key, row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** A shown TextView under root with exactly this text (a snackbar, an error, a title), else null. */
    protected static TextView shownText(View root, CharSequence text) {
        return (TextView) shown(root, view -> view instanceof TextView
                && text.toString().contentEquals(((TextView) view).getText()));
    }

    protected static TextView shownText(MainActivity activity, int text) {
        return shownText(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** Types into the shown field. */
    protected static void type(MainActivity activity, int field, String text) {
        ((EditText) shown(activity.getWindow().getDecorView(), field)).setText(text);
    }

    /** Taps the shown next button. */
    protected static void next(MainActivity activity) {
        shown(activity.getWindow().getDecorView(), R.id.next_button).performClick();
        idle();
    }

    /** The top fragment on show in the overlay frame (findFragmentById would also give removed back stack ones). */
    protected static Fragment overlay(MainActivity activity) {
        Fragment top = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.main_overlayFragmentFrame && fragment.isVisible()) {
                top = fragment;
            }
        }
        return top;
    }

    protected static User user() {
        return Preferences.getInstance().getUser();
    }

    /** Settings' e-mail sign-in, filled in and sent, until the user is stored. */
    protected static void signIn(MainActivity activity, SettingsFragment settings, String email, String password)
            throws Exception {
        clickPreference(settings, "login_email");
        type(activity, R.id.email_text, email);
        type(activity, R.id.password_text, password);
        next(activity);
        waitUntil("signed in as " + email, () -> user() != null && email.equals(user().getEmail()));
    }

    /** The app started by a link while it was not running, then answered as Unity would (as launchToArScreen). */
    protected static ActivityController<MainActivity> coldStart(String link) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link(link)).setup();
        idle();
        SceneLoader.updateActiveScene("Main");
        controller.get().onCameraLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /** An auth link as the mail app hands it to the app. */
    protected static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    protected static String uniqueEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** An account signed up and activated at the server itself (not through the app); returns its id. */
    protected static String activeAccount(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        String id = JsonParser.parseString(post("/api/v1/users", "application/json", body.toString()))
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        post("/auth/activate/" + id + "/" + server.getActivationCode(email), "application/json", "");
        return id;
    }

    /** Whether the server grants a token for this e-mail and password. */
    protected static boolean passwordGranted(String email, String password) throws Exception {
        return granted("grant_type=password&username=" + email + "&password=" + password);
    }

    /** Whether the server still honours this refresh token. */
    protected static boolean refreshGranted(String refreshToken) throws Exception {
        return granted("grant_type=refresh_token&refresh_token=" + refreshToken);
    }

    private static boolean granted(String form) throws Exception {
        try {
            post("/auth/token", "application/x-www-form-urlencoded", form);
            return true;
        } catch (IllegalStateException refused) {
            return false;
        }
    }

    private static String post(String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(path + " answered " + c.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}

package com.welreno;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.unity.SceneLoader;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README, "Start"). It does the host's part and no more: the stand-in API server runs on
 * the sample data (HoloTestCase), Robolectric creates HoloApplication and MainActivity from the manifest on
 * a device with a gyroscope, and the onboarding is gone through as a user would (get started, a birthday,
 * allow access; no OBB file is on the device). Then it answers as Unity would (a scene becomes active, the
 * camera reports loaded), saves a picture of the window to target/start.png and prints what each screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends HoloTestCase {

    @Test
    public void start() throws Exception {
        addGyroscope();
        MainActivity activity = launchMain().get();
        print("Welcome", activity);

        activity.findViewById(R.id.start_button).performClick();
        ((DatePicker) activity.findViewById(R.id.date_picker)).updateDate(2000, 0, 1);
        activity.findViewById(R.id.next_button).performClick();
        idle();
        print("Permissions", activity);

        activity.findViewById(R.id.main_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        waitUntil("the camera step", () -> !TextUtils.isEmpty(Preferences.getInstance().getLastUnpackedObb())
                && activity.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        print("Camera splash (the OBB step found no file to unpack), waiting for Unity", activity);

        SceneLoader.updateActiveScene("Main");
        activity.onCameraLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("Unity's hibernation message", () -> UnityPlayer.getSentMessages().size() >= 3);
        print("AR screen", activity);
        System.out.println("Views shown (id, position, size):");
        printViews(activity.findViewById(R.id.main_activity_root), "  ");

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File picture = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): "
                + picture.getAbsolutePath());
    }

    private static void print(String screen, MainActivity activity) {
        System.out.println("== " + screen);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("  fragment " + fragment.getClass().getSimpleName() + " in "
                    + activity.getResources().getResourceEntryName(fragment.getId()));
        }
        printTexts(activity.getWindow().getDecorView());
        System.out.println("  Unity messages: " + UnityPlayer.getSentMessages());
    }

    private static void printTexts(View view) {
        if (!view.isShown() || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printViews(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + " at " + at[0] + "," + at[1]
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Walks the user through granting storage, camera and audio permissions before the wizard moves
 * on. onCreate works out which of the three are missing, and the main button either asks for them
 * or, in settings mode, opens the system settings page for this app. After each request result, or
 * on resume while in settings mode, checkPermissions re-reads the grants. It then calls the
 * listener's onNextNavigation when all three are held, or else chooses between request mode and
 * settings mode and relabels the button.
 */
package com.welreno.tango.player.fragments;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.core.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

public class CriticalPermissionFragment extends HoloFragment implements View.OnClickListener {

    public static final String TAG = CriticalPermissionFragment.class.getSimpleName();
    private static final int PERMISSION_REQUEST = 150;

    /**
     * Cached grant state, refreshed only by hasPermissions(), so read these after calling it.
     */
    private boolean hasCameraPermission;
    private boolean hasStoragePermission;
    private boolean hasAudioPermission;

    // UI
    private TextView messageView;
    private TextView mainButton;
    private TextView exitButton;
    /**
     * True when asking again is judged pointless, so the main button opens app settings instead of
     * requesting permissions; set only by shouldRationale().
     */
    private boolean shouldOpenSettings;

    // Utils
    private PermissionsManager permissionsManager;
    /**
     * Fixed once in onCreate: holds only the permissions missing at creation, for example just
     * CAMERA when storage and audio were already granted.
     */
    private String[] permissionsRequest;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionsManager = new PermissionsManager(getContext());
        hasPermissions();
        List<String> permissions = new ArrayList<>();
        if (!hasStoragePermission) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasCameraPermission) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!hasAudioPermission) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }


        // An empty list gives a zero-length array, which onClick treats as nothing to request.
        permissionsRequest = new String[permissions.size()];
        permissions.toArray(permissionsRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friendly_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        messageView = view.findViewById(R.id.message_view);
        exitButton = view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainButton = view.findViewById(R.id.main_button);
        mainButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_button:
                getContext().finish();
                break;

            case R.id.main_button:
                // In settings mode the result comes back through onResume, not
                // onRequestPermissionsResult, once the user returns from the settings screen.
                if (shouldOpenSettings) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    if (permissionsRequest.length > 0) {
                        requestPermissions(permissionsRequest, PERMISSION_REQUEST);
                    } else {
                        // Nothing was missing at creation, so skip the system dialog and re-check
                        // directly.
                        checkPermissions();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST) {
            checkPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates after the user comes back from the settings page; in request mode resuming
        // changes nothing.
        if (shouldOpenSettings) {
            checkPermissions();
        }
    }

    /**
     * Needs the view to exist, because the rationale branch updates mainButton.
     */
    private void checkPermissions() {
        hasPermissions();
        if (hasStoragePermission && hasCameraPermission && hasAudioPermission) {
            // If the context does not implement WizardListener, all permissions are held but no
            // navigation happens.
            if (getContext() instanceof WizardListener) {
                WizardListener wizardListener = (WizardListener) getContext();
                wizardListener.onNextNavigation();
            }
        } else {
            shouldRationale();
        }
    }

    private void hasPermissions() {

        hasCameraPermission = permissionsManager.hasCameraPermission();
        hasStoragePermission = permissionsManager.hasStoragePermission();
        hasAudioPermission = permissionsManager.hasAudioPermission();
    }

    private void shouldRationale() {

        // The platform reports false both before any request and after the user has chosen not to
        // be asked again, so a false for a missing permission leads to settings mode below.
        boolean shouldRationaleCameraPermission =
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

        boolean shouldRationaleStoragePermission =
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean shouldRationaleAudioPermission =
                shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

        boolean shouldRationale;

        // The rationale state counts only when every missing permission reports it; if any one does
        // not, settings mode is used.
        if ((hasCameraPermission || shouldRationaleCameraPermission) &&
                (hasStoragePermission || shouldRationaleStoragePermission) &&
                (hasAudioPermission || shouldRationaleAudioPermission)) {
            shouldRationale = true;
        } else {
            shouldRationale = false;
        }

        // Example: storage granted, camera denied with rationale true, audio denied with rationale
        // false, so the audio clause fails and the button switches to the settings label.
        if (!shouldRationale) {
            // The new label is set in the end action, so it appears once the alpha animation has
            // finished.
            mainButton.animate()
                    .alpha(1f)
                    .withEndAction(() -> mainButton.setText(R.string.settings_label));
            shouldOpenSettings = true;
        } else {
            mainButton.animate()
                    .alpha(1f)
                    .withEndAction(() -> mainButton.setText(R.string.permission_fragment_accept_option));
            shouldOpenSettings = false;
        }

    }

    public static CriticalPermissionFragment newInstance() {

        return new CriticalPermissionFragment();
    }
}

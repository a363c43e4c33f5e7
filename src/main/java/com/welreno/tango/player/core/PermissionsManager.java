/*
 * Checks and requests the camera, storage and audio runtime permissions for one activity, counting
 * each as granted below Android M. A request method runs onGranted at once when the permission is
 * held; otherwise it registers both callbacks with ActivityResultHandler under that permission's
 * request code and asks for it. The activity must pass its permission results to
 * onRequestPermissionsResult, which reports success or cancel under the same code or asks again
 * through requestPermission. requestPermission chooses between a direct system prompt, a rationale
 * dialog before the prompt, or, once the user has refused for good, a dialog that leads to the
 * app's settings page.
 */
package com.welreno.tango.player.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.StringDef;
import android.support.annotation.StringRes;

import com.welreno.holo.android.R;
import com.welreno.holo.util.DialogHelper;
import com.welreno.tango.player.ActivityResultHandler;
import com.welreno.tango.player.utilities.Event;

public class PermissionsManager {


    /**
     * Limits annotated String parameters to the three permissions this class handles; lint checks
     * it, nothing is enforced at run time.
     */
    @StringDef({Manifest.permission.CAMERA
        , Manifest.permission.WRITE_EXTERNAL_STORAGE
        , Manifest.permission.RECORD_AUDIO}
    )
    @interface HoloPermission {

    }

    /**
     * Fired only when a storage request is granted through onRequestPermissionsResult, not when
     * storage was already held; being static, its listeners outlive any single manager.
     */
    public static final Event<Void> STORAGE_PERMISSION_GRANTED = new Event<>();

    /**
     * Request codes double as ActivityResultHandler keys, so each must stay distinct: 1 is for the
     * settings screen, 2 to 4 for the permission prompts.
     */
    private static final int PERMISSION_SETTINGS_REQUEST = 1;

    private static final int PERMISSION_REQUEST_CAMERA = 2;
    private static final int PERMISSION_REQUEST_STORAGE = 3;
    private static final int PERMISSION_REQUEST_AUDIO = 4;

    private Activity mActivity;

    public PermissionsManager(Activity activity) {
        this.mActivity = activity;
    }

    //region Permission Accessors

    public boolean hasCriticalPermissions() {
        // True only when all three permissions are held; below M each check passes.
        return hasStoragePermission() && hasCameraPermission() && hasAudioPermission();
    }

    public boolean hasStoragePermission() {
        // Runtime permissions start at M (API 23); below it the check short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasAudioPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    //endregion

    //region Permission Request

    public boolean requestCameraPermission(Runnable onGranted, Runnable onRefused) {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // When missing, the callbacks wait under PERMISSION_REQUEST_CAMERA until
        // onRequestPermissionsResult resolves the request; when held, onGranted runs now and
        // onRefused is not used.
        if (!hasPermission) {
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_CAMERA, onGranted, onRefused);
            requestPermission(Manifest.permission.CAMERA, false, false);
        } else if (onGranted != null) {
            onGranted.run();
        }
        // True means the permission was already held and onGranted has already run; false means
        // the answer arrives later through the callbacks.
        return hasPermission;
    }

    public boolean requestStoragePermission(Runnable onGranted, Runnable onRefused) {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // Storage uses code 3; a grant through the prompt also fires
            // STORAGE_PERMISSION_GRANTED.
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_STORAGE, onGranted, onRefused);
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, false);
        } else if (onGranted != null) {
            onGranted.run();
        }
        return hasPermission;
    }

    public boolean requestAudioPermission(Runnable onGranted, Runnable onRefused) {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // Audio uses code 4; a plain denial is reported as cancel rather than asked again.
            ActivityResultHandler.registerCallbacks(PERMISSION_REQUEST_AUDIO, onGranted, onRefused);
            requestPermission(Manifest.permission.RECORD_AUDIO, false, false);
        } else if (onGranted != null) {
            onGranted.run();
        }
        return hasPermission;
    }

    //endregion

    //region Permission Request Utils


    private void requestPermission(@HoloPermission final String perm, boolean isNever, boolean always) {
        // Below M there is no runtime prompt, so nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Dialogs and permission prompts must start on the UI thread, so a call from any other
        // thread is reposted there.
        if (!isAndroidMainThread()) { //re-run on the UI thread
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestPermission(perm, false, always);
                }
            });
        } else if (!mActivity.shouldShowRequestPermissionRationale(perm) && !always || isNever) {
                // Reached when isNever is set, or when no rationale is due and always is false,
                // since && binds before ||; for example, a first request with both flags false has
                // no rationale due and goes straight to the system prompt below.
                if (isNever) {
                    int rightText = R.string.okay_label;

                    DialogInterface.OnClickListener rightButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    // Camera and storage swap the OK button for one that ends the process, leaving
                    // the user only settings or exit; audio keeps a dismiss-only OK.
                    if (Manifest.permission.CAMERA.equals(perm) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                        rightText = R.string.exit_holo_label;
                        rightButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // System.exit(0) ends the whole process, not just this activity.
                                System.exit(0);
                            }
                        };
                    }


                    AlertDialog alertDialog = DialogHelper.dialog(mActivity,
                            R.string.permissions_needed_dialog_title,
                            getPermissionRequestReasonIgnored(perm),
                            R.string.settings_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Whether settings returns with success or cancel, the same
                                    // request runs again without isNever, so a permission granted
                                    // in settings comes back through onRequestPermissionsResult.
                                    Runnable runnable = () -> requestPermission(perm, false, always);
                                    openPermissionSettings(runnable, runnable);
                                }
                            },
                            rightText,
                            rightButtonListener
                    );
                    alertDialog.setOwnerActivity(mActivity);
                    alertDialog.show();
                } else {
                    // System prompt; its answer arrives in onRequestPermissionsResult under this
                    // permission's request code.
                    mActivity.requestPermissions(new String[]{perm}, getPermissionRequestCode(perm));
                }
            } else {
                // Rationale branch: the reason text is shown first, and the system prompt only
                // follows the OK button.
                DialogHelper.showConfirmationDialog(mActivity,
                        R.string.permissions_request,
                        getPermissionRequestReason(perm),
                        R.string.okay_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // requestPermissions exists only from M, so the call inside the
                                // listener is guarded again.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    mActivity.requestPermissions(new String[]{perm}, getPermissionRequestCode(perm));
                                }
                            }
                        });
            }
    }


    /**
     * Inverse of getPermissionRequestCode for the three permission codes; any other code falls to
     * the default.
     */
    private String getPermissionFromRequestCode(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                return Manifest.permission.CAMERA;
            case PERMISSION_REQUEST_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case PERMISSION_REQUEST_AUDIO:
                return Manifest.permission.RECORD_AUDIO;
            default:
                return "";
        }
    }

    /**
     * Maps each permission to the code its result will come back under; for example, RECORD_AUDIO
     * gives 4.
     */
    private int getPermissionRequestCode(@HoloPermission String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return PERMISSION_REQUEST_CAMERA;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return PERMISSION_REQUEST_STORAGE;
            case Manifest.permission.RECORD_AUDIO:
                return PERMISSION_REQUEST_AUDIO;
            default:
                return -1;
        }
    }

    /**
     * Rationale text shown before the system prompt is repeated.
     */
    @StringRes
    private int getPermissionRequestReason(@HoloPermission String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return R.string.camera_permission_message;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.storage_permission_message;
            case Manifest.permission.RECORD_AUDIO:
                return R.string.microphone_permission_message;
            default:
                return -1;
        }
    }

    /**
     * Explanatory text for the settings dialog shown after a refusal for good.
     */
    @StringRes
    private int getPermissionRequestReasonIgnored(@HoloPermission String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return R.string.camera_permission_explanatory_message;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.storage_permission_explanatory_message;
            case Manifest.permission.RECORD_AUDIO:
                return R.string.audio_permission_explanatory_message;
            default:
                return -1;
        }
    }

    //endregion

    //region Permission Request Handling

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Only the three permission codes are handled; any other code, the settings code included,
        // falls through with no effect.
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // Only the first entry is read because each prompt asks for one permission; an
                // empty result array, which an interrupted request produces, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityResultHandler.success(requestCode);
                } else {
                    // No rationale after a denial means the user chose not to be asked again, so
                    // the settings dialog follows; otherwise camera is asked again through the
                    // rationale dialog instead of being cancelled.
                    if (!mActivity.shouldShowRequestPermissionRationale(getPermissionFromRequestCode(requestCode))) {
                        requestPermission(getPermissionFromRequestCode(requestCode), true, false);
                    } else {
                        requestPermission(getPermissionFromRequestCode(requestCode), false, false);
                    }
                }
                break;
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityResultHandler.success(requestCode);
                    // Storage alone also notifies the static event after reporting success.
                    STORAGE_PERMISSION_GRANTED.invoke();
                } else {
                    if (!mActivity.shouldShowRequestPermissionRationale(getPermissionFromRequestCode(requestCode))) {
                        requestPermission(getPermissionFromRequestCode(requestCode), true, false);
                    } else {
                        // Unlike camera, a plain storage denial is reported as cancel without
                        // asking again.
                        ActivityResultHandler.cancel(requestCode);
                    }
                }
                break;

            case PERMISSION_REQUEST_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityResultHandler.success(requestCode);
                } else {
                    if (!mActivity.shouldShowRequestPermissionRationale(getPermissionFromRequestCode(requestCode))) {
                        requestPermission(getPermissionFromRequestCode(requestCode), true, false);
                    } else {
                        ActivityResultHandler.cancel(requestCode);
                    }
                }
                break;
        }
    }

    public void openPermissionSettings(Runnable callback, Runnable cancelCallback) {
        // These callbacks are keyed by PERMISSION_SETTINGS_REQUEST, apart from the three
        // permission codes.
        ActivityResultHandler.registerCallbacks(PERMISSION_SETTINGS_REQUEST, callback, cancelCallback);

        // Opens this app's details page in system settings; the result comes back under
        // PERMISSION_SETTINGS_REQUEST.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Leaves no flags set on the intent before it is started for a result.
        intent.setFlags(0);
        mActivity.startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST);
    }

    //endregion

    public boolean isAndroidMainThread() {
        // True when the calling thread is the main looper's thread; requestPermission uses it to
        // decide whether to repost itself.
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }
}

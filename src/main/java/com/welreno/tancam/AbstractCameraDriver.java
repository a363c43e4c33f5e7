/*
 * Holds the state every camera driver shares: the host activity, the GL texture handle, the
 * SurfaceTexture, the chosen preview size and the horizontal and vertical FOV. Subclasses
 * implement open, reopen, close and fetchPreviewTexture, and open is expected to fill previewRes
 * and the FOV fields before the getters are used. Both drivers report camera state to Unity by
 * sending messages to a fixed game object.
 */
package com.welreno.tancam;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/** Generic camera driver wrapper for the legacy Camera API and newer Camera2 API
 */
abstract class AbstractCameraDriver {

    /**
     * Unity game object that receives the OnCameraActivated and OnCameraDeactivated messages.
     */
    static final String UNITY_TANCAM_OBJECT = "TanCamManager";

    float horizontalFOV;
    float verticalFOV;

    /**
     * Null until a subclass open picks a resolution, so getPreviewWidth and getPreviewHeight throw
     * NullPointerException before that.
     */
    Size previewRes;
    protected Activity hostActivity;

    protected SurfaceTexture surfaceTexture;
    protected int cameraTextureHandle;

    public AbstractCameraDriver(Activity activity, int camTexHandle) {
        hostActivity = activity;
        cameraTextureHandle = camTexHandle;
        surfaceTexture = null;
    }

    public int getPreviewWidth() {
        return previewRes.getWidth();
    }

    public int getPreviewHeight() {
        return previewRes.getHeight();
    }

    public float getHorizontalFOV(){
        return horizontalFOV;
    }

    public float getVerticalFOV(){
        return verticalFOV;
    }

    public abstract void open(int suggestedWidth, int suggestedHeight, Runnable createTextureCallback, TanCamRenderer renderer, boolean frontFacing);
    public abstract void reopen();
    public abstract void close();
    public abstract long fetchPreviewTexture();

    /**
     * Picks the size with the smallest sum of absolute width and height differences, keeping the
     * earlier entry on ties because the comparison is strict. Example: for 1280x720, 1920x1080
     * scores 640+360=1000 and 1280x960 scores 0+240=240, so 1280x960 wins. An empty array throws.
     */
    public static Size closestResolution(Size[] resolutions, int width, int height){
        Size bestResolution = resolutions[0];
        for(int i = 0, len = resolutions.length; i < len; ++i){
            Size resolution = resolutions[i];
            int curDelta, bestDelta;
            curDelta = Math.abs(resolution.getWidth() - width) + Math.abs(resolution.getHeight() - height);
            bestDelta = Math.abs(bestResolution.getWidth() - width) + Math.abs(bestResolution.getHeight() - height);
            if(curDelta < bestDelta){
                bestResolution = resolution;
            }
        }
        return bestResolution;
    }

    /**
     * Same scoring as the Size[] overload, for legacy Camera.Size lists; an empty list throws.
     */
    public static Camera.Size closestResolution(List<Camera.Size> resolutions, int width, int height){
        Camera.Size bestResolution = resolutions.get(0);
        for(int i = 0, len = resolutions.size(); i < len; ++i){
            Camera.Size resolution = resolutions.get(i);
            int curDelta, bestDelta;
            curDelta = Math.abs(resolution.width - width) + Math.abs(resolution.height - height);
            bestDelta = Math.abs(bestResolution.width - width) + Math.abs(bestResolution.height - height);
            if(curDelta < bestDelta){
                bestResolution = resolution;
            }
        }
        return bestResolution;
    }

    protected void notifyUnityCameraDeactivated() {
        UnityPlayer.UnitySendMessage(UNITY_TANCAM_OBJECT, "OnCameraDeactivated", "");
    }

    protected void notifyUnityCameraActivated() {
        UnityPlayer.UnitySendMessage(UNITY_TANCAM_OBJECT, "OnCameraActivated", "");
    }
}

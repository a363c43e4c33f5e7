package com.welreno.tango.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores success and cancel callbacks per request code, registered through
 * ActivityResultHandler.registerCallbacks(requestCode, successAction, cancelAction), and runs them when
 * ActivityResultHandler.success or ActivityResultHandler.cancel is called with that code.
 */
public class ActivityResultHandler {
    /**
     * Both maps are static and keyed only by request code, so registering the same code again
     * replaces the earlier pair of callbacks.
     */
    private static Map<Integer, Runnable> onSuccess = new HashMap<>();
    private static Map<Integer, Runnable> onCancel = new HashMap<>();

    public static void registerCallbacks(int code, Runnable success, Runnable cancel) {
        onSuccess.put(code, success);
        onCancel.put(code, cancel);
    }

    /**
     * Unregistered codes are ignored; callbacks stay registered after running, so a later result
     * with the same code runs them again.
     */
    public static void success(int code) {
        if (onSuccess.get(code) != null) {
            onSuccess.get(code).run();
        }
    }

    public static void cancel(int code) {
        if (onCancel.get(code) != null) {
            onCancel.get(code).run();
        }
    }
}

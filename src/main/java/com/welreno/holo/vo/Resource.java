package com.welreno.holo.vo;

import android.support.annotation.Nullable;

/**
 * A value with its loading state: loading, success with data, or error with a message.
 */
public class Resource<T> {
    private final Status status;
    private final T data;
    @Nullable
    private final String message;

    public Resource(Status status, T data, @Nullable String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(String msg, T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}

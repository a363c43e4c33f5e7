package com.welreno.holo.data.api.message;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

/**
 * Outcome of a Retrofit call as delivered by the LiveData call adapter: the body of a 2xx
 * response, or an error message (the error body, or its detail where it is the API's error
 * shape, else the HTTP message, else the failure's message).
 */
public class ApiResponse<T> {
    private final int code;
    private final T body;
    @Nullable
    private final String errorMessage;

    public ApiResponse(Throwable error) {
        code = 500;
        body = null;
        errorMessage = error.getMessage();
    }

    public ApiResponse(Response<T> response) {
        code = response.code();
        if (response.isSuccessful()) {
            body = response.body();
            errorMessage = null;
        } else {
            String message = null;
            if (response.errorBody() != null) {
                try {
                    message = response.errorBody().string();
                } catch (IOException ignored) {
                    // falls back to the HTTP message below
                }
            }
            if (message == null || message.trim().length() == 0) {
                message = response.message();
            } else {
                message = detail(message);
            }
            body = null;
            errorMessage = message;
        }
    }

    /** The detail of the API's error shape ({@link ErrorResponse}), else the body as it is. */
    private static String detail(String body) {
        try {
            ErrorResponse parsed = new Gson().fromJson(body, ErrorResponse.class);
            if (parsed != null && parsed.getError() != null && parsed.getError().detail != null) {
                return parsed.getError().detail;
            }
        } catch (JsonParseException notTheErrorShape) {
            // kept as it is
        }
        return body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T getBody() {
        return body;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}

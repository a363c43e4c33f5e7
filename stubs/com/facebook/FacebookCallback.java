// Stands in for the Facebook SDK's com.facebook.FacebookCallback (outcome of a login or dialog).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

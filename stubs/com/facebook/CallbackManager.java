// Stands in for the Facebook SDK's com.facebook.CallbackManager: the activity results of SDK requests are
// handed to it, and it passes each to the callback registered for that request code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** @return whether a registered callback took the result */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

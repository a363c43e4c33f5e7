// Stands in for Firebase's com.google.firebase.FirebaseApp: the default app, made once.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Makes the default app on the first call and returns it on every call. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}

// Stands in for Firebase's com.google.firebase.iid.FirebaseInstanceId. Tokens are issued by Firebase's
// servers, which are not here: getToken() answers null (as the real one does while it has no token yet)
// until a test says a token has been issued (setToken).
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The token of this install, or null while none has been issued. */
    public synchronized String getToken() {
        return token;
    }

    /** Test hook: the token Firebase has issued to this install (null: none). */
    public static void setToken(String token) {
        FirebaseInstanceId firebaseInstanceId = getInstance();
        synchronized (firebaseInstanceId) {
            firebaseInstanceId.token = token;
        }
    }
}

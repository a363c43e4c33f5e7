// Stands in for Google Play services' com.google.android.gms.iid.InstanceID. Tokens come from Google's
// servers through Play services, which are not here: getToken records the request and then fails as it
// does on a device without Play services (IOException "SERVICE_NOT_AVAILABLE").
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstanceID {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /** One token request: who the token would authorise and for what. */
    public static final class TokenRequest {
        public final String authorizedEntity;
        public final String scope;

        TokenRequest(String authorizedEntity, String scope) {
            this.authorizedEntity = authorizedEntity;
            this.scope = scope;
        }
    }

    private static InstanceID instance;
    private static final List<TokenRequest> tokenRequests = new ArrayList<>();

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (tokenRequests) {
            tokenRequests.add(new TokenRequest(authorizedEntity, scope));
        }
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    /** The token requests made so far, oldest first (a copy). */
    public static List<TokenRequest> getTokenRequests() {
        synchronized (tokenRequests) {
            return Collections.unmodifiableList(new ArrayList<>(tokenRequests));
        }
    }

    public static void clearTokenRequests() {
        synchronized (tokenRequests) {
            tokenRequests.clear();
        }
    }
}

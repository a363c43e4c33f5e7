package com.welreno.tango.player.utilities;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentity;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.mixpanel.android.mpmetrics.MPConfig;

import java.lang.reflect.Field;

/**
 * The one setting that points the app's API hosts elsewhere: when the system property
 * holo.api.url is set (e.g. http://127.0.0.1:8080), a URL on any host the code names is sent to
 * that address instead, with its path and query kept. Unset, URLs are used as written. The
 * property is read on every call, so it takes effect for the next request built. The AWS SDK's
 * clients and Mixpanel's, whose hosts the SDKs pick, are pointed there by {@link #pointAt}.
 */
public final class ApiHost {
    public static final String PROPERTY = "holo.api.url";

    private static final String[] HOSTS = {
            "https://api.service.example",
            "https://auth.service.example",
            "https://auth-service.example",
            "https://api.example",
            "http://uploads.example",
            "https://api.mixpanel.com",
            "https://decide.mixpanel.com",
    };

    private ApiHost() {
    }

    public static String rewrite(String url) {
        String target = System.getProperty(PROPERTY);
        if (target == null || target.isEmpty() || url == null) {
            return url;
        }
        if (target.endsWith("/")) {
            target = target.substring(0, target.length() - 1);
        }
        for (String host : HOSTS) {
            if (url.startsWith(host)) {
                String rest = url.substring(host.length());
                if (rest.isEmpty() || rest.startsWith("/") || rest.startsWith("?")) {
                    return target + rest;
                }
            }
        }
        return url;
    }

    /**
     * When the property is set, the S3 client talks plain HTTP to the target as to an S3-compatible
     * endpoint: path-style (the bucket is the first path segment), and without transfer acceleration,
     * whose host only AWS has. Unset, the client is left as built.
     */
    public static void pointAt(AmazonS3Client s3) {
        String target = System.getProperty(PROPERTY);
        if (target != null && !target.isEmpty()) {
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3.setEndpoint(target);
        }
    }

    /**
     * When the property is set, the Cognito identity client a credentials provider gets its AWS
     * credentials from (GetCredentialsForIdentity) talks plain HTTP to the target. The SDK builds that
     * client inside the provider and has no setter for its endpoint, so it is reached through the
     * provider's field. Unset, the provider is left as built.
     */
    public static void pointAt(CognitoCredentialsProvider credentials) {
        String target = System.getProperty(PROPERTY);
        if (target != null && !target.isEmpty()) {
            try {
                Field cib = CognitoCredentialsProvider.class.getDeclaredField("cib");
                cib.setAccessible(true);
                ((AmazonCognitoIdentity) cib.get(credentials)).setEndpoint(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No Cognito client to point at " + target, e);
            }
        }
    }

    /**
     * When the property is set, Mixpanel's events, people and decide requests go to the target, with
     * their paths and queries kept, as {@link #rewrite} sends every URL on its hosts. MPConfig reads its
     * endpoints once from the manifest and has no setters, so they are replaced in its fields; this must
     * run before the first MixpanelAPI is made. Unset, the config is left as read.
     */
    public static void pointAt(MPConfig config) {
        try {
            for (String name : new String[]{"mEventsEndpoint", "mPeopleEndpoint", "mDecideEndpoint"}) {
                Field endpoint = MPConfig.class.getDeclaredField(name);
                endpoint.setAccessible(true);
                endpoint.set(config, rewrite((String) endpoint.get(config)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No Mixpanel endpoints to point at", e);
        }
    }
}

package com.welreno.tango.player.utilities;

/**
 * The one setting that points the app's API hosts elsewhere: when the system property
 * holo.api.url is set (e.g. http://127.0.0.1:8080), a URL on any host the code names is sent to
 * that address instead, with its path and query kept. Unset, URLs are used as written. The
 * property is read on every call, so it takes effect for the next request built.
 */
public final class ApiHost {
    public static final String PROPERTY = "holo.api.url";

    private static final String[] HOSTS = {
            "https://api.service.example",
            "https://auth.service.example",
            "https://auth-service.example",
            "https://api.example",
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
}

// Stands in for Fabric's io.fabric.sdk.android.Fabric: holds the kits the app starts with Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Starts Fabric with these kits; only the first call counts. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                singleton.kits.add(kit);
            }
        }
        return singleton;
    }

    /** The started kit of this class, or null when Fabric has not started one. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}

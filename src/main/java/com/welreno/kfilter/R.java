package com.welreno.kfilter;

/**
 *  Auto-generated file for resource mapping
 */

public final class R {
    public static final class string {
        public static final int app_name = 2131623974;
    }
}

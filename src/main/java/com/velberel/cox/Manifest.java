/*
 * Groups one permission-name string constant under a nested permission class.
 */
package com.velberel.cox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "com.google.android.gcm.demo.permission.C2D_MESSAGE";
    }
}

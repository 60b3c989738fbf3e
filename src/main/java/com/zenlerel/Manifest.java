/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.zenlerel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.holotech.torch.light.permission.C2D_MESSAGE";
    }
}

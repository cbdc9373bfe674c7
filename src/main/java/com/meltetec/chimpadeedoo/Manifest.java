/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.meltetec.chimpadeedoo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meltetec.chimpadeedoo.permission.C2D_MESSAGE";
    }
}

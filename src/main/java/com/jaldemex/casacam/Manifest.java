/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.jaldemex.casacam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tw.com.rdi.casacam.permission.C2D_MESSAGE";
    }
}

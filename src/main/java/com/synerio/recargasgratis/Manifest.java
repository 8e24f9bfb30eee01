/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.synerio.recargasgratis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.synerio.recargasgratisaargentina.permission.C2D_MESSAGE";
    }
}

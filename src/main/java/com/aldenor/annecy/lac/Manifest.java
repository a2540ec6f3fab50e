/*
 * Exposes this package's C2D_MESSAGE permission name as a string constant for code that needs it.
 */
package com.aldenor.annecy.lac;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.aldenor.annecy.lac.permission.C2D_MESSAGE";
    }
}

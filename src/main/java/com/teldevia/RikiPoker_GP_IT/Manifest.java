/*
 * Holds the package-qualified name of the app's C2D_MESSAGE permission as a constant.
 */
package com.teldevia.RikiPoker_GP_IT;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.teldevia.RikiPoker_GP_IT.permission.C2D_MESSAGE";
    }
}

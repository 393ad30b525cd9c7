/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package hu.zaldetra.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hu.zaldetra.android.permission.C2D_MESSAGE";
    }
}

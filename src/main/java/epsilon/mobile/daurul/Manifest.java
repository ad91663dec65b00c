/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package epsilon.mobile.daurul;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "epsilon.mobile.daurul.permission.C2D_MESSAGE";
    }
}

/*
 * Holds one permission name string, scoped under the app package.
 */
package pl.sybebex.floorplans;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.sybebex.floorplans.permission.C2D_MESSAGE";
    }
}

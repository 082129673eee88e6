package kr.y2b.pentalk;

/**
 * Nested class name matches the "permission" group name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The full permission name is prefixed with the package name, so it cannot clash with
         * other apps.
         */
        public static final String C2D_MESSAGE="kr.y2b.pentalk.permission.C2D_MESSAGE";
    }
}

/*
 * Static factories that turn a cornerFamily code into a new corner treatment and make plain edges.
 * Every call builds a fresh object, so two callers never get the same instance from here.
 */
package com.google.android.material.q;

/**
 * Makes the corners and edges of a shape.
 */
public final class h {
    // The cornerFamily codes of the ShapeAppearance attributes.
    private static final int CORNER_ROUNDED = 0;
    private static final int CORNER_CUT = 1;

    /**
     * Private so the class is used only through its static methods.
     */
    private h() {
    }

    /**
     * The corner for a cornerFamily code; a code it does not know gives the rounded one.
     */
    public static d a(int cornerFamily) {
        // Any code other than 1 falls through to the rounded case, so 2 or -1 also give a j.
        switch (cornerFamily) {
            case CORNER_CUT:
                return new e();
            case CORNER_ROUNDED:
            default:
                return a();
        }
    }

    public static d a() {
        return new j();
    }

    public static f b() {
        return new f();
    }
}

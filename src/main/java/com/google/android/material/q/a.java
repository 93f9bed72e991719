/*
 * Corner size that ignores the bounds passed in and returns the fixed size it was built with.
 */
package com.google.android.material.q;

import android.graphics.RectF;

/**
 * An absolute corner size: the same size for any bounds.
 */
public final class a implements c {
    private final float size;

    public a(float size) {
        this.size = size;
    }

    @Override
    public float a(RectF bounds) {
        return size;
    }
}

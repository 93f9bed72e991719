package com.google.android.material.q;

import android.graphics.RectF;

/**
 * An absolute corner size: the same size for any bounds.
 */
public final class a implements c {
    private final float a;

    public a(float size) {
        a = size;
    }

    @Override
    public float a(RectF bounds) {
        return a;
    }
}

/*
 * Works out a corner size from the shape's bounds; a and i implement it.
 */
package com.google.android.material.q;

import android.graphics.RectF;

/**
 * A corner size, worked out against the bounds of the shape.
 */
public interface c {
    float a(RectF bounds);
}

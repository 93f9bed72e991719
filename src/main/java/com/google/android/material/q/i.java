/*
 * Implements c by scaling the shorter side of whatever bounds it is given.
 */
package com.google.android.material.q;

import android.graphics.RectF;

/**
 * A relative corner size: a fraction of the shorter side of the bounds, so 0.5 makes a pill.
 */
public final class i implements c {
    private final float fraction;

    public i(float fraction) {
        this.fraction = fraction;
    }

    @Override
    public float a(RectF bounds) {
        // For 100 by 40 bounds and a fraction of 0.25, the shorter side is 40, giving 10.
        return fraction * Math.min(bounds.width(), bounds.height());
    }
}

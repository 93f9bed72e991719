/*
 * Cut corner treatment; the -1 default in its field means no size of its own.
 */
package com.google.android.material.q;

/**
 * A cut corner. It carries a size, or -1 when it carries none.
 */
public class e extends d {
    float size = -1;
}

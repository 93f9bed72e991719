package com.google.android.material.q;

/**
 * A cut corner. It carries a size in a, or -1 when it carries none.
 */
public class e extends d {
    float a = -1;
}

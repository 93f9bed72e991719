/*
 * Rounded corner treatment, the one h hands out for unknown codes.
 */
package com.google.android.material.q;

/**
 * A rounded corner. It carries a size, or -1 when it carries none.
 */
public class j extends d {
    float size = -1;
}

package com.google.android.material.q;

/**
 * An edge treatment: a plain straight edge.
 */
public class f {
}

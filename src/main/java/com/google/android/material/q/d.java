package com.google.android.material.q;

/**
 * A corner treatment: how a corner of the shape is drawn.
 */
public class d {
}

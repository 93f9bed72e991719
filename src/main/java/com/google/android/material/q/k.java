/*
 * Holds one fixed set of four corners, four corner sizes and four edges, and builds it either in
 * code through the nested builder a or from theme attributes. The attribute path first reads the
 * shapeAppearance and shapeAppearanceOverlay references from a view's attributes. It then reads
 * corner family and corner size from that style, and each corner's own attribute overrides the
 * shared one. Methods of this class never change a built instance: each with-style method copies
 * the model into a builder via n(), changes it and builds a new model. In the builder, setting a
 * corner can also reset that corner's size, so a size must be set after its corner.
 */
package com.google.android.material.q;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

public class k {
    /**
     * Shared c built from 0.5f; it has type i, the same type the attribute reader creates for
     * fraction values.
     */
    public static final c a_4 = new i(0.5f);

    // corners: top left, top right, bottom right, bottom left
    d b;
    d c;
    d d;
    d e;

    // corner sizes, same order as the corners
    c f;
    c g;
    c h_2;
    c i;

    // edges
    f j;
    f k_2;
    f l_2;
    f m;

    /**
     * Starts a builder whose corners, sizes and edges hold the same defaults that the public
     * no-argument constructor sets.
     */
    public static a a() {
        return new a();
    }

    /**
     * Passes 0 as the fallback size, so any corner whose size attribute is absent, or is neither a
     * dimension nor a fraction, gets a size built from 0.
     */
    public static a a(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        return a(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    public static a a(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            int defaultCornerSize
    ) {
        return a(context, attrs, defStyleAttr, defStyleRes,
                new com.google.android.material.q.a(defaultCornerSize));
    }

    /**
     * Reads only the two style references from MaterialShape, and an absent reference resolves to
     * 0. The array can be recycled before the second lookup because only the two ids are needed
     * from it.
     */
    public static a a(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            c defaultCornerSize
    ) {
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);

        int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
        a.recycle();

        return a(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    public static a a(
            Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId) {
        return a(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
    }

    private static a a(
            Context context,
            int shapeAppearanceResId,
            int shapeAppearanceOverlayResId,
            int defaultCornerSize) {
        return a(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId,
                new com.google.android.material.q.a(defaultCornerSize));
    }

    /**
     * Resolves family and size per corner. Each corner attribute falls back to the shared
     * cornerFamily or cornerSize, and those fall back to 0 and defaultCornerSize. Example:
     * cornerSize 8dp with cornerSizeTopLeft 50% gives the top left corner an i of 0.5 and the
     * other three corners the pixel size of 8dp.
     */
    private static a a(
            Context context,
            int shapeAppearanceResId,
            int shapeAppearanceOverlayResId,
            c defaultCornerSize) {
        // Extract shape appearance values (using overlay if necessary).
        if (shapeAppearanceOverlayResId != 0) {
            // The base style becomes the theme of a wrapping context and the overlay becomes the
            // style that is read. An attribute the overlay sets wins, and one it leaves out is
            // resolved from the base style. With overlay 0, the base id is read directly.
            context = new ContextThemeWrapper(context, shapeAppearanceResId);
            shapeAppearanceResId = shapeAppearanceOverlayResId;
        }
        TypedArray a =
                context.obtainStyledAttributes(shapeAppearanceResId, R.styleable.ShapeAppearance);

        // The finally block recycles the array even if reading or building throws.
        try {
            int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

            c cornerSize = a(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            c cornerSizeTopLeft =
                    a(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            c cornerSizeTopRight =
                    a(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            c cornerSizeBottomRight =
                    a(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            c cornerSizeBottomLeft =
                    a(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

            // Each corner is applied first and its size second, so the size read here replaces any
            // size carried by the new corner.
            return new a()
                    .a(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .b(cornerFamilyTopRight, cornerSizeTopRight)
                    .c(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .d(cornerFamilyBottomLeft, cornerSizeBottomLeft);
        } finally {
            a.recycle();
        }
    }

    /**
     * Turns one attribute into a corner size. An absent attribute gives defaultValue, and so does
     * any type other than dimension or fraction. A dimension becomes a whole pixel count for the
     * current display metrics, for example 16dp at density 2.0 gives 32. A fraction becomes an i
     * holding the plain fraction.
     */
    private static c a(TypedArray a, int index, c defaultValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return new com.google.android.material.q.a(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Both bases are 1, so 25% and 25%p both give 0.25.
            return new i(value.getFraction(1.0f, 1.0f));
        }
        return defaultValue;
    }

    /**
     * Takes the builder's references as they are; the builder's twelve slots line up with these
     * fields in the same order.
     */
    private k(a builder) {
        b = builder.a;
        c = builder.b;
        d = builder.c;
        e = builder.d;
        f = builder.e;
        g = builder.f;
        h_2 = builder.g;
        i = builder.h_2;
        j = builder.i;
        k_2 = builder.j;
        l_2 = builder.k;
        m = builder.l;
    }

    public k() {
        b = h.a();
        c = h.a();
        d = h.a();
        e = h.a();
        f = new com.google.android.material.q.a(0);
        g = new com.google.android.material.q.a(0);
        h_2 = new com.google.android.material.q.a(0);
        i = new com.google.android.material.q.a(0);
        j = h.b();
        k_2 = h.b();
        l_2 = h.b();
        m = h.b();
    }

    public d b() {
        return b;
    }

    public d c() {
        return c;
    }

    public d d() {
        return d;
    }

    public d e() {
        return e;
    }

    public c f() {
        return f;
    }

    public c g() {
        return g;
    }

    public c h() {
        return h_2;
    }

    public c i() {
        return i;
    }

    /**
     * The edge getters are shifted against the field order: j() returns m, and k(), l() and m()
     * return j, k_2 and l_2.
     */
    public f j() {
        return m;
    }

    public f k() {
        return j;
    }

    public f l() {
        return k_2;
    }

    public f m() {
        return l_2;
    }

    /**
     * Copies every reference into a new builder, so changing the builder leaves this model as it
     * was.
     */
    public a n() {
        return new a(this);
    }

    /**
     * Gives all four corners the same size in a new model and keeps the corners and edges.
     */
    public k a(float cornerSize) {
        return n().a(cornerSize).a();
    }

    public k a(c cornerSize) {
        return n().a(cornerSize).a();
    }

    /**
     * Maps each of the four sizes through the transformer into a new model. Each result goes back
     * to the corner it was read from: f, g, h and i feed the top left, top right, bottom right and
     * bottom left setters.
     */
    public k a(b cornerSizeTransformer) {
        return n()
                .b(cornerSizeTransformer.a(f()))
                .c(cornerSizeTransformer.a(g()))
                .e(cornerSizeTransformer.a(i()))
                .d(
                        cornerSizeTransformer.a(h()))
                .a();
    }

    /**
     * True only when three things hold. Every edge must be exactly class f, and a subclass fails
     * the getClass test. All four sizes must resolve to one equal float for these bounds. Every
     * corner must be a j. Sizes are compared with ==, so 10f and 10.0001f count as different.
     */
    public boolean a(RectF bounds) {
        boolean edgeTreatments =
                m.getClass().equals(f.class)
                        && k_2.getClass().equals(f.class)
                        && j.getClass().equals(f.class)
                        && l_2.getClass().equals(f.class);

        // The top left size is the reference that the other three must match.
        float cornerSize = f.a(bounds);
        boolean cornerSizes =
                g.a(bounds) == cornerSize
                        && i.a(bounds) == cornerSize
                        && h_2.a(bounds) == cornerSize;

        boolean cornerTypes =
                (c instanceof j)
                        && (b instanceof j)
                        && (d instanceof j)
                        && (e instanceof j);

        return edgeTreatments && cornerSizes && cornerTypes;
    }

    /**
     * Callback that a(b) uses to turn one corner size into another.
     */
    public interface b {
        c a(c cornerSize);
    }

    /**
     * Mutable collector for a k. Each setter returns the builder for chaining. a() can be called
     * more than once, and each call yields a separate model sharing the same references.
     */
    public static final class a {
        private d a = h.a();
        private d b = h.a();
        private d c = h.a();
        private d d = h.a();
        private c e = new com.google.android.material.q.a(0);
        private c f = new com.google.android.material.q.a(0);
        private c g = new com.google.android.material.q.a(0);
        private c h_2 = new com.google.android.material.q.a(0);
        private f i = h.b();
        private f j = h.b();
        private f k = h.b();
        private f l = h.b();

        public a() {
        }

        /**
         * Copies references, not the objects they point to.
         */
        public a(k shapeModel) {
            a = shapeModel.b;
            b = shapeModel.c;
            c = shapeModel.d;
            d = shapeModel.e;
            e = shapeModel.f;
            f = shapeModel.g;
            g = shapeModel.h_2;
            h_2 = shapeModel.i;
            i = shapeModel.j;
            j = shapeModel.k_2;
            k = shapeModel.l_2;
            l = shapeModel.m;
        }

        public a a(c cornerSize) {
            return b(cornerSize)
                    .c(cornerSize)
                    .d(cornerSize)
                    .e(cornerSize);
        }

        /**
         * Each corner gets its own wrapper built from the same float.
         */
        public a a(float cornerSize) {
            return b(cornerSize)
                    .c(cornerSize)
                    .d(cornerSize)
                    .e(cornerSize);
        }

        public a b(float topLeftCornerSize) {
            this.e = new com.google.android.material.q.a(topLeftCornerSize);
            return this;
        }

        public a b(c topLeftCornerSize) {
            this.e = topLeftCornerSize;
            return this;
        }

        public a c(float topRightCornerSize) {
            this.f = new com.google.android.material.q.a(topRightCornerSize);
            return this;
        }

        public a c(c topRightCornerSize) {
            this.f = topRightCornerSize;
            return this;
        }

        public a d(float bottomRightCornerSize) {
            this.g = new com.google.android.material.q.a(bottomRightCornerSize);
            return this;
        }

        public a d(c bottomRightCornerSize) {
            this.g = bottomRightCornerSize;
            return this;
        }

        public a e(float bottomLeftCornerSize) {
            this.h_2 = new com.google.android.material.q.a(bottomLeftCornerSize);
            return this;
        }

        public a e(c bottomLeftCornerSize) {
            this.h_2 = bottomLeftCornerSize;
            return this;
        }

        /**
         * Sets the top left corner from a family number and then the size. a(d) may overwrite the
         * size with the corner's own, so the explicit size must come second to win.
         */
        public a a(
                int cornerFamily, c cornerSize) {
            return a(h.a(cornerFamily))
                    .b(cornerSize);
        }

        /**
         * A corner that carries its own size, as read by e(d), also replaces the top left size
         * with that size. For example, a j holding 12 sets the size to a wrapper of 12. Any other
         * corner leaves the current size alone.
         */
        public a a(d topLeftCorner) {
            this.a = topLeftCorner;
            float size = e(topLeftCorner);
            if (size != -1) {
                b(size);
            }
            return this;
        }

        /**
         * Same order as a(int, c), for the top right corner.
         */
        public a b(
                int cornerFamily, c cornerSize) {
            return b(h.a(cornerFamily))
                    .c(cornerSize);
        }

        public a b(d topRightCorner) {
            this.b = topRightCorner;
            float size = e(topRightCorner);
            if (size != -1) {
                c(size);
            }
            return this;
        }

        /**
         * Same order as a(int, c), for the bottom right corner.
         */
        public a c(
                int cornerFamily, c cornerSize) {
            return c(h.a(cornerFamily))
                    .d(cornerSize);
        }

        public a c(d bottomRightCorner) {
            this.c = bottomRightCorner;
            float size = e(bottomRightCorner);
            if (size != -1) {
                d(size);
            }
            return this;
        }

        /**
         * Same order as a(int, c), for the bottom left corner.
         */
        public a d(
                int cornerFamily, c cornerSize) {
            return d(h.a(cornerFamily))
                    .e(cornerSize);
        }

        public a d(d bottomLeftCorner) {
            this.d = bottomLeftCorner;
            float size = e(bottomLeftCorner);
            if (size != -1) {
                e(size);
            }
            return this;
        }

        // Size carried by the corner itself, or -1 if it has none.
        private static float e(d corner) {
            // -1 is the no-size marker, so a corner whose own size is exactly -1 is treated as
            // having none.
            if (corner instanceof j) {
                return ((j) corner).size;
            } else if (corner instanceof e) {
                return ((e) corner).size;
            }
            return -1;
        }

        /**
         * Builds a model from the current slots; the builder stays usable afterwards.
         */
        public k a() {
            return new k(this);
        }
    }
}

/*
 * Robolectric tests that drive k through its style, attribute-set and builder factories, copy
 * shapes with new or mapped sizes, and check the round-rect predicate. Every size is resolved
 * against the fixed 100 by 40 BOUNDS, so relative sizes come out as fractions of 40. The expected
 * arrays follow the corner order f, g, h, i used by sizes().
 */
package com.google.android.material.q;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeModelTest {
    /**
     * The shorter side, 40, is the base for every relative size the tests expect.
     */
    private static final RectF BOUNDS = new RectF(0, 0, 100, 40);

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves all four corner sizes in the order f, g, h, i, the order every expected array uses.
     */
    private static float[] sizes(k shape) {
        return new float[] {shape.f().a(BOUNDS), shape.g().a(BOUNDS), shape.h().a(BOUNDS), shape.i().a(BOUNDS)};
    }

    @Test
    public void readsStyleAloneAndWithOverlay() {
        // getDimensionPixelSize rounds to whole pixels, so the expected size is compared as a
        // float with zero tolerance.
        float small = context.getResources().getDimensionPixelSize(R.dimen.mtrl_shape_corner_size_small_component);

        k plain = k.a(context, R.style.ShapeAppearance_MaterialComponents_SmallComponent, 0).a();
        assertEquals(small, plain.f().a(BOUNDS), 0);
        assertTrue(plain.a(BOUNDS));

        // The README's example: the overlay's 50% wins over the base size, the base's rounded
        // family stays.
        RectF bounds = new RectF(0, 0, 100, 40);
        k pill = k.a(context, R.style.ShapeAppearance_MaterialComponents_SmallComponent,
                R.style.ShapeAppearanceOverlay_MaterialComponents_Chip).a();
        // Maps each corner size to an absolute one half as large, resolved against the local
        // bounds.
        k halved = pill.a((c size) -> new com.google.android.material.q.a(size.a(bounds) / 2));
        boolean roundRect = halved.a(bounds);
        assertTrue(roundRect);
        // Each corner starts at 20, half of the 40-unit short side, and halving gives 10.
        assertArrayEquals(new float[] {10, 10, 10, 10}, sizes(halved), 0);

        k topLeftCut = k.a(context, R.style.ShapeAppearance_MaterialComponents_SmallComponent,
                R.style.ShapeAppearanceOverlay_TopLeftCut).a();
        // The overlay changes only the family of the corner read by b(); c() keeps the base
        // rounded family and f() keeps the small size.
        assertTrue(topLeftCut.b() instanceof e);
        assertTrue(topLeftCut.c() instanceof j);
        assertEquals(small, topLeftCut.f().a(BOUNDS), 0);
    }

    @Test
    public void readsViewAttributesOrTakesTheDefaultSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearance.MaterialComponents.Test")
                .addAttribute(R.attr.shapeAppearanceOverlay, "@style/ShapeAppearanceOverlay.BottomRightCut")
                .build();
        // The overlay in the attribute set is expected to give cut corners at d() while e() stays
        // rounded, and g() takes the 10 from the base style.
        k shape = k.a(context, attrs, 0, 0).a();
        assertEquals(10f, shape.g().a(BOUNDS), 0);
        assertTrue(shape.d() instanceof e);
        assertTrue(shape.e() instanceof j);

        // With an empty attribute set, the trailing 7 is expected to become every corner size,
        // checked here through i().
        k none = k.a(context, Robolectric.buildAttributeSet().build(), 0, 0, 7).a();
        assertEquals(7f, none.i().a(BOUNDS), 0);
    }

    @Test
    public void builderSetsEachCornerFamilyAndSize() {
        k shape = k.a()
                .a(1, new a(1))
                .b(0, new a(2))
                .c(1, new i(0.25f))
                .d(0, new a(4))
                .a();
        assertTrue(shape.b() instanceof e);
        assertTrue(shape.c() instanceof j);
        assertTrue(shape.d() instanceof e);
        assertTrue(shape.e() instanceof j);
        // The relative 0.25 corner resolves to 0.25 times 40, which is 10; the absolute sizes pass
        // through unchanged.
        assertArrayEquals(new float[] {1, 2, 10, 4}, sizes(shape), 0);

        // A corner that carries a size replaces that corner's size; one carrying -1 leaves it.
        j sized = new j();
        sized.size = 6;
        // sized carries 6, so it replaces the size of the corner read by f(); the new j carries
        // -1, so g() keeps the 3.
        k.a builder = k.a().a(3f).a(sized).b(new j());
        k built = builder.a();
        assertEquals(6f, built.f().a(BOUNDS), 0);
        assertEquals(3f, built.g().a(BOUNDS), 0);

        // Later builder changes do not reach a built shape.
        builder.a(9f);
        // The built shape still reports 3 after the builder is set to 9, so the build must not
        // share mutable state with the builder.
        assertEquals(3f, built.g().a(BOUNDS), 0);
    }

    @Test
    public void copiesTakeNewOrTransformedSizesAndKeepTheRest() {
        k shape = k.a().a(0, new a(1)).b(1, new a(2)).c(0, new a(3)).d(1, new a(4)).a();

        k same = shape.a(5f);
        assertEquals(5f, same.i().a(BOUNDS), 0);
        assertEquals(1f, shape.f().a(BOUNDS), 0);
        // The expected 20 is 0.5 times the 40-unit short side of BOUNDS, and the original shape
        // keeps its own sizes.
        assertEquals(0.5f * 40, shape.a(k.a_4).g().a(BOUNDS), 0);

        k doubled = shape.a((c size) -> new a(size.a(BOUNDS) * 2));
        // Doubling 1, 2, 3, 4 gives 2, 4, 6, 8.
        assertArrayEquals(new float[] {2, 4, 6, 8}, sizes(doubled), 0);
        // The mapped copy is expected to reuse the same treatment objects rather than new ones.
        assertSame(shape.c(), doubled.c());
        assertSame(shape.j(), doubled.j());
        assertSame(shape.k(), doubled.k());
        assertSame(shape.l(), doubled.l());
        assertSame(shape.m(), doubled.m());
    }

    @Test
    public void roundRectNeedsRoundedCornersEqualSizesAndPlainEdges() {
        assertTrue(new k().a(8f).a(BOUNDS));
        assertFalse(k.a().a(8f).c(1, new a(8)).a().a(BOUNDS));
        // A size differing by a millionth is enough to fail, so the sizes are expected to match
        // exactly.
        assertFalse(k.a().a(8f).e(8.000001f).a().a(BOUNDS));

        k edged = new k().a(8f);
        // Any edge that is a subclass of f, even an empty one, is expected to stop the shape from
        // counting as a round rect.
        edged.l_2 = new f() { };
        assertFalse(edged.a(BOUNDS));
    }
}

/*
 * Measures AspectRatioImageView holding a 100x50 drawable, whose width is twice its height. It
 * runs under each aspect_scale flag and under a reference ancestor that caps the space by ratios.
 * Attribute sets come from Robolectric's builder, so no layout XML is inflated.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 100x50 image. */
    private AspectRatioImageView create(AttributeSet attrs) {
        // The drawable is set after construction, so its intrinsic size is what measuring sees.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec, int padding) {
        AspectRatioImageView view = create(attrs);
        // The same padding on all four sides is part of the measured size.
        view.setPadding(padding, padding, padding, padding);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresToTheImageRatioForEachScalingFlag() {
        // By width: the height follows the width left inside the padding (200 - 20 = 180 -> 90).
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_scale, "width").build(), exactly(200), atMost(1000), 10);
        assertEquals(200, view.getMeasuredWidth());
        // Padding 10 per side leaves 180 of the 200 width; half of 180 is 90, plus 20 of padding
        // gives 110.
        assertEquals(110, view.getMeasuredHeight());

        // By height: the width follows the height.
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_scale, "height").build(), atMost(1000), exactly(60), 0);
        // Height 60 with no padding gives twice 60, which is 120 of width.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());

        // Both: fitted inside 300x200 (the width is the tighter side).
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_scale, "width|height").build(), exactly(300), exactly(200), 0);
        assertEquals(300, view.getMeasuredWidth());
        // Fitting to the width gives 300x150, inside 200; fitting to the height would need 400 of
        // width, more than 300.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSpaceByItsRatios() {
        // The 400x300 ancestor with width ratio 0.5 and height ratio 0.25 leaves 200x75, so the
        // height is the tighter side: 150x75.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_scale, "width|height")
                .addAttribute(R.attr.reference_view, "@id/recycler")
                .addAttribute(R.attr.width_ratio, "0.5")
                .addAttribute(R.attr.height_ratio, "0.25")
                .build();
        AspectRatioImageView view = create(attrs);
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        // The reference is never laid out, so the sizes it contributes come from these layout
        // params.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        FrameLayout middle = new FrameLayout(context);
        // The extra layer puts the reference two levels up, so the lookup by id must walk past the
        // direct parent.
        reference.addView(middle);
        middle.addView(view);

        // The 1000 specs exceed the cap, so the cap alone decides the result: the 75 height
        // limits, and 75 times 2 gives 150.
        view.measure(exactly(1000), exactly(1000));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}

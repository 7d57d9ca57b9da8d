/*
 * Checks AspectRatioImageView's measuring against a 200x100 drawable: each keepAspectRatio mode
 * fits that 2:1 shape into an exact space, and a parentId ancestor with widthRatio caps the
 * content width.
 */
package com.mp3.lagu.lawas.malaysia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

// the examples in AspectRatioImageView's comments, with the 200x100 artwork placeholder
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both specs are EXACTLY, so any result other than the given size comes from the view's own
     * ratio logic.
     */
    private AspectRatioImageView measured(final AttributeSetBuilder attrs, final int width, final int height)
    {
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageResource(R.drawable.artwork);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(final int width, final int height, final AspectRatioImageView view)
    {
        // Measured sizes include padding.
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void keepsTheDrawableRatioInTheSpaceGiven()
    {
        // both ratios: 300x300 gives 300x150
        assertSize(300, 150, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspectRatio, "3"), 300, 300));
        // width kept: 300 wide gives 150 high
        assertSize(300, 150, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspectRatio, "1"), 300, 1000));
        // height kept: 150 high gives 300 wide
        assertSize(300, 150, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspectRatio, "2"), 1000, 150));
    }

    @Test
    public void ancestorCapsTheWidth()
    {
        final AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepAspectRatio, "3")
                .addAttribute(R.attr.parentId, "@id/root")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageResource(R.drawable.artwork);
        // 10 on each side is 20 of horizontal padding, which the cap below subtracts.
        view.setPadding(10, 0, 10, 0);
        final FrameLayout inner = new FrameLayout(context);
        inner.addView(view);
        final FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.root);
        // The ancestor's 400 width comes from its layout params, as it is never measured here.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(inner);

        // 1000 square is far larger than the cap, so the 180 limit decides the size.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));

        // 400 * 0.5 - 20 of padding caps the content at 180, so 180x90 and the padding
        assertSize(200, 90, view);

        // in a window with no such ancestor the search ends at the root and nothing is capped
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view must leave its old parent first, since a view with a parent cannot be added to
        // another.
        inner.removeView(view);
        activity.setContentView(view);
        // The padding stays: 300 minus 20 leaves 280 of content, half of which is 140 high, while
        // the width keeps the full 300.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertSize(300, 140, view);
    }
}

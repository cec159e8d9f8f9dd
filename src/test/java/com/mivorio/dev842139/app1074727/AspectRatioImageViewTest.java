/*
 * Measures AspectRatioImageView with a 200 by 100 drawable and attribute sets built in code,
 * checking the size it reports for the adjust, parentId and widthRatio attributes.
 */
package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view gets the same drawable, so its width-to-height ratio is always 2.
     */
    private AspectRatioImageView view(AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    @Test
    public void heightFollowsWidthByTheDrawablesRatio()
    {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth").build());
        // Width is fixed at 400 and height is left free, so the height follows at 400 / 2 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void namedParentCapsTheSizeTimesItsRatios()
    {
        FrameLayout parent = new FrameLayout(activity);
        // Same id as the parentId attribute below, so this frame is the parent whose 300 by 300
        // size is used.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(view);
        // 400 is offered both ways, yet the expected width is the parent's 300 × 0.5 = 150, and
        // the height follows the ratio at 150 / 2 = 75.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}

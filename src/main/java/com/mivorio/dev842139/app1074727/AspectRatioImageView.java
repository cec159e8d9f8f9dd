/*
 * Measures an ImageView so its size follows the drawable's aspect ratio, with the mode picked by
 * the adjust flags read from XML attributes: height from width, width from height, or both scaled
 * to fit inside the space. Before scaling, the space can be capped to a fraction of an ancestor's
 * size, found by walking up the parents to the view whose id equals parentId. Padding is taken off
 * before the calculation and added back after. The resulting sizes go to ImageView.onMeasure as
 * EXACTLY specs.
 */
package com.mivorio.dev842139.app1074727;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When both flags are set, onMeasure scales the drawable to fit within both dimensions instead
     * of deriving one side from the other.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;

    /**
     * View.NO_ID, the default, turns off the ancestor cap entirely.
     */
    private final int parentId;
    /**
     * The ratios multiply the ancestor's size; the cap is applied only when at least one of them
     * differs from the default 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust size flags: bit 1 = height follows width, bit 2 = width follows height
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        // The adjust value is read twice and masked: 1 sets only heightFromWidth, 2 only
        // widthFromHeight, 3 both, and 0 (the default) neither.
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must not be read after recycle, so every attribute is copied into a final
        // field first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int horizontalPaddingSumPx = getPaddingLeft() + getPaddingRight();
        int verticalPaddingSumPx = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored; the spec's size minus padding is used as the bound whatever
        // the mode is.
        double imageViewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingSumPx;
        double imageViewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingSumPx;

        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent viewParent = getParent();
            // The walk ends at the first parent that is not a View, so an id that matches no
            // ancestor leaves both sizes unchanged.
            while (viewParent instanceof View) {
                if (((View) viewParent).getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ((View) viewParent).getLayoutParams();
                    if (layoutParams != null) {
                        double parentViewWidth;
                        double parentViewHeight;
                        // Only a positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. Example: measured width 1000, widthRatio 0.5, padding 20 gives
                        // 480.
                        if (layoutParams.width > 0) {
                            parentViewWidth = layoutParams.width * widthRatio - horizontalPaddingSumPx;
                        } else {
                            parentViewWidth = ((View)viewParent).getMeasuredWidth() * widthRatio - horizontalPaddingSumPx;
                        }
                        if (layoutParams.height > 0) {
                            parentViewHeight = layoutParams.height * heightRatio - verticalPaddingSumPx;
                        } else {
                            parentViewHeight = ((View)viewParent).getMeasuredHeight() * heightRatio - verticalPaddingSumPx;
                        }
                        // The cap can only shrink the space, and a cap of zero or less is ignored.
                        if ((parentViewWidth > 0) && (imageViewWidth > parentViewWidth)) {
                            imageViewWidth = parentViewWidth;
                        }
                        if ((parentViewHeight > 0) && (imageViewHeight > parentViewHeight)) {
                            imageViewHeight = parentViewHeight;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }

        Drawable d = getDrawable();

        // Without a drawable both specs are passed to super unchanged.
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double drawableIntrinsicWidth = d.getIntrinsicWidth();
                double drawableIntrinsicHeight = d.getIntrinsicHeight();
                // Intrinsic sizes are -1 for drawables that have none; then the specs are left as
                // they are.
                if (((drawableIntrinsicWidth > 0)
                        && (drawableIntrinsicHeight > 0))) {
                    // The smaller scale wins so both sides fit. Example: space 400x300, drawable
                    // 200x100: scales 2 and 3, min 2, giving 400x200 before padding is added back.
                    double resizeRatio = Math.min(Math.abs((imageViewWidth / drawableIntrinsicWidth)), Math.abs((imageViewHeight / drawableIntrinsicHeight)));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int newWidthSize = (int)((drawableIntrinsicWidth * resizeRatio) + 0.5) + horizontalPaddingSumPx;
                    int newHeightSize = (int)((drawableIntrinsicHeight * resizeRatio) + 0.5) + verticalPaddingSumPx;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY);
                }
            } else if (heightFromWidth) {
                double drawableIntrinsicWidth = d.getIntrinsicWidth();
                if (drawableIntrinsicWidth > 0) {
                    double drawableIntrinsicHeight = d.getIntrinsicHeight();
                    // Example: width 300 and a 640x480 drawable give 300*480/640 = 225, plus
                    // vertical padding; the width spec stays as given.
                    int newHeightSize = (int)((imageViewWidth * drawableIntrinsicHeight/drawableIntrinsicWidth) + 0.5) + verticalPaddingSumPx;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY);
                }
            } else if (widthFromHeight) {
                double drawableIntrinsicHeight = d.getIntrinsicHeight();
                if (drawableIntrinsicHeight > 0) {
                    double drawableIntrinsicWidth = d.getIntrinsicWidth();
                    // Example: height 200 and a 640x480 drawable give 200*640/480 = 266.67,
                    // rounded to 267, plus horizontal padding.
                    int newWidthSize = (int)((imageViewHeight * drawableIntrinsicWidth / drawableIntrinsicHeight) + 0.5) + horizontalPaddingSumPx;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Sizes an ImageView so that its drawable keeps its intrinsic proportions. The constructor reads,
 * from styled attributes, two match flags, an ancestor id and two ratio factors. onMeasure first
 * takes the space inside the padding, then may shrink it to a fraction of a chosen ancestor's
 * size. It then derives the missing dimension, or both dimensions, from the drawable's intrinsic
 * width and height and passes EXACTLY specs to ImageView's own measurement. With no drawable, no
 * usable intrinsic size or no flag set, the incoming specs go to ImageView unchanged.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidthFlag;
    private final boolean matchHeightFlag;
    /**
     * Id of the ancestor whose size can cap the available space; -1 turns the lookup off.
     */
    private final int parentId;

    /**
     * Fraction of the ancestor's width usable by this view; heightRatio does the same for height,
     * and both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is read by index and must be recycled once reading is done, as it is
        // after the last read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);
        // Attribute index 0 is a bit set: 0x01 enables width matching and 0x02 height matching, so
        // a value of 3 enables both.
        matchWidthFlag = (a.getInt(0, 0) & 0x01) == 0x01;
        matchHeightFlag = (a.getInt(0, 0) & 0x02) == 0x02;

        // Defaults to -1 when the attribute is absent, which skips the ancestor lookup.
        parentId = a.getResourceId(2, -1);

        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;
        double availableWidth = 0;
        double availableHeight = 0;

        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();

        // When padding exceeds the spec size this goes negative; in UNSPECIFIED mode the size is
        // no real bound.
        availableWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        availableHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // With both ratios left at 1.0 the ancestor is never consulted, even if an id is set.
        if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f) ) {
            View parent = (View) getParent();
            // Climbs the hierarchy until the ancestor with parentId is found or a parent that is
            // not a View ends the walk.
            while (parent != null && parent instanceof View ) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double tempWidth = 0;
                        double tempHeight = 0;

                        // Positive layout widths are fixed sizes, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the last measured width is used then.
                        // Example: a fixed 400 px width with ratio 0.5 and 20 px padding gives
                        // 180.
                        if (params.width > 0) {
                            tempWidth = params.width * widthRatio - widthPadding;
                        } else {
                            tempWidth = parent.getMeasuredWidth() * widthRatio - widthPadding;
                        }
                        if (params.height > 0) {
                            tempHeight = params.height * heightRatio - heightPadding;
                        } else {
                            tempHeight = parent.getMeasuredHeight() * heightRatio - heightPadding;
                        }

                        // The ancestor bound can only shrink the available space, and non-positive
                        // results are ignored.
                        if (tempWidth > 0 && availableWidth > tempWidth) {
                            availableWidth = tempWidth;
                        }
                        if (tempHeight > 0 && availableHeight > tempHeight) {
                            availableHeight = tempHeight;
                        }
                    }

                    // Ends the walk after the first match.
                    parent = null;
                } else {
                    final ViewParent next = parent.getParent();
                    parent = next instanceof View ? (View) next : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidthFlag && matchHeightFlag) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();

                double ratio = 0;
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the image inside both bounds. Example: 300×200
                    // available with a 100×100 image gives a scale of 2, so 200×200.
                    // An UNSPECIFIED dimension places no bound, so only the other one limits the
                    // scale. With no bound at all the intrinsic size is kept.
                    if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
                        ratio = 1.0;
                    } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                        ratio = Math.abs(availableWidth / intrinsicWidth);
                    } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                        ratio = Math.abs(availableHeight / intrinsicHeight);
                    } else {
                        ratio = Math.min(
                            Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));
                    }
                    // Adding 0.5 before truncating rounds non-negative sizes to the nearest pixel.
                    width = (int) (intrinsicWidth * ratio + 0.5);
                    height = (int) (intrinsicHeight * ratio + 0.5);

                    // The computed size covers content only, so padding is added back for the
                    // whole-view spec.
                    width += widthPadding;
                    height += heightPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1 and fall back to default
                    // measurement.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidthFlag) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // Height follows the available width. Example: 300 px width with a 100×50
                    // drawable gives 150, plus vertical padding, while the width spec passes
                    // through unchanged.
                    height = (int) (availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5);
                    height += heightPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeightFlag) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Width follows the available height, the mirror of the width-matching case.
                    width = (int) (availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5);
                    width += widthPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}

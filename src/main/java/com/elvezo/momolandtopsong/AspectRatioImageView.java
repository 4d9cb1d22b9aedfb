/*
 * An ImageView that resizes itself while being measured so that it follows its drawable's
 * proportions. Flags read once in the constructor choose whether the width, the height or both are
 * derived from the drawable's intrinsic size. An optional ancestor id, with width and height
 * ratios, can first cap the space available. When a rule applies, onMeasure passes EXACTLY specs
 * to ImageView's own measurement; otherwise it measures as a plain ImageView.
 */
package com.elvezo.momolandtopsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public class AspectRatioImageView extends ImageView {
	private final boolean fitHeight;
	private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: 1 fixes the width, 2 fixes the height, and 3 sets both
        // flags.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_WIDTH) == FIT_WIDTH;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_HEIGHT) == FIT_HEIGHT;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID); // NO_ID: don't consider any parent
        // Both ratios default to 1, and if both stay 1 the ancestor cap is skipped even when
        // parentId is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		int paddingV = this.getPaddingTop() + this.getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		double widthLimit;
		double heightLimit;
		
		if (this.parentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = this.getParent();
			// The window's root has a parent that is no View, where the walk ends.
			while (parent instanceof View) {
				View parentView = (View)parent;
				if (parentView.getId() == this.parentId) {					
					ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();
					if (parentParams != null) {
						// A fixed positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used instead.
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and padding 20
						// gives a limit of 480.
						widthLimit = (parentParams.width > 0 ? parentParams.width : parentView.getMeasuredWidth()) * this.widthRatio - paddingH;						
						heightLimit = (parentParams.height > 0 ? parentParams.height : parentView.getMeasuredHeight()) * this.heightRatio - paddingV;						
						// A limit of zero or less, such as from an ancestor that has not been
						// measured yet, leaves the size uncapped, and the cap can only shrink the
						// size.
						if (widthLimit > 0.0 && width > widthLimit)
							width = widthLimit;
						if (heightLimit > 0.0 && height > heightLimit)
							height = heightLimit;
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable == null) {			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		} else if (this.fitWidth && this.fitHeight) {
			final double measuredDrawableWidth = drawable.getIntrinsicWidth();
			final double measuredDrawableHeight = drawable.getIntrinsicHeight();
			// A drawable without an intrinsic size reports -1, which falls back to plain
			// measurement.
			if (measuredDrawableWidth > 0.0 && measuredDrawableHeight > 0.0) {
			
				// Taking the smaller scale keeps the whole drawable inside both bounds. Example:
				// with 300x400 available and a 100x200 drawable, min(3, 2) = 2, which gives
				// 200x400 plus padding.
				final double scaleFactor = Math.min(Math.abs(width / measuredDrawableWidth), Math.abs(height / measuredDrawableHeight));
	
				// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
				final int finalWidth = (int)(measuredDrawableWidth * scaleFactor + 0.5) + paddingH;
				final int finalHeight = (int)(measuredDrawableHeight * scaleFactor + 0.5) + paddingV;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else if (this.fitWidth) {
			final double drawableWidth = drawable.getIntrinsicWidth();
			
			if (drawableWidth > 0.0) {
				// Example: a width of 300 with a 200x100 drawable gives a height of 150 plus
				// vertical padding, and the width spec passes through unchanged.
				final int finalHeight = (int)(width * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + paddingV;
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);		
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else if (this.fitHeight) {
			final double drawableHeight = drawable.getIntrinsicHeight();
			
			if (drawableHeight > 0.0) {
				// Example: a height of 200 with a 100x50 drawable gives a width of 400 plus
				// horizontal padding.
				final int finalWidth = (int)(height * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + paddingH;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);		
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    private static final int FIT_WIDTH = 0x0001;
    private static final int FIT_HEIGHT = 0x0002;
}

package com.lorralio.ahlimassri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that will be scaled according to its image ratio.
 * Scaling is done manually during onMeasure().
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust flags: 1 adjusts the width, 2 the height
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// View.NO_ID means there is no reference view, and the ancestor search below is
		// skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final int totalHorizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int totalVerticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - totalHorizontalPadding;
		double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - totalVerticalPadding;

		// A reference view only matters when one of the ratios differs from 1.0. With both at 1.0
		// it is ignored entirely.
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent vp = this.getParent();
			// The window root's parent is not a View, so the search ends there too
			while (vp instanceof View) {
				final View v = (View)vp;
				if (v == null) break;
				if (v.getId() == referenceViewId) {
					final ViewGroup.LayoutParams params = v.getLayoutParams();
					if (null != params) {
						// Get width
						final int width;
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used for them.
						if (params.width > 0)
							width = params.width;
						else
							width = v.getMeasuredWidth();

						// Get height
						final int height;
						if (params.height > 0)
							height = params.height;
						else
							height = v.getMeasuredHeight();

						// For example, a reference 400 px wide with widthRatio 0.5 and 20 px of
						// horizontal padding gives maxWidth 180.
						final double maxWidth = (width * widthRatio) - totalHorizontalPadding;
						final double maxHeight = (height * heightRatio) - totalVerticalPadding;
						// The reference can only shrink the available space, never enlarge it, and
						// a non-positive limit is ignored.
						if ((maxWidth > 0) && (availableWidth > maxWidth))
							availableWidth = maxWidth;
						if ((maxHeight > 0) && (availableHeight > maxHeight))
							availableHeight = maxHeight;
					}
					// The search stops at the first ancestor with a matching id, even if that
					// ancestor has no layout params.
					break;
				}
				vp = v.getParent();
			}
		}

		final Drawable d = this.getDrawable();
		if (null != d) {
			if ((adjustWidth) && (adjustHeight)) {
				final double originalWidth = d.getIntrinsicWidth();
				final double originalHeight = d.getIntrinsicHeight();
				if ((originalWidth > 0.0) && (originalHeight > 0.0)) {
					final double widthDiff = Math.abs(availableWidth / originalWidth);
					final double heightDiff = Math.abs(availableHeight / originalHeight);
					// The smaller factor keeps the image inside both bounds. For example, 300x300
					// available and a 600x400 image give factors 0.5 and 0.75, so the view is
					// measured at 300x200 plus padding. An unspecified size (e.g. the height in a
					// vertical scroll container) is no bound, so the other factor is taken.
					final double scale = (heightSpecMode == View.MeasureSpec.UNSPECIFIED) ? widthDiff
							: (widthSpecMode == View.MeasureSpec.UNSPECIFIED) ? heightDiff : Math.min(widthDiff, heightDiff);
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)((originalWidth * scale) + 0.5) + totalHorizontalPadding, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int)((originalHeight * scale) + 0.5) + totalVerticalPadding, View.MeasureSpec.EXACTLY));
				} else
					// Image doesn't have any size yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth) {
				final double originalWidth = d.getIntrinsicWidth();
				if (originalWidth > 0.0) {
					// The height follows the image ratio at the available width, and the incoming
					// width spec is passed on unchanged. For example, 300 px available and a
					// 600x400 image give a height of 200 plus padding.
					final double newHeight = availableWidth * d.getIntrinsicHeight() / originalWidth;
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + totalVerticalPadding, View.MeasureSpec.EXACTLY));
				} else
					// Image doesn't have any size yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				final double originalHeight = d.getIntrinsicHeight();
				if (originalHeight > 0.0) {
					final double newWidth = availableHeight * d.getIntrinsicWidth() / originalHeight;
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + totalHorizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					// Image doesn't have any size yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			// No image found
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}

package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A view that extends ImageView and may adjust its size depending on the
 * aspect ratio of the image that is set as its ImageDrawable. This view can
 * also make itself no bigger than a reference view (identified by a parameterized
 * ID) among its ancestors.
 * 
 * Note: if this view's contents are not going to be scaled according to the image 
 * aspect ratio, then you can just use ImageView.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Both flags come from bits of one integer attribute; when both are set, the image is fitted
	 * inside both the available width and the available height.
	 */
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	/**
	 * View.NO_ID means no reference view, which is also the default when the attribute is absent.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspect_scale holds the scaling flags: 1 = scale by width, 2 = scale by height.
		this.scaleByWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspect_scale, 0) & 0x01) == 0x01);
		this.scaleByHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspect_scale, 0) & 0x02) == 0x02);
		this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_reference_view, View.NO_ID);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1.0f);
		// Every attribute must be read before recycle(); the TypedArray must not be used after
		// this.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Compute available space.
		int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
		// Can be negative when the padding exceeds the spec size, for example with an UNSPECIFIED
		// spec of 0.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Compute the width and height of the reference view, if any.
		if (this.referenceViewId != View.NO_ID) {
			// With both ratios at 1.0 the reference view is never consulted, even if an ID is set.
			if ((this.widthRatio != 1.0) || this.heightRatio != 1.0) {
				ViewParent ancestor = this.getParent();
				while(ancestor != null) {
					View ancestorView = (View)ancestor;
					int ancestorViewId = ancestorView.getId();
					if (ancestorViewId == this.referenceViewId) { // Found reference view
						ViewGroup.LayoutParams lp = ancestorView.getLayoutParams();
						if (lp != null) {

							// Compute and cap reference width.
							double referenceWidth = ((lp.width > 0) ? lp.width : ancestorView.getMeasuredWidth()) * this.widthRatio - paddingHorizontal;
							// The reference can only shrink the available space, and is ignored
							// when it works out to zero or less.
							if (referenceWidth > 0 && availableWidth > referenceWidth) {
								availableWidth = referenceWidth;
							}

							// Compute and cap reference height.
							double referenceHeight = ((lp.height > 0) ? lp.height : ancestorView.getMeasuredHeight()) * this.heightRatio - paddingVertical;
							if (referenceHeight > 0 && availableHeight > referenceHeight) {
								availableHeight = referenceHeight;
							}
						}
						// The search stops at the first ancestor with the ID, even when its layout
						// params are null.
						break;
					}
					else ancestor = ancestorView.getParent();
				}
			}
		}

		// Set the ImageView size according to the image's aspect ratio.
		Drawable drawable = this.getDrawable();
		if (drawable != null) {

			// Scale by width and height if and only if both are specified to be scaled.
			if (this.scaleByWidth && this.scaleByHeight) {
				double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
				double drawableIntrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall back to normal
				// ImageView measuring.
				if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {

					// Example: available 300x200 and drawable 100x50 give scales 3 and 4; the
					// smaller, 3, yields 300x150 plus padding.
					double widthScale = Math.abs(availableWidth / drawableIntrinsicWidth);
					double heightScale = Math.abs(availableHeight / drawableIntrinsicHeight);
					double scale = Math.min(widthScale, heightScale);

					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int scaledWidth = (int)(drawableIntrinsicWidth * scale + 0.5) + paddingHorizontal;
					int scaledHeight = (int)(drawableIntrinsicHeight * scale + 0.5) + paddingVertical;

					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// Scale by width only.
			// Note: if an explicit height is specified, stretching will occur and the aspect ratio will not be preserved.
			else if(this.scaleByWidth) {
				double drawableIntrinsicWidth = drawable.getIntrinsicWidth();

				if (drawableIntrinsicWidth > 0) {
					// The width spec passes through unchanged and only the height is forced.
					// Example: available width 200 and drawable 100x50 give height 100 plus
					// vertical padding.
					int scaledHeight = (int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / drawableIntrinsicWidth) + paddingVertical;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// Scale by height only.
			// Note: if an explicit width is specified, stretching will occur and the aspect ratio will not be preserved.
			else if (this.scaleByHeight) {
				double drawableIntrinsicHeight = drawable.getIntrinsicHeight();

				if (drawableIntrinsicHeight > 0) {
					int scaledWidth = (int)(0.5 + availableHeight * drawable.getIntrinsicWidth() / drawableIntrinsicHeight) + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// No implicit scaling requested.
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

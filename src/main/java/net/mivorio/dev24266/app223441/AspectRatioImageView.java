/*
 * An ImageView that sizes itself during measurement from its drawable's intrinsic aspect ratio,
 * optionally capped by a fraction of a chosen ancestor's size. The constructor reads a flag
 * bitmask, an ancestor id and two ratio factors from styled attributes once. onMeasure first
 * shrinks the available content width and height to that ancestor's size times the factors. It
 * then either fits the drawable inside both limits or derives one dimension from the other. With
 * no drawable, no usable intrinsic size or no flag set, measurement falls back to the standard
 * ImageView behaviour.
 */
package net.mivorio.dev24266.app223441;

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
     * Bit value 1 of the flag attribute; alone it derives height from the width limit, and
     * together with matchHeightRatio it fits the drawable inside both limits.
     */
    private final boolean matchWidthRatio;

    /**
     * Bit value 2 of the same attribute; alone it derives width from the height limit.
     */
    private final boolean matchHeightRatio;

    /**
     * Factor applied to the ancestor's width to cap the content width; it defaults to 1.0, and
     * when both factors are 1.0 the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which
     * disables the cap.
     */
    private final int ratioSourceId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);

	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	{
	    // Bitmask read as two flags: 3 sets both, 1 sets only matchWidthRatio, 2 only
	    // matchHeightRatio, 0 neither.
	    int matchWidthHeight = a.getInt(0, 0);
	    matchWidthRatio = (matchWidthHeight & 1) == 1;
	    matchHeightRatio = (matchWidthHeight & 2) == 2;

	    ratioSourceId = a.getResourceId(2, -1);
	    widthRatio = a.getFloat(3, 1.0f);
	    heightRatio = a.getFloat(1, 1.0f);
	}
	// Recycled only after every value has been copied into the final fields, because the
	// TypedArray must not be read after recycle.
	a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	int paddingWidth = getPaddingLeft() + getPaddingRight();
	int paddingHeight = getPaddingTop() + getPaddingBottom();

	// Content space left after padding; it can be zero or negative when padding exceeds the spec
	// size.
	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

	// Limit max width/height to the configured ratio of the ancestor view with ratioSourceId.
	if (this.ratioSourceId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
	    ViewParent ancestor = getParent();
	    // Walks up the parent chain until a non-View parent ends the search or the id matches;
	    // only the nearest matching ancestor is used.
	    while (true) {
		if (!(ancestor instanceof View)) break;

		if (((View) ancestor).getId() == this.ratioSourceId) {
		    ViewGroup.LayoutParams lp = ((View) ancestor).getLayoutParams();
		    if (lp != null) {
			// A fixed positive layout width is preferred; for MATCH_PARENT or WRAP_CONTENT
			// (negative constants) or 0, the ancestor's last measured width is used instead.
			double parentWidth = (lp.width > 0) ? lp.width
				: ((View) ancestor).getMeasuredWidth();

			double maxWidthTmp = (parentWidth * this.widthRatio) - paddingWidth;

			double maxHeightTmp;
			if (lp.height > 0)
			    maxHeightTmp = (lp.height * this.heightRatio) - paddingHeight;
			else
			    maxHeightTmp = (((View) ancestor).getMeasuredHeight() * this.heightRatio)
				    - paddingHeight;

			// The cap only lowers a limit and is ignored when non-positive: ancestor width 400,
			// factor 0.5 and padding 20 give 180, which replaces a spec-derived 300 but not 150.
			if (maxWidthTmp > 0 && maxWidth > maxWidthTmp) {
			    maxWidth = maxWidthTmp;
			}
			if (maxHeightTmp > 0 && maxHeight > maxHeightTmp) {
			    maxHeight = maxHeightTmp;
			}
		    }
		    break;
		}
		ancestor = ancestor.getParent();
	    }
	}

	Drawable drawable = getDrawable();
	if (drawable != null) {
	    if (this.matchWidthRatio && this.matchHeightRatio) {
		double drawableWidth = drawable.getIntrinsicWidth();
		double drawableHeight = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size report -1, so they take the default measurement path
		// here.
		if (drawableWidth > 0 && drawableHeight > 0) {
		    double widthRatio = Math.abs(maxWidth / drawableWidth);
		    double heightRatio = Math.abs(maxHeight / drawableHeight);

		    // The smaller scale fits the drawable inside both limits: limits 300x300 and a 200x100
		    // drawable give scales 1.5 and 3, so 1.5 yields 300x150 after rounding with +0.5.
		    double minRatio = Math.min(widthRatio, heightRatio);

		    double width = drawableWidth * minRatio + 0.5;
		    double height = drawableHeight * minRatio + 0.5;

		    // EXACTLY specs force the fitted size plus padding, whatever modes the parent passed.
		    super.onMeasure(
			    MeasureSpec.makeMeasureSpec((int) width + paddingWidth, MeasureSpec.EXACTLY),
			    MeasureSpec.makeMeasureSpec((int) height + paddingHeight, MeasureSpec.EXACTLY));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (this.matchWidthRatio) {
		double drawableWidth = drawable.getIntrinsicWidth();
		if (drawableWidth > 0) {
		    double drawableHeight = drawable.getIntrinsicHeight();
		    // Height follows the width limit: maxWidth 300 with a 200x100 drawable gives 150 plus
		    // vertical padding, while the width spec passes through unchanged.
		    int newHeight = (int) ((maxWidth * drawableHeight / drawableWidth) + 0.5) + paddingHeight;
		    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight,
			    MeasureSpec.EXACTLY));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (this.matchHeightRatio) {
		double drawableHeight = drawable.getIntrinsicHeight();
		if (drawableHeight > 0) {
		    double drawableWidth = drawable.getIntrinsicWidth();
		    // Mirror of the width case: maxHeight 300 with a 200x100 drawable gives width 600 plus
		    // horizontal padding, applied EXACTLY even if it exceeds the width spec.
		    int newWidth = (int) ((maxHeight * drawableWidth / drawableHeight) + 0.5) + paddingWidth;
		    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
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

/*
 * An ImageView that sizes itself to follow its drawable's aspect ratio instead of the plain
 * ImageView measurement. The constructor reads the fit flags, an optional reference view id and
 * two ratios from XML attributes into final fields. onMeasure then works out the space left after
 * padding, may shrink it to a fraction of a matching ancestor's size, and finally passes exact
 * measure specs derived from the drawable's intrinsic size to the ImageView measurement.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * With only fitWidth set, the width spec passes through unchanged and the height is derived from
   * it; fitHeight does the reverse, and both together scale to fit inside the bounds.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  /**
   * Id of an ancestor whose size, scaled by the ratios, caps the available space; NO_ID turns the
   * cap off.
   */
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Load the styled attributes and set their properties
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the scaling flags enables fitWidth, bit 2 enables fitHeight
    this.fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
    // For example, a fit value of 3 sets both flags, and 0 leaves the default ImageView
    // measurement.
    this.fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
    // Both ratios default to 1, which leaves the reference view unused.
    this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    // The values have already been copied into final fields, so the TypedArray can be released
    // here.
    array.recycle();
  }

  @Override 
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Subtract padding sizes
    int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

    // Spec sizes include padding, so padding is removed here and added back when the exact specs
    // are built.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // The search starts at the direct parent and stops at the first ancestor with the matching id;
    // if none matches, the bounds stay as they are.
    if ((referenceViewId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
      View parentView = (View)getParent();
      while (parentView != null) {
        if (parentView.getId() == referenceViewId) {
          double parentWidth = 0;
          double parentHeight = 0;
          ViewGroup.LayoutParams lp = parentView.getLayoutParams();
          if (lp != null) {
            // A fixed layout size in pixels wins; MATCH_PARENT and WRAP_CONTENT are negative, so
            // those fall back to the measured size, which is 0 for an ancestor not yet measured.
            if (lp.width > 0) {
              parentWidth = lp.width;
            } else {
              parentWidth = parentView.getMeasuredWidth();
            }
            // Example: ancestor 1000 px wide, widthRatio 0.5 and 20 px of horizontal padding give
            // a cap of 480.
            parentWidth *= widthRatio;
            parentWidth -= paddingWidth;
            if (lp.height > 0) {
              parentHeight = lp.height;
            } else {
              parentHeight = parentView.getMeasuredHeight();
            }
            parentHeight *= heightRatio;
            parentHeight -= paddingHeight;
          }
          // The cap can only narrow the bounds, and a non-positive derived size is ignored.
          if ((parentWidth > 0.0) && (maxWidth > parentWidth)) {
            maxWidth = parentWidth;
          }
          if ((parentHeight > 0.0) && (maxHeight > parentHeight)) {
            maxHeight = parentHeight;
          }

          break;
        }
        parentView = (View)parentView.getParent();
      }
    }

    Drawable drawable = this.getDrawable();
    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (fitWidth && fitHeight) {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      double intrinsicHeight = drawable.getIntrinsicHeight();

      // Drawables with no intrinsic size, which report -1, get the default measurement.
      if ((intrinsicWidth <= 0.0f) || (intrinsicHeight <= 0.0f)) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // Scale factor required to fit width
        double widthScaleFactor = Math.abs(maxWidth / intrinsicWidth);
        // Scale factor required to fit height
        double heightScaleFactor = Math.abs(maxHeight / intrinsicHeight);
        // Scale factor required to fit both dimensions
        double scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

        // Adding 0.5 before the int cast rounds to the nearest pixel.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scaleFactor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scaleFactor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
      }
    } else if (fitWidth) {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      if (intrinsicWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // Intrinsic height of the drawable
        double intrinsicHeight = drawable.getIntrinsicHeight();
        // Example: maxWidth 300 and an intrinsic size of 600x400 give a height of 200 plus
        // vertical padding.
        int height = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
    } else if (fitHeight) {
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // Intrinsic width of the drawable
        double intrinsicWidth = drawable.getIntrinsicWidth();
        // Example: maxHeight 200 and an intrinsic size of 600x400 give a width of 300 plus
        // horizontal padding.
        int width = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingWidth;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}

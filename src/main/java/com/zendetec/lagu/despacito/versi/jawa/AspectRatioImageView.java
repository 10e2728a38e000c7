/*
 * Image view that sizes itself from its drawable's aspect ratio while being measured. Layout
 * attributes choose which dimensions to adjust, an optional ancestor to cap the size against, and
 * width and height ratios applied to that ancestor. onMeasure first caps the offered size by the
 * scaled ancestor size. It then derives the adjusted dimension or dimensions from the drawable's
 * intrinsic size and passes exact specs to ImageView; in every other case it defers to ImageView
 * unchanged.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
    extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  /**
   * Id of an ancestor whose size, scaled by the ratios below, caps the measured size.
   */
  private final int referenceViewId;
  /**
   * Multipliers on the reference view's size; both default to 1.0, and when both are 1.0 the
   * reference view is ignored.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    // Attributes are read once here, and the array is recycled after the last read below.
    final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute holds flags: 1 adjusts the width, 2 the height
    this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    // The flags combine: an adjust value of 3 sets both, and 0 sets neither.
    this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // View.NO_ID means no reference view, and the ancestor search is then skipped.
    this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    typedArray.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
    final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

    // Content size the parent offers, with padding removed; the mode of each spec is not
    // consulted.
    double reqWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double reqHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    // With both ratios at 1.0 the cap is skipped, even if a reference id is set.
    if (this.referenceViewId != View.NO_ID && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
      // Only ancestors are searched; a matching sibling or descendant is never found. The search
      // ends at the window's root, whose parent is not a view.
      ViewParent referenceParent = this.getParent();
      while (referenceParent instanceof View) {
        final View referenceView = (View)referenceParent;
        if (referenceView.getId() == this.referenceViewId) {
          final ViewGroup.LayoutParams referenceViewLayoutParams = referenceView.getLayoutParams();
          if (referenceViewLayoutParams != null) {
            double referenceWidth;

            // A fixed layout size is preferred; 0, match_parent and wrap_content fall back to the
            // measured size, which may still hold an earlier pass's value. For example, width 400,
            // widthRatio 0.5 and padding 16 give 184.
            if (referenceViewLayoutParams.width > 0) {
              referenceWidth = (referenceViewLayoutParams.width * this.widthRatio) - horizontalPadding;
            }
            else {
              referenceWidth = (referenceView.getMeasuredWidth() * this.widthRatio) - horizontalPadding;
            }

            double referenceHeight;
            if (referenceViewLayoutParams.height > 0) {
              referenceHeight = (referenceViewLayoutParams.height * this.heightRatio) - verticalPadding;
            }
            else {
              referenceHeight = (referenceView.getMeasuredHeight() * this.heightRatio) - verticalPadding;
            }

            // The cap only shrinks the size: a non-positive reference size, or one larger than the
            // offered size, leaves the offered size unchanged.
            if ((referenceHeight > 0) && (reqHeight > referenceHeight)) {
              reqHeight = referenceHeight;
            }

            if ((referenceWidth > 0) && (reqWidth > referenceWidth)) {
              reqWidth = referenceWidth;
            }
          }
          // The first ancestor with a matching id ends the search, even when it has no layout
          // params.
          break;
        }
        referenceParent = referenceView.getParent();
      }
    }

    final Drawable image = this.getDrawable();
    if (image != null) {
      if (this.adjustWidth && this.adjustHeight) {
        final double imageWidth = image.getIntrinsicWidth();
        final double imageHeight = image.getIntrinsicHeight();
        if ((imageWidth > 0) && (imageHeight > 0)) {
          // With both dimensions adjusted, the image scales to fit inside both limits. For
          // example, a 200x100 image with 300x300 offered gives min(1.5, 3.0) = 1.5, so 300x150.
          // abs keeps the factor positive when padding exceeds the offered size.
          final double multiplier = Math.min(Math.abs(reqWidth / imageWidth), Math.abs(reqHeight / imageHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added back
          // because the spec covers the whole view.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)((imageWidth * multiplier) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)((imageHeight * multiplier) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else {
          // A drawable with no intrinsic size, such as a plain colour reporting -1, falls back to
          // normal measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.adjustWidth) {
        final double imageWidth = image.getIntrinsicWidth();
        if (imageWidth > 0) {
          // Width only: the width spec passes through and the height follows the image ratio. For
          // example, 300 offered for a 200x100 image gives a height of 150 plus padding.
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)((reqWidth * image.getIntrinsicHeight() / imageWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.adjustHeight) {
        final double imageHeight = image.getIntrinsicHeight();
        if (imageHeight > 0) {
          // Height only, the mirror case: 150 offered for a 200x100 image gives a width of 300
          // plus padding.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)((image.getIntrinsicWidth() * reqHeight / imageHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}

/*
 * An ImageView that takes the full width it is offered and derives its height from the drawable's
 * aspect ratio, capped by an optional maximum height. It then draws an optional badge in its
 * bottom-right corner. onMeasure decides the size, and setFrame then builds the image matrix so
 * the drawable scales uniformly, is centered horizontally and is placed vertically according to
 * the private scaleType field. The XML constructors read the bannerMaxHeight, bannerBadge and
 * bannerBadgeMargin attributes. Every constructor forces the view's own scale type to MATRIX, so
 * the matrix computed in setFrame is what gets drawn.
 */
package com.alviza.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alviza.android.merger.R;

public class BannerView extends ImageView {
    /**
     * Effectively uncapped until the attribute is read; without a drawable this becomes the
     * measured height, as far as the parent allows.
     */
    private Integer maxHeight = Integer.MAX_VALUE;
    private Drawable badge;
    private int badgeMargin;
    /**
     * Chooses the vertical placement in setFrame; this is separate from the view's real scale
     * type, which stays MATRIX.
     */
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public BannerView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BannerView);
        maxHeight = styledAttributes.getDimensionPixelSize(R.styleable.BannerView_bannerMaxHeight,
                Integer.MAX_VALUE);
        badge = styledAttributes.getDrawable(R.styleable.BannerView_bannerBadge);
        // The margin defaults to 2 pixels when the attribute is absent.
        badgeMargin = styledAttributes.getDimensionPixelOffset(R.styleable.BannerView_bannerBadgeMargin, 2);
        styledAttributes.recycle();
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final Drawable drawable = getDrawable();
        int height;
        if (drawable == null) {
            // Without a drawable, the height is maxHeight limited by the parent's height spec.
            height = resolveSize(maxHeight, heightMeasureSpec);
        } else {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            // A zero intrinsic width would divide by zero below, so the plain ImageView
            // measurement is used instead.
            if (intrinsicWidth == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // This keeps the aspect ratio using integer division. A 400x100 drawable at width 1080
            // gives 1080*100/400 = 270, which is then capped at maxHeight.
            height = width * drawable.getIntrinsicHeight() / intrinsicWidth;
            if (height > maxHeight) {
                height = maxHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badge != null) {
            // The badge is drawn at its minimum size, inset from the right and bottom edges by
            // padding plus badgeMargin.
            int left = getWidth() - badge.getMinimumWidth() - getPaddingRight() - badgeMargin;
            int top = getHeight() - badge.getMinimumHeight() - getPaddingBottom() - badgeMargin;
            badge.setBounds(left, top, left + badge.getMinimumWidth(),
                    top + badge.getMinimumHeight());
            badge.draw(canvas);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final float frameWidth = r - l;
        final float frameHeight = b - t;
        final float sx, sy;
        if (getDrawable() != null) {
            final float origW, origH;
            origW = getDrawable().getIntrinsicWidth();
            origH = getDrawable().getIntrinsicHeight();
            final float scale;
            // If the frame is larger than the drawable on either axis, the larger ratio is used so
            // the image covers the whole frame. For a 1080x300 frame and a 400x100 drawable, sx is
            // 2.7 and sy is 3, so the scale is 3 and the other axis overflows.
            if (frameWidth > origW || frameHeight > origH) {
                sx = frameWidth / origW;
                sy = frameHeight / origH;
                scale = Math.max(sx, sy);
            } else if (frameWidth < origW) {
                scale = frameWidth / origW;
            } else {
                scale = 1;
            }
            final float targetW = origW * scale;
            final float targetH = origH * scale;
            final Matrix matrix = getImageMatrix();
            // Scaling is anchored at the origin so that the translations below alone decide
            // placement. The horizontal offset always centers the image and goes negative when it
            // is wider than the frame, for example (1080-1200)/2 = -60.
            matrix.setScale(scale, scale, 0, 0);
            if (scaleType == ScaleType.FIT_END) {
                matrix.postTranslate((frameWidth - targetW) / 2, frameHeight - targetH);
            } else if (scaleType == ScaleType.FIT_START) {
                matrix.postTranslate((frameWidth - targetW) / 2, 0);
            } else {
                matrix.postTranslate((frameWidth - targetW) / 2, (frameHeight - targetH) / 2);
            }
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }

}

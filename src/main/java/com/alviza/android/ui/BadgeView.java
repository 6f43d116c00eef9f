/*
 * Draws a button image clipped to a pie wedge that starts at the positive x axis, to the right of
 * centre, and sweeps clockwise by sweepAngle. The clip applies only while badgeVisible is true and
 * the posted task has read the laid-out size and built the arc bounds. Otherwise the image is
 * drawn normally.
 */
package com.alviza.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.alviza.android.utils.LogUtils;

public class BadgeView extends ImageButton {
  private final Path path = new Path();
  private int sweepAngle = 0;
  private volatile boolean badgeVisible = false;
  int width;
  int height;
  RectF arcBounds;

  public BadgeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // clipPath is not supported with hardware acceleration on these versions
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    post(new Runnable() {
      @Override
      public void run() {
        width = getWidth();
        height = getHeight();
        // These bounds reach twice the view's size in each direction, so the arc lies well outside
        // the view.
        arcBounds = new RectF(-width * 2, -height * 2, width * 2, height * 2);
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (badgeVisible && arcBounds != null) {
      int clip = canvas.save();
      path.rewind();
      path.setLastPoint(width / 2, height / 2);
      // With cos 0 = 1 and sin 0 = 0, the line runs from the centre to a point one full width
      // right of it, past the right edge.
      path.lineTo(width / 2 + (float) Math.cos(Math.toRadians(0)) * width,
                  height / 2 + (float) Math.sin(Math.toRadians(0)) * height);
      path.addArc(arcBounds, 0, sweepAngle);
      path.lineTo(width / 2, height / 2);
      path.close();
      try {
        canvas.clipPath(path);
      } catch (Exception e) {
        LogUtils.error("Error in clipPath()", e);
      }
      super.onDraw(canvas);
      canvas.restoreToCount(clip);
    } else {
      super.onDraw(canvas);
    }
  }
}

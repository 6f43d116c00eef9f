/*
 * Shows its image through a pie-shaped wedge that starts pointing straight up from the view centre
 * and grows clockwise as the percentage rises. The view stays hidden until a posted task reads the
 * laid-out size, builds the arc bounds and shows it. Until then, onDraw draws the whole image.
 * setPercent maps a percentage to the sweep angle and redraws only when that angle changes.
 */
package com.alviza.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alviza.android.utils.LogUtils;

public class AccountInfoView extends ImageView {
  private final Path path = new Path();
  private int sweepAngle = 0;
  int width;
  int height;
  RectF arcBounds;

  public AccountInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // clipPath is not supported with hardware acceleration on these versions
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // Kept hidden so that no frame is drawn unclipped before the arc bounds exist.
    setVisibility(INVISIBLE);
    post(new Runnable() {
      @Override
      public void run() {
        width = getWidth();
        height = getHeight();
        // A rectangle three times the view's size, centred on the view, so the arc runs outside
        // the view and the wedge covers every visible pixel within its angle.
        arcBounds = new RectF(-width, -height, width * 2, height * 2);
        setVisibility(VISIBLE);
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (arcBounds == null) {
      super.onDraw(canvas);
      return;
    }
    int clip = canvas.save();
    path.rewind();
    path.setLastPoint(width / 2, height / 2);
    path.lineTo(width / 2 - (float) Math.cos(Math.toRadians(90)) * width,
                height / 2 - (float) Math.sin(Math.toRadians(90)) * height);
    // Canvas angles run clockwise from the positive x axis, so the sweep starts pointing straight
    // up, along that line.
    path.addArc(arcBounds, 270, sweepAngle);
    path.lineTo(width / 2, height / 2);
    path.close();
    try {
      // If clipping throws, the error is logged and the image is drawn unclipped.
      canvas.clipPath(path);
    } catch (Exception e) {
      LogUtils.error("Error in clipPath()", e);
    }
    super.onDraw(canvas);
    canvas.restoreToCount(clip);
  }

  public void setPercent(int percent) {
    // 0 gives no wedge and 100 a full circle; other values map linearly from 40 degrees up. For
    // example, 50 gives (int)(140.0) + 40 = 180, 1 gives 2 + 40 = 42, and 99 gives 277 + 40 = 317.
    int angle = percent == 0 ? 0 : percent == 100 ? 360 : (int) (percent * 280 * 0.01) + 40;
    if (angle != sweepAngle) {
      sweepAngle = angle;
      // postInvalidate allows the call from any thread.
      postInvalidate();
    }
  }
}

/*
 * Bitmap and layout helpers for contact pictures. cropBitmap crops to a circle or a rounded square
 * depending on a Settings flag. For portrait images, cropSquare asks getCropScaleType where a
 * detected face sits vertically, so that a face near the top stays in frame. Face detection runs
 * on an RGB_565 copy when the source has another config. fixWindowOverlay resets the content
 * overlay on a single platform level only.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;

import com.alviza.android.Settings;

public class LayoutUtils {
	private static int cropFlag = -1;

	public static ScaleType getCropScaleType(Bitmap src) {
		if (src != null) {
			Config c = src.getConfig();
			
			// Android's FaceDetector works only on RGB_565 bitmaps, so any other config is copied
			// first.
			if (c != Config.RGB_565)
				return detectFaceScaleType(src.copy(Bitmap.Config.RGB_565, false));
			else
				return detectFaceScaleType(src);
		} else
			LogUtils.log(1, "getCropPos with null bitmap");
		
		return ScaleType.FIT_CENTER;
	}

	// Picks the scale type from the vertical position of the first detected face
	private static ScaleType detectFaceScaleType(Bitmap bitmap) {
		// The detector is limited to one face, and the array holds exactly one.
		FaceDetector fd = new FaceDetector(bitmap.getWidth(),
				bitmap.getHeight(), 1);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];

		ScaleType scaleType = ScaleType.FIT_CENTER;

		if (fd.findFaces(bitmap, faces) > 0) {
			if (faces[0] != null) {
				PointF p = new PointF();
				faces[0].getMidPoint(p);

				// j is the quarter of the height holding the face midpoint. Quarter 0 gives
				// FIT_START, 1 keeps FIT_CENTER, and 2 or 3 give FIT_END. For example, a height of
				// 400 with midpoint y 90 gives 90 / 100 = 0, so FIT_START.
				int j = (int) p.y / (bitmap.getHeight() / 4);

				if (j == 0)
					scaleType = ScaleType.FIT_START;
				else if (j > 1)
					scaleType = ScaleType.FIT_END;

				LogUtils.silentLog("face detected: " + p.x + ", "
						+ bitmap.getHeight() + ", " + p.y + " = " + j + ", " + scaleType);
			}
		}
		
		return scaleType;
	}

	public static Bitmap cropBitmap(Bitmap src) {
		Bitmap res = null;
		
		if (src == null)
			LogUtils.log(1, "got null bitmap to crop");
		else if (Settings.isRoundContactPics())
			res = cropCircle(src);
		else
			res = cropSquare(src);
		
		return res;
	}
	
	public static Bitmap cropCircle(Bitmap bitmap) {
		if (bitmap == null) return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Both sides become the shorter one. Source and destination rects start at the top-left,
		// so a non-square input loses its right or bottom part, with no scaling.
		if (w > h) w = h;
		if (h > w) h = w;
		Bitmap output = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, w, h);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(Color.parseColor("#BAB399"));
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(w / 2 + 0.7f, h / 2 + 0.7f, w / 2 - 1, paint);
		// SRC_IN keeps bitmap pixels only where the circle was painted and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap cropSquare(Bitmap bitmap) {
		if (bitmap == null) return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int x = Math.min(w, h);
		
	    // source region of the input bitmap and the square destination
	    Rect origin = new Rect(0, 0, w, h);
		Rect dest = new Rect(0, 0, x, x);

	    // For portrait, a face in the top quarter keeps the top w×w square. Otherwise the crop is
	    // centred: a 100×160 image is inset by 30, keeping rows 30 to 130.
	    if (w < h) { // case 1, we crop the image's top and bottom
			if (getCropScaleType(bitmap) == ScaleType.FIT_START)
				origin.set(0, 0, w, w);
			else
				origin.inset(0, (h-w)/2);
	    } else if (w > h) { // case 2, we crop the image's sides
	    	// For landscape, an equal width is trimmed from each side.
	    	origin.inset((w-h)/2, 0);
	    }

	    // next we create the output bitmap and drawing canvas
	    Bitmap output = Bitmap.createBitmap(x, x, Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    Paint paint = new Paint();
	    paint.setFilterBitmap(true);
	    paint.setAntiAlias(true);
	    RectF rect = new RectF(0, 0, x, x);
	    // The corner radius is about 2% of the source height, rounded. A height of 225 gives 4.5 +
	    // 0.5, so 5.
	    int b = (int) (bitmap.getHeight() / 50. + 0.5);
	    canvas.drawARGB(0, 0, 0, 0);
	    canvas.drawRoundRect(rect, b, b, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		// The origin region is scaled into the x×x square, clipped by the rounded rect through
		// SRC_IN.
		canvas.drawBitmap(bitmap, origin, dest, paint);
	
		return output;
	}

	public static void fixWindowOverlay(Activity a) {
		// Acts only on API level 18 and returns at once on any other level.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) return;

		View contentView = a.findViewById(android.R.id.content);

		if (contentView instanceof FrameLayout) {
			TypedValue tv = new TypedValue();

			if (a.getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)) {
				// A resourceId of 0 means the attribute resolved to no drawable, so the foreground
				// is left as it is.
				if (tv.resourceId != 0) {
					// replace old, incorrect overlay to one matching the current theme
					((FrameLayout) contentView).setForeground(a.getResources().getDrawable(tv.resourceId));
				}
			}
		}
	}
}

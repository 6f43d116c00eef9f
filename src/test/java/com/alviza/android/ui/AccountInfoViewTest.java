/*
 * Draws two custom image views into 100-pixel bitmaps using native graphics, then checks
 * individual pixel colours. AccountInfoView is expected to show only a wedge of its picture, sized
 * by setPercent, while BadgeView shows the whole picture. laidOut hosts a view at 100 by 100 and
 * idles the looper so layout runs. drawn then gives the view a solid green bitmap and renders it
 * into a fresh bitmap.
 */
package com.alviza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountInfoViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Shows the view with a green picture, 100 pixels square, and draws it. */
    private static Bitmap drawn(ImageView view) {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        view.setImageBitmap(picture);
        // The output starts fully transparent, so an alpha of 0 at a pixel means the view drew
        // nothing there.
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    private <T extends View> T laidOut(T view) {
        FrameLayout root = new FrameLayout(activity);
        // The layout size matches the bitmaps, so view coordinates map one to one onto pixels.
        root.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void accountInfoViewClipsToItsPercentWedge() {
        AccountInfoView view = laidOut(new AccountInfoView(activity, Robolectric.buildAttributeSet().build()));
        assertEquals(View.VISIBLE, view.getVisibility());

        // The wedge starts pointing up and turns clockwise: half of it covers the right half.
        view.setPercent(50);
        Bitmap half = drawn(view);
        // At 50, a point in the right half is green and its mirror at x 25 in the left half stays
        // empty.
        assertEquals(Color.GREEN, half.getPixel(75, 50));
        assertEquals(0, Color.alpha(half.getPixel(25, 50)));

        view.setPercent(100);
        // 100 fills the left half too, and 0 leaves even the right half empty.
        assertEquals(Color.GREEN, drawn(view).getPixel(25, 50));
        view.setPercent(0);
        assertEquals(0, Color.alpha(drawn(view).getPixel(75, 50)));
    }

    @Test
    public void badgeViewDrawsItsWholePicture() {
        BadgeView view = laidOut(new BadgeView(activity, Robolectric.buildAttributeSet().build()));

        assertEquals(Color.GREEN, drawn(view).getPixel(50, 50));
    }
}

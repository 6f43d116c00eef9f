/*
 * Checks how BannerView sizes itself and what it draws. The first test sets a maximum height, a
 * badge drawable and a badge margin through attributes. It measures a 200 by 100 image at two
 * widths and reads pixels of the drawn bitmap for the badge and the image. The second test uses
 * the plain constructor to check the height the view takes while empty, and that a drawable is
 * scaled to cover its frame.
 */
package com.alviza.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.alviza.android.merger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw produce real pixels, which the getPixel assertions read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerViewTest {

    @Test
    public void sizesToItsDrawableUnderItsMaxHeightAndDrawsItsBadge() {
        Application app = RuntimeEnvironment.getApplication();
        BannerView banner = new BannerView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bannerMaxHeight, "150px")
                .addAttribute(R.attr.bannerBadge, "@drawable/icon")
                .addAttribute(R.attr.bannerBadgeMargin, "4px")
                .build());
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        banner.setImageDrawable(new BitmapDrawable(app.getResources(), image));

        // Twice as wide as high: 200 wide gives 100, 400 wide would give 200, capped at 150.
        banner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(100, banner.getMeasuredHeight());
        banner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(150, banner.getMeasuredHeight());

        // Lays the view out at the capped size just measured, 400 by 150.
        banner.layout(0, 0, 400, 150);
        Bitmap drawn = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888);
        banner.draw(new Canvas(drawn));
        // The icon's centre pixel (24, 24) is compared with the banner's pixel at (400 - 4 - 24,
        // 150 - 4 - 24) = (372, 122).
        Bitmap icon = ((BitmapDrawable) app.getResources().getDrawable(R.drawable.icon)).getBitmap();
        // The 48 pixel badge sits 4 pixels inside the bottom-right corner; the image fills the rest.
        assertEquals(icon.getPixel(24, 24), drawn.getPixel(400 - 4 - 24, 150 - 4 - 24));
        // (100, 75) lies far from the badge, so it shows the blue image.
        assertEquals(Color.BLUE, drawn.getPixel(100, 75));
    }

    @Test
    public void builtInCodeItStaysInItsParentWhileEmptyAndCoversItsFrame() {
        Application app = RuntimeEnvironment.getApplication();
        // Built without attributes, so neither a maximum height nor a badge applies.
        BannerView banner = new BannerView(app);
        banner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // While it has no drawable, it takes the whole AT_MOST height of 300.
        assertEquals(300, banner.getMeasuredHeight());

        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        banner.setImageDrawable(new BitmapDrawable(app.getResources(), image));
        // A 200 by 100 image in a 400 by 150 frame: covering scales it by 2 to 400 by 200 and
        // crops 50 px of height. Fitting would scale by 1.5 to 300 by 150 and leave 100 px of
        // width uncovered.
        banner.layout(0, 0, 400, 150);
        Bitmap drawn = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888);
        banner.draw(new Canvas(drawn));
        // Scaled to cover 400 x 150, not fitted inside it with empty sides.
        assertEquals(Color.BLUE, drawn.getPixel(10, 75));
    }
}

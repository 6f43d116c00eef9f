/*
 * Renders a HeaderView with native graphics into a 200 by 50 bitmap to check that its child views
 * are drawn. A red 50-pixel square aligned right covers x 150 to 200, so the pixel at (175, 25) is
 * red. The pixel at (25, 25) lies outside every child and stays fully transparent.
 */
package com.alviza.android.board;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeaderViewTest {

    @Test
    public void inflatesAndDrawsItsChildren() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HeaderView header = new HeaderView(activity, Robolectric.buildAttributeSet().build());
        View right = new View(activity);
        right.setBackgroundColor(Color.RED);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.addView(right, params);

        // Exact measure specs and a layout at 200 by 50 fix the child's position before anything
        // is drawn.
        header.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, 200, 50);
        Bitmap drawn = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        header.draw(new Canvas(drawn));

        assertEquals(Color.RED, drawn.getPixel(175, 25));
        assertEquals(0, Color.alpha(drawn.getPixel(25, 25)));
    }
}

/*
 * Tests AbstractSettingPopup through a minimal subclass. Shown as a dialog fragment, the popup
 * yields an AlertDialog with a title, positive and negative labels, and an image loaded from
 * getScreenshotResId. Each button calls its matching hook and then dismisses the dialog. show
 * hosts the popup in a fresh FragmentActivity and idles the main looper so the fragment commit
 * runs and getDialog returns the shown dialog.
 */
package com.alviza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ImageView;

import com.alviza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingPopupTest {

    /** What a caller writes: a popup that offers one setting. */
    public static class ExamplePopup extends AbstractSettingPopup {
        /**
         * Stays null until a button is clicked; each popup instance keeps its own answer.
         */
        String answer;

        @Override
        protected int getScreenshotResId() {
            return R.drawable.icon_1;
        }

        @Override
        protected int getTitleResId() {
            return R.string.app_name;
        }

        @Override
        protected void onNegativeClick() {
            answer = "no";
        }

        @Override
        protected void onPositiveClick() {
            answer = "yes";
        }
    }

    private static AlertDialog show(ExamplePopup popup) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        popup.show(activity.getSupportFragmentManager(), "popup");
        // Fragment transactions run asynchronously, so without idling getDialog could still be
        // empty.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) popup.getDialog();
    }

    @Test
    public void popupShowsItsScreenshotAndReportsTheAnswer() {
        ExamplePopup popup = new ExamplePopup();
        AlertDialog dialog = show(popup);
        assertTrue(dialog.isShowing());
        assertEquals("Merger", shadowOf(dialog).getTitle().toString());
        assertEquals("Awesome", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The label reads on the button's background: WCAG contrast of at least 4.5.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The background is drawn at 48 by 24 and sampled at its centre, where the label sits.
        Bitmap drawn = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        Drawable background = positive.getBackground();
        background.setBounds(0, 0, 48, 24);
        background.draw(new Canvas(drawn));
        float back = Color.luminance(drawn.getPixel(24, 12));
        float label = Color.luminance(positive.getCurrentTextColor());
        // Each luminance gets 0.05 added before the lighter is divided by the darker; black on
        // white gives 1.05 / 0.05 = 21, well above 4.5.
        assertTrue((Math.max(back, label) + 0.05f) / (Math.min(back, label) + 0.05f) >= 4.5f);
        ImageView screenshot = (ImageView) dialog.findViewById(R.id.screenshot);
        // Confirms the drawable was created from the resource id the subclass returned.
        assertEquals(R.drawable.icon_1, shadowOf(screenshot.getDrawable()).getCreatedFromResId());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("yes", popup.answer);
        assertFalse(dialog.isShowing());

        // A second popup, in its own activity, checks the negative path.
        ExamplePopup declined = new ExamplePopup();
        show(declined).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("no", declined.answer);
    }
}

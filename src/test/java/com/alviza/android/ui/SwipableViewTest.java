/*
 * Tests the swipe-to-dismiss behaviour of SwipableView by sending synthetic touch events to a card
 * 400 pixels wide. The card holds a clickable child that would otherwise take the touch, and the
 * listener's shouldInterceptSwipe returns true so the card takes the gesture instead. A drag past
 * a quarter of the width, or a short fast fling, counts as a dismissal. Dismissal calls
 * onDismissed, hides the card and resets its translation, while a short slow drag snaps back. A
 * fake clock, time, stamps every event so the view sees the intended speeds.
 */
package com.alviza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SwipableViewTest {
    private SwipableView card;
    private int dismissed;
    /**
     * Keeps running across gestures, so each gesture's events are stamped later than the previous
     * gesture's.
     */
    private long time;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout list = new FrameLayout(activity);
        card = new SwipableView(activity, null);
        // The card's content takes the touch first, as a list item's would.
        View content = new View(activity);
        content.setClickable(true);
        card.addView(content, new FrameLayout.LayoutParams(400, 100));
        list.addView(card, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 300));
        card.setSwipeListener(new SwipableView.SwipeListener() {
            @Override
            public boolean shouldInterceptSwipe(MotionEvent event) {
                return true;
            }

            @Override
            public void onDismissed() {
                dismissed++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags from x 100 to x 100 + dx in the given time, moving in ten steps, then lets go. */
    private void swipe(int dx, long millis) {
        long down = time;
        card.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Ten moves, each millis / 10 apart; for example, dx 150 over 1000 ms moves 15 pixels
        // every 100 ms, which is 150 pixels per second.
        for (int i = 1; i <= 10; i++) {
            time += millis / 10;
            card.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, 100 + dx * i / 10f, 50, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, 100 + dx, 50, 0));
        // Two seconds lets the slide-away or snap-back animation finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Leaves a one-second gap so the next gesture does not follow directly on this one.
        time += 1000;
    }

    @Test
    public void slidesAwayPastAQuarterOfItsWidthAndReportsIt() {
        // 150 pixels is past a quarter of the 400-pixel width, which is 100.
        swipe(150, 1000);

        assertEquals(1, dismissed);
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals(0f, card.getTranslationX(), 0f);
    }

    @Test
    public void aShortDragSnapsBackUnlessFlung() {
        int slop = ViewConfiguration.get(card.getContext()).getScaledTouchSlop();
        // The drag goes 40 pixels beyond the touch slop, so a drag starts, and the test relies on
        // that distance staying under a quarter of the width.
        swipe(slop + 40, 1000);
        assertEquals(0, dismissed);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(0f, card.getTranslationX(), 0f);

        // The same distance in 20 ms instead of 1000 ms is fifty times faster, which counts as a
        // fling.
        swipe(slop + 40, 20);
        assertEquals(1, dismissed);
    }
}

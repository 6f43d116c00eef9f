/*
 * Frame that lets the user drag its content sideways and dismiss it. When the SwipeListener
 * allows, onInterceptTouchEvent records the touch-down point and takes over the gesture once it
 * turns clearly horizontal. onTouchEvent then moves and fades the view with the finger. On
 * release, it decides from distance or fling speed whether to slide the view off or spring it
 * back. A dismissal collapses the height and calls the DismissCallbacks, then restores position,
 * alpha and height. Both touch handlers share the transient fields, which are reset after each up
 * or cancel.
 */
package com.alviza.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipableView extends FrameLayout {
    private SwipeListener swipeListener;
    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Non-null only from a down that canDismiss accepted until the next up or cancel; onTouchEvent
     * acts only while it is set.
     */
    private VelocityTracker velocityTracker;
    /**
     * Either plus or minus touchSlop, subtracted from the drag so the view does not jump by the
     * slop distance when the swipe begins.
     */
    private int startOffset;
    /**
     * Horizontal shift applied to each event in onTouchEvent. It is set to the drag distance when
     * a swipe starts and cleared to 0 on up or cancel.
     */
    private float swipeOffset;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationDuration;
    private Object dismissToken;
    /**
     * Starts at 1 so the alpha division never divides by zero before layout; onTouchEvent reloads
     * it from getWidth while it is below 2.
     */
    private int viewWidth = 1;
    /**
     * Default callbacks accept every swipe. On dismissal they make the view INVISIBLE, which keeps
     * its layout space, then notify the swipe listener.
     */
    private DismissCallbacks dismissCallbacks = new DismissCallbacks() {
        public boolean canDismiss(Object token) {
            return true;
        }

        public void onDismiss(View view, Object token) {
            view.setVisibility(View.INVISIBLE);
            notifyDismissed();
        }
    };

    public SwipableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SwipableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The minimum fling speed is sixteen times the system value, so only fast flings count;
        // for example, a system minimum of 50 px/s becomes 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        dismissToken = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        boolean result = false;
        // Nothing is intercepted unless the listener agrees, so a swipe listener must be set
        // before touches arrive.
        if (this.swipeListener.shouldInterceptSwipe(motionEvent)) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    if (dismissCallbacks.canDismiss(dismissToken)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    result = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float deltaX = motionEvent.getRawX() - downX;
                    float deltaY = motionEvent.getRawY() - downY;
                    // Horizontal only: the drag must pass touchSlop and move vertically less than
                    // half as far. With slop 16, dx 30 and dy 10 is taken, but dx 30 and dy 20 is
                    // not.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        if (!swiping) {
                            startOffset = deltaX > 0 ? touchSlop : -touchSlop;
                            swipeOffset = deltaX;
                        }

                        swiping = true;
                        result = true;
                    }
                    break;
                }
            }
        }
        return result;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.offsetLocation(swipeOffset, 0);

        if (viewWidth < 2) {
            viewWidth = getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                if (velocityTracker != null) {
                    float deltaX = motionEvent.getRawX() - downX;
                    velocityTracker.addMovement(motionEvent);
                    // Velocities are measured in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // A drag past a quarter of the width dismisses in its own direction, e.g. 250
                    // px on an 800 px view. Otherwise, a fling can dismiss if its speed is between
                    // the limits and it is faster sideways than vertically.
                    if (Math.abs(deltaX) > getDismissThreshold() && swiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                            && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                        // dismiss only if flinging in the same direction as dragging
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    // Dismissal slides the view a full width off to the chosen side while fading
                    // it out; finishDismiss then collapses it.
                    if (dismiss) {
                        // dismiss
                        animate()
                                .translationX(dismissRight ? viewWidth : -viewWidth)
                                .alpha(0)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        finishDismiss();
                                    }
                                });
                    } else if (swiping) {
                        // cancel
                        animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(null);
                    }
                    // Reset for the next gesture whether or not the view moved.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipeOffset = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    // cancel
                    animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipeOffset = 0;
                    downX = 0;
                    downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(motionEvent);
                    float deltaX = motionEvent.getRawX() - downX;
                    float deltaY = motionEvent.getRawY() - downY;
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        if (!swiping) {
                            startOffset = deltaX > 0 ? touchSlop : -touchSlop;
                            swipeOffset = deltaX;
                        }
                        // Keeps the parent from taking the rest of the gesture once a horizontal
                        // swipe has started.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        swiping = true;
                    }
                    if (swiping) {
                        // Alpha falls linearly with drag distance and is clamped to the range 0 to
                        // 1; for example, 200 px on an 800 px view gives 0.75.
                        setTranslationX(deltaX - startOffset);
                        setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / viewWidth)));
                        // Moves are consumed only while swiping; earlier moves fall through and
                        // return false.
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    protected int getDismissThreshold() {
        // Integer division; for example, a width of 803 gives 200.
        return viewWidth / 4;
    }

    private synchronized void finishDismiss() {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // Height is captured before shrinking so it can be restored once the dismiss callbacks
        // have run.
        final int originalHeight = getHeight();
        clearAnimation();

        // Animates the height down to 1 pixel over the short animation time, re-applying the
        // layout params on every frame.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Callbacks run first, then the view is reset so it can be shown and swiped again.
                dismissCallbacks.onDismiss(SwipableView.this, dismissToken);

                // Reset view presentation
                setAlpha(1f);
                setTranslationX(0);
                lp.height = originalHeight;
                setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                setLayoutParams(lp);
            }
        });

        animator.start();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    protected void notifyDismissed() {
        if (swipeListener != null)
            swipeListener.onDismissed();
    }

    public interface DismissCallbacks {

        /**
         * Checked at touch-down; false means no velocity tracking for that gesture, so the view
         * neither moves nor dismisses.
         */
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public interface SwipeListener {
        /**
         * Asked on every event reaching onInterceptTouchEvent; false leaves the event to the
         * children.
         */
        boolean shouldInterceptSwipe(MotionEvent event);

        void onDismissed();
    }
}

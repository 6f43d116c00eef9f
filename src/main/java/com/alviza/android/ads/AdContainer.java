/*
 * Wraps native ad views in a frame that watches touches without taking them, so child views still
 * get their events while a gesture detector spots taps. Every constructor builds the detector, so
 * it exists before the first touch reaches onInterceptTouchEvent. The owner passes the ad in
 * through setAd. On a single tap, only a Facebook static native ad that has a listener is reported
 * as clicked; other ads are only logged.
 */
package com.alviza.android.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alviza.android.utils.LogUtils;

public class AdContainer extends FrameLayout implements GestureDetector.OnGestureListener {

    GestureDetector gestureDetector;
    private StaticNativeAd ad;

    public AdContainer(Context context) {
        super(context);
        initGestureDetector();
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Every intercepted event is fed to the detector, but the parent's own answer is returned, so
     * the container never takes the gesture from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    public void setAd(StaticNativeAd ad) {
        this.ad = ad;
    }

    /**
     * Returns false so the tap is not treated as consumed; the click report is only a side effect.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtils.silentLog("detected a click in an ad container: " + ad);
        if (ad != null && ad instanceof FacebookNative.FacebookStaticNativeAd) {
            if (ad.getListener() != null) {
                ad.getListener().onAdClicked();
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}

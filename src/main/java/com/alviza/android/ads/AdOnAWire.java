/*
 * Hosts an ad inside an inflated layout whose inner container is moved vertically between minY and
 * maxY. Every position change, including the end of the min and max animations, goes through
 * setOffsetY, so the offset always stays clamped. The view also listens for clicks on the native
 * ad and reports each one to AdsManager as a popup-unit click.
 */
package com.alviza.android.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.alviza.android.lib.R;

public class AdOnAWire extends FrameLayout implements StaticNativeAd.NativeEventListener {

    /**
     * Shared by all instances; a tension of 1.5 makes the motion pass its target slightly before
     * settling.
     */
    private static final Interpolator overshootInterpolator = new OvershootInterpolator(1.5f);
    private View inflatedView, container, content;
    private int minY, maxY;
    private StaticNativeAd ad;
    private String adVariant;
    /**
     * Sets the container exactly on the bound when the animation ends, whatever value the
     * animation last applied.
     */
    private final AnimatorListenerAdapter minAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setOffsetY(minY);
        }
    };
    private final AnimatorListenerAdapter maxAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setOffsetY(maxY);
        }
    };
    private boolean dismissed = false;

    public AdOnAWire(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdOnAWire(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.transparent_bg);
        // Only the inflation uses the themed context, so the layout's attributes resolve against
        // Theme_White while this view keeps the caller's context.
        context = new ContextThemeWrapper(context, R.style.Theme_White);
        inflatedView = LayoutInflater.from(context).inflate(R.layout.ad_on_a_wire, this, true);
        container = findViewById(R.id.container);
        content = container.findViewById(R.id.content);
    }

    /**
     * minY is applied before maxY, so with bounds 0 and 200 an offset of 250 becomes 200 and -10
     * becomes 0; if minY were above maxY, the result would be maxY.
     */
    public void setOffsetY(int offset) {
        if (offset < minY) {
            offset = minY;
        }
        if (offset > maxY) {
            offset = maxY;
        }
        container.setY(offset);
    }

    /**
     * ad must be set before a click arrives, because its description becomes the click's source.
     */
    @Override
    public void onAdClicked() {
        AdsManager.trackAdClick(ad.getDescription(), UNIT.POPUP, adVariant, false);
    }
}

/*
 * A RelativeLayout subclass that adds a map from child views to click listeners; both constructors
 * pass straight through to RelativeLayout, as needed for inflation from XML.
 */
package com.alviza.android.board;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class HeaderView extends RelativeLayout {
	Map<View, OnClickListener> clickListeners = new HashMap<>();
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

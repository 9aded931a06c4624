/*
 * Stand-in for SlidingMenu (com.slidingmenu.lib), which is not served: the smallest class with
 * the members the app calls. It holds the menu view inflated from the given layout; the menu is
 * never slid in (the app turns sliding off), so the sliding settings are not kept.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int LEFT = 0;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Inflates the menu layout into this view. */
	public void setMenu(int layoutRes) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, this);
	}

	public void setMode(int mode) {
	}

	public void setFadeDegree(float fadeDegree) {
	}

	/** The width of content left showing when the menu is open, from a dimension resource. */
	public void setBehindOffsetRes(int dimenRes) {
	}

	/**
	 * Ignored in this stub, so the menu never slides. In the library, true lets the user drag it
	 * open.
	 */
	public void setSlidingEnabled(boolean slidingEnabled) {
	}
}

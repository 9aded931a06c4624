/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served: the menu of
 * a list row, a row of items.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	/**
	 * Context ignored; the library's SwipeMenu keeps it.
	 */
	public SwipeMenu(Context context) {
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}

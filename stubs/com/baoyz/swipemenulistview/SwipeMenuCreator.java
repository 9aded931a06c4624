/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served: builds the
 * menu of a list row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}

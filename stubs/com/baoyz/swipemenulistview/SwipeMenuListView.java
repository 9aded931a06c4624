/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served: a ListView
 * whose rows have a menu built by the SwipeMenuCreator. A horizontal swipe on a row (to the left)
 * opens that row's menu, shown as a row of buttons at the row's right end; a swipe to the right
 * closes it, and so does a tap on a menu item when OnMenuItemClickListener returns false. Only
 * one row's menu is open at a time. Each row the adapter gives is wrapped with its menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/** Returns true to keep the menu open. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnSwipeListener onSwipeListener;
	private MenuAdapter menuAdapter;
	private int openedPosition = INVALID_POSITION;

	private int touchSlop;
	private float downX;
	private float downY;
	private int touchPosition = INVALID_POSITION;
	private boolean swiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
		refresh();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.onSwipeListener = listener;
	}

	/** Opens the menu of the row at position (and closes any other). */
	public void smoothOpenMenu(int position) {
		// Opens at once and the row just redraws; the library's smoothOpenMenu slides the row open
		// with an animation.
		openedPosition = position;
		refresh();
	}

	private void closeMenu() {
		openedPosition = INVALID_POSITION;
		refresh();
	}

	private void refresh() {
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
		openedPosition = INVALID_POSITION;
		super.setAdapter(menuAdapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			touchPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && isSwipe(ev)) {
				startSwipe(ev);
			}
			if (swiping) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!swiping && isSwipe(ev)) {
				startSwipe(ev);
			}
			if (swiping) {
				// Here the row doesn't follow the finger, and any leftward swipe past the slop
				// opens the menu when the finger lifts; the library drags the row with the finger
				// and animates it open or shut.
				swiping = false;
				if (ev.getX() < downX) {
					smoothOpenMenu(touchPosition);
				} else if (openedPosition == touchPosition) {
					closeMenu();
				}
				if (onSwipeListener != null) {
					onSwipeListener.onSwipeEnd(touchPosition);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** A mostly horizontal move beyond the touch slop that started on a row. */
	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		return touchPosition != INVALID_POSITION && dx > touchSlop && dx > dy;
	}

	/** The list and its rows get a cancel, so the swipe is neither a scroll nor a click. */
	private void startSwipe(MotionEvent ev) {
		swiping = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		if (onSwipeListener != null) {
			onSwipeListener.onSwipeStart(touchPosition);
		}
	}

	/** The menu of the row at position, as a row of buttons. */
	private View menuView(final int position) {
		final SwipeMenu menu = new SwipeMenu(getContext());
		menuCreator.create(menu);
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			SwipeMenuItem item = items.get(i);
			TextView button = new TextView(getContext());
			button.setGravity(Gravity.CENTER);
			button.setText(item.getTitle());
			button.setTextColor(item.getTitleColor());
			if (item.getTitleSize() > 0) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			}
			button.setBackground(item.getBackground());
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onMenuItemClickListener == null
							|| !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
						closeMenu();
					}
				}
			});
			view.addView(button, new LinearLayout.LayoutParams(
					item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return view;
	}

	/** A list row: the adapter's view, then the menu when the row's menu is open. */
	private static class MenuRow extends LinearLayout {
		MenuRow(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}
	}

	private class MenuAdapter extends BaseAdapter {

		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View oldContent = row != null && row.getChildCount() > 0 ? row.getChildAt(0) : null;
			View content = adapter.getView(position, oldContent, parent);
			if (row == null) {
				row = new MenuRow(getContext());
			}
			if (content != oldContent) {
				row.removeAllViews();
				if (content.getParent() instanceof ViewGroup) {
					((ViewGroup) content.getParent()).removeView(content);
				}
				ViewGroup.LayoutParams lp = content.getLayoutParams();
				row.addView(content, new LinearLayout.LayoutParams(0,
						lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			}
			if (row.getChildCount() > 1) {
				row.removeViewAt(1);
			}
			if (position == openedPosition && menuCreator != null) {
				// The menu takes its width beside the row's content, which shrinks to make room;
				// the library instead slides the content left to uncover the menu.
				row.addView(menuView(position), new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return row;
		}
	}
}

/*
 * Uses a ListView as the refreshable view and adds a loading row at the top of the list itself.
 * When a pull-down refresh starts, onRefreshing resets the outer header, shows the in-list row and
 * eases the scroll back, so the loading row then scrolls with the data. onReset hides that row and
 * then lets the base class reset. The two isReadyFor checks report whether the list sits at its
 * top or bottom edge.
 */
package com.ixsania.sleep.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可拉动刷新的 ListView。
 * ListView 的第一行是一个头部：平时高度为0，下拉刷新或 setRefreshing() 时在其中显示“正在加载”，
 * 所以列表的数据从 position 1 开始。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private LoadingLayout mListHeaderLoading;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// 布局里的 id 属于外层控件，里面的 ListView 用自己的 id
		listView.setId(android.R.id.list);

		// The frame stays in the list as its first row while only the loading view inside it
		// switches between GONE and VISIBLE; the header is added as not selectable.
		FrameLayout frame = new FrameLayout(context);
		mListHeaderLoading = new LoadingLayout(context, true);
		mListHeaderLoading.view.setVisibility(View.GONE);
		frame.addView(mListHeaderLoading.view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(frame, null, false);
		return listView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * 下拉刷新时，“正在加载”移到列表的第一行显示，外层的头部收起；
	 * 这样刷新中也能照常滚动列表。
	 */
	@Override
	protected void onRefreshing(boolean pullDown) {
		if (pullDown) {
			int headerScroll = getScrollY();
			getHeaderLayout().reset();
			scrollTo(0, 0);
			mListHeaderLoading.refreshing();
			mListHeaderLoading.view.setVisibility(View.VISIBLE);
			getRefreshableView().setSelection(0);
			// 从拉出的位置平滑地回到原位，头部与列表第一行衔接
			if (headerScroll < 0) {
				// Example: pulled down 150 px with a content height of 100 gives scrollTo(0, -50),
				// reducing the outer offset by the row's height before smoothScrollTo(0) runs the
				// remaining 50 px.
				scrollTo(0, headerScroll + mListHeaderLoading.getContentHeight());
			}
			smoothScrollTo(0);
		} else {
			super.onRefreshing(pullDown);
		}
	}

	@Override
	protected void onReset() {
		mListHeaderLoading.view.setVisibility(View.GONE);
		mListHeaderLoading.reset();
		super.onReset();
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		// Position 0 is always the header frame, so this is true only when that frame's top is
		// within the top padding; with no children laid out a pull is allowed.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int count = listView.getChildCount();
		if (count == 0) {
			return true;
		}
		return listView.getLastVisiblePosition() >= listView.getCount() - 1
				&& listView.getChildAt(count - 1).getBottom() <= listView
						.getHeight() - listView.getPaddingBottom();
	}
}

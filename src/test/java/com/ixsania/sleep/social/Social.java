/*
 * Test helpers that seed data and then read the social screens under Robolectric. night stores
 * another user's upload on the server through AppTest.post, and localNight writes an unuploaded
 * row into the app's own "day" table. openRanking builds MainActivity and switches to the Ranking
 * tab. The remaining helpers read the screen: the refreshable list inside a PullToRefreshListView,
 * the visible texts, the latest toast and the next started activity. Seed data before opening a
 * screen, and call idle after an action so the work it queued has run.
 */
package com.ixsania.sleep.social;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the social screens' tests: other users' doings straight on the local server, and screen reading. */
final class Social {

	private Social() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A night of this user (hours) uploaded from Chengdu. */
	static void night(String id, String date, String hours, String occupation) {
		// The yyyy-MM-dd date loses its dashes, so the server gets yyyyMMdd; hours is sent exactly
		// as given.
		AppTest.post("upload_user_data", "my_int_id", id, "date_of_data", date.replace("-", ""), "sleep_duration", hours,
				"user_location_x", "104.07", "user_location_y", "30.55", "my_int_occupation", occupation);
	}

	/** The date the ranking shows, yyyy-MM-dd. */
	static String rankDate() {
		try {
			// Today's record date is mapped to the date the ranking shows; any checked exception
			// fails the test as an AssertionError.
			return DataUtils.getRankDate(app(), DataUtils.getRecordDate(new Date()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A finished night on this phone (record state 4), not yet uploaded. */
	static void localNight(String date, int minutes) {
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("sleeplength", String.valueOf(minutes));
		cv.put("record_state", "4");
		// SQLiteDatabase.insert returns -1 instead of throwing when the row can't be written, and
		// that result is ignored here.
		MyDatabaseHelper.getInstance(app()).getWritableDatabase().insert("day", null, cv);
	}

	/** The app from its start, on the Ranking tab. */
	static MainActivity openRanking() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_ranking).performClick();
		// Runs what the tab click queued, so the ranking screen is built before the caller reads
		// it.
		shadowOf(main.getMainLooper()).idle();
		return main;
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static ListView list(View root, int id) {
		ListView list = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
		// Makes the list lay out and create its row views, which rows, clickRow and pullUp rely
		// on.
		shadowOf(list).populateItems();
		return list;
	}

	/** The list's rows, without the pull-to-refresh header and footers. */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void pullUp(View pull) {
		long t = SystemClock.uptimeMillis();
		// Gesture trace for a 500 px tall view: down at y 490, then ten moves that climb 40 px
		// each to reach 90, then the lift there after 200 ms, a 400 px upward drag from near the
		// bottom.
		int x = 50, y = pull.getHeight() - 10; // the list is laid out 100 wide by list()
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** Clicks the list row of this user (the list's first row is the pull-to-refresh header). */
	static void clickRow(ListView list, String nickname) {
		// Adapter positions count the header, so i is passed to performItemClick as it is, with no
		// row view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof FriendsNearbyInfo && nickname.equals(((FriendsNearbyInfo) item).nickname)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row of " + nickname);
	}

	/** All texts shown under a view. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Visibility is checked only on TextViews, so text inside a hidden ViewGroup is still
		// collected.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent nextStarted() {
		// Each call removes the intent it returns, so a second call gives the next one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String started() {
		Intent i = nextStarted();
		// Drops everything up to the last dot, so ".ui.FooActivity" gives "FooActivity".
		return i == null ? null : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}
}

/*
 * Tests the ranking screen against the test server. It covers the friends tab after the local
 * night is uploaded, the offline and server-fault states, the occupation tab with its share
 * button, and the nearby tab with its paging. Each test sets up server data and the local night
 * first and only then opens the screen, since the uploads and queries start when it opens. Rows
 * are read by their texts. The order of register calls picks the logged-in user, whose night is
 * uploaded and marked.
 */
package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class RankingTest extends AppTest {

	@Test
	public void rankingUploadsTheNightThenShowsTodaysFriendsRanking() {
		String me = register("rank_me", "RankMe");
		String day = rankDate();
		// 450 minutes of local sleep appear in the rows as 7 hours and 30 minutes.
		localNight(day, 450);
		View root = openRanking().getWindow().getDecorView();
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).containsAll(Arrays.asList("RankMe( 自己 )", "7", "30")));
		// Once the screen has sent the day's row, the row must have isupload "1".
		Cursor c = MyDatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery("select isupload from day where date = ?",
				new String[] { day });
		assertTrue(c.moveToFirst());
		assertEquals("1", c.getString(0));

		// a friend on another phone reads that night in the friends ranking
		befriend(register("rank_friend", "RankFriend"), me);
		View other = openRanking().getWindow().getDecorView();
		waitFor(() -> texts(list(other, R.id.lv_friends_ranking)).containsAll(Arrays.asList("RankMe", "7", "30")));
	}

	@Test
	public void noNetworkAndServerFaultDisableTheTabs() {
		register("rank_fault", "Fault");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the active network so it can be restored after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		View root = openRanking().getWindow().getDecorView();
		assertEquals(app().getString(R.string.no_net), ((TextView) root.findViewById(R.id.nonet_text)).getText().toString());
		assertFalse(root.findViewById(R.id.layout_friends).isClickable());

		// online again, but the server refuses the upload (it knows no such user)
		shadowOf(cm).setActiveNetworkInfo(online);
		PreManager.instance().saveUserId(app(), "1");
		// Gives the screen a night to upload, so that the server has something to refuse.
		localNight(rankDate(), 400);
		View root2 = openRanking().getWindow().getDecorView();
		waitFor(() -> "上传数据失败".equals(toast()));
		assertEquals(app().getString(R.string.server_fault), ((TextView) root2.findViewById(R.id.nonet_text)).getText().toString());
		assertEquals(View.VISIBLE, root2.findViewById(R.id.nonet_layout).getVisibility());
		assertFalse(root2.findViewById(R.id.layout_occupation).isClickable());
	}

	@Test
	public void occupationTabComparesMyNightWithMyOccupationAndSharesIt() {
		String day = rankDate();
		String later = "2099-01-01"; // a later day of the same occupation must not be used
		night(signup("rank_o1", "O1", "200000003"), day, "7.4", "200000003");
		night(signup("rank_o2", "O2", "200000003"), day, "7.6", "200000003"); // my 7.5 h is not 8
		night(signup("rank_o3", "O3", "200000003"), later, "3", "200000003");
		register("rank_occ", "OccMe");
		PreManager.instance().saveUserProfession(app(), 200000003);
		localNight(day, 450);
		mountStorage();
		View root = openRanking().getWindow().getDecorView();
		root.findViewById(R.id.layout_occupation).performClick();
		idle();
		// Three nights count: O1 at 7.4, O2 at 7.6 and mine at 7.5, with O3's later day left out.
		// That ranks me 2 of 3 and makes the average (7.4+7.6+7.5)/3 = 7.5, shown as 7 and 30.
		waitFor(() -> "3".equals(((TextView) root.findViewById(R.id.tv_total_number)).getText().toString()));
		assertEquals("2", ((TextView) root.findViewById(R.id.tv_rank_number)).getText().toString());
		assertEquals("7", ((TextView) root.findViewById(R.id.occupation_average_length_hour)).getText().toString());
		assertEquals("30", ((TextView) root.findViewById(R.id.occupation_average_length_minute)).getText().toString());
		assertEquals("OccMe", ((TextView) root.findViewById(R.id.tv_nickname)).getText().toString());

		assertEquals(View.VISIBLE, root.findViewById(R.id.ib_share).getVisibility());
		root.findViewById(R.id.ib_share).performClick();
		waitFor(() -> "ShareActivity".equals(started()));
		// The share tap writes the screenshot to the card before starting the share screen;
		// ShareTest reads the same file.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/shoot.png").length() > 0);
	}

	@Test
	public void nearbyTabListsUsersNearTheStoredPlace() {
		String day = rankDate();
		String near = signup("rank_near", "Neighbour", "200000001");
		night(near, day, "8", "200000001");
		View root = openRanking().getWindow().getDecorView(); // logged out
		waitFor(() -> texts(list(root, R.id.lv_nearby_ranking)).contains("Neighbour"));
		// Tapping a row while logged out leads to login instead of that user's page.
		clickRow(list(root, R.id.lv_nearby_ranking), "Neighbour");
		assertEquals("LoginActivity", started());

		register("rank_nearme", "NearMe");
		View root2 = openRanking().getWindow().getDecorView();
		waitFor(() -> texts(list(root2, R.id.lv_nearby_ranking)).contains("Neighbour"));
		ListView nearby = list(root2, R.id.lv_nearby_ranking);
		View row = nearby.getAdapter().getView(1, null, nearby); // the first user's row, under the header
		// Measuring the row 480 px wide and laying it out gives its views real sizes, so a name
		// squeezed out by the rank would have zero width.
		row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		assertTrue(row.findViewById(R.id.tv_username).getWidth() > 0); // the name shows beside the rank
		clickRow(nearby, "Neighbour");
		assertEquals(near, nextStarted().getStringExtra("target_int_id"));
	}

	@Test
	public void nearbyAsksAFailedPageAgainAndEmptiesOnADayWithoutNights() {
		// The server takes the date without dashes.
		String day = rankDate().replace("-", "");
		for (int i = 0; i < 11; i++) { // eleven sleepers far from anyone else: two pages
			post("upload_user_data", "my_int_id", signup("rank_far" + i, "Far" + i, "200000001"), "date_of_data", day,
					"sleep_duration", "8", "user_location_x", "-60", "user_location_y", "-30", "my_int_occupation", "200000001");
		}
		// Storing the same place as theirs makes these eleven the nearest, so page 1 holds ten and
		// page 2 holds one.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("user_location_x", "-60")
				.putString("user_location_y", "-30").commit();
		View root = openRanking().getWindow().getDecorView();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the list's own first refresh, 100 ms on
		waitFor(() -> rows(list(root, R.id.lv_nearby_ranking)) == 10);
		answered(); // the page-1 answers still on their way (each date broadcast asks too) are in before the pull-up
		// This pull-up fails with the server down. The loop keeps pulling until the eleventh row
		// comes, so a failed page must be asked for again, not skipped.
		withServerDown(() -> pullUp(root.findViewById(R.id.lv_nearby_ranking)));
		waitFor(() -> {
			pullUp(root.findViewById(R.id.lv_nearby_ranking)); // the failed page 2 comes on a later pull
			return rows(list(root, R.id.lv_nearby_ranking)) == 11;
		});
		// A date broadcast for a day with no nights must empty the list.
		app().sendBroadcast(new Intent("com.action.date.GET_SLEEP_DATA").putExtra("date_of_date", "20000101"));
		waitFor(() -> rows(list(root, R.id.lv_nearby_ranking)) == 0); // no stale row left to tap
	}
}

/*
 * Uploads two one-colour photos for a new user and opens PictureWallPagerActivity with their URLs
 * and index 1 in the extra. It then checks that the pager holds both photos, opens on the second,
 * loads it from the server and finishes on a tap.
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.samplewww.HostJsScope;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PictureWallPagerTest extends AppTest {

	@Test
	public void showsThePhotoTappedAndClosesOnATap() throws Exception {
		String id = register("wall_ann", "Ann");
		HostJsScope.PictureSelectInfo info = new HostJsScope.PictureSelectInfo();
		for (int color : new int[] { Color.RED, Color.GREEN }) {
			File file = File.createTempFile("wall", ".png");
			UpdateUserMessageTest.writeImage(file, color);
			// The colour value in the key gives each photo its own file name and URL.
			String key = "user/photo/" + id + "/" + id + "_" + color + ".jpg";
			UpdateUserMessageTest.upload(id, key, file);
			info.urls.add(server.url() + "/files/" + key);
		}
		// Index 1 asks for the second photo, the green one.
		info.index = 1;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureWallPagerActivity.class);
		intent.putExtra("picture_wall_info", info); // as HomePageActivity sends it
		Activity a = Robolectric.buildActivity(PictureWallPagerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The pager's last child is taken as the page on show.
		ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
		waitFor(() -> page.getDrawable() != null); // the photo, loaded from the server
		page.performClick();
		assertTrue(a.isFinishing());
	}
}

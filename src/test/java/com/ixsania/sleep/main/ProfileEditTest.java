/*
 * Opens the gender, birth-year and occupation screens in update mode, each with the extra that
 * selects it, and makes one change on each. Every edit must confirm the same way. The combined
 * result must then appear on the user's home page on the server.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.RulerView;
import com.ixsania.sleep.activity.BirthInfoActivity;
import com.ixsania.sleep.activity.GenderInfoActivity;
import com.ixsania.sleep.activity.ProfessionActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Gender, birth year and occupation changed from the profile (UpdateUserMessageActivity's intents). */
public class ProfileEditTest extends AppTest {

	@Test
	public void eachEditIsConfirmedAndReachesTheServer() {
		String id = register("pe_" + System.nanoTime() % 100000, "Pat");

		GenderInfoActivity gender = Robolectric.buildActivity(GenderInfoActivity.class,
				new Intent().putExtra("isUpdateGender", true)).setup().get();
		gender.findViewById(R.id.iv_male).performClick();
		gender.findViewById(R.id.btn_next).performClick();
		confirmed(gender);

		BirthInfoActivity birth = Robolectric.buildActivity(BirthInfoActivity.class,
				new Intent().putExtra("gender_update", "01")).setup().get();
		// Dragging two steps left raises the year from 1990 to 1992.
		FirstStartTest.drag((RulerView) birth.findViewById(R.id.ruler), -2); // 1992
		birth.findViewById(R.id.btn_next).performClick();
		confirmed(birth);

		ProfessionActivity profession = Robolectric.buildActivity(ProfessionActivity.class,
				new Intent().putExtra("isUpdateOccupation", true)).setup().get();
		// Idled so the grid lays out its children before the first one is tapped.
		ShadowLooper.idleMainLooper();
		((GridView) profession.findViewById(R.id.gv_profession)).getChildAt(0)
				.findViewById(R.id.gv_item_icon).performClick(); // IT
		confirmed(profession);

		// The age shown is the current year minus the birth year 1992.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1992;
		waitFor(() -> homePage(id)
				.contains("性别：男　年龄：" + age + "　职业：IT"));
	}

	private static void confirmed(Activity edit) {
		// Lets the short submitting wait pass before checking that the screen has closed.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the short "正在提交"
		assertTrue(edit.isFinishing());
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.xiangcheng.user.USER_MESSAGE_CHANGE".equals(sent.getAction())));
		// Cleared so the next edit's check cannot pass on this edit's toast.
		ShadowToast.reset();
	}
}

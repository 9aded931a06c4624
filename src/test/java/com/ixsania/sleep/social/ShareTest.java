/*
 * Tests the share screen, which reads the screenshot at DCIM/shoot.png on the card and sends it to
 * Weibo, QQ and WeChat Moments. The requests and params handed to those SDKs are read back from
 * their static lists. Each check records a list's size before the tap and reads the entry at that
 * index, so entries left by earlier tests are skipped. The close button checks the card state
 * before the screen finishes.
 */
package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.ShareActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class ShareTest extends AppTest {

	/** The screenshot the share screen reads, on a mounted card. */
	private static File screenshot() throws Exception {
		// The card must be mounted first, because the path lies under its directory.
		mountStorage();
		File shot = new File(Environment.getExternalStorageDirectory(), "DCIM/shoot.png");
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A blank 200 by 300 PNG is enough; the tests check only that an image is shown and
			// sent.
			Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return shot;
	}

	@Test
	public void screenshotGoesToWeiboQqAndWechatMoments() throws Exception {
		File shot = screenshot();
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
		ShareActivity share = controller.get();
		assertNotNull(((ImageView) share.findViewById(R.id.iv_share_pic)).getDrawable());

		int weibo = WeiboShareSDK.sentRequests.size();
		share.findViewById(R.id.btn_weiboshare).performClick();
		waitFor(() -> WeiboShareSDK.sentRequests.size() > weibo);
		SendMultiMessageToWeiboRequest sent = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(weibo);
		assertEquals("微博分享信息", sent.multiMessage.textObject.text);
		assertEquals("http://www.sleepapp.example", sent.multiMessage.mediaObject.actionUrl);
		controller.newIntent(nextStarted()); // Weibo answers the share
		assertEquals("分享成功", toast());

		share.findViewById(R.id.btn_qqshare).performClick();
		waitFor(() -> "分享完成".equals(toast()));
		Bundle qq = Tencent.sharedParams.get(Tencent.sharedParams.size() - 1);
		// QQ gets the screenshot by its absolute path. WeChat, below, gets the image bytes inline.
		assertEquals(5, qq.getInt("req_type"));
		assertEquals(shot.getAbsolutePath(), qq.getString("imageLocalUrl"));

		int wx = WXAPIFactory.sentRequests.size();
		share.findViewById(R.id.btn_wechatshare).performClick();
		waitFor(() -> WXAPIFactory.sentRequests.size() > wx);
		SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(wx);
		// The WeChat request targets the timeline scene and carries a non-empty image.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertTrue(((WXImageObject) moments.message.mediaObject).imageData.length > 0);
		waitFor(() -> "微信返回信息：分享成功".equals(toast())); // WeChat answers the share

		// With the card removed, close shows the SDK error and the screen stays open. Once the
		// card is mounted again, close finishes the screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		share.findViewById(R.id.btn_close).performClick();
		assertEquals(app().getString(R.string.sdk_error), toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share.findViewById(R.id.btn_close).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void weiboTappedTwiceSharesOnce() throws Exception {
		screenshot();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		int weibo = WeiboShareSDK.sentRequests.size();
		share.findViewById(R.id.btn_weiboshare).performClick();
		share.findViewById(R.id.btn_weiboshare).performClick();
		waitFor(() -> WeiboShareSDK.sentRequests.size() > weibo);
		Thread.sleep(500); // the parts of the second tap
		idle();
		// Two quick taps must send exactly one request.
		assertEquals(weibo + 1, WeiboShareSDK.sentRequests.size());
	}

	@Test
	public void aWechatAnswerAtStartIsToldOnceAndNoScreenshotFailsTheShare() {
		mountStorage();
		// With no screenshot on the card, the WeChat share fails with a toast.
		new File(Environment.getExternalStorageDirectory(), "DCIM/shoot.png").delete();
		Bundle answer = new Bundle();
		// A SendAuth response in the start intent is toasted once as WeChat's answer when the
		// screen opens.
		new SendAuth.Resp().toBundle(answer);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent(app(), ShareActivity.class).putExtras(answer)).setup().get();
		assertEquals("微信返回信息：分享成功", toast());
		share.findViewById(R.id.btn_wechatshare).performClick();
		waitFor(() -> "请求分享图片失败".equals(toast()));
	}
}

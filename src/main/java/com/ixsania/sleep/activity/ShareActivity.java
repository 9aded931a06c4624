/*
 * Shares a screenshot read from external storage to Weibo, QQ or WeChat, started either by the
 * on-screen buttons or by a nested class whose method takes the same request from web page script
 * as JSON. onCreate sets up the three SDK clients and decodes the image into the shared bitmap
 * field, which every share path later reads. Weibo and WeChat payloads are built on worker threads
 * that compress the bitmap through getBitmapBytes and post the finished parts to mHandler, so the
 * SDK requests themselves are sent on the main thread. SDK results come back through the listener
 * callbacks, onActivityResult and onNewIntent, and end as toasts.
 */
package com.ixsania.sleep.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ixsania.sleep.R;
import com.ixsania.sleep.model.ShareObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements IUiListener,
		IWeiboHandler.Response, IWXAPIEventHandler {
	/**
	 * App id used both when creating the WeChat client and when registering it in regToWx.
	 */
	private static final String WXAPP_ID = "WX_APP_ID_PLACEHOLDER";
	/**
	 * WeChat client, set by initWXShare during onCreate and used by the handler to send the
	 * timeline request.
	 */
	private IWXAPI api;
	// 分享类型
	private int shareType = 5;
	private Tencent mTencent;
	private IWeiboShareAPI mWeiboShareAPI = null;
	private ImageView iv_share_pic;
	/**
	 * Weibo message being assembled: a share start creates it, the handler fills in the image and
	 * webpage parts and sets it back to null once the request is sent.
	 */
	private WeiboMultiMessage weiboMultiMessage;
	private ShareObject shareObject;
	/**
	 * Cached JPEG bytes from the first getBitmapBytes call; every later call returns these
	 * whatever bitmap it is passed, until onDestroy clears them.
	 */
	private byte[] bitmapByte;
	/**
	 * Screenshot decoded in onCreate; it stays null if the file is missing or cannot be decoded,
	 * and the worker threads then fail and post ASK_ERROR.
	 */
	private Bitmap bitmap;
	private Bitmap share_bp;
	/**
	 * WeChat message passed from getWXWebpage's thread to the handler, which clears it after
	 * sending.
	 */
	private WXMediaMessage mediamsg;
	/**
	 * Its value 5 stays apart from the ASK codes 0 to 3, so the handler's switch can tell every
	 * code apart.
	 */
	private final int SHARE_ERROR = 5;
	/**
	 * Codes the worker threads post to mHandler: failure, finished Weibo image part, finished
	 * Weibo webpage part and finished WeChat message.
	 */
	private static final int ASK_ERROR = 0;
	private static final int ASK_IMG = 1;
	private static final int ASK_PAGE = 2;
	private static final int ASK_WXPAGE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initView();
		initQQShare();
		initWBShare(savedInstanceState);
		initWXShare();
		// Without mounted external storage the screenshot cannot be read, so only a toast is shown
		// and bitmap stays null.
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			Toast.makeText(this, R.string.sdk_error, Toast.LENGTH_SHORT).show();
		} else {
			// 读取本地SD卡中的图片
			String pathName = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/DCIM/shoot.png";
			File file = new File(pathName);
			InputStream is;
			try {
				is = new FileInputStream(file);
				// RGB_565 stores two bytes per pixel instead of four, so a 1080x1920 screenshot
				// takes about 4 MB of pixels rather than about 8 MB.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// 处理自动回收
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				// decodeStream returns null for data it cannot decode, which leaves the image view
				// empty and bitmap null.
				bitmap = BitmapFactory.decodeStream(is, null, opt);
				iv_share_pic.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		System.out.println("oncreazte***********************");
	}

	private void initView() {
		// Each button is routed to onClick below, which dispatches on the view id.
		findViewById(R.id.btn_weiboshare).setOnClickListener(this);
		findViewById(R.id.btn_qqshare).setOnClickListener(this);
		findViewById(R.id.btn_wechatshare).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
		iv_share_pic = (ImageView) findViewById(R.id.iv_share_pic);
	}

	/**
	 * onClick calls this before each share, because the share methods read platform and message
	 * from the shareObject field.
	 */
	private void initShareObject(String plat, String msg) {
		shareObject = new ShareObject(plat, msg);
	}

	private void regToWx() {
		// The third argument turns on signature checking of the installed WeChat client.
		api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
		api.registerApp(WXAPP_ID);
	}

	/** QQ分享 **/
	private void initQQShare() {
		// Results of QQ shares arrive in onComplete, onCancel and onError once onActivityResult
		// forwards them.
		mTencent = Tencent
				.createInstance("QQ_APP_ID_PLACEHOLDER", getApplicationContext());
	}

	/** 微博分享 **/
	private void initWBShare(Bundle savedInstanceState) {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "WEIBO_APP_KEY_PLACEHOLDER");
		mWeiboShareAPI.registerApp();
		// Only a recreated activity checks its launching intent for a Weibo result; a result sent
		// to a running instance arrives through onNewIntent instead.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}
	}

	/** 微信分享 **/
	private void initWXShare() {
		regToWx();
		// Hands any WeChat request or response carried by the launching intent to onReq or onResp.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onCancel() {
		// onCancel, onComplete and onError are the QQ listener callbacks and only show a toast.
		mToastManager.show("分享取消");
	}

	@Override
	public void onComplete(Object response) {
		mToastManager.show("分享完成");
	}

	@Override
	public void onError(UiError error) {
		mToastManager.show("分享出错");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwarding the result lets the QQ SDK turn it into a call to one of the listener methods
		// above.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes other than 0, 1 and 2 show no toast.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this,
					"分享失败: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The Weibo client returns to this running activity with a new intent; getIntent() would
		// still give the old one, so the new intent is handed on directly.
		super.onNewIntent(intent);
		// 接收微博客户端返回的数据
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	/*
	 * 用于建立文本消息对象 
	 */
	private TextObject getTextObj(ShareObject sh) {
		TextObject textObject = new TextObject();
		textObject.text = sh.getMesseage();
		return textObject;
	}
	
	/**
	 * Compresses on a new thread and posts the image part to mHandler, where it is joined with the
	 * webpage part on the main thread.
	 */
	private void getImageObject(final ShareObject sh) {
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				ImageObject imageObject = new ImageObject();
				try {
					// Decoding the compressed bytes means the image given to the Weibo SDK carries
					// the reduced JPEG quality, not the full screenshot.
					byte[] data = getBitmapBytes(bitmap, true);
					Bitmap imageBitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
					imageObject.setImageObject(imageBitmap);
					imageBitmap.recycle();
					
					msg.what = ASK_IMG;
					msg.obj = imageObject;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = ASK_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onReq(BaseReq req) {
		// Request types other than 3 and 4 are ignored.
		switch (req.getType()) {
		case 3:
			mToastManager.show("正在请求微信服务...");
			System.out.println("*****************正在请求微信服务...");
			break;
		case 4:
			mToastManager.show("微信返回信息...");
			System.out.println("*****************微信返回信息");
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println("*****************微信返回信息的发送到发送到费");

		String result = "微信返回信息：";
		// Any other error code shows the fixed text DEFAULT after the prefix.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result += "分享成功";
			System.out.println("*****************微信返回信息分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result += "分享取消";
			System.out.println("*****************微信返回信息分享取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result += "分享权限不足";
			System.out.println("*****************微信返回信息分享权限不足");
			break;
		default:
			result += "DEFAULT";
			break;
		}
		mToastManager.show(result);
	}

	/**
	 * Builds a WeChat image message from the compressed screenshot on a new thread, with the share
	 * text as both title and description, and posts it as ASK_WXPAGE.
	 */
	private void getWXWebpage(final ShareObject sh) {
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				try {
				WXImageObject image=new WXImageObject();
				// Uses the same cached bytes as the Weibo paths, so once one share has compressed
				// the image, later shares skip the work.
				image.imageData=getBitmapBytes(bitmap, true);
				mediamsg = new WXMediaMessage();
				mediamsg.title = sh.getMesseage();
				mediamsg.mediaObject = image;
				mediamsg.description = sh.getMesseage();

					msg.what = ASK_WXPAGE;
					msg.obj = mediamsg;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = ASK_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private byte[] getImageData(ShareObject sh) throws IOException {
		String imgurl = "http://www.mscto.com/uploads/allimg/110929/05202MO4-13.jpg";
		byte[] data = new byte[1024];
		URL url = new URL(imgurl);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream in = conn.getInputStream();
		int len = -1;
		// Reads the response in 1024-byte chunks until read returns -1; because getBitmapBytes
		// returns the cache once it is filled, the downloaded image only counts if nothing was
		// cached yet.
		while ((len = in.read(data)) != -1) {
			bos.write(data, 0, len);
		}
		byte[] result = bos.toByteArray();
		Bitmap downloaded = BitmapFactory.decodeByteArray(result, 0, result.length);
		return getBitmapBytes(downloaded, true);

	}

	/**
	 * get the bytes of the bitmap that will been save
	 */
	private byte[] getBitmapBytes(Bitmap bmp, boolean forceGc) {
		// A non-empty cache wins over the bmp argument, so the first bitmap compressed is the one
		// every share sends.
		if (bitmapByte != null && bitmapByte.length > 0) {
			return bitmapByte;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int options = 100;//不压缩
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
			// Size in whole kilobytes rounded down, so 30.9 KB counts as 30 and skips the extra
			// passes.
			int count=baos.toByteArray().length / 1024;//当前图片的大小
			System.out.println("压缩原始图片大小为（kb）："+count );
			if (count> 30) {
				//对于大小超过30KB的图片，按30KB与当前大小的比例降低质量进行压缩
				int quality=30*100/count;
				System.out.println("压缩比例为："+ quality);
				baos.reset();//清空baos
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);	
				System.out.println("压缩之后大小："+ baos.toByteArray().length);
				//一次压缩之后若达到最低要求标准，直接写入到图片
				//若超过30KB，则再次进行压缩
				ByteArrayInputStream compressedStream = new ByteArrayInputStream(
						baos.toByteArray());
				// The reduced JPEG is decoded and encoded again at quality 100, and that new
				// encoding, not the reduced one, is what gets checked and kept.
				Bitmap compressed = BitmapFactory.decodeStream(compressedStream);
				baos.reset();
				compressed.compress(Bitmap.CompressFormat.JPEG, options, baos);
				// A result still over 30 KB is encoded once more at quality 1 and kept whatever
				// its size.
				if(baos.toByteArray().length / 1024>30){
					//再次压缩之后依然大于30KB				
					int newCount=baos.toByteArray().length / 1024;
					System.out.println("压缩原始图片大小为（kb）："+ newCount);
					int newQuality=30*100/newCount;
					System.out.println("压缩比例为："+ newQuality);
					baos.reset();
					compressed.compress(Bitmap.CompressFormat.JPEG, 1, baos);
					System.out.println("压缩之后大小："+ baos.toByteArray().length);
				}

			}
			if (forceGc) {
				// System.gc is only a request; the runtime may ignore it.
				System.gc();
			}
			// Stored before returning so each later call, from any thread, skips compression.
			bitmapByte = baos.toByteArray();
			return bitmapByte;
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main looper and messages from worker threads are handled there one at a time.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASK_ERROR:
				mToastManager.show("请求分享图片失败");
				break;
			case ASK_IMG:
				// Image and webpage parts come from two separate threads in either order.
				// Whichever message arrives second finds the other part set and sends the request.
				// A part of a share that has already been sent is dropped.
				if (weiboMultiMessage == null)
					break;
				weiboMultiMessage.imageObject = (ImageObject) msg.obj;
				// 图片与网页对象都准备好后才发送
				synchronized (weiboMultiMessage) {
					if (weiboMultiMessage.mediaObject != null) {
						SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
						// The current time in milliseconds serves as the transaction tag of the
						// request.
						request.transaction = String.valueOf(System
								.currentTimeMillis());
						request.multiMessage = weiboMultiMessage;
						mWeiboShareAPI.sendRequest(request);
						// Once cleared, a later ASK_IMG or ASK_PAGE is dropped. A new share must
						// build a fresh WeiboMultiMessage first.
						weiboMultiMessage = null;
					}

				}
				break;
			case ASK_PAGE:
				if (weiboMultiMessage == null)
					break;
				weiboMultiMessage.mediaObject = (WebpageObject) msg.obj;
				synchronized (weiboMultiMessage) {
					if (weiboMultiMessage.imageObject != null) {
						SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
						request.transaction = String.valueOf(System
								.currentTimeMillis());
						request.multiMessage = weiboMultiMessage;
						mWeiboShareAPI.sendRequest(request);
						weiboMultiMessage = null;
					}
				}
				break;
			case ASK_WXPAGE:
				// Unlike the Weibo cases, a WeChat message is sent as soon as it arrives, always
				// to the timeline scene.
				mediamsg = (WXMediaMessage) msg.obj;
				synchronized (mediamsg) {
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = mediamsg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req);
					System.out.println("*****************开始微信分享");
					mediamsg = null;
				}
				break;
			case SHARE_ERROR:
				Toast.makeText(getApplicationContext(), "图片过大，分享失败",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Builds the Weibo webpage part on a new thread: thumbnail from the same cached bytes, a fixed
	 * link, the share text as title and description, and a fresh GUID as identifier.
	 */
	private void getWebpageObj(final ShareObject sh) {
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				WebpageObject mediaObject = new WebpageObject();
				try {
					// 设置缩略图。 注意：最终压缩过的缩略图大小不得超过 32kb
					byte[] data = getBitmapBytes(bitmap, true);
					mediaObject.thumbData = data;
					mediaObject.actionUrl = "http://www.sleepapp.example";
					mediaObject.title = sh.getMesseage();
					mediaObject.description = sh.getMesseage();
					mediaObject.identify = Utility.generateGUID();
					msg.what = ASK_PAGE;
					msg.obj = mediaObject;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = ASK_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the cached bytes and recycling the bitmap frees the image memory once the
		// activity ends.
		if (this.bitmapByte != null) {
			this.bitmapByte = null;
		}
		if (this.bitmap != null) {
			this.bitmap.recycle();
			System.gc();
		}
	}

	private void doWeiboShare() {
		// A client that supports the API must report at least 10351 for a multi-part message;
		// without such a client the message is still built on any platform level above FROYO.
		boolean check = mWeiboShareAPI.isWeiboAppSupportAPI();
		// 判断微博客户端是否支持 api 进行分享
		if (check) {
			int support = mWeiboShareAPI.getWeiboAppSupportAPI();
			if (support >= 10351) {
				// The message must exist before the threads start, since the handler drops parts
				// while weiboMultiMessage is null.
				weiboMultiMessage = new WeiboMultiMessage();
				weiboMultiMessage.textObject = getTextObj(shareObject);
				getImageObject(shareObject);
				getWebpageObj(shareObject);
			} else {
				mToastManager.show("您的sdk版本过低，不支持分享多媒体信息。");
			}
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				weiboMultiMessage = new WeiboMultiMessage();
				weiboMultiMessage.textObject = getTextObj(shareObject);
				getImageObject(shareObject);
				getWebpageObj(shareObject);
			} else {
				mToastManager.show("您的sdk版本过低，不支持分享多媒体信息。");
			}
		}

	}

	private void doQQShare() {
		Bundle params = new Bundle();
		// shareType is sent as the QQ request type, and the local image path is the same file
		// onCreate reads.
		params.putInt("req_type", shareType);
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			Toast.makeText(this, R.string.sdk_error, Toast.LENGTH_SHORT).show();
		} else {
			params.putString(
					"imageLocalUrl",
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/DCIM/shoot.png");
			params.putInt("cflag", 1);
			mTencent.shareToQQ(this, params, this);
		}
	}

	private void doWeixinShare() {
		getWXWebpage(shareObject);
	}

	@Override
	public void onClick(View v) {
		// The storage check comes before the switch, so while storage is unmounted every button,
		// close included, only shows the toast.
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))){
			Toast.makeText(this, R.string.sdk_error, Toast.LENGTH_SHORT).show();
		} else {
			switch (v.getId()) {
			case R.id.btn_close:
				finish();
				System.out.println("退出分享");
				break;
			case R.id.btn_weiboshare:
				// Each share button builds a fresh shareObject first, because doWeiboShare,
				// doQQShare and doWeixinShare read it from the field.
				System.gc();
				initShareObject("weibo", "微博分享信息");
				System.out.println("微博分享信息");
				doWeiboShare();
				break;
			case R.id.btn_qqshare:
				System.gc();
				initShareObject("qq", "qq分享信息");
				System.out.println("qq分享信息");
				doQQShare();
				break;
			case R.id.btn_wechatshare:
				System.gc();
				initShareObject("weixin", "微信分享信息");
				System.out.println("weixin分享信息");
				doWeixinShare();
				break;
			}
		}
	}

	/**
	 * clickOnAndroid takes a JSON string, builds a local ShareObject from it and shares to QZone,
	 * Weibo or WeChat by its platform; the local object hides the field, so the button paths keep
	 * their own. A WebView calls methods marked JavascriptInterface on its own background thread,
	 * not the main thread.
	 */
	public class WebAskAndroidObject {
		@JavascriptInterface
		public void clickOnAndroid(String result) {
			System.out.println("*****************JS Result: " + result);

			try {
				JSONObject json = new JSONObject(result);
				ShareObject shareObject = new ShareObject(json);
				// The QQ branch sends a QZone share with the message as title and summary and one
				// fixed image link in the list.
				if ("qq".equals(shareObject.getPlatform())) {
					Bundle params = new Bundle();
					params.putInt("req_type", shareType);
					params.putString("title",
							shareObject.getMesseage());// 标题
					params.putString("summary",
							shareObject.getMesseage());// 摘要
					params.putString("targetUrl",
							"http://www.sharetarget.example");// 内容地址
					// 图片地址
					String imageUrl = "http://www.mscto.com/uploads/allimg/110929/05202MO4-13.jpg";

					ArrayList<String> imageUrls = new ArrayList<String>();
					imageUrls.add(imageUrl);

					params.putStringArrayList("imageUrl",
							imageUrls);
					mTencent.shareToQzone(ShareActivity.this, params,
							ShareActivity.this);
				}
				// The platform checks are separate ifs, but a platform value can match only one of
				// them.
				if ("weibo".equals(shareObject.getPlatform())) {
					// 判断微博客户端是否支持 api 进行分享
					boolean check = mWeiboShareAPI.isWeiboAppSupportAPI();
					if (check) {
						int support = mWeiboShareAPI.getWeiboAppSupportAPI();
						if (support >= 10351) {
							weiboMultiMessage = new WeiboMultiMessage();
							weiboMultiMessage.textObject = getTextObj(shareObject);
							getImageObject(shareObject);
							getWebpageObj(shareObject);
						} else {
							mToastManager.show("您的sdk版本过低，不支持分享多媒体信息。");
						}
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
							weiboMultiMessage = new WeiboMultiMessage();
							weiboMultiMessage.textObject = getTextObj(shareObject);
							getImageObject(shareObject);
							getWebpageObj(shareObject);
						} else {
							mToastManager.show("您的sdk版本过低，不支持分享多媒体信息。");
						}
					}
				}
				if ("weixin".equals(shareObject.getPlatform())) {
					getWXWebpage(shareObject);
				}
			} catch (JSONException e) {
				mToastManager.show("接收web参数有误");
				e.printStackTrace();
			}
		}
	}
}

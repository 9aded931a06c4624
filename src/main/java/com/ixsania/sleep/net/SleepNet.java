/*
 * Sends the app's requests to its own server and to the WeChat, Weibo and QQ web APIs, and returns
 * each raw response body as a string for JsonHelper or other callers to parse. Every endpoint
 * method builds either a form body for post() or a query URL for get(). Both helpers share one
 * static commons-httpclient HttpClient, backed by a multi-threaded connection pool that the
 * singleton's constructor creates. Both apply timeouts before sending, follow a single redirect
 * themselves by issuing a GET to the Location header, decode the body as UTF-8, and release each
 * method's connection in finally. Any failure during the exchange is rethrown as an IOException
 * wrapping its cause.
 */
package com.ixsania.sleep.net;

import com.ixsania.sleep.Constant;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.http.client.ClientProtocolException;

public class SleepNet {

	private static SleepNet instance;

	private Context context;

	/**
	 * Static, so one connection pool is shared by the singleton and by both request helpers; the
	 * constructor sets it.
	 */
	private static HttpClient httpclient = null;
	private static HttpConnectionManagerParams connectionManagerParams = null;
	protected String GET_WX_ACCESSTOKEN_URL = Constant.weixinUrl() + "/sns/oauth2/access_token";
	
	/**
	 * Used only in post() when it follows a redirect. The first value is the wait for a free
	 * pooled connection and the second is the socket read timeout, both in milliseconds.
	 */
	private final static int TIMEOUT_CONNECTION = 8000;
	private final static int TIMEOUT_SO = 6000;

	// Requests from several threads at once (a sign-in's setting upload beside a screen's) each get
	// a connection of their own.
	private SleepNet() {
		httpclient = new HttpClient(new MultiThreadedHttpConnectionManager());
	}

	public static synchronized SleepNet instance() {
		if (instance == null) {
			instance = new SleepNet();
		}
		return instance;
	}

	/**
	 * Covers 301, 302, 303 and 307. Other 3xx codes, such as 304, are treated as ordinary
	 * responses, and their body is returned.
	 */
	private static boolean isRedirect(int statusCode) {
		return (statusCode == HttpStatus.SC_MOVED_PERMANENTLY)
				|| (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				|| (statusCode == HttpStatus.SC_SEE_OTHER)
				|| (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT);
	}
	
	/**
	 * Runs before every request and resets the pool-level connect and read timeouts to 30000 ms,
	 * whatever an earlier call left there.
	 */
	private static void setTimeouts(){
		if (httpclient != null) {
			connectionManagerParams = httpclient.getHttpConnectionManager().getParams();
			connectionManagerParams.setConnectionTimeout(30000);
			connectionManagerParams.setSoTimeout(30000);
		}
	}

	/**
	 * HTTP POST请求
	 */
	public String post(String url, NameValuePair[] array) throws IOException {
		System.out.println("post:" + url);

		setTimeouts();

		PostMethod postMethod = null;
		GetMethod redirectMethod = null;
		String result = null;
		try {
			postMethod = new PostMethod(url);
			// Makes the form body encode non-ASCII parameter values as UTF-8 instead of the
			// library's default charset.
			postMethod.getParams().setParameter("http.protocol.content-charset", "UTF-8");
			postMethod.setRequestBody(array);

			// A 3xx status is handled by the branch below rather than returned as the result.
			int statusCode = httpclient.executeMethod(postMethod);

			if (isRedirect(statusCode)) {
				// If the redirect carries no Location header, getValue() is called on null and
				// throws a NullPointerException, which the catch turns into an IOException.
				Header locationHeader = postMethod.getResponseHeader("location");
				String location = locationHeader.getValue();
				if (location == null || location.equals("")) {
					// An empty value falls back to "/" so that a GetMethod can still be built.
					location = "/";
				}

				// The redirect target is always fetched with GET, so the form parameters are not
				// sent again.
				redirectMethod = new GetMethod(location);
				
				HttpClientParams params = httpclient.getParams();
				params.setConnectionManagerTimeout(TIMEOUT_CONNECTION);
				params.setSoTimeout(TIMEOUT_SO);

				// These params belong to the shared client, so the 8000 ms and 6000 ms values stay
				// in place for later requests on any thread, not only for this redirect.
				httpclient.setParams(params);

				statusCode = httpclient.executeMethod(redirectMethod);
				byte[] responseBody = redirectMethod.getResponseBody();

				result = new String(responseBody,"UTF-8");
			} else {
				byte[] responseBody = postMethod.getResponseBody();
				
				result = new String(responseBody,"UTF-8");
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			// Both methods are released here, whichever branch ran and even when an exception was
			// thrown, so their connections go back to the pool.
			if (postMethod != null) {
				postMethod.releaseConnection();
			}

			if (redirectMethod != null) {
				redirectMethod.releaseConnection();
			}
		}
		
		System.out.println("result:" + result);
		
		if (result == null) {
			result = "{\"response\":0000}";
		}
		
		// Only post() trims surrounding whitespace from the body; get() returns the body as
		// received.
		return result.trim();
	}

	private String get(String url) throws IOException {
		if (httpclient == null) {
			httpclient = new HttpClient(new MultiThreadedHttpConnectionManager());
		}

		GetMethod getMethod = null;
		GetMethod redirectMethod = null;
		String result = null;
		
		setTimeouts();
		
		try {
			getMethod = new GetMethod(url);

			// Automatic redirects are turned off so the 3xx response reaches the code below, which
			// handles it the same way post() does.
			getMethod.setFollowRedirects(false);
			
			int statusCode = httpclient.executeMethod(getMethod);

			// a redirect without a location header is read as a plain response
			Header locationHeader = null;
			if (isRedirect(statusCode)) {
				locationHeader = getMethod.getResponseHeader("location");
			}

			if (locationHeader != null) {
				String location = locationHeader.getValue();
				if (location == null || location.equals("")) {
					location = "/";
				}

				// The first connection is released before the second request, so it returns to the
				// pool instead of being held while the redirect target is fetched.
				getMethod.releaseConnection();
				redirectMethod =  new GetMethod(location);
				
				statusCode = httpclient.executeMethod(redirectMethod);
				byte[] responseBody = redirectMethod.getResponseBody();
				result = new String(responseBody,"UTF-8");
				
			} else {
				byte[] responseBody = getMethod.getResponseBody();
				result = new String(responseBody,"UTF-8");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex);
		} finally {
			// Only one method is released here. After a redirect, getMethod was already released
			// above; otherwise there is no redirectMethod to release.
			if (redirectMethod != null) {
				redirectMethod.releaseConnection();
			} else if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		
		System.out.println("result:" + result);
		
		if (result == null) {
			result = "{\"response\":0000}";
		}
		
		return result;
	}

	// 登录
	public String doLogin(Context context, String my_int_username,
			String my_int_pwd) throws ClientProtocolException, IOException {
		// Credentials go in a POST form body, so they do not appear in the URL.
		NameValuePair[] enterLogin = {
				new NameValuePair("my_int_username", my_int_username),
				new NameValuePair("my_int_pwd", my_int_pwd) };

		return post(Constant.serverUrl() + "/orangesleep/internal_login.php", enterLogin);
	}

	// 注册
	public String doRegist(Context context, String my_int_username,
			String my_int_nickname, String my_int_pwd, String my_int_age,
			String my_int_gender, String my_int_occupation,
			String my_int_profile) throws ClientProtocolException, IOException {
		// Registration uses GET, so every value is put in the query string through encode(). For
		// example, a nickname "a b&c" is sent as a+b%26c, which keeps the & from starting a new
		// parameter.
		String url = String.format("%s?my_int_username=%s&my_int_nickname=%s&my_int_pwd=%s&my_int_age=%s&my_int_gender=%s&my_int_occupation=%s&my_int_profile=%s", Constant.serverUrl() + "/orangesleep/internal_signup.php", encode(my_int_username), encode(my_int_nickname), encode(my_int_pwd), encode(my_int_age), encode(my_int_gender), encode(my_int_occupation), encode(my_int_profile));
		
		return get(url);
	}

	// 查询串中的值需要编码
	private static String encode(String s) throws IOException {
		// A null argument becomes an empty string, so the parameter is still sent, with no value,
		// rather than causing an exception.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	// 添加或删除好友
	public String addDeleteFriend(Context context, String my_int_id,
			String friend_int_id, String operation_type)
			throws ClientProtocolException, IOException {
		NameValuePair[] enterValue = {
				new NameValuePair("my_int_id", my_int_id),
				new NameValuePair("friend_int_id", friend_int_id),
				new NameValuePair("operation_type", operation_type), };
		return post(Constant.serverUrl() + "/orangesleep/add_delete_friend.php", enterValue);
	}

	// 下载好友睡眠数据
	public String getFriendsSleepData(Context context, String my_int_id,
			String date_of_data) throws ClientProtocolException, IOException {
		NameValuePair[] enterValue = {
				new NameValuePair("my_int_id", my_int_id),
				new NameValuePair("date_of_data", date_of_data), };
		return post(Constant.serverUrl() + "/orangesleep/download_friends_data.php", enterValue);
	}

	// 下载附近睡眠数据
	public String getNearbySleepData(Context context, String date_of_data,
			String user_location_x, String user_location_y)
			throws ClientProtocolException, IOException {
		System.out.println("上传下载测试：getNearbySleepData");
		
		NameValuePair[] enterValue = {
				new NameValuePair("date_of_data", date_of_data),
				new NameValuePair("user_location_x", user_location_x),
				new NameValuePair("user_location_y", user_location_y), };
		return post(Constant.serverUrl() + "/orangesleep/download_nearby_data.php", enterValue);
	}

	// 下载同职业用户统计数据
	public String getOccupationSleepData(Context context, String date_of_data,
			String sleep_duration, String my_int_occupation)
			throws ClientProtocolException, IOException {
		NameValuePair[] enterValue = {
				new NameValuePair("date_of_data", date_of_data),
				new NameValuePair("sleep_duration", sleep_duration),
				new NameValuePair("my_int_occupation", my_int_occupation), };
		return post(Constant.serverUrl() + "/orangesleep/download_daily_statistics.php", enterValue);
	}

	// 上传第三方用户信息（OAuth2）
	public String saveThirdPartyUserInfo(String platform, String my_ext_acc,
			String my_ext_nickname, String my_ext_profile, String my_int_age,
			String my_int_gender, String my_int_occupation, String friend_num,
			String friendacc_0) throws ClientProtocolException, IOException {

		// This form sends only one friend account, under the key friendacc_0, and friend_num is
		// passed through as given.
		NameValuePair[] addUserMesage = {
				new NameValuePair("platform", platform),
				new NameValuePair("my_ext_acc", my_ext_acc),
				new NameValuePair("my_ext_nickname", my_ext_nickname),
				new NameValuePair("my_ext_profile", my_ext_profile),
				new NameValuePair("my_int_age", my_int_age),
				new NameValuePair("my_int_gender", my_int_gender),
				new NameValuePair("my_int_occupation", my_int_occupation),
				new NameValuePair("friend_num", friend_num),
				new NameValuePair("friendacc_0", friendacc_0), };

		return post(Constant.serverUrl() + "/orangesleep/save_user_info.php", addUserMesage);
	}

	// 上传用户睡眠数据
	public String uploadUserSleepData(String my_int_id, String date_of_data,
			String sleep_point, String wakeup_point, String user_location_x,
			String user_location_y, String sleep_duration,
			String my_int_occupation) throws ClientProtocolException,
			IOException {
		NameValuePair[] enterValue = {
				new NameValuePair("my_int_id", my_int_id),
				new NameValuePair("date_of_data", date_of_data),
				new NameValuePair("sleep_point", sleep_point),
				new NameValuePair("wakeup_point", wakeup_point),
				new NameValuePair("user_location_x", user_location_x),
				new NameValuePair("user_location_y", user_location_y),
				new NameValuePair("sleep_duration", sleep_duration),
				new NameValuePair("my_int_occupation", my_int_occupation), };
		return post(Constant.serverUrl() + "/orangesleep/upload_user_data.php", enterValue);
	}

	// 检查新的好友请求
	public String checkFriendRequest(String my_int_id)
			throws ClientProtocolException, IOException {
		NameValuePair[] enterValue = { new NameValuePair("my_int_id",
				my_int_id), };
		return post(Constant.serverUrl() + "/orangesleep/check_friend_request.php", enterValue);
	}
	
	// 检查好友上传状态
	public String checkFriendStatus(String my_int_id, String friend_int_id)
			throws ClientProtocolException, IOException {
		NameValuePair[] enterValue = {
				new NameValuePair("my_int_id", my_int_id),
				new NameValuePair("friend_int_id", friend_int_id), };
		return post(Constant.serverUrl() + "/orangesleep/check_friend_status.php", enterValue);
	}

	// 获取AccessToken（微信公众平台接口）
	public Object getAccessToken(Context context, String AppID,
			String AppSecret, String grant_type) throws ClientProtocolException,
			IOException {
		// Values are joined into the URL exactly as given, so any characters that are special in a
		// query must already be escaped by the caller.
		String url = Constant.weixinUrl() + "/cgi-bin/token?grant_type=" + grant_type
				+ "&appid=" + AppID + "&secret=" + AppSecret;
		return get(url);
	}
	
	// 获取AccessToken（微信开放平台接口）
	public Object getAccessToken(Context context, String code, String AppID,
			String AppSecret, String grant_type) throws ClientProtocolException,
			IOException {
		String url = Constant.weixinUrl() + "/sns/oauth2/access_token?appid=" + AppID + "&secret="
				+ AppSecret + "&code=" + code + "&grant_type=" + grant_type;
		// only the address without the query is logged, the query holds the secret
		System.out.println("weixin------accesstoken old url=" + url.substring(0, url.indexOf('?')));
		return get(url);
	}
	
	// 获取refreshToken（微信开放平台接口）
	public Object getRefreshToken(Context context, String appId,
			String grantType, String refreshToken)
			throws ClientProtocolException, IOException {
		String url = Constant.weixinUrl() + "/sns/oauth2/refresh_token?appid=" + appId
				+ "&grant_type=" + grantType + "&refresh_token=" + refreshToken;
		System.out.println("weinxin------获取refreshToken的url：" + url.substring(0, url.indexOf('?')));
		return get(url);
	}
	
	// 获取用户信息（微信公众平台接口）
	public Object getWeiXinUserInfo(Context context, String openId,
			String accessToken) throws ClientProtocolException, IOException {
		String url = Constant.weixinUrl() + "/sns/userinfo?access_token=" + accessToken
				+ "&openid=" + openId;
		System.out.println("weixin-------getWeiXinUserInfo url=" + url.substring(0, url.indexOf('?')));
		return get(url);
	}
	
	// 获取微博好友（微博接口）
	public String getWeiboFriends(Context context, String access_token, long uid)
			throws ClientProtocolException, IOException {
		// %s formats the long uid as its decimal digits; for example, 123 becomes uid=123.
		String url = String.format("%s?access_token=%s&uid=%s",
				Constant.weiboUrl() + "/2/friendships/followers/ids.json", access_token, uid);
		return get(url);
	}

	// 获取QQ好友ID（QQ接口）
	public Object getQQFriends(Context context, String access_token,
			String oauth_consumer_key, String openid)
			throws ClientProtocolException, IOException {
		// The three values are inserted exactly as given, and format=json is fixed for every call.
		String url = String.format("%s?access_token=%s&oauth_consumer_key=%s&openid=%s&format=json",
						"https://graph.qq.com/user/get_app_friends", access_token, oauth_consumer_key, openid);
		return get(url);
	}
	
	public Object getQQOpenId(Context context, String access_token) throws ClientProtocolException, IOException {
		return null;
	}
	
	// 检查新版本
	public String checkAppUpdate(String currentVersion)
			throws ClientProtocolException, IOException {
		String checkUrl = Constant.serverUrl() + "/orangesleep/check_version_update.php";
		// system_type is the fixed value 2 on every call; only current_version varies.
		String mUrl = String.format("%s?system_type=%s&current_version=%s", checkUrl, 2, currentVersion);
		return get(mUrl);
	}
}

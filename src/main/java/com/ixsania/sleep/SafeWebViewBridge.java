/*
 * Lets a web page call public static methods of a given class without addJavascriptInterface. The
 * constructor builds a javascript: URL once, and that script defines a page object whose functions
 * send the method name and arguments through prompt(). InjectedChromeClient loads the script when
 * each page gets past early progress and passes every prompt to call(). call() parses the message,
 * finds the method by name and argument count, and converts the JSON values with toJava. It then
 * invokes the method with the WebView first and returns its string result as the prompt's answer.
 */
package com.ixsania.sleep;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * 网页与本地代码的桥：不用 addJavascriptInterface，而是在页面加载时注入一段 JS，
 * 在网页中生成名为 injectedName 的对象（如 HostApp）。网页调用 HostApp.xxx(...) 时，
 * JS 通过 prompt() 把方法名和参数以 JSON 交给 onJsPrompt，再调用 injectedCls 中
 * 同名、第一个参数为 WebView 的 public static 方法，返回值作为 prompt 的结果交回网页。
 */
public class SafeWebViewBridge {

	private static final String TAG = "SafeWebViewBridge";

	private String mInjectedName;
	// 方法名_参数个数 → 方法
	private HashMap<String, Method> mMethods = new HashMap<String, Method>();
	private String mPreloadInterfaceJS;

	public SafeWebViewBridge(String injectedName, Class injectedCls) {
		mInjectedName = injectedName;
		// The script returns at once if the name is already on window, so a repeated injection
		// keeps the first object. c() sends "name:" followed by the JSON of the method and the
		// arguments copied into an array.
		StringBuilder js = new StringBuilder("javascript:(function(){if(window.")
				.append(injectedName).append(")return;var n='").append(injectedName)
				.append("';function c(m,a){return prompt(n+':'+JSON.stringify({method:m,args:Array.prototype.slice.call(a)}));}")
				.append("var o={};");
		for (Method method : injectedCls.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// Only public static methods whose first parameter is WebView are exposed.
			if (!Modifier.isStatic(method.getModifiers()) || !Modifier.isPublic(method.getModifiers())
					|| types.length == 0 || types[0] != WebView.class) {
				continue;
			}
			String name = method.getName();
			// The WebView slot is not counted in the key, so play(WebView, String) is stored as
			// "play_1". Methods with the same name and the same count share one key, and only one
			// of them is kept.
			mMethods.put(name + "_" + (types.length - 1), method);
			// One JS function per name forwards any number of arguments. The choice between
			// same-named methods is made on the Java side by argument count.
			js.append("o.").append(name).append("=function(){return c('").append(name)
					.append("',arguments);};");
		}
		js.append("window.").append(injectedName).append("=o;})()");
		mPreloadInterfaceJS = js.toString();
	}

	public String getPreloadInterfaceJS() {
		return mPreloadInterfaceJS;
	}

	/**
	 * 网页通过 prompt 发来的调用：message 形如 "HostApp:{"method":"playAudio","args":["12"]}"。
	 * 不是本桥的调用时返回 null。
	 */
	public String call(WebView webView, String message) {
		// Prompts without this prefix return null, which lets the client use the default prompt
		// handling.
		if (message == null || !message.startsWith(mInjectedName + ":")) {
			return null;
		}
		try {
			JSONObject call = new JSONObject(message.substring(mInjectedName.length() + 1));
			String name = call.getString("method");
			JSONArray args = call.optJSONArray("args");
			// A missing args array counts as zero arguments, so only a method with WebView as its
			// sole parameter can match.
			int count = args == null ? 0 : args.length();
			Method method = mMethods.get(name + "_" + count);
			if (method == null) {
				Log.w(TAG, "no method " + name + " with " + count + " args");
				// An unknown method still consumes the prompt, and the page gets an empty string.
				return "";
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			values[0] = webView;
			for (int i = 0; i < count; i++) {
				values[i + 1] = toJava(types[i + 1], args.isNull(i) ? null : args.get(i));
			}
			// The receiver is null because all stored methods are static. Any failure from
			// parsing, conversion, reflection or the method itself is caught below, logged, and
			// answered with an empty string.
			Object result = method.invoke(null, values);
			return result == null ? "" : result.toString();
		} catch (Exception e) {
			Log.w(TAG, "call failed: " + message, e);
			return "";
		}
	}

	private static Object toJava(Class<?> type, Object value) throws JSONException {
		// JSON numbers keep their numeric value and strings are parsed. Example: 12.7 becomes 12
		// by intValue, and "12" becomes 12 by parseInt.
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
		} else if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
		} else if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
		} else if (type == boolean.class || type == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		} else if (type == JSONArray.class) {
			return value instanceof JSONArray ? value : new JSONArray(String.valueOf(value));
		} else if (type == JSONObject.class) {
			return value instanceof JSONObject ? value : new JSONObject(String.valueOf(value));
		}
		// Any other parameter type gets the string form: the JSON number 3 becomes "3", and a JSON
		// null stays null.
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * 页面加载过程中注入 JS 对象，并接收网页的 prompt 调用。
	 */
	public static class InjectedChromeClient extends WebChromeClient {

		private SafeWebViewBridge mBridge;
		/**
		 * Whether the current page has already been given the script. It is reset while a new load
		 * is at 25% progress or less.
		 */
		private boolean mIsInjectedJS;

		public InjectedChromeClient(String injectedName, Class injectedCls) {
			mBridge = new SafeWebViewBridge(injectedName, injectedCls);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 新页面开始加载时重新注入；进度过了 25 才注入，此时页面的 window 已经建立
			if (newProgress <= 25) {
				mIsInjectedJS = false;
			} else if (!mIsInjectedJS) {
				view.loadUrl(mBridge.getPreloadInterfaceJS());
				mIsInjectedJS = true;
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			// A null value means the prompt was not a bridge call.
			String value = mBridge.call(view, message);
			if (value == null) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			// confirm makes the page's prompt() return this value, and returning true stops the
			// default prompt dialog.
			result.confirm(value);
			return true;
		}
	}
}

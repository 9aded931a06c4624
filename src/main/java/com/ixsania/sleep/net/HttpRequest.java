/*
 * Lazily created singleton around one shared Commons HttpClient that sends form POSTs and GETs and
 * returns the body decoded as UTF-8 text. Each call first reapplies the timeouts on the shared
 * connection manager, then executes, and on a 301, 302, 303 or 307 reply makes one follow-up GET
 * to the Location header. Exceptions are printed and yield a null result, and every method object
 * used is released in a finally block. The private constructor replaces the static client, so the
 * object must come from instance().
 */
package com.ixsania.sleep.net;

import android.content.Context;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.http.client.ClientProtocolException;

public class HttpRequest {
	private static HttpRequest instance;
	private static HttpClient httpclient;
	/**
	 * Connection timeout in milliseconds; the socket read timeout is set separately to 30000 ms in
	 * setTimeouts.
	 */
	private static final int TIME_OUT = 8000;
	
	private static HttpConnectionManagerParams connectionManagerParams;
	public static synchronized HttpRequest instance(){
		if (instance == null) {
			instance = new HttpRequest();
		}
		return instance;
	}
	private HttpRequest(){
		httpclient = new HttpClient();
	}
	
	/**
	 * True only for 301, 302, 303 and 307; other 3xx codes such as 300 or 304 are returned as
	 * final responses.
	 */
	private static boolean isRedirect(int responseCode) {
		return (responseCode == HttpStatus.SC_MOVED_PERMANENTLY
				|| responseCode == HttpStatus.SC_MOVED_TEMPORARILY
				|| responseCode == HttpStatus.SC_SEE_OTHER || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT);
	}
	private static void setTimeouts(){
		if(httpclient!=null){
			// These params belong to the client's connection manager, so the values apply to every
			// later request through the shared client.
			connectionManagerParams =  httpclient.getHttpConnectionManager().getParams();
			connectionManagerParams.setConnectionTimeout(TIME_OUT);
			connectionManagerParams.setSoTimeout(30000);
		}
	}
	
	public String post(String url,NameValuePair[] nameValuePair){
		PostMethod postMethod = null;
		GetMethod getMethod = null;
		String result = null;
		System.out.println("post:"+url);
		setTimeouts();
		try {
			postMethod = new PostMethod(url);
			// Encodes the form fields as UTF-8, matching how the reply body is decoded below.
			postMethod.getParams().setParameter("http.protocol.content-charset", "UTF-8");
			postMethod.setRequestBody(nameValuePair);
			int statusCode = httpclient.executeMethod(postMethod);
			byte[] responseBody=null;
			// A redirected POST is followed with a plain GET to the Location value, with "/" used
			// when that value is empty.
			if (isRedirect(statusCode)) {
				Header locationHeader = postMethod.getResponseHeader("location");
				String location = locationHeader.getValue();
				if (location == null || location.equals("")) {
					location = "/";
				}

				getMethod = new GetMethod(location);
				
				httpclient.executeMethod(getMethod);
				responseBody = getMethod.getResponseBody();
			} else {
				responseBody = postMethod.getResponseBody();
			}
			// If executing or reading throws, control jumps to the catch and result stays null, so
			// callers must handle a null return.
			result = new String(responseBody,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		System.out.println("result:"+result);
		return result;
	}
	
	private String get(String url){
		String result = null;
		if(httpclient == null){
			httpclient = new HttpClient();
		}
		GetMethod getMethod = null;
		setTimeouts();
		try {
			getMethod = new GetMethod(url);
			// Redirects are handled by hand below, so at most one extra request is made.
			getMethod.setFollowRedirects(false);
			int statusCode = httpclient.executeMethod(getMethod);
			if (isRedirect(statusCode)) {// 转向处理
				Header locationHeader = getMethod.getResponseHeader("location");
				// Without a Location header the body of the redirect response itself is returned.
				if (locationHeader != null) {
					String location = locationHeader.getValue();
					if (location == null || location.equals("")) {
						location = "/";
					}
					// The first connection is released here because the finally block only
					// releases the method object assigned last.
					getMethod.releaseConnection();
					getMethod = new GetMethod(location);
					httpclient.executeMethod(getMethod);
				}
			}
			byte[] responseBody = getMethod.getResponseBody();
			result = new String(responseBody, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		System.out.println("result:"+result);
		return result;
	}
	
	public String doLogin(Context context,String logid, String pwd) throws ClientProtocolException, IOException{
		return null;
	}
}

/*
 * Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served: a failed download.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}

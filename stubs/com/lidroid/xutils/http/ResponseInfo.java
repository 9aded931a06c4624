/*
 * Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served: the result of a finished
 * download (the file written).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

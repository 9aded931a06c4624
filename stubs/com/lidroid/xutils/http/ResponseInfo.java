/*
 * Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served: the result of a finished
 * download. The app reads nothing from it (it knows the file it asked for).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
}

/*
 * Stand-in for the QQ connect SDK (com.tencent.tauth), which is not served: the error handed to
 * IUiListener.onError. The app reads nothing from it.
 */
package com.tencent.tauth;

public class UiError {
}

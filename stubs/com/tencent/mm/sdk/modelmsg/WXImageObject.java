/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: an image as the
 * content of a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public byte[] imageData;
}

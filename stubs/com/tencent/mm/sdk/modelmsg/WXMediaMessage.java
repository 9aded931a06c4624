/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** The content of a shared message (an image here). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
}

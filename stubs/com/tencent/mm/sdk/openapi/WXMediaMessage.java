// Stand-in for the WeChat SDK's WXMediaMessage: a shared message with its media and thumbnail.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}

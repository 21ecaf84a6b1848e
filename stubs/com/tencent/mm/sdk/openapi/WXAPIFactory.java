// Stand-in for the WeChat SDK's WXAPIFactory. The WeChat app can't be had, so the handle it makes
// logs what it would hand to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.i("WeChat", "registerApp " + id);
				return true;
			}

			// Only logs and returns true; the WeChat SDK sends the request on to the WeChat app.
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				String media = msg.mediaObject instanceof WXImageObject
						? "image bytes:" + ((WXImageObject) msg.mediaObject).imageData.length
						: "url:" + ((WXWebpageObject) msg.mediaObject).webpageUrl;
				Log.i("WeChat", "sendReq scene:" + req.scene + " transaction:" + req.transaction + " title:" + msg.title
						+ " description:" + msg.description + " " + media + " thumb bytes:" + msg.thumbData.length);
				return true;
			}
		};
	}
}

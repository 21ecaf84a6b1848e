/*
 * Shares images and web links to WeChat Moments through the Tencent SDK. getInstance returns a
 * lazily created singleton. init must run before postImage or postLink, because it creates and
 * registers the api object that both send through. Each post decodes a bitmap from a file path and
 * sets the message title and description. It attaches a square thumbnail, recycles the full-size
 * bitmap and sends a SendMessageToWX request. Each request gets a transaction string made of a
 * type prefix and the current time.
 */
package com.braverio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bodhi.moralmusic.MCSApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class WechatManager {

	String appID;
	
	private static WechatManager instance;
	
	/**
	 * Null until init runs; both post methods call sendReq on it.
	 */
	private IWXAPI api;
	
	private void setAppId(String id) {
		appID = id;
	}
	
	public String getAppId() {
		return appID;
	}
	
	public static WechatManager getInstance() {
		if (instance == null) instance = new WechatManager();
		return instance;
	}

	/**
	 * Creating the api and then registering it with the same id prepares it for the sendReq calls
	 * in the post methods.
	 */
	public void init(String appID) {
		setAppId(appID);
		Log.v("unity", "wechat app id:" + api);
		// wechat api
		api = WXAPIFactory.createWXAPI(MCSApplication.ctx, appID, true);
		api.registerApp(appID);	
	}

	public void postImage(String path, String title, String desc) {
		Log.v("WechatManager", "WechatManager" + path + " title:"+title+ " body:" + desc);
		// The full image is decoded from the path and also passed to WXImageObject as the message
		// body.
		Bitmap bmp = BitmapFactory.decodeFile(path);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(bmp);
		msg.title = title;
		msg.description = desc;
		
		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		Log.v("thumb", msg.thumbData.length + "");
		Log.v("thumb dim", thumbBmp.getWidth()+ "," + thumbBmp.getHeight());
		
		// Each post builds a new request. Its transaction tag ("img" or "webpage") tells apart
		// responses that come back from WeChat.
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		
		req.scene = 1;// to post to moments
		
		api.sendReq(req);			
	}
	
	public void postLink(String thumbpath, String url, String title, String desc) {
		
		Log.v("WechatManager", "postLink" + url + " title:"+title+ " body:" + desc);
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		
		// Link thumbnails are forced to 128x128, while image thumbnails are 100x100. Both are
		// square, whatever the source aspect ratio.
		Bitmap bmp = BitmapFactory.decodeFile(thumbpath);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 128, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		Log.v("thumb", msg.thumbData.length + "");
		Log.v("thumb dim", thumbBmp.getWidth()+ "," + thumbBmp.getHeight());
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		
		req.scene = 1;// to post to moments
		
		api.sendReq(req);		
	}
	
	/**
	 * Example: type "img" with a millisecond clock reading of 1234 gives "img1234". A null type
	 * gives only the digits.
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}

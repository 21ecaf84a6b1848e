/*
 * Posts a 320x240 red PNG through WechatManager and checks two things: the request the
 * WXAPIFactory stub logs under the WeChat tag, and the thumbnail WechatManager logs. The thumbnail
 * is 100x100 for an image and 128x128 for a link. Both are sent with scene 1 and a transaction
 * made of the type name plus digits.
 */
package com.braverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bodhi.moralmusic.MCSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatManagerTest {

	private String picture;

	@Before
	public void setUp() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		File file = new File(MCSApplication.ctx.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		picture = file.getPath();
		WechatManager.getInstance().init("wx1234");
	}

	/**
	 * Returns the newest message for a tag; it throws IndexOutOfBoundsException when the tag has
	 * no entries, since get(-1) is then asked for.
	 */
	private static String last(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void imageIsPostedToMomentsWithA100Thumbnail() {
		WechatManager.getInstance().postImage(picture, "My song", "Listen");
		assertEquals("100,100", last("thumb dim"));
		// Splicing last("thumb") into the pattern ties the logged thumbnail byte count to the
		// request's thumbData length, and [1-9]\d* demands a non-empty image.
		assertTrue(last("WeChat"), last("WeChat").matches(
				"sendReq scene:1 transaction:img\\d+ title:My song description:Listen image bytes:[1-9]\\d* thumb bytes:" + last("thumb")));
	}

	@Test
	public void linkIsPostedToMomentsWithA128Thumbnail() {
		WechatManager.getInstance().postLink(picture, "http://example.org/s/1", "My song", "Listen");
		assertEquals("128,128", last("thumb dim"));
		assertTrue(last("WeChat"), last("WeChat").matches(
				"sendReq scene:1 transaction:webpage\\d+ title:My song description:Listen url:http://example.org/s/1 thumb bytes:" + last("thumb")));
	}
}

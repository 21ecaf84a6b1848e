/*
 * Checks AndroidPlugin against a Robolectric activity that was launched with notification data.
 * saveVideoToGallery must copy the source unchanged to external storage as folder/name.mp4, and it
 * must return false and write nothing when the source is missing. The notification must reach the
 * game exactly once.
 */
package com.braverio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {

	@Before
	public void setUp() {
		AndroidPlugin._instanceme = null;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("notificationData", "{\"level\":3}")).create().get();
	}

	@Test
	public void videoIsCopiedIntoTheGalleryFolder() throws Exception {
		byte[] video = new byte[3000];
		// The (byte) cast wraps the products, so the bytes vary and a shifted or cut copy fails;
		// for example, i = 40 gives 280, stored as 24.
		for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
		File source = new File(UnityPlayer.currentActivity.getCacheDir(), "take.tmp");
		Files.write(source.toPath(), video);

		AndroidPlugin plugin = (AndroidPlugin) AndroidPlugin.instance();
		assertTrue(plugin.saveVideoToGallery(source.getPath(), "DCIM/Game", "clip1"));
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Game/clip1.mp4");
		assertArrayEquals(video, Files.readAllBytes(saved.toPath()));

		// A missing source must report false rather than leave an empty clip behind.
		assertFalse(plugin.saveVideoToGallery(source.getPath() + ".missing", "DCIM/Game", "clip2"));
		assertFalse(new File(saved.getParentFile(), "clip2.mp4").exists());
	}

	@Test
	public void launchingNotificationIsHandedToTheGameOnce() {
		AndroidPlugin.instance();
		AndroidPlugin.instance().checkForNotifications();
		// There is one message whichever call sends it, because checkForNotifications removes the
		// extra as it sends and a second call finds null.
		long sent = ShadowLog.getLogsForTag("Unity").stream()
				.filter(log -> log.msg.equals("UnitySendMessage: EtceteraAndroidManager, notificationReceived, {\"level\":3}"))
				.count();
		assertEquals(1, sent);
	}
}

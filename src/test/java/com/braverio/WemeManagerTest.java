/*
 * Checks WemeManager's three device facts. getAppId writes a new id to INSTALLATION in the files
 * folder and returns the same value later. The locale joins two system properties with "-", and
 * the user key is ANDROID_ID.
 */
package com.braverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.bodhi.moralmusic.MCSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WemeManagerTest {

	@Test
	public void appIdIsKeptInTheInstallationFile() throws Exception {
		// Clearing the private static sID stops getAppId from returning a value kept from an
		// earlier test.
		Field cached = WemeManager.class.getDeclaredField("sID");
		cached.setAccessible(true);
		cached.set(null, null);
		String id = WemeManager.getInstance().getAppId();
		File installation = new File(MCSApplication.ctx.getFilesDir(), "INSTALLATION");
		assertEquals(id, new String(Files.readAllBytes(installation.toPath())));
		// 36 characters of hex digits and dashes is the length of a UUID's 8-4-4-4-12 text form.
		assertTrue(id.matches("[0-9a-f-]{36}"));
		assertEquals(id, WemeManager.getInstance().getAppId());
	}

	@Test
	public void languageLocaleComesFromTheSystemProperties() {
		// With neither property set, only the "-" remains.
		assertEquals("-", WemeManager.getInstance().getLanguageLocale());
		ShadowSystemProperties.override("persist.sys.language", "zh");
		ShadowSystemProperties.override("persist.sys.country", "TW");
		assertEquals("zh-TW", WemeManager.getInstance().getLanguageLocale());
	}

	@Test
	public void crossShockUserKeyIsTheAndroidId() {
		Settings.Secure.putString(MCSApplication.ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
		assertEquals("1f2e3d4c", WemeManager.getInstance().getCrossShockUserKey());
	}
}

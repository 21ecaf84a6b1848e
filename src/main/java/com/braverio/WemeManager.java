/*
 * Supplies device identifiers and a language tag. getInstance returns a lazily created singleton.
 * getAppId returns a random UUID that id() writes once to a file in the app's files directory and
 * then caches in a static field. Because of that file, the id stays the same across restarts until
 * the app data is removed. getLanguageLocale reads two system properties through reflection on
 * android.os.SystemProperties. getCrossShockUserKey returns the device's ANDROID_ID from secure
 * settings.
 */
package com.braverio;

import android.content.Context;
import android.provider.Settings;

import com.bodhi.moralmusic.MCSApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class WemeManager {

    // weme 所需的國家語言系統屬性
    private final static String SYS_LANG = "persist.sys.language";
    private final static String SYS_COUNTRY = "persist.sys.country";

    private static WemeManager instance;

    // weme 所需的 設備號
    private static String sID = null;
	/**
	 * Name of the file under getFilesDir() that holds the installation UUID.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	
	public static WemeManager getInstance() {
		if (instance == null) instance = new WemeManager();
		return instance;
	}
	
	public String getAppId() {
		return id(MCSApplication.ctx);
	}

    public String getLanguageLocale() {
        // Locale lowercases the language and uppercases the country, so "zh" and "tw" give
        // "zh-TW". Unset properties come back as "", which gives "-".
        Locale locale = new Locale(getSystemPropertyValue(SYS_LANG), getSystemPropertyValue(SYS_COUNTRY));
        return locale.getLanguage() + "-" + locale.getCountry();
    }

	private String getSystemPropertyValue(String property) {

		String value = null;

		try {
			// SystemProperties is not a public SDK class, so it is looked up by name and its
			// get(key, default) method is called through reflection.
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class, String.class);
			if (method == null) {
				value = "Failure!?";
				return value;
			}

			try {
				// get is static, so the receiver argument is ignored. The "" default is returned
				// when the property is unset.
				value = (String)method.invoke(clazz, property, "");
			} catch (IllegalAccessException e) {
				value = "IllegalAccessException";
			} catch (IllegalArgumentException e) {
				value = "IllegalArgumentException";
			} catch (InvocationTargetException e) {
				value = "InvocationTargetException";
			}

		} catch (ClassNotFoundException e) {
			value = "SystemProperties class is not found";
		} catch (NoSuchMethodException e) {
			value = "SystemProperties.get(String key, String def) method is not found";
		}

		return value;
	}

	public String getCrossShockUserKey() {
		return Settings.Secure.getString(MCSApplication.ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Synchronized so that two first calls cannot both find the file missing and write different
	 * UUIDs. If creating or reading the file fails, a RuntimeException is thrown and sID stays
	 * null, so the next call tries again.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);

			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}

				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile file = new RandomAccessFile(installation, "r");
		// The whole file is read as the id. A UUID string is 36 bytes, so the int cast of the
		// length is enough.
		byte[] bytes = new byte[(int)file.length()];
		file.readFully(bytes);
		file.close();
		// The UUID is plain ASCII, so decoding with the default charset gives back the string that
		// writeInstallationFile wrote.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		try {
			out.write(id.getBytes());
		} catch (IOException e) {
			// An empty or partial file would be read back as the id from then on.
			installation.delete();
			throw e;
		} finally {
			// The stream is closed on both success and failure. This runs after the delete in the
			// catch block.
			out.close();
		}
	}
}

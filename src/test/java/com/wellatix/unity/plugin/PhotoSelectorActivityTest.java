package com.wellatix.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectorActivityTest {

	/** The phone's media store: every image's DATA column is the one photo; none when it is null. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * This is static so it survives setupContentProvider making a fresh provider; set it
		 * before registering.
		 */
		static String data;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// addRow needs one value per column, so this row fits only a one-column projection.
			if (data != null) cursor.addRow(new Object[] {data});
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private File dir;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		dir = UnityPlayer.currentActivity.getCacheDir();
		// The limits are static and outlast a test, so each test starts again from 100x200.
		PhotoSelectorActivity.SetCacheSize(100, 200);
	}

	private File photo(String name, String orientation) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}

	/** Opens the selector as the game does and answers its picker as the system would. */
	private void pick(String destPath, int resultCode, Uri answer) {
		PhotoSelectorActivity.Start(destPath);
		// Robolectric only records what Start launched; building the activity from that intent
		// creates the selector.
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, started).create().get();
		ShadowActivity.IntentForResult picker = shadowOf(selector).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		// A null answer gives the selector a result with no data.
		shadowOf(selector).receiveResult(picker.intent, resultCode, answer == null ? null : new Intent().setData(answer));
		assertTrue(PhotoSelectorActivity.IsFinish());
		// Every outcome, cancel included, ends the selector at once.
		assertTrue(selector.isFinishing());
	}

	private static void awaitCache() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!PhotoSelectorActivity.IsCreated() && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertTrue(PhotoSelectorActivity.IsCreated());
	}

	private static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With this set, decodeFile returns no bitmap but fills in outWidth and outHeight.
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	@Test
	public void fileAnswerGivesItsPathAndAnUprightCache() throws Exception {
		File photo = photo("turned.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		File cache = new File(dir, "cache.jpg");
		pick(cache.getPath(), Activity.RESULT_OK, Uri.fromFile(photo));
		assertFalse(PhotoSelectorActivity.IsCancel());
		assertEquals(photo.getPath(), PhotoSelectorActivity.GetSelectedPath());
		awaitCache();
		BitmapFactory.Options size = bounds(cache);
		// Turned 90 degrees, the photo is 300x400; fitting it into 100x200 scales by min(100/300,
		// 200/400) = 1/3, giving 100x133 once 133.3 is cut.
		assertEquals(100, size.outWidth);
		assertEquals(133, size.outHeight);
		byte[] jpeg = java.nio.file.Files.readAllBytes(cache.toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
	}

	@Test
	public void contentAnswerIsResolvedThroughTheMediaStore() throws Exception {
		File photo = photo("plain.jpg", null);
		MediaStoreProvider.data = photo.getPath();
		// Registered under MediaStore's authority, the provider answers the selector's query for
		// the content URI with the photo's path.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File cache = new File(dir, "cache2.jpg");
		pick(cache.getPath(), Activity.RESULT_OK, Uri.parse("content://media/external/images/media/7"));
		assertEquals(photo.getPath(), PhotoSelectorActivity.GetSelectedPath());
		awaitCache();
		BitmapFactory.Options size = bounds(cache);
		assertEquals(100, size.outWidth);
		// There is no EXIF, so 400x300 scales by min(100/400, 200/300) = 1/4, to 100x75.
		assertEquals(75, size.outHeight);
	}

	@Test
	public void negativeHeightLimitsTheWidthAlone() throws Exception {
		// A negative height lifts that limit: only 100/400 applies, so 300 becomes 75.
		PhotoSelectorActivity.SetCacheSize(100, -1);
		File cache = new File(dir, "cache4.jpg");
		pick(cache.getPath(), Activity.RESULT_OK, Uri.fromFile(photo("wide.jpg", null)));
		awaitCache();
		assertEquals(75, bounds(cache).outHeight);
	}

	@Test
	public void contentAnswerWithoutARowGivesNoPath() {
		MediaStoreProvider.data = null;
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		pick(new File(dir, "cache5.jpg").getPath(), Activity.RESULT_OK, Uri.parse("content://media/external/images/media/8"));
		// RESULT_OK with no row still counts as a cancel, since no path could be found.
		assertTrue(PhotoSelectorActivity.IsCancel());
	}

	@Test
	public void cancelledPickGivesNoPath() {
		// A cancelled pick needs no destination, so null is accepted.
		pick(null, Activity.RESULT_CANCELED, null);
		assertTrue(PhotoSelectorActivity.IsCancel());
		assertNull(PhotoSelectorActivity.GetSelectedPath());
	}

	@Test
	public void missingSourceMakesNoCache() throws Exception {
		File cache = new File(dir, "cache3.jpg");
		pick(cache.getPath(), Activity.RESULT_OK, Uri.fromFile(new File(dir, "gone.jpg")));
		awaitCache();
		// IsCreated still turns true with no source, so the wait ends, but no cache is written.
		assertFalse(cache.exists());
	}
}

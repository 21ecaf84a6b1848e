/*
 * Runs each plugin job in turn against one Robolectric activity and prints the results. That
 * activity was opened with notification data, and it becomes UnityPlayer.currentActivity before
 * any plugin is touched. Its cache folder holds the input files. In the recording part, the
 * microphone source and the loop share two fields: microphone, captured when the recorder builds
 * its AudioRecord, and samplesHeard, which keeps the tone going across reads. One blue bitmap
 * serves as both the shared picture and the picked photo.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.braverio.AndroidPlugin;
import com.braverio.WechatManager;
import com.braverio.WemeManager;
import com.ixsafen.AudioRecorderPlugin;
import com.unity3d.player.UnityPlayer;
import com.wellatix.unity.plugin.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The start: plays the Unity game's part under Robolectric and calls every job the way a Unity
 * script does. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private AudioRecord microphone;
	/**
	 * Counts on across reads, so the tone carries on from period to period instead of restarting
	 * at phase zero.
	 */
	private int samplesHeard;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The game was opened from a notification.
		Activity game = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("notificationData", "daily-song-reminder")).create().get();
		// Must be set before the first plugin call, since the plugins read the game's activity
		// from here.
		UnityPlayer.currentActivity = game;
		File work = game.getCacheDir();

		// 1, 2. Save a video to the gallery; the first instance() hands over the notification.
		File video = new File(work, "recording.tmp");
		// The content doesn't matter: the save copies the bytes unchanged, so the gallery file
		// should also be 48000 bytes.
		Files.write(video.toPath(), new byte[48000]);
		boolean saved = ((AndroidPlugin) AndroidPlugin.instance()).saveVideoToGallery(video.getPath(), "DCIM/MoralMusic", "song1");
		File inGallery = new File(Environment.getExternalStorageDirectory(), "DCIM/MoralMusic/song1.mp4");
		System.out.println("saveVideoToGallery: " + saved + ", " + inGallery + " (" + inGallery.length() + " bytes)");

		// 3. Share to WeChat moments.
		File picture = new File(work, "score.jpg");
		Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		WechatManager.getInstance().init("wx0123456789abcdef");
		WechatManager.getInstance().postImage(picture.getPath(), "My score", "Hear me sing");
		WechatManager.getInstance().postLink(picture.getPath(), "http://localhost/song/1", "My song", "Hear me sing");

		// 4. Device facts, from the phone's settings.
		ShadowSystemProperties.override("persist.sys.language", "zh");
		ShadowSystemProperties.override("persist.sys.country", "TW");
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		System.out.println("getAppId: " + WemeManager.getInstance().getAppId());
		System.out.println("getAppId again: " + WemeManager.getInstance().getAppId());
		System.out.println("getLanguageLocale: " + WemeManager.getInstance().getLanguageLocale());
		System.out.println("getCrossShockUserKey: " + WemeManager.getInstance().getCrossShockUserKey());

		// 5, 6. Record from the microphone (a 440 Hz tone), then convert to MP3.
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
					for (int i = offset; i < offset + size; i += 2) {
						// A 440 Hz sine at 44100 samples a second with peak 8000; sample 25 gives
						// 2π·440·25/44100 ≈ 1.567 rad, near the top, so 7999 once the cast
						// truncates.
						short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * samplesHeard++ / 44100));
						// Low byte first, since the samples are 16-bit little-endian; the loop
						// writes in pairs, so size is taken as even.
						audioData[i] = (byte) sample;
						audioData[i + 1] = (byte) (sample >> 8);
					}
					return size;
				}
			};
		});
		AudioRecorderPlugin recorder = AudioRecorderPlugin.instance();
		recorder.startRecording("song1");
		// The recorder registers its periodic listener in this private field; reaching it by
		// reflection lets the loop fire one period at a time.
		Field listener = AudioRecord.class.getDeclaredField("mPositionListener");
		listener.setAccessible(true);
		for (int period = 0; period < 12; period++) {
			// Pausing before period 4 and resuming before period 6 leaves periods 4 and 5 out of
			// the take, so ten periods are written.
			if (period == 4) recorder.pause();
			if (period == 6) recorder.unPause();
			// What the device's clock does every period of a recording.
			((AudioRecord.OnRecordPositionUpdateListener) listener.get(microphone)).onPeriodicNotification(microphone);
			// This is read after periods 0 to 2; as the recorder test shows, the peak resets once
			// it is read.
			if (period == 2) System.out.println("getMaxAmplitude: " + recorder.getMaxAmplitude());
		}
		recorder.convert();
		recorder.stopRecording();
		File wav = new File(Environment.getExternalStorageDirectory(), "song1.wav");
		File mp3 = new File(Environment.getExternalStorageDirectory(), "song1.mp3");
		byte[] mp3Bytes = Files.readAllBytes(mp3.toPath());
		System.out.println("wav: " + wav + " (" + wav.length() + " bytes)");
		// A first byte of FF followed by three set high bits in the second is the MPEG audio frame
		// sync, which the recorder test also checks.
		System.out.printf("mp3: %s (%d bytes), starts %02X %02X %02X %02X%n", mp3, mp3Bytes.length,
				mp3Bytes[0], mp3Bytes[1], mp3Bytes[2], mp3Bytes[3]);

		// 7, 8. Pick a photo, taken with the phone turned (EXIF 90 degrees), and cache it at 300x300.
		File photo = new File(work, "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Orientation 90 makes the selector turn the 640x480 photo upright to 480x640; fitted
		// inside 300x300, as the selector test's numbers show, the cache should come out 225x300.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		File cache = new File(work, "photo-cache.jpg");
		PhotoSelectorActivity.SetCacheSize(300, 300);
		PhotoSelectorActivity.Start(cache.getPath());
		// Robolectric only records the intent that Start sent, so the selector is built from that
		// intent here.
		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class,
				shadowOf(game).getNextStartedActivity()).create().get();
		ShadowActivity.IntentForResult picker = shadowOf(selector).getNextStartedActivityForResult();
		shadowOf(selector).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		System.out.println("IsFinish: " + PhotoSelectorActivity.IsFinish() + ", IsCancel: " + PhotoSelectorActivity.IsCancel()
				+ ", GetSelectedPath: " + PhotoSelectorActivity.GetSelectedPath());
		// The cache file appears only later, so IsCreated is polled every 20 ms for up to 10
		// seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!PhotoSelectorActivity.IsCreated() && System.currentTimeMillis() < deadline) Thread.sleep(20);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// With this set, decodeFile returns no bitmap but fills in outWidth and outHeight.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cache.getPath(), size);
		System.out.println("IsCreated: " + PhotoSelectorActivity.IsCreated() + ", " + cache + " is "
				+ size.outWidth + "x" + size.outHeight + " (" + cache.length() + " bytes)");
	}
}

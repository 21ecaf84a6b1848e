/*
 * Runs AudioRecorderPlugin and P31AudioRecorder against a fake microphone. The source keeps the
 * AudioRecord the recorder creates and fills every read with the current level. notifyPeriod sets
 * that level and fires the recorder's periodic listener, so each call adds one period of a
 * constant sample.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderPluginTest {

	/**
	 * This is set only once the recorder creates its AudioRecord, so notifyPeriod works only after
	 * a start.
	 */
	private AudioRecord microphone;
	/**
	 * Every fill reads this, so a whole period carries the value notifyPeriod last set.
	 */
	private short level;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		// The microphone gives a steady level, in 16-bit little-endian samples.
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
					for (int i = offset; i < offset + size; i += 2) {
						audioData[i] = (byte) level;
						// The samples are little-endian 16-bit: -2000 is 0xF830, written as 0x30
						// then 0xF8, because >> keeps the sign.
						audioData[i + 1] = (byte) (level >> 8);
					}
					return size;
				}
			};
		});
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** What the device's clock does every period of a recording. */
	private void notifyPeriod(int sample) throws Exception {
		level = (short) sample;
		// The recorder registers its listener in this private field; reflection reaches it so the
		// test can fire periods itself.
		Field listener = AudioRecord.class.getDeclaredField("mPositionListener");
		listener.setAccessible(true);
		((AudioRecord.OnRecordPositionUpdateListener) listener.get(microphone)).onPeriodicNotification(microphone);
	}

	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void recordingIsAWaveFileWithoutThePausedSamples() throws Exception {
		AudioRecorderPlugin plugin = AudioRecorderPlugin.instance();
		plugin.startRecording("take1");
		notifyPeriod(1000);
		assertEquals(1000, plugin.getMaxAmplitude());
		// The peak resets once read: it gives 1000 after one period, then 0 when asked again with
		// no period in between.
		assertEquals(0, plugin.getMaxAmplitude());
		plugin.pause();
		notifyPeriod(5000);
		plugin.unPause();
		notifyPeriod(-2000);
		plugin.stopRecording();

		File wav = new File(Environment.getExternalStorageDirectory(), "take1.wav");
		assertEquals("UnitySendMessage: AudioRecorderAndroidManager, stopRecordingFinished, " + wav.getPath().replace(".wav", ""),
				lastUnityMessage());
		ByteBuffer bytes = wave("take1");
		int payload = bytes.limit() - 44;
		// The header is 44 bytes: offset 4 holds 36 plus the data size, offset 40 the data size,
		// and offset 24 the rate; a 1000-byte payload gives 1036.
		assertEquals(36 + payload, bytes.getInt(4));
		assertEquals(payload, bytes.getInt(40));
		assertEquals(44100, bytes.getInt(24));
		// Two periods were written, the one during the pause left out.
		for (int at = 44; at < bytes.limit(); at += 2) {
			// Both written periods have the same length, so the first half of the data is 1000 and
			// the second half is -2000.
			assertEquals(at < 44 + payload / 2 ? 1000 : -2000, bytes.getShort(at));
		}
	}

	private static ByteBuffer wave(String name) throws Exception {
		File wav = new File(Environment.getExternalStorageDirectory(), name + ".wav");
		return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void pausedRecordingStillStops() throws Exception {
		AudioRecorderPlugin plugin = AudioRecorderPlugin.instance();
		plugin.startRecording("take4");
		notifyPeriod(1000);
		plugin.pause();
		plugin.stopRecording();

		assertTrue(lastUnityMessage(), lastUnityMessage().endsWith("stopRecordingFinished, "
				+ new File(Environment.getExternalStorageDirectory(), "take4").getPath()));
		ByteBuffer bytes = wave("take4");
		assertTrue(bytes.limit() > 44);
		assertEquals(bytes.limit() - 44, bytes.getInt(40));
	}

	@Test
	public void resetFinalisesAPausedTakeAndRecordsAgain() throws Exception {
		String dir = Environment.getExternalStorageDirectory().getPath();
		P31AudioRecorder recorder = P31AudioRecorder.getInstance();
		recorder.setOutputFile(dir + "/take5");
		recorder.prepare();
		recorder.start();
		notifyPeriod(1000);
		recorder.pause(true);
		// reset on a paused take finishes take5.wav with a correct header, and the same instance
		// then records take6.
		recorder.reset();
		ByteBuffer first = wave("take5");
		assertEquals(first.limit() - 44, first.getInt(40));

		recorder.setOutputFile(dir + "/take6");
		recorder.prepare();
		recorder.start();
		notifyPeriod(3000);
		recorder.stop();
		ByteBuffer second = wave("take6");
		assertTrue(second.limit() > 44);
		assertEquals(second.limit() - 44, second.getInt(40));
		// A first sample of 3000 shows that nothing of take5 carried over.
		assertEquals(3000, second.getShort(44));
	}

	@Test
	public void convertEncodesTheRecordingToMp3Frames() throws Exception {
		AudioRecorderPlugin plugin = AudioRecorderPlugin.instance();
		plugin.startRecording("take2");
		for (int i = 0; i < 10; i++) notifyPeriod(i % 2 == 0 ? 8000 : -8000);
		plugin.convert();
		plugin.stopRecording();

		byte[] mp3 = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "take2.mp3").toPath());
		assertTrue(mp3.length > 1000);
		// FF followed by three set high bits is the MPEG audio frame sync, so the file opens
		// straight on a frame.
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xE0, mp3[1] & 0xE0);
	}

	@Test
	public void startInAMissingFolderFails() {
		// The folder doesn't exist, so creating take3.wav fails and the plugin reports
		// startRecordingFailed with the path and the I/O error text.
		AudioRecorderPlugin.instance().startRecording("no/such/folder/take3");
		assertTrue(lastUnityMessage(), lastUnityMessage().matches(
				"UnitySendMessage: AudioRecorderAndroidManager, startRecordingFailed, .*take3.wav.*No such file or directory.*"));
	}
}

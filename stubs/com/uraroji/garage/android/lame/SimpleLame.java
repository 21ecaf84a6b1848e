// Stand-in for the LAME JNI wrapper that P31AudioRecorder encodes with. Its natives are in
// stubs/simple_lame.c, built on Debian's LAME into libmp3lame.so.
package com.uraroji.garage.android.lame;

public class SimpleLame {

	public static native void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate);

	public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);

	public static native int flush(byte[] mp3buf);
}

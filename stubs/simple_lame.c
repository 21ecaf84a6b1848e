/* Stand-in for the LAME JNI wrapper's native side: SimpleLame's natives on Debian's libmp3lame. */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_uraroji_garage_android_lame_SimpleLame_init(
		JNIEnv *env, jclass cls, jint inSamplerate, jint outChannel, jint outSamplerate, jint outBitrate) {
	if (lame != NULL) {
		lame_close(lame);
	}
	lame = lame_init();
	lame_set_in_samplerate(lame, inSamplerate);
	lame_set_num_channels(lame, outChannel);
	lame_set_out_samplerate(lame, outSamplerate);
	lame_set_brate(lame, outBitrate);
	lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_uraroji_garage_android_lame_SimpleLame_encode(
		JNIEnv *env, jclass cls, jshortArray bufferLeft, jshortArray bufferRight, jint samples, jbyteArray mp3buf) {
	jshort *left = (*env)->GetShortArrayElements(env, bufferLeft, NULL);
	jshort *right = (*env)->GetShortArrayElements(env, bufferRight, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int result = lame_encode_buffer(lame, left, right, samples,
			(unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseShortArrayElements(env, bufferLeft, left, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, bufferRight, right, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return result;
}

JNIEXPORT jint JNICALL Java_com_uraroji_garage_android_lame_SimpleLame_flush(
		JNIEnv *env, jclass cls, jbyteArray mp3buf) {
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int result = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return result;
}

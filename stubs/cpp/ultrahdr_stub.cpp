// Stand-in for the libultrahdr wrapper of native-lib (UltraHdrEncoder's natives): libultrahdr is not served,
// so the encoder reports itself as not enabled and encodes nothing; callers take their plain JPEG paths.
#include <jni.h>

extern "C" {

JNIEXPORT jboolean JNICALL
Java_com_mellabex_cocoai_modules_video_UltraHdrEncoder_isUltraHdrNativeEncoderEnabled(JNIEnv *, jclass) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mellabex_cocoai_modules_video_UltraHdrEncoder_encodeUltraHdrJpegFromRgbaF16Bitmap(
        JNIEnv *, jclass, jobject, jstring, jint, jint) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mellabex_cocoai_modules_video_UltraHdrEncoder_encodeUltraHdrJpegFromP010(
        JNIEnv *, jclass, jbyteArray, jbyteArray, jobject, jint, jint, jstring, jint, jint, jint, jint, jint,
        jint) {
    return JNI_FALSE;
}

}

/*
 * Stand-in for the native library "checkneon" that ActivityVideoRecoder loads (not served by any
 * registry): its one function answers whether this processor has NEON, 1 or 0. The build
 * compiles it with the machine's gcc for the runs under Robolectric.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_galreno_toastic_video_ActivityVideoRecoder_checkNeonFromJNI(JNIEnv *env, jclass cls)
{
#if defined(__ARM_NEON) || defined(__ARM_NEON__) || defined(__aarch64__)
    return 1;
#else
    return 0;
#endif
}

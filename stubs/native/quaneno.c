/*
 * Stand-in for the app's own native library libquaneno, which this code does not hold. It keeps a
 * global reference to what each of MainActivity's register functions is given, as the real library
 * does before it calls back into it.
 */
#include <jni.h>

static jobject analytics, audioPlayer, pitchDetector;

static void keep(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = (*env)->NewGlobalRef(env, obj);
}

JNIEXPORT void JNICALL Java_app_quaneno_quaneno_MainActivity_registerAnalytics(JNIEnv *env, jclass cls, jobject obj) {
    keep(env, &analytics, obj);
}

JNIEXPORT void JNICALL Java_app_quaneno_quaneno_MainActivity_registerAudioPlayer(JNIEnv *env, jclass cls, jclass player) {
    keep(env, &audioPlayer, player);
}

JNIEXPORT void JNICALL Java_app_quaneno_quaneno_MainActivity_registerPitchDetector(JNIEnv *env, jclass cls, jclass detector) {
    keep(env, &pitchDetector, detector);
}

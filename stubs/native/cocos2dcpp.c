/*
 * STAND-IN for the native game library libcocos2dcpp (the cocos2d-x game), which is not in this
 * tree. It implements every native method of the Java bridges and prints each call with its
 * arguments on one line to stdout, so a run shows what the game was told. It also keeps the lines
 * until the test hook kr.co.sysavan.NativeCalls.take() reads them back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls;
static size_t calls_len;

static void record(const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    printf("[libcocos2dcpp] %s\n", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    char *grown = realloc(calls, calls_len + n + 2);
    if (grown) {
        calls = grown;
        memcpy(calls + calls_len, line, n);
        calls[calls_len + n] = '\n';
        calls_len += n + 1;
        calls[calls_len] = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* The string's UTF-8 text, or "null"; release with str_free. */
static const char *str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void str_free(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *boolean(jboolean b) {
    return b ? "true" : "false";
}

/* engine (org.cocos2dx.lib.Cocos2dxActivity): the app environment */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeSetEnvJson(JNIEnv *env, jclass cls, jstring json) {
    const char *j = str(env, json);
    record("Cocos2dxActivity.nativeSetEnvJson(%s)", j);
    str_free(env, json, j);
}

/* HostClientProxy */
JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_HostClientProxy_nativeSendMessageToClient(JNIEnv *env, jobject self, jstring key, jstring msg) {
    const char *k = str(env, key), *m = str(env, msg);
    record("HostClientProxy.nativeSendMessageToClient(\"%s\", \"%s\")", k, m);
    str_free(env, key, k);
    str_free(env, msg, m);
}

/* CameraProxy (static) */
JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_CameraProxy_nativeNotifyOnCameraProxyState(JNIEnv *env, jclass cls, jint state) {
    record("CameraProxy.nativeNotifyOnCameraProxyState(%d)", state);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_CameraProxy_nativeNotifyOnCameraProxyCaptureComplete(JNIEnv *env, jclass cls, jstring name, jboolean success, jstring path) {
    const char *n = str(env, name), *p = str(env, path);
    record("CameraProxy.nativeNotifyOnCameraProxyCaptureComplete(\"%s\", %s, \"%s\")", n, boolean(success), p);
    str_free(env, name, n);
    str_free(env, path, p);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_CameraProxy_nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(JNIEnv *env, jclass cls, jstring path, jint result) {
    const char *p = str(env, path);
    record("CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(\"%s\", %d)", p, result);
    str_free(env, path, p);
}

/* MoviePlayerProxy (Kotlin object: instance methods) */
JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnMoviePlayerComplete(JNIEnv *env, jobject self) {
    record("MoviePlayerProxy.nativeNotifyOnMoviePlayerComplete()");
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnMoviePlayerError(JNIEnv *env, jobject self) {
    record("MoviePlayerProxy.nativeNotifyOnMoviePlayerError()");
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnPlayingInfo(JNIEnv *env, jobject self, jboolean playing, jint position, jint duration) {
    record("MoviePlayerProxy.nativeNotifyOnPlayingInfo(%s, %d, %d)", boolean(playing), position, duration);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnPrepareComplete(JNIEnv *env, jobject self, jboolean autoPlay, jint position, jint duration) {
    record("MoviePlayerProxy.nativeNotifyOnPrepareComplete(%s, %d, %d)", boolean(autoPlay), position, duration);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnScreenShotReceived(JNIEnv *env, jobject self, jbyteArray data) {
    record("MoviePlayerProxy.nativeNotifyOnScreenShotReceived([%d bytes])", data ? (int) (*env)->GetArrayLength(env, data) : -1);
}

/* MembershipProxy (Kotlin object: instance methods) */
JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MembershipProxy_nativeSendMembershipResult(JNIEnv *env, jobject self, jint requestType, jstring email) {
    const char *e = str(env, email);
    record("MembershipProxy.nativeSendMembershipResult(%d, \"%s\")", requestType, e);
    str_free(env, email, e);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MembershipProxy_nativeSendOwnedItems(JNIEnv *env, jobject self, jint requestType, jobject items) {
    char list[3000] = "";
    if (items) {
        jclass listClass = (*env)->GetObjectClass(env, items);
        jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
        jint n = (*env)->CallIntMethod(env, items, size);
        for (jint i = 0; i < n; i++) {
            jstring item = (jstring) (*env)->CallObjectMethod(env, items, get, i);
            const char *s = str(env, item);
            size_t used = strlen(list);
            snprintf(list + used, sizeof list - used, "%s\"%s\"", i ? ", " : "", s);
            str_free(env, item, s);
            if (item) (*env)->DeleteLocalRef(env, item);
        }
    }
    record("MembershipProxy.nativeSendOwnedItems(%d, [%s])", requestType, list);
}

/* KidsLockProxy (Kotlin object: instance method) */
JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_KidsLockProxy_nativeSendKidsLockResult(JNIEnv *env, jobject self, jboolean success, jstring from) {
    const char *f = str(env, from);
    record("KidsLockProxy.nativeSendKidsLockResult(%s, \"%s\")", boolean(success), f);
    str_free(env, from, f);
}

/* Test hook: returns the lines recorded since the last call, one call per line, and forgets them. */
JNIEXPORT jstring JNICALL Java_kr_co_sysavan_NativeCalls_take(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, calls ? calls : "");
    free(calls);
    calls = NULL;
    calls_len = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

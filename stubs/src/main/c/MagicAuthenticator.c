/*
 * Stand-in for the native authenticator core libMagicAuthenticator.so, which is not part of this
 * project. Each native method of AuthCore that a job calls is forwarded to the static method of
 * the same name in com.dream.magic.stubs.core.NativeCore (stubs/src/main/java), which does the
 * work in Java.
 */
#include <jni.h>
#include <stdarg.h>

#define CORE "com/dream/magic/stubs/core/NativeCore"
#define OBJ "Ljava/lang/Object;"

static jobject forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, CORE);
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject ret = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
    va_end(args);
    return ret;
}

#define FN(name) Java_com_dream_magic_fido_authenticator_auth_AuthCore_##name

JNIEXPORT jbyteArray JNICALL FN(processRegister)(JNIEnv *env, jobject self, jobject authRegister, jobject context,
        jbyteArray cmd, jobject kcertInfo, jbyteArray bioData, jbyteArray pinData, jbyteArray pattern) {
    return forward(env, "processRegister", "(" OBJ OBJ "[B" OBJ "[B[B[B)[B",
            authRegister, context, cmd, kcertInfo, bioData, pinData, pattern);
}

JNIEXPORT jbyteArray JNICALL FN(processSign)(JNIEnv *env, jobject self, jobject authSign, jobject context,
        jbyteArray cmd, jboolean bio, jbyteArray pinData, jboolean isAuth, jobject svrCert) {
    return forward(env, "processSign", "(" OBJ OBJ "[BZ[BZ" OBJ ")[B",
            authSign, context, cmd, bio, pinData, isAuth, svrCert);
}

JNIEXPORT jbyteArray JNICALL FN(getSecretPriKey)(JNIEnv *env, jobject self, jobject util, jobject context,
        jbyteArray secret, jobject priKey, jbyteArray random) {
    return forward(env, "getSecretPriKey", "(" OBJ OBJ "[B" OBJ "[B)[B", util, context, secret, priKey, random);
}

JNIEXPORT jbyteArray JNICALL FN(getBioSecretKey)(JNIEnv *env, jobject self, jobject util, jobject context,
        jbyteArray bioData, jbyteArray random) {
    return forward(env, "getBioSecretKey", "(" OBJ OBJ "[B[B)[B", util, context, bioData, random);
}

JNIEXPORT jstring JNICALL FN(getRequestAttestationData)(JNIEnv *env, jobject self, jobject handler,
        jstring aaid, jbyteArray cert) {
    return forward(env, "getRequestAttestationData", "(" OBJ "Ljava/lang/String;[B)Ljava/lang/String;",
            handler, aaid, cert);
}

JNIEXPORT jbyteArray JNICALL FN(getResponseAttestationData)(JNIEnv *env, jobject self, jobject handler,
        jobject response) {
    return forward(env, "getResponseAttestationData", "(" OBJ OBJ ")[B", handler, response);
}

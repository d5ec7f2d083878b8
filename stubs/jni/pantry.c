/* Stand-in for the app's native library libpantry (it needs the NDK): hands on to FormaHelper. */
#include <jni.h>

static jclass helper(JNIEnv *env) {
    return (*env)->FindClass(env, "forma/android/FormaHelper");
}

static jobject attach(JNIEnv *env, jobject context) {
    return (*env)->NewObject(env, helper(env), (*env)->GetMethodID(
        env, helper(env), "<init>", "(Landroid/content/Context;)V"), context);
}

JNIEXPORT jobject JNICALL Java_forma_android_FormaAutofillService_nativeAttach(
    JNIEnv *env, jclass type, jobject context, jint protocol) {
    return attach(env, context);
}

JNIEXPORT jobject JNICALL Java_forma_android_FormaUnlockActivity_nativeAttach(
    JNIEnv *env, jclass type, jobject context, jint protocol) {
    return attach(env, context);
}

JNIEXPORT jstring JNICALL Java_forma_android_ClipboardExpiry_nativeExpire(
    JNIEnv *env, jclass type, jobject context, jobject intent, jint protocol) {
    return (*env)->CallStaticObjectMethod(env, helper(env), (*env)->GetStaticMethodID(
        env, helper(env), "expire", "(Landroid/content/Context;)Ljava/lang/String;"), context);
}

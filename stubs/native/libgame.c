/*
 * Stand-in for the native game, libgame (cocos2d-x C++): it implements every native method of
 * the Java side and of the engine stand-in. Each one prints one line
 * "game: Class.method(args)" on stdout and flushes; when GAME_LOG names a file, the line is
 * appended there too, so that a run can read what the game was told.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>

static void say(const char *fmt, ...)
{
    char line[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    printf("game: %s\n", line);
    fflush(stdout);
    const char *path = getenv("GAME_LOG");
    if (path && *path) {
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "game: %s\n", line);
            fclose(f);
        }
    }
}

/* The text of a Java string, or "null"; free with done(). */
static const char *text(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void done(JNIEnv *env, jstring s, const char *t)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, t);
}

#define B(v) ((v) ? "true" : "false")

JNIEXPORT void JNICALL Java_com_plugin_rk_DevicePlugin_nativeCallback(JNIEnv *env, jclass c, jstring a)
{
    const char *t = text(env, a);
    say("DevicePlugin.nativeCallback(%s)", t);
    done(env, a, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_connectivity_RkConnectivity_didInitConnectivity(JNIEnv *env, jclass c, jobject o)
{
    jstring s = NULL;
    if (o) {
        jclass oc = (*env)->GetObjectClass(env, o);
        jmethodID m = (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;");
        s = (jstring)(*env)->CallObjectMethod(env, o, m);
    }
    const char *t = text(env, s);
    say("RkConnectivity.didInitConnectivity(%s)", t);
    done(env, s, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_connectivity_RkConnectivity_didConnectivityChange(JNIEnv *env, jclass c, jboolean b)
{
    say("RkConnectivity.didConnectivityChange(%s)", B(b));
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onLoginFinished(JNIEnv *env, jclass c, jint r, jstring m)
{
    const char *t = text(env, m);
    say("RkAccountCenter.onLoginFinished(%d, %s)", r, t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onLogoutFinished(JNIEnv *env, jclass c)
{
    say("RkAccountCenter.onLogoutFinished()");
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onFriendsFinished(JNIEnv *env, jclass c)
{
    say("RkAccountCenter.onFriendsFinished()");
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onPostStatusFinished(JNIEnv *env, jclass c, jboolean ok, jint code, jstring m)
{
    const char *t = text(env, m);
    say("RkAccountCenter.onPostStatusFinished(%s, %d, %s)", B(ok), code, t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onPostPhotoFinished(JNIEnv *env, jclass c, jboolean ok, jint code, jstring m)
{
    const char *t = text(env, m);
    say("RkAccountCenter.onPostPhotoFinished(%s, %d, %s)", B(ok), code, t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_account_RkAccountCenter_onInviteFriendsFinished(JNIEnv *env, jclass c, jboolean ok, jstring m)
{
    const char *t = text(env, m);
    say("RkAccountCenter.onInviteFriendsFinished(%s, %s)", B(ok), t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_gcm_RkGcm_onRegisterFinished(JNIEnv *env, jclass c, jstring id)
{
    const char *t = text(env, id);
    say("RkGcm.onRegisterFinished(%s)", t);
    done(env, id, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_gcm_RkGcm_onMessage(JNIEnv *env, jclass c, jstring m)
{
    const char *t = text(env, m);
    say("RkGcm.onMessage(%s)", t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_iap_RkIAPCenter_didIAPFailed(JNIEnv *env, jclass c, jint code, jstring m)
{
    const char *t = text(env, m);
    say("RkIAPCenter.didIAPFailed(%d, %s)", code, t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_iap_RkIAPCenter_didIAPSuccess(JNIEnv *env, jclass c, jstring m)
{
    const char *t = text(env, m);
    say("RkIAPCenter.didIAPSuccess(%s)", t);
    done(env, m, t);
}

JNIEXPORT void JNICALL Java_com_rk_lib_photo_RkPhotoView_onPhotoFinished(JNIEnv *env, jclass c, jboolean ok, jstring path)
{
    const char *t = text(env, path);
    say("RkPhotoView.onPhotoFinished(%s, %s)", B(ok), t);
    done(env, path, t);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeKeyDown(JNIEnv *env, jclass c, jint key)
{
    say("Cocos2dxRenderer.nativeKeyDown(%d)", key);
}

/*
 * Stand-in for the DeAL audio engine's native library "deal": the native methods of
 * com.obtarel.deal.Audio. It keeps the engine's state: the low-level audio parameters it asks
 * from the Java side (as the engine does, through Audio's static getters), the rendering pause
 * flag and the client-thread generation.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int low_latency = 0;
static int sample_rate = 0;        /* 0: the device did not say */
static int frames_per_buffer = 0;
static int java_reachable = 0;
static int rendering_paused = 0;
static int client_thread_generation = 0;

static int int_from_static_string(JNIEnv *env, jclass cls, const char *name)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()Ljava/lang/String;");
    if (m == NULL) { (*env)->ExceptionClear(env); return 0; }
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    if (s == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int v = atoi(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return v;
}

static int bool_from_static(JNIEnv *env, jclass cls, const char *name)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()Z");
    if (m == NULL) { (*env)->ExceptionClear(env); return 0; }
    jboolean b = (*env)->CallStaticBooleanMethod(env, cls, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return b ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_obtarel_deal_Audio_tryGettingLowLevelAudioParams(JNIEnv *env, jclass cls)
{
    int reachable = bool_from_static(env, cls, "audioCalledFromNDK");
    int ll = bool_from_static(env, cls, "ImplementsAudioLowLatency");
    int rate = int_from_static_string(env, cls, "getNativeSampleRate");
    int frames = int_from_static_string(env, cls, "getFramesPerBuffer");
    pthread_mutex_lock(&lock);
    java_reachable = reachable;
    low_latency = ll;
    sample_rate = rate;
    frames_per_buffer = frames;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obtarel_deal_Audio_pauseRendering(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    rendering_paused = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obtarel_deal_Audio_unpauseRendering(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    rendering_paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obtarel_deal_Audio_resetClientThread(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    client_thread_generation++;
    pthread_mutex_unlock(&lock);
}

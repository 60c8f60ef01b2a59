/*
 * Stand-in for the game's native library "game" (the Cocos2d-x engine side of jp.obtarel.dot):
 * the native methods of Dot, DotWebViewClient and WebSocketJSBridge. It keeps the engine state
 * the Java side reads back: the content path, the GL visibility, the asset proxy's download
 * counters and cache flag, the commands handed to the engine, and a codec for "mo" WebSocket frames.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *content_dir = NULL;      /* client content directory (setContentPath) */
static char *resource_url = NULL;     /* static content URL on the server */
static int gl_visible = 0;
static int download_total = 0;        /* asset proxy download: bytes in total (or -1/-2/-3 states) */
static int download_done = 0;         /* bytes downloaded so far */
static int cache_updated = 0;
static long commands_run = 0;

static char *dup_jstring(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* ---- Dot ---- */

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_setContentPath(JNIEnv *env, jclass cls, jstring clientDir, jstring resourceUrl)
{
    char *dir = dup_jstring(env, clientDir), *url = dup_jstring(env, resourceUrl);
    pthread_mutex_lock(&lock);
    free(content_dir); free(resource_url);
    content_dir = dir; resource_url = url;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_showGL(JNIEnv *env, jclass cls, jboolean visible)
{
    pthread_mutex_lock(&lock);
    gl_visible = visible ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

/* ---- DotWebViewClient ---- */

/* The engine runs a page command; it answers with the call-stack breadcrumb "engine:<name>#<n>". */
JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_callFromJavaScript(JNIEnv *env, jclass cls, jstring nameAndArgs)
{
    char *cmd = dup_jstring(env, nameAndArgs);
    if (cmd == NULL) return (*env)->NewStringUTF(env, "");
    char *brace = strchr(cmd, '{');
    if (brace != NULL) *brace = '\0';
    pthread_mutex_lock(&lock);
    long n = ++commands_run;
    pthread_mutex_unlock(&lock);
    size_t len = strlen(cmd) + 32;
    char *crumb = malloc(len);
    snprintf(crumb, len, "engine:%s#%ld", cmd, n);
    jstring result = (*env)->NewStringUTF(env, crumb);
    free(crumb);
    free(cmd);
    return result;
}

/* Sets the download counters (the asset proxy reports through this); returns the new total. */
JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_updateCProxyDownload(JNIEnv *env, jclass cls, jint total, jint done)
{
    pthread_mutex_lock(&lock);
    download_total = total;
    download_done = done;
    pthread_mutex_unlock(&lock);
    return total;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadTotal(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int v = download_total;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadDone(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int v = download_done;
    pthread_mutex_unlock(&lock);
    return v;
}

/* Returns the previous flag. */
JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_setUpdatedCProxyCache(JNIEnv *env, jclass cls, jboolean status)
{
    pthread_mutex_lock(&lock);
    int old = cache_updated;
    cache_updated = status ? 1 : 0;
    pthread_mutex_unlock(&lock);
    return old ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_getUpdatedCProxyCache(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int v = cache_updated;
    pthread_mutex_unlock(&lock);
    return v ? JNI_TRUE : JNI_FALSE;
}

/* The engine's writable directory, asked from Cocos2dxHelper as the engine does. */
static char *writable_path(JNIEnv *env)
{
    jclass helper = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxHelper");
    if (helper == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jmethodID m = (*env)->GetStaticMethodID(env, helper, "getCocos2dxWritablePath", "()Ljava/lang/String;");
    if (m == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, helper, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    char *path = dup_jstring(env, s);
    if (s != NULL) (*env)->DeleteLocalRef(env, s);
    return path;
}

/* Path of a cached copy of the asset "payload" (e.g. "/Content/lang/video/a.m4v") under the
 * content directory, or "" when there is none. */
JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCachedFilePath(JNIEnv *env, jclass cls, jstring payload)
{
    char *file = dup_jstring(env, payload);
    char *base = NULL;
    pthread_mutex_lock(&lock);
    char *dir = content_dir ? strdup(content_dir) : NULL;
    pthread_mutex_unlock(&lock);
    if (file == NULL || dir == NULL) {
        free(file); free(dir);
        return (*env)->NewStringUTF(env, "");
    }
    if (dir[0] != '/') base = writable_path(env);
    size_t len = (base ? strlen(base) : 0) + strlen(dir) + strlen(file) + 3;
    char *full = malloc(len);
    snprintf(full, len, "%s%s%s%s", base ? base : "", base ? "/" : "", dir, file);
    jstring result = (*env)->NewStringUTF(env, access(full, R_OK) == 0 ? full : "");
    free(full); free(base); free(dir); free(file);
    return result;
}

/* ---- WebSocketJSBridge: "mo" frames carry their body base64-encoded ---- */

static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const unsigned char *in, size_t n)
{
    char *out = malloc(4 * ((n + 2) / 3) + 1), *p = out;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        *p++ = b64[v >> 18 & 63];
        *p++ = b64[v >> 12 & 63];
        *p++ = i + 1 < n ? b64[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? b64[v & 63] : '=';
    }
    *p = '\0';
    return out;
}

/* Returns NULL for text that is not base64. */
static char *b64_decode(const char *in, size_t *outlen)
{
    size_t n = strlen(in);
    if (n == 0 || n % 4 != 0) return NULL;
    unsigned char *out = malloc(n / 4 * 3 + 1);
    size_t o = 0;
    for (size_t i = 0; i < n; i += 4) {
        int v[4];
        for (int k = 0; k < 4; k++) {
            const char *pos = strchr(b64, in[i + k]);
            if (in[i + k] == '=' && i + 4 == n && k >= 2) v[k] = -1;
            else if (in[i + k] != '\0' && pos != NULL) v[k] = (int) (pos - b64);
            else { free(out); return NULL; }
        }
        if (v[0] < 0 || v[1] < 0 || (v[2] < 0 && v[3] >= 0)) { free(out); return NULL; }
        out[o++] = (unsigned char) (v[0] << 2 | v[1] >> 4);
        if (v[2] >= 0) out[o++] = (unsigned char) ((v[1] & 15) << 4 | v[2] >> 2);
        if (v[3] >= 0) out[o++] = (unsigned char) ((v[2] & 3) << 6 | v[3]);
    }
    out[o] = '\0';
    *outlen = o;
    return (char *) out;
}

/* "PUB\t<body>" -> "PUB\t<base64 body>"; a frame without a body fails with {"data":ERR\t...}. */
JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_WebSocketJSBridge_encodeMoPUB(JNIEnv *env, jclass cls, jstring pubData)
{
    char *in = dup_jstring(env, pubData);
    if (in == NULL || strncmp(in, "PUB\t", 4) != 0 || in[4] == '\0') {
        free(in);
        return (*env)->NewStringUTF(env, "{\"data\":ERR\tno PUB payload}");
    }
    char *body = b64_encode((const unsigned char *) in + 4, strlen(in + 4));
    size_t len = strlen(body) + 5;
    char *out = malloc(len);
    snprintf(out, len, "PUB\t%s", body);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out); free(body); free(in);
    return result;
}

/* "MSG\t<base64 body>" -> {data:"<body>"} (the body quoted as a JSON string). */
JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_WebSocketJSBridge_decodeMoMSG(JNIEnv *env, jclass cls, jstring msgData)
{
    char *in = dup_jstring(env, msgData);
    size_t n = 0;
    char *body = (in != NULL && strncmp(in, "MSG\t", 4) == 0) ? b64_decode(in + 4, &n) : NULL;
    free(in);
    if (body == NULL) {
        return (*env)->NewStringUTF(env, "{data:\"ERR\\tbad MSG frame\"}");
    }
    char *out = malloc(n * 6 + 16), *p = out;
    p += sprintf(p, "{data:\"");
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) body[i];
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = (char) c; }
        else if (c == '\n') { *p++ = '\\'; *p++ = 'n'; }
        else if (c == '\t') { *p++ = '\\'; *p++ = 't'; }
        else if (c == '\r') { *p++ = '\\'; *p++ = 'r'; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = (char) c;
    }
    strcpy(p, "\"}");
    jstring result = (*env)->NewStringUTF(env, out);
    free(out); free(body);
    return result;
}

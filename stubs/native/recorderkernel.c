/*
 * Plain stand-in for the maker's libRecorderKernel (see README): the natives of
 * com.rd.sc.base.screen.Recorder that the Java code calls. It keeps the parameters it is given and
 * writes them, the audio samples and a record for each video frame to the output (rdout.h): a file,
 * or the host and port of an rtmp:// or rtsp:// address. It encodes nothing.
 */
#include <jni.h>
#include <pthread.h>

#include "rdout.h"

#define FN(name) Java_com_rd_sc_base_screen_Recorder_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static rd_out out = {-1, 0};
static jint video_params[20], audio_params[7], video_bitrate, frame_interval_us, init_flag;
static jlong countdown_ms = -1;
static int muted, paused, next_texture = 1;

JNIEXPORT jint JNICALL FN(initialize)(JNIEnv *env, jobject thiz, jint flag, jintArray param) {
    jsize n = (*env)->GetArrayLength(env, param);
    jint *dst = NULL;
    jsize cap = 1;
    switch (flag) {
        case 2: dst = audio_params; cap = 7; break;
        case 3: dst = video_params; cap = 20; break;
        case 4: dst = &video_bitrate; break;
        case 7: dst = &init_flag; break;
        case 9: dst = &frame_interval_us; break;
        default: return -1;
    }
    pthread_mutex_lock(&lock);
    (*env)->GetIntArrayRegion(env, param, 0, n < cap ? n : cap, dst);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(setCountdownTime)(JNIEnv *env, jobject thiz, jlong left_ms) {
    countdown_ms = left_ms;
    return 0;
}

JNIEXPORT jint JNICALL FN(setAudioMute)(JNIEnv *env, jobject thiz, jboolean mute) {
    muted = mute;
    return 0;
}

static void append_ints(char *buf, size_t size, const char *key, const jint *v, int n) {
    size_t len = strlen(buf);
    len += snprintf(buf + len, size - len, "%s=", key);
    for (int i = 0; i < n && len < size; i++) {
        len += snprintf(buf + len, size - len, i ? ",%d" : "%d", v[i]);
    }
    if (len < size) {
        snprintf(buf + len, size - len, "\n");
    }
}

/* message is "id|extra|url|bitrate"; returns 0 once the output is open, else an error code. */
JNIEXPORT jint JNICALL FN(startStreamTransmission)(JNIEnv *env, jobject thiz, jstring message,
        jint stream_type, jlong video_count, jlong audio_count, jint log_level, jobject extra) {
    const char *msg = (*env)->GetStringUTFChars(env, message, NULL);
    char url[1024] = "";
    const char *p = strchr(msg, '|');
    p = p ? strchr(p + 1, '|') : NULL;
    if (p) {
        size_t len = strcspn(p + 1, "|");
        if (len < sizeof(url)) {
            memcpy(url, p + 1, len);
            url[len] = 0;
        }
    }
    (*env)->ReleaseStringUTFChars(env, message, msg);
    if (url[0] == 0) {
        return RD_ERR(RD_INVALID_PARAM);
    }
    pthread_mutex_lock(&lock);
    rd_out_close(&out);
    int result = rd_out_open(&out, url);
    if (result == 0) {
        char params[2048];
        snprintf(params, sizeof(params), "url=%s\nstream_type=%d\nmute=%d\nbitrate=%d\n"
                "frame_interval_us=%d\ncountdown_ms=%lld\n", url, stream_type, muted, video_bitrate,
                frame_interval_us, (long long) countdown_ms);
        append_ints(params, sizeof(params), "video", video_params, 20);
        append_ints(params, sizeof(params), "audio", audio_params, 7);
        result = rd_out_record(&out, "PARM", params, (uint32_t) strlen(params));
    }
    paused = 0;
    int texture = next_texture++;
    pthread_mutex_unlock(&lock);
    if (result != 0) {
        return result;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID prepared = (*env)->GetMethodID(env, cls, "onTexturePrepared", "(I)V");
    (*env)->CallVoidMethod(env, thiz, prepared, texture);
    return 0;
}

JNIEXPORT jint JNICALL FN(stopStreamTransmission)(JNIEnv *env, jobject thiz, jobject obj) {
    pthread_mutex_lock(&lock);
    rd_out_close(&out);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(pauseStreamTransmission)(JNIEnv *env, jobject thiz, jobject obj) {
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(continueStreamTransmission)(JNIEnv *env, jobject thiz, jobject obj) {
    paused = 0;
    return 0;
}

static jint frame(int64_t timestamp, jint texture, const float *matrix) {
    pthread_mutex_lock(&lock);
    int result = paused ? 0 : rd_out_frame(&out, timestamp, texture, matrix);
    pthread_mutex_unlock(&lock);
    return result == 0 ? 1 : result;
}

JNIEXPORT jint JNICALL FN(videoTextureEncodeAndTransmit)(JNIEnv *env, jobject thiz,
        jboolean gpu, jint texture, jlong timestamp, jfloatArray matrix, jintArray viewport) {
    float m[16] = {0};
    if (matrix != NULL && (*env)->GetArrayLength(env, matrix) >= 16) {
        (*env)->GetFloatArrayRegion(env, matrix, 0, 16, m);
    }
    return frame(timestamp, texture, m);
}

JNIEXPORT jint JNICALL FN(videoEncodeAndTransmit)(JNIEnv *env, jobject thiz) {
    return frame(0, 0, NULL);
}

/* Returns the number of samples written, 0 while paused, or the error code of a failed write. */
JNIEXPORT jint JNICALL FN(audioEncodeAndTransmit)(JNIEnv *env, jobject thiz, jshortArray samples,
        jint count) {
    if (count <= 0 || count > (*env)->GetArrayLength(env, samples)) {
        return RD_ERR(RD_INVALID_PARAM);
    }
    jshort *data = calloc((size_t) count, sizeof(jshort));
    if (!muted) {
        (*env)->GetShortArrayRegion(env, samples, 0, count, data);
    }
    pthread_mutex_lock(&lock);
    int result = paused ? 0 : rd_out_record(&out, "AUDI", data, (uint32_t) count * 2);
    int was_paused = paused;
    pthread_mutex_unlock(&lock);
    free(data);
    return result != 0 ? result : (was_paused ? 0 : count);
}

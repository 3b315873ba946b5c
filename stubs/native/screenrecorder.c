/*
 * Plain stand-in for the maker's libScreenRecorder (see README): the capture and encoder natives of
 * com.rd.sc.base.utils.NativeUtil that the Java code calls. The device's screen is not read: the
 * capture keeps its size, rate, format and buffers, and the encoder writes the parameters and one
 * frame record per frame interval to the output (rdout.h) until it is stopped.
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

#include "rdout.h"

#define FN(name) Java_com_rd_sc_base_utils_NativeUtil_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
/* capture */
static int screen_w = 720, screen_h = 1280, width, height, pix_fmt = 1, fps = 15;
static void *buffer;
static size_t buffer_len;
static jobject texture;
static int capturing;
/* encoder */
static int recording, paused, stop_requested;

/* Size index 0, 1 and 2 capture at 1/2, 3/4 and the whole of the screen size. */
JNIEXPORT jboolean JNICALL FN(setSize)(JNIEnv *env, jclass cls, jint index, jint w, jint h,
        jint fmt) {
    static const int num[] = {2, 3, 4};
    if (index < 0 || index > 2) {
        return JNI_FALSE;
    }
    if (w > 0 && h > 0) {
        screen_w = w;
        screen_h = h;
    }
    if (fmt > 0) {
        pix_fmt = fmt;
    }
    width = screen_w * num[index] / 4 & ~1;
    height = screen_h * num[index] / 4 & ~1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(getWidth)(JNIEnv *env, jclass cls) { return width; }

JNIEXPORT jint JNICALL FN(getHeight)(JNIEnv *env, jclass cls) { return height; }

/* Bytes of one RGBA frame. */
JNIEXPORT jint JNICALL FN(getSize)(JNIEnv *env, jclass cls) { return width * height * 4; }

/* Bitrate for the capture size: two bits a pixel at the frame rate, in bits per second. */
JNIEXPORT jint JNICALL FN(getRate)(JNIEnv *env, jclass cls) { return width * height * 2 * fps / 10; }

JNIEXPORT jint JNICALL FN(getPixFmt)(JNIEnv *env, jclass cls) { return pix_fmt; }

JNIEXPORT jboolean JNICALL FN(setFps)(JNIEnv *env, jclass cls, jint value) {
    if (value <= 0) {
        return JNI_FALSE;
    }
    fps = value;
    return JNI_TRUE;
}

static jboolean alloc_buffer(size_t len) {
    if (len == 0) {
        return JNI_FALSE;
    }
    free(buffer);
    buffer = calloc(1, len);
    buffer_len = buffer ? len : 0;
    return buffer != NULL;
}

JNIEXPORT jboolean JNICALL FN(genSharedBuffer)(JNIEnv *env, jclass cls) {
    return alloc_buffer((size_t) width * height * 4);
}

JNIEXPORT jboolean JNICALL FN(genVideoBuffer)(JNIEnv *env, jclass cls, jint len, jint rate,
        jint format, jint frame_rate) {
    if (len <= 0) {
        return JNI_FALSE;
    }
    if (frame_rate > 0) {
        fps = frame_rate;
    }
    return alloc_buffer((size_t) len);
}

JNIEXPORT jboolean JNICALL FN(setTexture)(JNIEnv *env, jclass cls, jobject surface) {
    if (surface == NULL) {
        return JNI_FALSE;
    }
    if (texture != NULL) {
        (*env)->DeleteGlobalRef(env, texture);
    }
    texture = (*env)->NewGlobalRef(env, surface);
    return JNI_TRUE;
}

/* Mode 0 captures into the shared buffer, mode 1 into the texture; both need their buffer. */
JNIEXPORT jboolean JNICALL FN(startVideoCapture)(JNIEnv *env, jclass cls, jint mode) {
    if (buffer == NULL || (mode == 1 && texture == NULL)) {
        return JNI_FALSE;
    }
    capturing = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(stopVideoCapture)(JNIEnv *env, jclass cls) {
    int was = capturing;
    capturing = 0;
    return was ? JNI_TRUE : JNI_FALSE;
}

static void report_error(JNIEnv *env, jclass cls, int code) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getJniErrorInt", "(I)V");
    (*env)->CallStaticVoidMethod(env, cls, m, code);
}

/* Runs until stopEncoder: 0 after a stop, an error code when the output fails. */
JNIEXPORT jint JNICALL FN(startEncoder)(JNIEnv *env, jclass cls, jint capture_rotation,
        jint screen_rotation, jint cap_fmt, jboolean has_audio, jboolean microphone,
        jstring save_path) {
    if (save_path == NULL) {
        return RD_ERR(RD_INVALID_PARAM);
    }
    const char *path = (*env)->GetStringUTFChars(env, save_path, NULL);
    rd_out out;
    int result = rd_out_open(&out, path);
    if (result == 0) {
        char params[1200];
        snprintf(params, sizeof(params), "url=%s\ncapture_rotation=%d\nscreen_rotation=%d\n"
                "cap_fmt=%d\naudio=%d\nmicrophone=%d\nwidth=%d\nheight=%d\nfps=%d\n", path,
                capture_rotation, screen_rotation, cap_fmt, has_audio, microphone, width, height,
                fps);
        result = rd_out_record(&out, "PARM", params, (uint32_t) strlen(params));
    }
    (*env)->ReleaseStringUTFChars(env, save_path, path);
    if (result != 0) {
        rd_out_close(&out);
        return result;
    }
    pthread_mutex_lock(&lock);
    recording = 1;
    paused = 0;
    stop_requested = 0;
    int64_t frame_ns = 1000000000LL / fps, timestamp = 0;
    while (!stop_requested && result == 0) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += frame_ns;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        pthread_cond_timedwait(&changed, &lock, &until);
        if (!stop_requested && !paused && capturing) {
            result = rd_out_frame(&out, timestamp, 0, NULL);
            timestamp += frame_ns;
        }
    }
    int failed = result != 0;
    pthread_mutex_unlock(&lock);
    rd_out_close(&out);
    if (failed) {
        /* getJniErrorInt stops the encoder and tells the Java callback: -4 is a push failure. */
        report_error(env, cls, out.is_socket ? -4 : result);
    }
    pthread_mutex_lock(&lock);
    recording = 0;
    pthread_mutex_unlock(&lock);
    return failed ? result : 0;
}

JNIEXPORT jboolean JNICALL FN(stopEncoder)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int was = recording && !stop_requested;
    stop_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return was ? JNI_TRUE : JNI_FALSE;
}

static jint set_paused(int value) {
    pthread_mutex_lock(&lock);
    int ok = recording && paused != value;
    if (ok) {
        paused = value;
    }
    pthread_mutex_unlock(&lock);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(pauseEncoder)(JNIEnv *env, jclass cls) { return set_paused(1); }

JNIEXPORT jint JNICALL FN(continueEncoder)(JNIEnv *env, jclass cls) { return set_paused(0); }

JNIEXPORT jboolean JNICALL FN(isRecording)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int value = recording;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

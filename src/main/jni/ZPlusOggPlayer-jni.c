/*
 * Native side of com.obnotor.zplus.controller.ZPlusOggPlayerController.
 *
 * The Android sound device (OpenSL ES) and DTS's headphone rendering are not rebuilt here: the
 * Ogg Vorbis file is really decoded (libvorbisfile), but playback is paced by the clock while the
 * decoded samples are dropped, and the headphone EQ keeps only the chosen model and its on/off
 * state. At the end of the file a native thread calls the Java handleEndOfFile().
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <vorbis/vorbisfile.h>

static JavaVM *g_vm = NULL;
static jobject g_javaThis = NULL;
static jmethodID g_handleEndOfFile = NULL;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;
static pthread_t g_thread;
static int g_threadStarted = 0;

static OggVorbis_File g_file;
static int g_loaded = 0;
static int g_playing = 0;
static long g_rate = 44100;
static int g_channels = 2;
static ogg_int64_t g_totalFrames = 0;

static int g_use44k = 0;
static char *g_eqConfig = NULL;
static char g_model[64] = "";
static int g_eqEnabled = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void notifyEndOfFile(void) {
    JNIEnv *env = NULL;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
            return;
    }
    pthread_mutex_lock(&g_lock);
    jobject target = g_javaThis ? (*env)->NewLocalRef(env, g_javaThis) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (target != NULL) {
        (*env)->CallVoidMethod(env, target, g_handleEndOfFile);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, target);
    }
}

/* Decodes while playing and sleeps for the duration of what it decoded. */
static void *playbackThread(void *arg) {
    char buffer[4096];
    for (;;) {
        pthread_mutex_lock(&g_lock);
        while (!(g_loaded && g_playing))
            pthread_cond_wait(&g_wake, &g_lock);
        int section;
        long bytes = ov_read(&g_file, buffer, sizeof(buffer), 0, 2, 1, &section);
        int ended = bytes <= 0;
        if (ended)
            g_playing = 0;
        long frames = ended ? 0 : bytes / (2 * g_channels);
        long rate = g_rate;
        pthread_mutex_unlock(&g_lock);

        if (ended) {
            notifyEndOfFile();
        } else {
            struct timespec pause = {0, (long)(frames * 1000000000LL / rate)};
            nanosleep(&pause, NULL);
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_setJavaThis(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_javaThis != NULL)
        (*env)->DeleteGlobalRef(env, g_javaThis);
    g_javaThis = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_handleEndOfFile = (*env)->GetMethodID(env, cls, "handleEndOfFile", "()V");
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_setShouldUse44k(JNIEnv *env, jobject thiz, jboolean use44k) {
    g_use44k = use44k;
}

/* A new controller starts from silence: any earlier file is closed. */
JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_createEngine(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    if (g_loaded) {
        ov_clear(&g_file);
        g_loaded = 0;
    }
    g_eqEnabled = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_createBufferQueueAudioPlayer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (!g_threadStarted && pthread_create(&g_thread, NULL, playbackThread, NULL) == 0) {
        pthread_detach(g_thread);
        g_threadStarted = 1;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_loadOggFile(JNIEnv *env, jobject thiz, jstring path) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    if (g_loaded) {
        ov_clear(&g_file);
        g_loaded = 0;
    }
    int result = ov_fopen(cpath, &g_file);
    if (result == 0) {
        vorbis_info *info = ov_info(&g_file, -1);
        g_rate = info->rate;
        g_channels = info->channels;
        g_totalFrames = ov_pcm_total(&g_file, -1);
        g_loaded = 1;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return result;
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_play(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_loaded) {
        g_playing = 1;
        pthread_cond_signal(&g_wake);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_pause(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_playing = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_isPlaying(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int playing = g_playing;
    pthread_mutex_unlock(&g_lock);
    return playing ? JNI_TRUE : JNI_FALSE;
}

/* position: 0..1 of the decoded length */
JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_seek(JNIEnv *env, jobject thiz, jfloat position) {
    pthread_mutex_lock(&g_lock);
    if (g_loaded) {
        if (position < 0) position = 0;
        if (position > 1) position = 1;
        ov_pcm_seek(&g_file, (ogg_int64_t)(position * g_totalFrames));
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jfloat JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_getProgress(JNIEnv *env, jobject thiz) {
    float progress = 0;
    pthread_mutex_lock(&g_lock);
    if (g_loaded && g_totalFrames > 0)
        progress = (float)ov_pcm_tell(&g_file) / (float)g_totalFrames;
    pthread_mutex_unlock(&g_lock);
    return progress;
}

/* 0 when the headphone config names the model, else 1. */
static int selectModel(const char *model) {
    char key[80];
    snprintf(key, sizeof(key), "\"%s\"", model);
    if (g_eqConfig == NULL || strstr(g_eqConfig, key) == NULL)
        return 1;
    strncpy(g_model, model, sizeof(g_model) - 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_createHeadPhoneEQ(JNIEnv *env, jobject thiz, jstring json, jstring model) {
    const char *cjson = (*env)->GetStringUTFChars(env, json, NULL);
    const char *cmodel = (*env)->GetStringUTFChars(env, model, NULL);
    pthread_mutex_lock(&g_lock);
    free(g_eqConfig);
    g_eqConfig = strdup(cjson);
    int result = selectModel(cmodel);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, model, cmodel);
    (*env)->ReleaseStringUTFChars(env, json, cjson);
    return result;
}

JNIEXPORT jint JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_setHeadphoneModel(JNIEnv *env, jobject thiz, jstring model) {
    const char *cmodel = (*env)->GetStringUTFChars(env, model, NULL);
    pthread_mutex_lock(&g_lock);
    int result = selectModel(cmodel);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, model, cmodel);
    return result;
}

JNIEXPORT void JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_enableEQ(JNIEnv *env, jobject thiz, jboolean enable) {
    pthread_mutex_lock(&g_lock);
    g_eqEnabled = enable;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_obnotor_zplus_controller_ZPlusOggPlayerController_isEQEnabled(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int enabled = g_eqEnabled;
    pthread_mutex_unlock(&g_lock);
    return enabled ? JNI_TRUE : JNI_FALSE;
}

/*
 * Stand-in for libmxds, the native DS engine, and for the DS server behind it; neither can be
 * had here. It is an in-process relay: sessions live in this library's memory, keyed by DS id,
 * and the presenter and its attendees are MXDSProvider objects of one process. No network,
 * no codec. Every answer is posted through MXJniUtils.postMessage and comes back on the main
 * looper in MXJniUtils.onPostMessageAtUiThread, which calls the MXDSProvider callbacks.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* DSProvider.DSErrorCode */
#define PENDING_CALL (-2)
#define NO_ERROR 0
#define INVALID_STATE 2
#define INVALID_DSID 208
/* DSProvider.DSStatus */
#define PRESENTER_STARTED 3
#define ATTENDEE_JOINED 4

/* what a posted message says happened */
enum { MSG_STARTED, MSG_START_FAILED, MSG_STOPPED, MSG_REQUEST_STOPPED, MSG_FRAME };

typedef struct Session Session;

typedef struct Provider {
    jobject provider;   /* the MXDSProvider */
    jobject jni_utils;  /* its MXJniUtils, which posts to the main looper */
    Session *session;
    jobject buffer;     /* an attendee's ByteBuffer from onDSConferenceSharingInfo */
    int width, height;  /* the size of that buffer */
    struct Provider *next;
} Provider;

struct Session {
    char ds_id[16];
    Provider *presenter;
    unsigned char *frame; /* the latest frame, width * height * 4 bytes */
    int width, height;
    Session *next;
};

static Provider *g_providers;
static Session *g_sessions;
static unsigned g_last_id = 100000;

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* the message reaches onPostMessageAtUiThread; lParam holds a copy of the DS id, if any */
static void post(JNIEnv *env, Provider *p, int msg, int code, const char *ds_id) {
    char *id = ds_id ? strdup(ds_id) : NULL;
    (*env)->CallVoidMethod(env, p->jni_utils, method(env, p->jni_utils, "postMessage", "(JJJJ)V"),
                           (jlong) (intptr_t) p, (jlong) msg, (jlong) code, (jlong) (intptr_t) id);
}

static Session *find_session(const char *ds_id) {
    Session *s;
    for (s = g_sessions; s != NULL; s = s->next) {
        if (strcmp(s->ds_id, ds_id) == 0) {
            return s;
        }
    }
    return NULL;
}

/* every member leaves; each but skip is told that the session stopped */
static void end_session(JNIEnv *env, Session *s, Provider *skip) {
    Provider *p;
    Session **link;
    for (p = g_providers; p != NULL; p = p->next) {
        if (p->session == s) {
            p->session = NULL;
            if (p != skip) {
                post(env, p, MSG_STOPPED, NO_ERROR, s->ds_id);
            }
        }
    }
    for (link = &g_sessions; *link != s; link = &(*link)->next) {
    }
    *link = s->next;
    free(s->frame);
    free(s);
}

/* a presenter leaving ends the session */
static void leave(JNIEnv *env, Provider *p) {
    if (p->session->presenter == p) {
        end_session(env, p->session, p);
    }
    p->session = NULL;
}

static void deliver_frame(JNIEnv *env, Provider *p) {
    Session *s = p->session;
    unsigned char *dst;
    if (s == NULL || s->frame == NULL) {
        return;
    }
    if (p->buffer == NULL || p->width != s->width || p->height != s->height) {
        jobject buffer = (*env)->CallObjectMethod(env, p->provider,
                method(env, p->provider, "onDSConferenceSharingInfo", "(II)Ljava/nio/ByteBuffer;"),
                s->width, s->height);
        if (p->buffer != NULL) {
            (*env)->DeleteGlobalRef(env, p->buffer);
        }
        p->buffer = buffer != NULL ? (*env)->NewGlobalRef(env, buffer) : NULL;
        p->width = s->width;
        p->height = s->height;
        if (p->buffer == NULL) {
            return;
        }
    }
    dst = (*env)->GetDirectBufferAddress(env, p->buffer);
    if (dst == NULL || (*env)->GetDirectBufferCapacity(env, p->buffer) < (jlong) s->width * s->height * 4) {
        return;
    }
    memcpy(dst, s->frame, (size_t) s->width * s->height * 4);
    (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceMonitorUpdated", "(IIII)V"),
                           0, 0, s->width, s->height);
}

JNIEXPORT jlong JNICALL
Java_com_belrazo_mxds_MXDSProvider_NCreateNativeProvider(JNIEnv *env, jobject thiz, jobject context, jstring libDir) {
    jclass cls = (*env)->FindClass(env, "com/belrazo/mxds/MXJniUtils");
    jobject utils;
    Provider *p;
    if (cls == NULL) {
        return 0;
    }
    utils = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    p = calloc(1, sizeof(Provider));
    p->provider = (*env)->NewGlobalRef(env, thiz);
    p->jni_utils = (*env)->NewGlobalRef(env, utils);
    p->next = g_providers;
    g_providers = p;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL
Java_com_belrazo_mxds_MXDSProvider_NDestroyNativeProvider(JNIEnv *env, jobject thiz, jlong handle) {
    Provider *p = (Provider *) (intptr_t) handle;
    Provider **link;
    if (p == NULL) {
        return;
    }
    if (p->session != NULL) {
        leave(env, p);
    }
    for (link = &g_providers; *link != NULL && *link != p; link = &(*link)->next) {
    }
    if (*link == NULL) {
        return;
    }
    *link = p->next;
    (*env)->DeleteGlobalRef(env, p->provider);
    (*env)->DeleteGlobalRef(env, p->jni_utils);
    if (p->buffer != NULL) {
        (*env)->DeleteGlobalRef(env, p->buffer);
    }
    free(p);
}

JNIEXPORT jint JNICALL
Java_com_belrazo_mxds_MXDSProvider_NStartDS(JNIEnv *env, jobject thiz, jlong handle, jobject config, jobject proxy) {
    Provider *p = (Provider *) (intptr_t) handle;
    jclass cls;
    jboolean start;
    jstring jid;
    const char *ds_id;
    Session *s;
    if (p == NULL || p->session != NULL) {
        return INVALID_STATE;
    }
    cls = (*env)->GetObjectClass(env, config);
    start = (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, cls, "isStartDS", "Z"));
    jid = (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, cls, "dsId", "Ljava/lang/String;"));
    if (start) {
        s = calloc(1, sizeof(Session));
        snprintf(s->ds_id, sizeof(s->ds_id), "%u", ++g_last_id);
        s->presenter = p;
        s->next = g_sessions;
        g_sessions = s;
        p->session = s;
        post(env, p, MSG_STARTED, PRESENTER_STARTED, s->ds_id);
        return PENDING_CALL;
    }
    ds_id = (*env)->GetStringUTFChars(env, jid, NULL);
    s = find_session(ds_id);
    if (s == NULL) {
        post(env, p, MSG_START_FAILED, INVALID_DSID, ds_id);
    } else {
        p->session = s;
        post(env, p, MSG_STARTED, ATTENDEE_JOINED, ds_id);
    }
    (*env)->ReleaseStringUTFChars(env, jid, ds_id);
    return PENDING_CALL;
}

JNIEXPORT jint JNICALL
Java_com_belrazo_mxds_MXDSProvider_NStopDS(JNIEnv *env, jobject thiz, jlong handle) {
    Provider *p = (Provider *) (intptr_t) handle;
    char ds_id[16];
    if (p == NULL || p->session == NULL) {
        return INVALID_STATE;
    }
    strcpy(ds_id, p->session->ds_id);
    leave(env, p);
    post(env, p, MSG_STOPPED, NO_ERROR, ds_id);
    return PENDING_CALL;
}

JNIEXPORT jint JNICALL
Java_com_belrazo_mxds_MXDSProvider_NRequestStopDS(JNIEnv *env, jobject thiz, jlong handle) {
    Provider *p = (Provider *) (intptr_t) handle;
    char ds_id[16];
    if (p == NULL || p->session == NULL || p->session->presenter == p) {
        return INVALID_STATE;
    }
    strcpy(ds_id, p->session->ds_id);
    end_session(env, p->session, p);
    post(env, p, MSG_REQUEST_STOPPED, NO_ERROR, ds_id);
    return PENDING_CALL;
}

JNIEXPORT jboolean JNICALL
Java_com_belrazo_mxds_MXDSProvider_NCaptureData(JNIEnv *env, jobject thiz, jlong handle,
                                                jint width, jint height, jobject buffer) {
    Provider *p = (Provider *) (intptr_t) handle;
    Provider *attendee;
    Session *s;
    size_t size = (size_t) width * height * 4;
    void *src;
    if (p == NULL || p->session == NULL || p->session->presenter != p) {
        return JNI_FALSE;
    }
    src = (*env)->GetDirectBufferAddress(env, buffer);
    if (src == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) size) {
        return JNI_FALSE;
    }
    s = p->session;
    s->frame = realloc(s->frame, size);
    memcpy(s->frame, src, size);
    s->width = width;
    s->height = height;
    for (attendee = g_providers; attendee != NULL; attendee = attendee->next) {
        if (attendee->session == s && attendee != p) {
            post(env, attendee, MSG_FRAME, NO_ERROR, NULL);
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_belrazo_mxds_MXDSProvider_NSDSsendAnnotation(JNIEnv *env, jobject thiz, jlong handle,
                                                      jint type, jint argb, jint weight, jobject points) {
    Provider *p = (Provider *) (intptr_t) handle;
    jint count;
    char log[128];
    jclass cls;
    jobject level;
    if (p == NULL || p->session == NULL) {
        return JNI_FALSE;
    }
    count = (*env)->CallIntMethod(env, points, method(env, points, "size", "()I"));
    snprintf(log, sizeof(log), "annotation type=%d argb=#%08x weight=%d points=%d",
             type, (unsigned) argb, weight, count);
    cls = (*env)->FindClass(env, "com/belrazo/mxtracer/MXLogLevel");
    level = (*env)->GetStaticObjectField(env, cls,
            (*env)->GetStaticFieldID(env, cls, "Info", "Lcom/belrazo/mxtracer/MXLogLevel;"));
    cls = (*env)->FindClass(env, "com/belrazo/mxtracer/MXTracer");
    (*env)->CallStaticVoidMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "outputNativeLog",
                                      "(Ljava/lang/String;Lcom/belrazo/mxtracer/MXLogLevel;Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "mxds"), level, (*env)->NewStringUTF(env, log));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_belrazo_mxds_MXDSProvider_NIsSupportAnnotation(JNIEnv *env, jobject thiz, jlong handle) {
    Provider *p = (Provider *) (intptr_t) handle;
    return p != NULL && p->session != NULL;
}

/* the stand-in injects no input */
JNIEXPORT jboolean JNICALL
Java_com_belrazo_mxds_MXDSProvider_NIsSupportRemoteControl(JNIEnv *env, jobject thiz, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_belrazo_mxds_MXJniUtils_onPostMessageAtUiThread(JNIEnv *env, jobject thiz, jlong srcObj,
                                                         jlong msg, jlong wParam, jlong lParam) {
    Provider *p;
    char *ds_id = (char *) (intptr_t) lParam;
    jstring jid;
    /* a message for a provider destroyed since it was posted is dropped */
    for (p = g_providers; p != NULL; p = p->next) {
        if ((jlong) (intptr_t) p == srcObj && (*env)->IsSameObject(env, p->jni_utils, thiz)) {
            break;
        }
    }
    if (p == NULL) {
        free(ds_id);
        return;
    }
    if (msg == MSG_FRAME) {
        deliver_frame(env, p);
        return;
    }
    jid = (*env)->NewStringUTF(env, ds_id);
    free(ds_id);
    switch (msg) {
    case MSG_STARTED:
        (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceStartDS", "(ZILjava/lang/String;)V"),
                               JNI_TRUE, NO_ERROR, jid);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceStatusNotification", "(I)V"),
                               (jint) wParam);
        if (!(*env)->ExceptionCheck(env) && wParam == ATTENDEE_JOINED) {
            deliver_frame(env, p);
        }
        break;
    case MSG_START_FAILED:
        (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceStartDS", "(ZILjava/lang/String;)V"),
                               JNI_FALSE, (jint) wParam, jid);
        break;
    case MSG_STOPPED:
        (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceStop", "(ILjava/lang/String;)V"),
                               (jint) wParam, jid);
        break;
    case MSG_REQUEST_STOPPED:
        (*env)->CallVoidMethod(env, p->provider, method(env, p->provider, "onDSConferenceRequestStop", "(ILjava/lang/String;)V"),
                               (jint) wParam, jid);
        break;
    }
}

/*
 * Stand-in for the game's native side of UNet (libUNet.so), which Unity's code builds.
 * readBytes and writeBytes copy between native memory at an address (at most the given size)
 * and a Java array. The three triggers record open, data and close in the native handler whose
 * address the client was given, laid out as struct unet_handler below, so that the caller that
 * allocated it can read the events back.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

struct unet_handler {
    int32_t opens;       /* triggerOnOpen calls */
    int32_t datas;       /* triggerOnData calls */
    int32_t data_bytes;  /* their lengths added up */
    int32_t closes;      /* triggerOnClose calls */
    char reason[240];    /* the last close reason, NUL-terminated */
};

static jint copy_size(jint size, jint length) {
    return size < length ? size : length;
}

/* Native memory -> Java array: bytes the game has put in its send buffer. */
JNIEXPORT jint JNICALL Java_com_renberex_unet_UNetEngine_readBytes(JNIEnv *env, jobject self,
        jlong address, jint size, jbyteArray buffer, jint offset, jint length) {
    jint n = copy_size(size, length);
    if (address == 0 || n <= 0) return 0;
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (const jbyte *) (intptr_t) address);
    return n;
}

/* Java array -> native memory: bytes received for the game. */
JNIEXPORT jint JNICALL Java_com_renberex_unet_UNetEngine_writeBytes(JNIEnv *env, jobject self,
        jlong address, jint size, jbyteArray buffer, jint offset, jint length) {
    jint n = copy_size(size, length);
    if (address == 0 || n <= 0) return 0;
    (*env)->GetByteArrayRegion(env, buffer, offset, n, (jbyte *) (intptr_t) address);
    return n;
}

JNIEXPORT void JNICALL Java_com_renberex_unet_UNetEngine_triggerOnOpen(JNIEnv *env, jobject self, jlong handle) {
    struct unet_handler *h = (struct unet_handler *) (intptr_t) handle;
    if (h) __atomic_add_fetch(&h->opens, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_renberex_unet_UNetEngine_triggerOnData(JNIEnv *env, jobject self, jlong handle, jint length) {
    struct unet_handler *h = (struct unet_handler *) (intptr_t) handle;
    if (!h) return;
    __atomic_add_fetch(&h->data_bytes, length, __ATOMIC_SEQ_CST);
    __atomic_add_fetch(&h->datas, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_renberex_unet_UNetEngine_triggerOnClose(JNIEnv *env, jobject self, jlong handle, jstring reason) {
    struct unet_handler *h = (struct unet_handler *) (intptr_t) handle;
    if (!h) return;
    const char *text = reason ? (*env)->GetStringUTFChars(env, reason, NULL) : NULL;
    strncpy(h->reason, text ? text : "", sizeof(h->reason) - 1);
    h->reason[sizeof(h->reason) - 1] = 0;
    if (text) (*env)->ReleaseStringUTFChars(env, reason, text);
    __atomic_add_fetch(&h->closes, 1, __ATOMIC_SEQ_CST);
}

/*
 * fpacker: the FEC packer behind com.brinetix.fec.FecPacker. A frame is cut into chunks of at most
 * 1016 bytes, grouped d at a time. Each unit goes to the direct buffer as an 8-byte big-endian
 * header (frame number 2 bytes, group 1, index 1, the group's count of data units 1, p 1, payload
 * length 2) and its payload, then FecPacker.onFecPackerDataUnit(size) takes it. Data units 0..n-1
 * of a group carry its chunks in order; parity unit n+j is the XOR of the group's data payloads
 * whose index is j mod p, zero-padded to the longest of them.
 */
#include <jni.h>
#include <string.h>

#define CHUNK 1016
#define HEADER 8
#define MAX_D 16

static unsigned char *unit_buffer;
static int unit_buffer_size;
static int packer_d;
static int packer_p;

JNIEXPORT jstring JNICALL Java_com_brinetix_fec_FecPacker_getNativeVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "fpacker 1.0");
}

JNIEXPORT void JNICALL Java_com_brinetix_fec_FecPacker_nativeSetPackerDataUnitBuffer(JNIEnv *env, jobject self, jobject buffer, jint size) {
    unit_buffer = (*env)->GetDirectBufferAddress(env, buffer);
    unit_buffer_size = size;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerInit(JNIEnv *env, jobject self, jint d, jint p, jint cost) {
    if (d < 1 || d > MAX_D || p < 1 || p > d) {
        return -1;
    }
    packer_d = d;
    packer_p = p;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerUninit(JNIEnv *env, jobject self) {
    packer_d = 0;
    packer_p = 0;
    unit_buffer = NULL;
    return 0;
}

/* Writes one unit and hands it to Java; false once Java has thrown. */
static int emit(JNIEnv *env, jclass packer, jmethodID callback, int frame, int group, int index, int n,
                const unsigned char *payload, int length) {
    unsigned char *unit = unit_buffer;
    unit[0] = frame >> 8;
    unit[1] = frame;
    unit[2] = group;
    unit[3] = index;
    unit[4] = n;
    unit[5] = packer_p;
    unit[6] = length >> 8;
    unit[7] = length;
    memcpy(unit + HEADER, payload, length);
    (*env)->CallStaticVoidMethod(env, packer, callback, HEADER + length);
    return !(*env)->ExceptionCheck(env);
}

/* Returns the units written, or -1 before a buffer and an init. */
JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerWriteFrame(JNIEnv *env, jobject self, jint k, jbyteArray frame, jint size) {
    if (unit_buffer == NULL || packer_d == 0 || unit_buffer_size < HEADER + CHUNK) {
        return -1;
    }
    jclass packer = (*env)->GetObjectClass(env, self);
    jmethodID callback = (*env)->GetStaticMethodID(env, packer, "onFecPackerDataUnit", "(I)V");
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    const unsigned char *data = (const unsigned char *) bytes;
    unsigned char parity[MAX_D][CHUNK];
    int parity_length[MAX_D];
    int units = 0;
    int ok = 1;
    for (int group = 0, offset = 0; ok && offset < size; group++) {
        int chunks_left = (size - offset + CHUNK - 1) / CHUNK;
        int n = chunks_left < packer_d ? chunks_left : packer_d;
        memset(parity, 0, sizeof parity);
        memset(parity_length, 0, sizeof parity_length);
        for (int i = 0; ok && i < n; i++, offset += CHUNK) {
            int length = size - offset < CHUNK ? size - offset : CHUNK;
            int j = i % packer_p;
            for (int b = 0; b < length; b++) {
                parity[j][b] ^= data[offset + b];
            }
            if (length > parity_length[j]) {
                parity_length[j] = length;
            }
            ok = emit(env, packer, callback, k, group, i, n, data + offset, length);
            units++;
        }
        for (int j = 0; ok && j < packer_p; j++) {
            ok = emit(env, packer, callback, k, group, n + j, n, parity[j], parity_length[j]);
            units++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    return units;
}

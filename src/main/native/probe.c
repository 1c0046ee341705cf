/* NativeProbe: the ABI this process was built for and its page size, read natively. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_com_dalberix_worker_NativeProbe_architecture(JNIEnv *env, jclass type) {
#if defined(__aarch64__)
    const char *abi = "arm64-v8a";
#elif defined(__x86_64__)
    const char *abi = "x86_64";
#elif defined(__arm__)
    const char *abi = "armeabi-v7a";
#elif defined(__i386__)
    const char *abi = "x86";
#else
    const char *abi = "unknown";
#endif
    return (*env)->NewStringUTF(env, abi);
}

JNIEXPORT jlong JNICALL Java_com_dalberix_worker_NativeProbe_pageSize(JNIEnv *env, jclass type) {
    return (jlong) sysconf(_SC_PAGESIZE);
}

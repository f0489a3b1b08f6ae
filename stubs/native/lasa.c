/*
 * Stand-in for the native engine liblasa.so, which cannot be had: com.quavador.lasa.execute
 * hands the Lua chunk and the script name to the Java stand-in engine stubs.Engine.execute and
 * returns its result. That engine starts the bus or the node on its own thread and returns at once.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_quavador_lasa_execute(JNIEnv *env, jclass cls, jstring chunk, jstring name)
{
    jclass engine = (*env)->FindClass(env, "stubs/Engine");
    if (engine == NULL) {
        return -1;
    }
    jmethodID execute = (*env)->GetStaticMethodID(env, engine, "execute", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (execute == NULL) {
        return -1;
    }
    return (*env)->CallStaticIntMethod(env, engine, execute, chunk, name);
}

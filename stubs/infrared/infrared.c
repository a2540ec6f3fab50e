/*
 * Stand-in for libinfrared, the driver of the infrared receiver of the visioguide devices (a device that can't
 * be had here). Written from the app's callers only (TriggerActivity), not from the driver's source.
 * The build compiles it with the machine's gcc into <build dir>/native/libinfrared.so (pom.xml, execution
 * "infrared-stand-in"); the tests find it through -Djava.library.path.
 *
 * What it does: TriggerActivity.startIRThread() starts a thread that reads codes, one a line, from the text
 * file named by the Java system property "infrared.device" (read at start; no property, no codes), from its
 * first line on and then as lines are appended (like tail -f), and calls back the activity that started it,
 * on that thread, as the receiver does:
 *     trigger <keycode>             -> onNewIRTrigger(keycode)
 *     synchro <keycode> <timecode>  -> onNewIRSynchro(keycode, timecode)   (timecode in ms)
 *     stop <keycode>                -> onNewIRStop(keycode)                (65535: whatever plays)
 * Other lines are ignored. TriggerActivity.stopIRThread() ends the thread. One thread at a time: a new start
 * ends the one before.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jobject activity;
static pthread_t reader;
static volatile int running;
static char path[4096];

static void call(JNIEnv *env, jmethodID method, int code, int timecode, int twoArgs) {
    if (method == NULL) {
        return;
    }
    if (twoArgs) {
        (*env)->CallVoidMethod(env, activity, method, code, timecode);
    } else {
        (*env)->CallVoidMethod(env, activity, method, code);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *readCodes(void *unused) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID onTrigger = (*env)->GetMethodID(env, type, "onNewIRTrigger", "(I)V");
    jmethodID onSynchro = (*env)->GetMethodID(env, type, "onNewIRSynchro", "(II)V");
    jmethodID onStop = (*env)->GetMethodID(env, type, "onNewIRStop", "(I)V");
    FILE *in = NULL;
    char line[256];
    while (running) {
        if (in == NULL && path[0] != 0) {
            in = fopen(path, "r");
        }
        if (in != NULL && fgets(line, sizeof line, in) != NULL) {
            size_t length = strlen(line);
            if (line[length - 1] != '\n' && length < sizeof line - 1) {
                /* a line still being written: read it again when it is whole */
                fseek(in, -(long) length, SEEK_CUR);
                usleep(20000);
                continue;
            }
            char word[16];
            int code, timecode;
            int n = sscanf(line, "%15s %d %d", word, &code, &timecode);
            if (n >= 2 && strcmp(word, "trigger") == 0) {
                call(env, onTrigger, code, 0, 0);
            } else if (n == 3 && strcmp(word, "synchro") == 0) {
                call(env, onSynchro, code, timecode, 1);
            } else if (n >= 2 && strcmp(word, "stop") == 0) {
                call(env, onStop, code, 0, 0);
            }
        } else {
            if (in != NULL) {
                clearerr(in);
            }
            usleep(20000);
        }
    }
    if (in != NULL) {
        fclose(in);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_aldenor_orpheodroidui_menu_trigger_TriggerActivity_stopIRThread(JNIEnv *env, jobject thiz) {
    if (running) {
        running = 0;
        pthread_join(reader, NULL);
        (*env)->DeleteGlobalRef(env, activity);
        activity = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_aldenor_orpheodroidui_menu_trigger_TriggerActivity_startIRThread(JNIEnv *env, jobject thiz) {
    Java_com_aldenor_orpheodroidui_menu_trigger_TriggerActivity_stopIRThread(env, thiz);
    (*env)->GetJavaVM(env, &vm);
    path[0] = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "infrared.device"));
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(path, chars, sizeof path - 1);
        path[sizeof path - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    activity = (*env)->NewGlobalRef(env, thiz);
    running = 1;
    if (pthread_create(&reader, NULL, readCodes, NULL) != 0) {
        running = 0;
        (*env)->DeleteGlobalRef(env, activity);
        activity = NULL;
    }
}

/*
 * Plain stand-in for the maker's libRdBase (see README): the process helpers of
 * com.rd.sc.base.utils.NativeUtil that the Java code calls.
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_rd_sc_base_utils_NativeUtil_##name

static pid_t find_process(const char *name) {
    DIR *proc = opendir("/proc");
    if (proc == NULL) {
        return 0;
    }
    pid_t found = 0;
    struct dirent *entry;
    while (found == 0 && (entry = readdir(proc)) != NULL) {
        pid_t pid = (pid_t) atoi(entry->d_name);
        if (pid <= 0) {
            continue;
        }
        char path[64], cmd[1024] = "";
        snprintf(path, sizeof(path), "/proc/%d/cmdline", (int) pid);
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            size_t n = fread(cmd, 1, sizeof(cmd) - 1, f);
            cmd[n] = 0;
            fclose(f);
            if (strcmp(cmd, name) == 0) {
                found = pid;
            }
        }
    }
    closedir(proc);
    return found;
}

/* The pid of the process whose command is processName, or 0 when none runs. */
JNIEXPORT jint JNICALL FN(isProcessExisting)(JNIEnv *env, jclass cls, jstring process_name) {
    const char *name = (*env)->GetStringUTFChars(env, process_name, NULL);
    pid_t pid = find_process(name);
    (*env)->ReleaseStringUTFChars(env, process_name, name);
    return (jint) pid;
}

/* The device's capture service is not rebuilt: the stand-in's connection always succeeds. */
JNIEXPORT jboolean JNICALL FN(connectService)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

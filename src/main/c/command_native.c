/*
 * Native half of com.rennolia.rivet.runtime.CommandNative (library "rivetcommand").
 * Starts `sh -c command` as the leader of its own process group, with a working directory and
 * environment, and hands back the pid with the read ends of its stdout and stderr pipes.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static const char *shell_path(void) {
    /* Android keeps its shell in /system/bin; elsewhere it is /bin/sh. */
    if (access("/system/bin/sh", X_OK) == 0) return "/system/bin/sh";
    return "/bin/sh";
}

static void close_pair(int fds[2]) {
    if (fds[0] >= 0) close(fds[0]);
    if (fds[1] >= 0) close(fds[1]);
}

static jintArray result(JNIEnv *env, jint pid, jint out, jint err) {
    jintArray array = (*env)->NewIntArray(env, 3);
    if (array == NULL) return NULL;
    jint values[3] = {pid, out, err};
    (*env)->SetIntArrayRegion(env, array, 0, 3, values);
    return array;
}

static void free_strings(char **strings, int count) {
    if (strings == NULL) return;
    for (int i = 0; i < count; i++) free(strings[i]);
    free(strings);
}

JNIEXPORT jintArray JNICALL
Java_com_rennolia_rivet_runtime_CommandNative_start(JNIEnv *env, jclass type, jstring command,
                                                     jstring cwd, jobjectArray environment) {
    (void) type;
    int out[2] = {-1, -1};
    int err[2] = {-1, -1};
    jsize count = environment == NULL ? 0 : (*env)->GetArrayLength(env, environment);
    char **envp = calloc((size_t) count + 1, sizeof(char *));
    if (envp == NULL) return result(env, -ENOMEM, -1, -1);
    for (jsize i = 0; i < count; i++) {
        jstring entry = (jstring) (*env)->GetObjectArrayElement(env, environment, i);
        const char *chars = entry == NULL ? "" : (*env)->GetStringUTFChars(env, entry, NULL);
        envp[i] = strdup(chars);
        if (entry != NULL) {
            (*env)->ReleaseStringUTFChars(env, entry, chars);
            (*env)->DeleteLocalRef(env, entry);
        }
    }
    const char *command_chars = (*env)->GetStringUTFChars(env, command, NULL);
    const char *cwd_chars = (*env)->GetStringUTFChars(env, cwd, NULL);
    char *command_copy = strdup(command_chars);
    char *cwd_copy = strdup(cwd_chars);
    (*env)->ReleaseStringUTFChars(env, command, command_chars);
    (*env)->ReleaseStringUTFChars(env, cwd, cwd_chars);
    const char *shell = shell_path();
    char *argv[] = {(char *) "sh", (char *) "-c", command_copy, NULL};

    jint pid = -1;
    /* O_CLOEXEC keeps these pipes out of every other child the app starts. */
    if (pipe2(out, O_CLOEXEC) != 0 || pipe2(err, O_CLOEXEC) != 0) {
        pid = -errno;
        close_pair(out);
        close_pair(err);
    } else {
        pid_t child = fork();
        if (child == 0) {
            /* Child: only async-signal-safe calls until exec. */
            setpgid(0, 0);
            int input = open("/dev/null", O_RDONLY);
            if (input >= 0) dup2(input, 0);
            dup2(out[1], 1);
            dup2(err[1], 2);
#ifdef SYS_close_range
            syscall(SYS_close_range, 3, ~0U, 0);
#endif
            sigset_t none;
            sigemptyset(&none);
            sigprocmask(SIG_SETMASK, &none, NULL);
            signal(SIGPIPE, SIG_DFL);
            if (chdir(cwd_copy) != 0) _exit(126);
            execve(shell, argv, envp);
            _exit(127);
        }
        if (child < 0) {
            pid = -errno;
            close_pair(out);
            close_pair(err);
        } else {
            /* Also set in the parent so a signal to the group cannot race the child's setpgid. */
            setpgid(child, child);
            pid = child;
            close(out[1]);
            close(err[1]);
        }
    }
    free(command_copy);
    free(cwd_copy);
    free_strings(envp, count);
    if (pid <= 0) return result(env, pid, -1, -1);
    return result(env, pid, out[0], err[0]);
}

JNIEXPORT void JNICALL
Java_com_rennolia_rivet_runtime_CommandNative_signalGroup(JNIEnv *env, jclass type, jint pid,
                                                           jint sig) {
    (void) env;
    (void) type;
    if (pid > 0) kill(-pid, sig);
}

JNIEXPORT void JNICALL
Java_com_rennolia_rivet_runtime_CommandNative_signalLeader(JNIEnv *env, jclass type, jint pid,
                                                            jint sig) {
    (void) env;
    (void) type;
    if (pid > 0) kill(pid, sig);
}

JNIEXPORT jint JNICALL
Java_com_rennolia_rivet_runtime_CommandNative_waitFor(JNIEnv *env, jclass type, jint pid) {
    (void) type;
    int status = 0;
    pid_t done;
    do {
        done = waitpid(pid, &status, 0);
    } while (done < 0 && errno == EINTR);
    if (done < 0) {
        jclass failure = (*env)->FindClass(env, "java/io/IOException");
        if (failure != NULL) (*env)->ThrowNew(env, failure, strerror(errno));
        return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return -WTERMSIG(status);
    return -1;
}

JNIEXPORT void JNICALL
Java_com_rennolia_rivet_runtime_CommandNative_closeFd(JNIEnv *env, jclass type, jint fd) {
    (void) env;
    (void) type;
    if (fd >= 0) close(fd);
}

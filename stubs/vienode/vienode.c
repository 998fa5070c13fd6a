/*
 * Stand-in for the embedded Node runtime's JNI library "vienode": startNode runs the machine's
 * `node` with the given arguments (args[0] is the program name), appends its stdout and stderr to
 * the log path, blocks until it exits and returns its exit code (128 + signal if it was killed).
 * The child gets SIGKILL when the thread that started it dies, so it never outlives the app.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_vn_lanlarel_mini_NodeService_startNode(JNIEnv *env, jclass cls, jobjectArray args, jstring log)
{
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    const char *path = (*env)->GetStringUTFChars(env, log, NULL);
    int out = open(path, O_WRONLY | O_CREAT | O_APPEND, 0600);
    (*env)->ReleaseStringUTFChars(env, log, path);
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != parent) _exit(127);
        if (out >= 0) {
            dup2(out, 1);
            dup2(out, 2);
        }
        execvp(argv[0], argv);
        _exit(127);
    }
    if (out >= 0) close(out);
    for (jsize i = 0; i < n; i++) free(argv[i]);
    free(argv);
    if (pid < 0) return -1;
    int status = 0;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

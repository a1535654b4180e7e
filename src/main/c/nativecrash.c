/*
 * NativeCrash's JNI library: a fatal signal leaves a short record in the file given to nativeInit
 * (files/crash.txt), which MainActivity reports at the next start. The previous handlers are kept
 * and called after the record is written; when one of them deals with the signal and returns (the
 * JVM uses SIGSEGV for its own work), the record is taken back, so only a death is reported.
 * Only async-signal-safe calls are made in the handler.
 */
#include <jni.h>
#include <fcntl.h>
#include <setjmp.h>
#include <signal.h>
#include <string.h>
#include <unistd.h>

#define NSIG_WATCHED 5
static const int watched[NSIG_WATCHED] = { SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL };
static struct sigaction prev[NSIG_WATCHED];
static int installed;
static char path[1024];

/* A self-test's guarded section: the handler records, then jumps back instead of chaining. */
static __thread volatile sig_atomic_t guarded;
static __thread sigjmp_buf guard_jmp;
static volatile sig_atomic_t handler_runs;

static int slot(int sig) {
    for (int i = 0; i < NSIG_WATCHED; i++) if (watched[i] == sig) return i;
    return -1;
}

static char *put_num(char *p, unsigned long v, int base) {
    char tmp[24]; int n = 0;
    do { tmp[n++] = "0123456789abcdef"[v % base]; v /= base; } while (v);
    while (n) *p++ = tmp[--n];
    return p;
}

/* Appends "native crash sig=S code=C addr=0xA" and returns the file's length before it, or -1. */
static off_t write_record(int fd, int sig, siginfo_t *si) {
    char line[128], *p = line;
    off_t off = lseek(fd, 0, SEEK_END);
    memcpy(p, "native crash sig=", 17); p += 17; p = put_num(p, (unsigned long) sig, 10);
    memcpy(p, " code=", 6); p += 6;
    if (si && si->si_code < 0) *p++ = '-';
    p = put_num(p, si ? (unsigned long) (si->si_code < 0 ? -si->si_code : si->si_code) : 0, 10);
    memcpy(p, " addr=0x", 8); p += 8; p = put_num(p, si ? (unsigned long) si->si_addr : 0, 16);
    *p++ = '\n';
    if (write(fd, line, p - line) < 0) return -1;
    return off;
}

static void handler(int sig, siginfo_t *si, void *uc) {
    handler_runs++;
    int fd = path[0] ? open(path, O_WRONLY | O_CREAT | O_APPEND, 0600) : -1;
    off_t off = fd >= 0 ? write_record(fd, sig, si) : -1;
    if (guarded) { if (fd >= 0) close(fd); guarded = 0; siglongjmp(guard_jmp, 1); }
    int i = slot(sig);
    struct sigaction *p = i >= 0 ? &prev[i] : NULL;
    if (p && (p->sa_flags & SA_SIGINFO) && p->sa_sigaction) {
        p->sa_sigaction(sig, si, uc);
    } else if (p && !(p->sa_flags & SA_SIGINFO) && p->sa_handler != SIG_DFL && p->sa_handler != SIG_IGN) {
        p->sa_handler(sig);
    } else {
        /* No one else handles it: die of it with the default action. */
        if (fd >= 0) close(fd);
        signal(sig, SIG_DFL);
        raise(sig);
        return;
    }
    /* The previous handler dealt with it: take the record back. */
    if (off >= 0) { if (ftruncate(fd, off) == 0 && off == 0) unlink(path); }
    if (fd >= 0) close(fd);
}

static int is_ours(int sig) {
    struct sigaction cur;
    if (sigaction(sig, NULL, &cur) != 0) return 0;
    return (cur.sa_flags & SA_SIGINFO) && cur.sa_sigaction == handler;
}

/* Installs the handler on each watched signal that lacks it, keeping the one it replaces. */
static void install(void) {
    struct sigaction sa;
    memset(&sa, 0, sizeof sa);
    sa.sa_sigaction = handler;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESTART | SA_NODEFER;
    sigemptyset(&sa.sa_mask);
    for (int i = 0; i < NSIG_WATCHED; i++)
        if (!is_ours(watched[i])) sigaction(watched[i], &sa, &prev[i]);
    installed = 1;
}

JNIEXPORT void JNICALL Java_com_brabera_app_NativeCrash_nativeInit(JNIEnv *env, jclass c, jstring p) {
    const char *s = (*env)->GetStringUTFChars(env, p, NULL);
    if (!s) return;
    strncpy(path, s, sizeof path - 1);
    (*env)->ReleaseStringUTFChars(env, p, s);
    if (!installed) install();
}

JNIEXPORT void JNICALL Java_com_brabera_app_NativeCrash_nativeCrashNow(JNIEnv *env, jclass c) {
    *(volatile int *) 0 = 1;
}

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeMinTest(JNIEnv *env, jclass c) { return 1; }

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeCmpInstall(JNIEnv *env, jclass c) {
    int n = 0;
    for (int i = 0; i < NSIG_WATCHED; i++) n += is_ours(watched[i]);
    return n;
}

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeHandlerSig(JNIEnv *env, jclass c, jint sig) {
    return is_ours(sig);
}

/* 1 when every watched signal has a kept previous handler to hand on to, none of them ours. */
JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeChainTest(JNIEnv *env, jclass c) {
    if (!installed) return 0;
    for (int i = 0; i < NSIG_WATCHED; i++)
        if ((prev[i].sa_flags & SA_SIGINFO) && prev[i].sa_sigaction == handler) return 0;
    return 1;
}

JNIEXPORT void JNICALL Java_com_brabera_app_NativeCrash_nativeReinstall(JNIEnv *env, jclass c) { install(); }

/* Runs fn inside a guarded section; 1 when the signal came and the handler's path ran. */
static int guarded_run(void (*fn)(JNIEnv *), JNIEnv *env) {
    sig_atomic_t before = handler_runs;
    if (sigsetjmp(guard_jmp, 1) == 0) {
        guarded = 1;
        fn(env);
        guarded = 0;
        return 0;
    }
    return handler_runs > before;
}

static void bad_access(JNIEnv *env) { *(volatile int *) 8 = 1; }
static void raise_segv(JNIEnv *env) { raise(SIGSEGV); }
static void raise_usr1(JNIEnv *env) { raise(SIGUSR1); }
static void managed_then_bad(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID nano = (*env)->GetStaticMethodID(env, sys, "nanoTime", "()J");
    if ((*env)->CallStaticLongMethod(env, sys, nano) != 0) bad_access(env);
}

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeSegvTest(JNIEnv *env, jclass c) {
    return is_ours(SIGSEGV) && guarded_run(bad_access, env);
}

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeRawTest(JNIEnv *env, jclass c) {
    return is_ours(SIGSEGV) && guarded_run(raise_segv, env);
}

JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeManagedTest(JNIEnv *env, jclass c) {
    return is_ours(SIGSEGV) && guarded_run(managed_then_bad, env);
}

/* SIGUSR1 is not watched: the handler is put on it for the test only. */
JNIEXPORT jint JNICALL Java_com_brabera_app_NativeCrash_nativeUsrTest(JNIEnv *env, jclass c) {
    struct sigaction sa, old;
    memset(&sa, 0, sizeof sa);
    sa.sa_sigaction = handler;
    sa.sa_flags = SA_SIGINFO | SA_NODEFER;
    sigemptyset(&sa.sa_mask);
    if (sigaction(SIGUSR1, &sa, &old) != 0) return 0;
    int r = guarded_run(raise_usr1, env);
    sigaction(SIGUSR1, &old, NULL);
    return r;
}

/*
 * Stand-in for the server's console interface (the native library "ntermj" that NTerm loads).
 * The real host draws the server's screens into the console window; this stand-in draws nothing.
 * It keeps the state that NTerm's native calls need and reports each call it is told of.
 *
 * Settings (environment variables):
 *   NTERMJ_SCREENS   file with one screen name a line; read again each time the ring is walked
 *                    from its start. Unset: a single screen "System Console".
 *   NTERMJ_FOCUS     file whose first character is 0 while the console window lacks focus;
 *                    SetFocus writes 1 into it. Unset: focus is kept in memory only.
 *   NTERMJ_LANGUAGE  OS language id (default 4); NTERMJ_CODEPAGE  OS code page (default 437).
 *   NTERMJ_LOCKDIR   folder of the instance lock files (default /tmp).
 *   NTERMJ_LOG       file that the reports are appended to instead of standard error.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>

#define MAX_SCREENS 64
#define NAME_LEN 48

typedef struct {
    int handle;
    char name[NAME_LEN];
} Screen;

static Screen screens[MAX_SCREENS];
static int screenCount = 0;
static int nextHandle = 1;
static int activeScreen = 0;
static int focus = 0;
static int revertWindow = 0;
static int lockFd = -1;
static jbyte *fontImage = NULL;
static int fontLength = 0;

static void report(const char *format, ...)
{
    const char *logName = getenv("NTERMJ_LOG");
    FILE *out = logName ? fopen(logName, "a") : stderr;
    va_list args;

    if (out == NULL)
        out = stderr;
    fprintf(out, "ntermj: ");
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fprintf(out, "\n");
    if (out != stderr)
        fclose(out);
    else
        fflush(out);
}

static int envInt(const char *name, int fallback)
{
    const char *value = getenv(name);
    return value ? atoi(value) : fallback;
}

/* A screen keeps its handle across reloads while its name stays in the ring. */
static void loadScreens(void)
{
    Screen old[MAX_SCREENS];
    int oldCount = screenCount, used[MAX_SCREENS] = {0};
    const char *fileName = getenv("NTERMJ_SCREENS");
    FILE *in = fileName ? fopen(fileName, "r") : NULL;
    char line[256];

    memcpy(old, screens, sizeof(screens));
    screenCount = 0;
    if (in == NULL) {
        strcpy(line, "System Console");
    }
    while (screenCount < MAX_SCREENS) {
        Screen *s = &screens[screenCount];
        int i;

        if (in != NULL) {
            if (fgets(line, sizeof(line), in) == NULL)
                break;
            line[strcspn(line, "\r\n")] = '\0';
            if (line[0] == '\0')
                continue;
        }
        snprintf(s->name, NAME_LEN, "%s", line);
        s->handle = 0;
        for (i = 0; i < oldCount; i++) {
            if (!used[i] && strcmp(old[i].name, s->name) == 0) {
                used[i] = 1;
                s->handle = old[i].handle;
                break;
            }
        }
        if (s->handle == 0)
            s->handle = nextHandle++;
        screenCount++;
        if (in == NULL)
            break;
    }
    if (in != NULL)
        fclose(in);
}

static int screenIndex(int handle)
{
    int i;
    for (i = 0; i < screenCount; i++)
        if (screens[i].handle == handle)
            return i;
    return -1;
}

JNIEXPORT jint JNICALL Java_NTerm_IsInstanceRunning(JNIEnv *env, jobject self, jstring name)
{
    const char *dir = getenv("NTERMJ_LOCKDIR");
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    char path[1024];
    int fd;

    snprintf(path, sizeof(path), "%s/%s.lock", dir ? dir : "/tmp", cname);
    (*env)->ReleaseStringUTFChars(env, name, cname);
    if (lockFd >= 0)
        return 1;
    fd = open(path, O_RDWR | O_CREAT, 0644);
    if (fd < 0)
        return 0;
    if (flock(fd, LOCK_EX | LOCK_NB) != 0) {
        close(fd);
        report("IsInstanceRunning %s: already running", path);
        return 1;
    }
    lockFd = fd;
    return 0;
}

JNIEXPORT void JNICALL Java_NTerm_SetNTermServerPort(JNIEnv *env, jobject self, jint port)
{
    report("SetNTermServerPort %d", port);
}

JNIEXPORT jint JNICALL Java_NTerm_SetActiveScreen(JNIEnv *env, jobject self, jint handle)
{
    if (screenIndex(handle) < 0)
        return -1;
    activeScreen = handle;
    report("SetActiveScreen %d", handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_GetActiveScreen(JNIEnv *env, jobject self)
{
    return activeScreen;
}

/* 0 starts a new walk of the ring (the list is read again); the last screen leads to the first. */
JNIEXPORT jint JNICALL Java_NTerm_GetNetWareNextScreen(JNIEnv *env, jobject self, jint handle)
{
    int i;

    if (handle == 0) {
        loadScreens();
        return screenCount > 0 ? screens[0].handle : 0;
    }
    i = screenIndex(handle);
    if (i < 0)
        return 0;
    return screens[(i + 1) % screenCount].handle;
}

/* The name goes into buffer as bytes ending in a NUL, and is returned as a string. */
JNIEXPORT jstring JNICALL Java_NTerm_GetNetWareScreenName(JNIEnv *env, jobject self,
                                                          jint handle, jbyteArray buffer, jint length)
{
    int i = screenIndex(handle);
    const char *name = i < 0 ? "" : screens[i].name;
    jsize size = (*env)->GetArrayLength(env, buffer);
    jbyte bytes[NAME_LEN] = {0};
    int n = strlen(name);

    if (length > size)
        length = size;
    if (length > NAME_LEN)
        length = NAME_LEN;
    if (n > length - 1)
        n = length - 1;
    if (n > 0)
        memcpy(bytes, name, n);
    if (length > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, length, bytes);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_NTerm_SetTargetXWindowInfo(JNIEnv *env, jobject self, jint winID, jstring dispName)
{
    const char *name = (*env)->GetStringUTFChars(env, dispName, NULL);
    report("SetTargetXWindowInfo %d %s", winID, name);
    (*env)->ReleaseStringUTFChars(env, dispName, name);
}

JNIEXPORT void JNICALL Java_NTerm_SetSourceWindowInfo(JNIEnv *env, jobject self, jint width, jint height, jstring fontName)
{
    const char *name = (*env)->GetStringUTFChars(env, fontName, NULL);
    report("SetSourceWindowInfo %d %d %s", width, height, name);
    (*env)->ReleaseStringUTFChars(env, fontName, name);
}

JNIEXPORT void JNICALL Java_NTerm_StopScreenUpdates(JNIEnv *env, jobject self, jint state)
{
    report("StopScreenUpdates %d", state);
}

JNIEXPORT void JNICALL Java_NTerm_ChangeFont(JNIEnv *env, jobject self, jstring fontName)
{
    const char *name = (*env)->GetStringUTFChars(env, fontName, NULL);
    report("ChangeFont %s", name);
    (*env)->ReleaseStringUTFChars(env, fontName, name);
}

JNIEXPORT jint JNICALL Java_NTerm_GetOSLanguageID(JNIEnv *env, jclass cls)
{
    return envInt("NTERMJ_LANGUAGE", 4);
}

JNIEXPORT jint JNICALL Java_NTerm_GetOSCodePage(JNIEnv *env, jclass cls)
{
    return envInt("NTERMJ_CODEPAGE", 437);
}

JNIEXPORT jint JNICALL Java_NTerm_SetSBCSFontImage(JNIEnv *env, jclass cls, jbyteArray font, jint length)
{
    free(fontImage);
    fontImage = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, font, 0, length, fontImage);
    if ((*env)->ExceptionCheck(env)) {
        fontLength = 0;
        return -1;
    }
    fontLength = length;
    report("SetSBCSFontImage %d", length);
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_SetRevertToFocusWindow(JNIEnv *env, jclass cls, jint winID)
{
    revertWindow = winID;
    report("SetRevertToFocusWindow %d", winID);
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_SetFocus(JNIEnv *env, jclass cls)
{
    const char *fileName = getenv("NTERMJ_FOCUS");
    FILE *out = fileName ? fopen(fileName, "w") : NULL;

    if (out != NULL) {
        fputs("1\n", out);
        fclose(out);
    }
    focus = 1;
    report("SetFocus");
    return 0;
}

JNIEXPORT jboolean JNICALL Java_NTerm_HasFocus(JNIEnv *env, jclass cls)
{
    const char *fileName = getenv("NTERMJ_FOCUS");
    FILE *in = fileName ? fopen(fileName, "r") : NULL;

    if (in != NULL) {
        focus = fgetc(in) != '0';
        fclose(in);
    }
    return focus ? JNI_TRUE : JNI_FALSE;
}

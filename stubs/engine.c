/*
 * Stand-in for the game's native engine (libengine.so), which cannot be had here. It implements
 * the natives that the Java side declares, so that the app runs end to end:
 *
 * - PortActivity.nativeStartup: installs or builds the game through PortSetup, as the engine
 *   does. A build record (files/game/build.txt) that holds BUILD starts the game at once; an
 *   older record with an image already imported builds again without the install page; else the
 *   install page. The "build" reads the image for real, block by block: it must hold an ISO 9660
 *   volume descriptor ("CD001" at byte 32769), and it is copied to files/game/game.dat, paced at
 *   about 0.1 s a MiB so that progress and Quit can be seen.
 * - TouchOverlay.nativeTouchPad / nativeTouchAim: prints the pad state it receives, and keeps a
 *   plain game state (on foot / in flight, toggled by START) that it reports as aiming.
 *
 * Everything it prints goes to the app's log (tag XRPORT) as lines that start with [GAME].
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <ftw.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define BUILD 3                  /* this engine's build number */
#define BLOCK (1 << 20)
#define START_BIT (1 << 6)       /* TouchOverlay.START */

enum { BUILT, NOT_DISC, CANCELLED };

static int inFlight;             /* the game state: 0 on foot, 1 in flight */
static int lastButtons = -1;
static float lastAxes[6];

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "XRPORT"), msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* ---- PortSetup and PortActivity, called on the game thread ---- */

static jclass setup, port;
static jobject act;

static jmethodID setupMethod(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, setup, name, sig);
}

/* A Java string into out; 0 for null. */
static int text(JNIEnv *env, jstring s, char *out, size_t size)
{
    if (s == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return 1;
}

/* A static String method of PortActivity that takes the activity as its Context, into out. */
static int portString(JNIEnv *env, const char *name, char *out, size_t size)
{
    jmethodID m = (*env)->GetStaticMethodID(env, port, name, "(Landroid/content/Context;)Ljava/lang/String;");
    return text(env, (*env)->CallStaticObjectMethod(env, port, m, act), out, size);
}

static void progress(JNIEnv *env, const char *label, float frac)
{
    jstring s = (*env)->NewStringUTF(env, label);
    (*env)->CallStaticVoidMethod(env, setup,
        setupMethod(env, "progress", "(Lnorlelia/port/PortActivity;Ljava/lang/String;F)V"), act, s, frac);
    (*env)->DeleteLocalRef(env, s);
}

static void message(JNIEnv *env, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, setup,
        setupMethod(env, "message", "(Lnorlelia/port/PortActivity;Ljava/lang/String;)V"), act, s);
    (*env)->DeleteLocalRef(env, s);
}

static int cancelled(JNIEnv *env)
{
    return (*env)->CallStaticBooleanMethod(env, setup, setupMethod(env, "cancelled", "()Z"));
}

static void closeSetup(JNIEnv *env)
{
    (*env)->CallStaticVoidMethod(env, setup, setupMethod(env, "close", "(Z)V"), JNI_TRUE);
}

/* The install page: the copied image's path into out, or 0 when the player left it. */
static int imagePage(JNIEnv *env, char *out, size_t size)
{
    return text(env, (*env)->CallStaticObjectMethod(env, setup,
        setupMethod(env, "imagePage", "(Lnorlelia/port/PortActivity;)Ljava/lang/String;"), act), out, size);
}

/* ---- files ---- */

static int removeOne(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
    (void)st; (void)flag; (void)ftw;
    remove(path);
    return 0;
}

static void removeTree(const char *path)
{
    nftw(path, removeOne, 16, FTW_DEPTH | FTW_PHYS);
}

/* The first regular file in dir, into out. */
static int firstFile(const char *dir, char *out, size_t size)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    struct stat st;
    int found = 0;
    while (d && !found && (e = readdir(d)) != NULL) {
        snprintf(out, size, "%s/%s", dir, e->d_name);
        found = e->d_name[0] != '.' && stat(out, &st) == 0 && S_ISREG(st.st_mode);
    }
    if (d) closedir(d);
    return found;
}

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* Builds the game from the image into game/game.dat. */
static int build(JNIEnv *env, const char *image, const char *game)
{
    char magic[5], out[PATH_MAX], label[128];
    FILE *in = fopen(image, "rb");
    if (in == NULL || fseek(in, 32769, SEEK_SET) != 0 || fread(magic, 1, 5, in) != 5
            || memcmp(magic, "CD001", 5) != 0) {
        if (in) fclose(in);
        return NOT_DISC;
    }
    fseek(in, 0, SEEK_END);
    long size = ftell(in);
    rewind(in);
    double t0 = now();
    progress(env, "Building the game from the disc image - 0 s", 0.1f);
    mkdir(game, 0700);
    snprintf(out, sizeof out, "%s/game.dat", game);
    FILE *os = fopen(out, "wb");
    char *buf = malloc(BLOCK);
    long done = 0;
    size_t n;
    int result = BUILT;
    while (os != NULL && (n = fread(buf, 1, BLOCK, in)) > 0) {
        fwrite(buf, 1, n, os);
        done += n;
        usleep(100000);
        if (cancelled(env)) { result = CANCELLED; break; }
        snprintf(label, sizeof label, "Building the game from the disc image - %d s", (int)(now() - t0));
        progress(env, label, 0.1f + 0.9f * done / size);
    }
    free(buf);
    fclose(in);
    if (os) fclose(os);
    return os == NULL ? NOT_DISC : result;
}

JNIEXPORT jstring JNICALL
Java_norlelia_port_PortActivity_nativeStartup(JNIEnv *env, jclass cls, jobject activity, jstring filesDir)
{
    char game[PATH_MAX], record[PATH_MAX], importDir[PATH_MAX], image[PATH_MAX] = "", driver[256];
    text(env, filesDir, game, sizeof game - 5);
    strcat(game, "/game");
    snprintf(record, sizeof record, "%s/build.txt", game);
    setup = (*env)->FindClass(env, "norlelia/port/PortSetup");
    port = cls;
    act = activity;
    inFlight = 0;
    lastButtons = -1;

    int built = 0;
    FILE *f = fopen(record, "r");
    if (f) { if (fscanf(f, "%d", &built) != 1) built = 0; fclose(f); }
    portString(env, "getImportDir", importDir, sizeof importDir);
    /* an older build over an image that is already imported is built again, without the page */
    if (built > 0 && built < BUILD) firstFile(importDir, image, sizeof image);

    while (built != BUILD) {
        if (!image[0] && !imagePage(env, image, sizeof image)) {
            closeSetup(env);
            return (*env)->NewStringUTF(env, "not installed");
        }
        int r = build(env, image, game);
        if (r == CANCELLED) {
            removeTree(game);
            removeTree(importDir);
            say(env, "[GAME] installation stopped");
            closeSetup(env);
            return (*env)->NewStringUTF(env, "not installed");
        }
        if (r == NOT_DISC) {
            char msg[PATH_MAX + 160];
            const char *base = strrchr(image, '/');
            snprintf(msg, sizeof msg, "%s is not a disc image (no ISO 9660 volume was found). "
                "Please choose your disc image (.iso) again.", base ? base + 1 : image);
            message(env, msg);
            image[0] = 0;
            continue;
        }
        f = fopen(record, "w");
        if (f) { fprintf(f, "%d\n", BUILD); fclose(f); }
        built = BUILD;
    }
    closeSetup(env);
    if (!portString(env, "driverName", driver, sizeof driver)) snprintf(driver, sizeof driver, "system");
    say(env, "[GAME] started (build %d, graphics driver: %s)", BUILD, driver);
    return (*env)->NewStringUTF(env, "installed");
}

/* ---- the on-screen gamepad ---- */

JNIEXPORT void JNICALL
Java_norlelia_port_TouchOverlay_nativeTouchPad(JNIEnv *env, jclass cls, jint buttons,
    jfloat lx, jfloat ly, jfloat lt, jfloat rt, jfloat rx, jfloat ry)
{
    float axes[6] = { lx, ly, lt, rt, rx, ry };
    int before = lastButtons < 0 ? 0 : lastButtons;
    if (buttons == lastButtons && memcmp(axes, lastAxes, sizeof axes) == 0) return;
    lastButtons = buttons;
    memcpy(lastAxes, axes, sizeof axes);
    say(env, "[GAME] pad buttons=0x%05x left=%.2f,%.2f lt=%.0f rt=%.0f right=%.2f,%.2f",
        buttons, lx, ly, lt, rt, rx, ry);
    if ((buttons & START_BIT) && !(before & START_BIT)) {
        inFlight = !inFlight;
        say(env, inFlight ? "[GAME] in flight" : "[GAME] on foot");
    }
}

/* id -1 asks whether the game aims (in flight); 1 is an aim contact down or moving, 0 its end. */
JNIEXPORT jint JNICALL
Java_norlelia_port_TouchOverlay_nativeTouchAim(JNIEnv *env, jclass cls, jint id,
    jfloat x, jfloat y, jfloat width, jfloat height)
{
    if (id >= 0)
        say(env, "[GAME] aim %s at %.0f,%.0f of %.0fx%.0f", id ? "down" : "up", x, y, width, height);
    return inFlight;
}

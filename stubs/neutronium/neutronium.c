/*
 * Stand-in for the native emulator core, the JNI library "neutronium" that
 * top.norlazo.return32.NativeBridge loads. It emulates nothing: it keeps the
 * state the Java side hands it (paths, buttons per pad, gamepad mask, surface
 * size, ...) and prints one line per call through Java's System.out, so tests
 * and logs show what the app asked of the core.
 *
 * Build (plain C, any arch; JAVA_HOME may be unset, so find the JDK from javac):
 *   JDK=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
 *   gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o libneutronium.so neutronium.c
 * Use: java -Djava.library.path=<folder of libneutronium.so> ...
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define PADS 4

/* The state the Java side gives us; keeping it is this stand-in's "real work". */
static char bios_path[1024], game_path[1024], save_dir[1024];
static unsigned int buttons[PADS]; /* bit N set = button N held on that pad */
static int gamepad_mask;           /* bit N set = pad N connected */
static int width, height;
static float safe_scale = 1.0f, display_hz = 60.0f;
static int paused;
static long frames;

/* Prints "neutronium: <message>" with System.out.println, so it lands where Java output goes. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[4096];
    int head = snprintf(line, sizeof line, "neutronium: ");
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + head, sizeof line - head, fmt, ap);
    va_end(ap);

    /* Looked up on every call: cheap enough for the few lines we print, and no global refs to manage. */
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = system ? (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;") : NULL;
    jobject out = out_id ? (*env)->GetStaticObjectField(env, system, out_id) : NULL;
    jclass stream = out ? (*env)->GetObjectClass(env, out) : NULL;
    jmethodID println = stream ? (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V") : NULL;
    /* Paths come from GetStringUTFChars, so the line is already in JNI's "modified UTF-8". */
    jstring text = println ? (*env)->NewStringUTF(env, line) : NULL;
    if (text) {
        (*env)->CallVoidMethod(env, out, println, text);
    } else {
        /* Lookup failed (should not happen): clear the Java error and fall back to stderr. */
        (*env)->ExceptionClear(env);
        fprintf(stderr, "%s\n", line);
    }
    if (text) (*env)->DeleteLocalRef(env, text);
    if (stream) (*env)->DeleteLocalRef(env, stream);
    if (out) (*env)->DeleteLocalRef(env, out);
    if (system) (*env)->DeleteLocalRef(env, system);
}

/* Copies a Java string into buf ("" for null), cut to fit. */
static void copy_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return; /* out of memory: an exception is pending for Java */
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Says what is at a path for real: "(N bytes)", "(folder)" or "(missing)". */
static const char *describe(const char *path, char *buf, size_t size)
{
    struct stat st;
    if (path[0] == '\0' || stat(path, &st) != 0) snprintf(buf, size, "(missing)");
    else if (S_ISDIR(st.st_mode)) snprintf(buf, size, "(folder)");
    else snprintf(buf, size, "(%lld bytes)", (long long) st.st_size);
    return buf;
}

JNIEXPORT jint JNICALL Java_top_norlazo_return32_NativeBridge_glesVersion(JNIEnv *env, jclass cls)
{
    say(env, "glesVersion -> 2");
    return 2; /* the real core draws with OpenGL ES 2 */
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_setPaths(JNIEnv *env, jclass cls,
        jstring bios, jstring game, jstring saves)
{
    char a[64], b[64], c[64];
    copy_string(env, bios, bios_path, sizeof bios_path);
    copy_string(env, game, game_path, sizeof game_path);
    copy_string(env, saves, save_dir, sizeof save_dir);
    say(env, "setPaths bios=%s %s game=%s %s saves=%s %s",
        bios_path, describe(bios_path, a, sizeof a),
        game_path, describe(game_path, b, sizeof b),
        save_dir, describe(save_dir, c, sizeof c));
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_surfaceCreated(JNIEnv *env, jclass cls)
{
    say(env, "surfaceCreated");
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_surfaceChanged(JNIEnv *env, jclass cls,
        jint w, jint h)
{
    width = w;
    height = h;
    say(env, "surfaceChanged %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_drawFrame(JNIEnv *env, jclass cls)
{
    frames++;
    /* Only the first frame and every 600th (10 s at 60 Hz), to keep the output short. */
    if (frames == 1 || frames % 600 == 0) say(env, "drawFrame %ld", frames);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_setSafeScale(JNIEnv *env, jclass cls,
        jfloat scale)
{
    safe_scale = scale;
    say(env, "setSafeScale %.3f", safe_scale);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_setDisplayHz(JNIEnv *env, jclass cls,
        jfloat hz)
{
    display_hz = hz;
    say(env, "setDisplayHz %.2f", display_hz);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_setButton(JNIEnv *env, jclass cls,
        jint pad, jint button, jboolean press)
{
    /* Pads 0..3, buttons 0..31 (a button code is its bit position); others are ignored. */
    if (pad < 0 || pad >= PADS || button < 0 || button > 31) {
        say(env, "setButton pad=%d button=%d ignored (out of range)", pad, button);
        return;
    }
    if (press) buttons[pad] |= 1u << button;
    else buttons[pad] &= ~(1u << button);
    say(env, "setButton pad=%d button=%d %s (bits=0x%x)", pad, button, press ? "down" : "up", buttons[pad]);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_setGamepads(JNIEnv *env, jclass cls, jint mask)
{
    gamepad_mask = mask;
    say(env, "setGamepads mask=0x%x", gamepad_mask);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_pause(JNIEnv *env, jclass cls)
{
    paused = 1;
    say(env, "pause (after %ld frames)", frames);
}

JNIEXPORT void JNICALL Java_top_norlazo_return32_NativeBridge_resume(JNIEnv *env, jclass cls)
{
    paused = 0;
    say(env, "resume");
}

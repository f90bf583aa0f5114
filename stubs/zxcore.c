/*
 * Stand-in for the emulator core: the native library behind swigJNI's native methods.
 * It emulates no Z80 and draws nothing. It keeps the state that the Java side sets and reads back
 * (the SWIG structs and vectors, the facade's running and keystick flags, key states and a 64 KiB
 * memory that pokes write), answers openFile by whether the file can be read, writes its state with
 * saveSnapshot/saveFile (a snapshot it wrote opens again), and calls the Java delegate through its
 * SwigDirector_ methods where the core would: a frame ready once the emulator starts.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_telmero_telmero_swig_swigJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))

enum { YNI_NO, YNI_YES, YNI_INDETERMINATE };
enum { NUM_ADDITIONAL_BUTTONS = 3, NUM_GESTURES = 10, KEY_JOY_MAPPINGS = 5 };

typedef struct { float top, left, bottom, right; } GFEdgeInsets;
typedef struct { char *patchFileName, *checksum; int applyAt; } PatchDef;
typedef struct { int *items; int size; } VectorInt;
typedef struct { PatchDef *items; int size; } VectorPatchDef;
typedef struct { jbyte *bytes; int size; } Bytes;

typedef struct {
    char *pathToGameFile;
    Bytes buttonMappings, gestureMappings, keyJoyMappings;
    int nativeTouchesEnabled, analogueThumbPad, thumbPadRotation, joystickType, axesLock,
        mirrorYAxis, theQuillGame, speedBoost, makeSpaceForKeyboard, useSystemKeyboard,
        controlPortEnabled, disableKeyboard, stopAtEndOfTape, rowWhenKeyboardVisible,
        collapseButtonMappings, levelLoaderTrapAddr;
    VectorPatchDef patchFiles;
    VectorInt levelLoaderBlockOffsets;
} GameConfig;

typedef struct { jobject self; int overridden; } Delegate;

#define SNAPSHOT_MAGIC "ZXSTANDIN1"
typedef struct {
    int model, keystick, tapeAcceleration, fastDiskLoading;
    unsigned char keys[256];
    unsigned char memory[65536];
} CoreState;

typedef struct {
    Delegate *delegate;
    int running;
    CoreState state;
} Facade;

static JavaVM *vm;
static jclass jniClass, delegateClass;

static char *dupString(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void setBytes(JNIEnv *env, Bytes *b, jbyteArray a)
{
    free(b->bytes);
    b->bytes = NULL;
    b->size = a ? (*env)->GetArrayLength(env, a) : 0;
    if (a) {
        b->bytes = malloc(b->size ? b->size : 1);
        (*env)->GetByteArrayRegion(env, a, 0, b->size, b->bytes);
    }
}

static jbyteArray getBytes(JNIEnv *env, Bytes *b)
{
    jbyteArray a = (*env)->NewByteArray(env, b->size);
    (*env)->SetByteArrayRegion(env, a, 0, b->size, b->bytes);
    return a;
}

static void freePatch(PatchDef *p) { free(p->patchFileName); free(p->checksum); }

static void copyPatch(PatchDef *dst, const PatchDef *src)
{
    dst->patchFileName = src->patchFileName ? strdup(src->patchFileName) : NULL;
    dst->checksum = src->checksum ? strdup(src->checksum) : NULL;
    dst->applyAt = src->applyAt;
}

static void clearPatches(VectorPatchDef *v)
{
    for (int i = 0; i < v->size; i++) freePatch(&v->items[i]);
    free(v->items);
    v->items = NULL;
    v->size = 0;
}

/* ---- module ---- */

FN(void, swig_1module_1init)(JNIEnv *env, jclass cls)
{
    (*env)->GetJavaVM(env, &vm);
    jniClass = (*env)->NewGlobalRef(env, cls);
    delegateClass = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "com/telmero/telmero/swig/CAndroidZxCoreDelegate"));
}

FN(jint, NUM_1ADDITIONAL_1BUTTONS_1get)(JNIEnv *env, jclass c) { return NUM_ADDITIONAL_BUTTONS; }
FN(jint, NUM_1GESTURES_1get)(JNIEnv *env, jclass c) { return NUM_GESTURES; }
FN(jint, YNI_1NO_1get)(JNIEnv *env, jclass c) { return YNI_NO; }
FN(jint, YNI_1YES_1get)(JNIEnv *env, jclass c) { return YNI_YES; }
FN(jint, YNI_1INDETERMINATE_1get)(JNIEnv *env, jclass c) { return YNI_INDETERMINATE; }

/* ---- GFEdgeInsets ---- */

FN(jlong, new_1GFEdgeInsets)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(GFEdgeInsets))); }
FN(void, delete_1GFEdgeInsets)(JNIEnv *env, jclass c, jlong p) { free(PTR(GFEdgeInsets, p)); }
#define INSET(f) \
    FN(void, GFEdgeInsets_1##f##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jfloat v) { PTR(GFEdgeInsets, p)->f = v; } \
    FN(jfloat, GFEdgeInsets_1##f##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(GFEdgeInsets, p)->f; }
INSET(top) INSET(left) INSET(bottom) INSET(right)

/* ---- PatchDef ---- */

FN(jlong, new_1PatchDef)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(PatchDef))); }
FN(void, delete_1PatchDef)(JNIEnv *env, jclass c, jlong p) { freePatch(PTR(PatchDef, p)); free(PTR(PatchDef, p)); }
#define PATCH_STRING(f) \
    FN(void, PatchDef_1##f##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) { \
        free(PTR(PatchDef, p)->f); PTR(PatchDef, p)->f = dupString(env, v); } \
    FN(jstring, PatchDef_1##f##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
        return PTR(PatchDef, p)->f ? (*env)->NewStringUTF(env, PTR(PatchDef, p)->f) : NULL; }
PATCH_STRING(patchFileName) PATCH_STRING(checksum)
FN(void, PatchDef_1applyAt_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { PTR(PatchDef, p)->applyAt = v; }
FN(jint, PatchDef_1applyAt_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(PatchDef, p)->applyAt; }

/* ---- vectorint ---- */

FN(jlong, new_1vectorint_1_1SWIG_10)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(VectorInt))); }
FN(jlong, new_1vectorint_1_1SWIG_11)(JNIEnv *env, jclass c, jlong n)
{
    VectorInt *v = calloc(1, sizeof(VectorInt));
    v->items = calloc(n ? n : 1, sizeof(int));
    v->size = (int)n;
    return JPTR(v);
}
FN(void, delete_1vectorint)(JNIEnv *env, jclass c, jlong p) { free(PTR(VectorInt, p)->items); free(PTR(VectorInt, p)); }
FN(jlong, vectorint_1size)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorInt, p)->size; }
FN(jlong, vectorint_1capacity)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorInt, p)->size; }
FN(void, vectorint_1reserve)(JNIEnv *env, jclass c, jlong p, jobject o, jlong n) { }
FN(jboolean, vectorint_1isEmpty)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorInt, p)->size == 0; }
FN(void, vectorint_1clear)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    free(PTR(VectorInt, p)->items);
    PTR(VectorInt, p)->items = NULL;
    PTR(VectorInt, p)->size = 0;
}
FN(void, vectorint_1add)(JNIEnv *env, jclass c, jlong p, jobject o, jint x)
{
    VectorInt *v = PTR(VectorInt, p);
    v->items = realloc(v->items, (v->size + 1) * sizeof(int));
    v->items[v->size++] = x;
}
static int checkIndex(JNIEnv *env, int i, int size)
{
    if (i >= 0 && i < size) return 1;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "vector index out of range");
    return 0;
}
FN(jint, vectorint_1get)(JNIEnv *env, jclass c, jlong p, jobject o, jint i)
{
    return checkIndex(env, i, PTR(VectorInt, p)->size) ? PTR(VectorInt, p)->items[i] : 0;
}
FN(void, vectorint_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint i, jint x)
{
    if (checkIndex(env, i, PTR(VectorInt, p)->size)) PTR(VectorInt, p)->items[i] = x;
}

/* ---- vectorpatchdef ---- */

FN(jlong, new_1vectorpatchdef_1_1SWIG_10)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(VectorPatchDef))); }
FN(jlong, new_1vectorpatchdef_1_1SWIG_11)(JNIEnv *env, jclass c, jlong n)
{
    VectorPatchDef *v = calloc(1, sizeof(VectorPatchDef));
    v->items = calloc(n ? n : 1, sizeof(PatchDef));
    v->size = (int)n;
    return JPTR(v);
}
FN(void, delete_1vectorpatchdef)(JNIEnv *env, jclass c, jlong p) { clearPatches(PTR(VectorPatchDef, p)); free(PTR(VectorPatchDef, p)); }
FN(jlong, vectorpatchdef_1size)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorPatchDef, p)->size; }
FN(jlong, vectorpatchdef_1capacity)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorPatchDef, p)->size; }
FN(void, vectorpatchdef_1reserve)(JNIEnv *env, jclass c, jlong p, jobject o, jlong n) { }
FN(jboolean, vectorpatchdef_1isEmpty)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(VectorPatchDef, p)->size == 0; }
FN(void, vectorpatchdef_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) { clearPatches(PTR(VectorPatchDef, p)); }
FN(void, vectorpatchdef_1add)(JNIEnv *env, jclass c, jlong p, jobject o, jlong x, jobject xo)
{
    VectorPatchDef *v = PTR(VectorPatchDef, p);
    v->items = realloc(v->items, (v->size + 1) * sizeof(PatchDef));
    copyPatch(&v->items[v->size++], PTR(PatchDef, x));
}
FN(jlong, vectorpatchdef_1get)(JNIEnv *env, jclass c, jlong p, jobject o, jint i)
{
    return checkIndex(env, i, PTR(VectorPatchDef, p)->size) ? JPTR(&PTR(VectorPatchDef, p)->items[i]) : 0;
}
FN(void, vectorpatchdef_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint i, jlong x, jobject xo)
{
    VectorPatchDef *v = PTR(VectorPatchDef, p);
    if (!checkIndex(env, i, v->size)) return;
    freePatch(&v->items[i]);
    copyPatch(&v->items[i], PTR(PatchDef, x));
}

/* ---- GameConfig ---- */

static void freeConfig(GameConfig *g)
{
    free(g->pathToGameFile);
    free(g->buttonMappings.bytes);
    free(g->gestureMappings.bytes);
    free(g->keyJoyMappings.bytes);
    clearPatches(&g->patchFiles);
    free(g->levelLoaderBlockOffsets.items);
}

FN(jlong, new_1GameConfig)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(GameConfig))); }
FN(void, delete_1GameConfig)(JNIEnv *env, jclass c, jlong p) { freeConfig(PTR(GameConfig, p)); free(PTR(GameConfig, p)); }
FN(void, GameConfig_1pathToGameFile_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v)
{
    free(PTR(GameConfig, p)->pathToGameFile);
    PTR(GameConfig, p)->pathToGameFile = dupString(env, v);
}
FN(jstring, GameConfig_1pathToGameFile_1get)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    char *s = PTR(GameConfig, p)->pathToGameFile;
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}
#define CONFIG_BYTES(f) \
    FN(void, GameConfig_1##f##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray v) { setBytes(env, &PTR(GameConfig, p)->f, v); } \
    FN(jbyteArray, GameConfig_1##f##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return getBytes(env, &PTR(GameConfig, p)->f); }
CONFIG_BYTES(buttonMappings) CONFIG_BYTES(gestureMappings) CONFIG_BYTES(keyJoyMappings)
#define CONFIG_INT(f) \
    FN(void, GameConfig_1##f##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { PTR(GameConfig, p)->f = v; } \
    FN(jint, GameConfig_1##f##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(GameConfig, p)->f; }
CONFIG_INT(nativeTouchesEnabled) CONFIG_INT(analogueThumbPad) CONFIG_INT(thumbPadRotation)
CONFIG_INT(joystickType) CONFIG_INT(axesLock) CONFIG_INT(mirrorYAxis) CONFIG_INT(theQuillGame)
CONFIG_INT(speedBoost) CONFIG_INT(makeSpaceForKeyboard) CONFIG_INT(useSystemKeyboard)
CONFIG_INT(controlPortEnabled) CONFIG_INT(disableKeyboard) CONFIG_INT(stopAtEndOfTape)
CONFIG_INT(rowWhenKeyboardVisible) CONFIG_INT(collapseButtonMappings) CONFIG_INT(levelLoaderTrapAddr)

FN(void, GameConfig_1patchFiles_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo)
{
    VectorPatchDef *dst = &PTR(GameConfig, p)->patchFiles, *src = PTR(VectorPatchDef, v);
    clearPatches(dst);
    if (!src) return;
    dst->items = calloc(src->size ? src->size : 1, sizeof(PatchDef));
    for (int i = 0; i < src->size; i++) copyPatch(&dst->items[i], &src->items[i]);
    dst->size = src->size;
}
FN(jlong, GameConfig_1patchFiles_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return JPTR(&PTR(GameConfig, p)->patchFiles); }
FN(void, GameConfig_1levelLoaderBlockOffsets_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo)
{
    VectorInt *dst = &PTR(GameConfig, p)->levelLoaderBlockOffsets, *src = PTR(VectorInt, v);
    free(dst->items);
    dst->items = NULL;
    dst->size = 0;
    if (!src) return;
    dst->items = malloc((src->size ? src->size : 1) * sizeof(int));
    memcpy(dst->items, src->items, src->size * sizeof(int));
    dst->size = src->size;
}
FN(jlong, GameConfig_1levelLoaderBlockOffsets_1get)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    return JPTR(&PTR(GameConfig, p)->levelLoaderBlockOffsets);
}

/* ---- CAndroidZxCoreDelegate: base behaviour, and the director calls into Java ---- */

FN(jlong, new_1CAndroidZxCoreDelegate)(JNIEnv *env, jclass c) { return JPTR(calloc(1, sizeof(Delegate))); }
FN(void, delete_1CAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p)
{
    Delegate *d = PTR(Delegate, p);
    if (d->self) (*env)->DeleteWeakGlobalRef(env, d->self);
    free(d);
}
FN(void, CAndroidZxCoreDelegate_1director_1connect)(JNIEnv *env, jclass c, jobject self, jlong p, jboolean own, jboolean weak)
{
    Delegate *d = PTR(Delegate, p);
    d->self = (*env)->NewWeakGlobalRef(env, self);
    /* A subclass may override the callbacks; the base class never dispatches to Java. */
    d->overridden = !(*env)->IsSameObject(env, (*env)->GetObjectClass(env, self), delegateClass);
}
FN(void, CAndroidZxCoreDelegate_1change_1ownership)(JNIEnv *env, jclass c, jobject self, jlong p, jboolean take) { }

static jmethodID director(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, jniClass, name, sig);
}
#define DIRECTS(d) ((d) && (d)->overridden && (d)->self)
#define DSIG "(Lcom/telmero/telmero/swig/CAndroidZxCoreDelegate;"

static jint displayUpdateReady(JNIEnv *env, Delegate *d)
{
    if (!DIRECTS(d)) return 0;
    return (*env)->CallStaticIntMethod(env, jniClass,
        director(env, "SwigDirector_CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReady", DSIG ")I"), d->self);
}

FN(jint, CAndroidZxCoreDelegate_1OnZxCoreDisplayUpdateReady)(JNIEnv *env, jclass c, jlong p, jobject o) { return displayUpdateReady(env, PTR(Delegate, p)); }
FN(jint, CAndroidZxCoreDelegate_1OnZxCoreDisplayUpdateReadySwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o) { return 0; }

FN(void, CAndroidZxCoreDelegate_1OnZxCoreWarpStatusChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint mask)
{
    Delegate *d = PTR(Delegate, p);
    if (DIRECTS(d))
        (*env)->CallStaticVoidMethod(env, jniClass,
            director(env, "SwigDirector_CAndroidZxCoreDelegate_OnZxCoreWarpStatusChanged", DSIG "I)V"), d->self, mask);
}
FN(void, CAndroidZxCoreDelegate_1OnZxCoreWarpStatusChangedSwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o, jint mask) { }

#define FOLDER(name) \
    FN(jint, CAndroidZxCoreDelegate_1##name)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf) { \
        Delegate *d = PTR(Delegate, p); \
        if (!DIRECTS(d)) return 0; \
        return (*env)->CallStaticIntMethod(env, jniClass, \
            director(env, "SwigDirector_CAndroidZxCoreDelegate_" #name, DSIG "[B)I"), d->self, buf); } \
    FN(jint, CAndroidZxCoreDelegate_1##name##SwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf) { return 0; }
FOLDER(GetGameDataFolder) FOLDER(GetGameMediaFolder)

#define KEYBOARD(name) \
    FN(void, CAndroidZxCoreDelegate_1##name)(JNIEnv *env, jclass c, jlong p, jobject o, jint padding) { \
        Delegate *d = PTR(Delegate, p); \
        if (DIRECTS(d)) (*env)->CallStaticVoidMethod(env, jniClass, \
            director(env, "SwigDirector_CAndroidZxCoreDelegate_" #name, DSIG "I)V"), d->self, padding); } \
    FN(void, CAndroidZxCoreDelegate_1##name##SwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o, jint padding) { }
KEYBOARD(ShowSoftKeyboard) KEYBOARD(HideSoftKeyboard)

FN(void, CAndroidZxCoreDelegate_1OnZxCoreShowOrHideSoftKeyboard)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    Delegate *d = PTR(Delegate, p);
    if (DIRECTS(d))
        (*env)->CallStaticVoidMethod(env, jniClass,
            director(env, "SwigDirector_CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboard", DSIG ")V"), d->self);
}
FN(void, CAndroidZxCoreDelegate_1OnZxCoreShowOrHideSoftKeyboardSwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o) { }

FN(jint, CAndroidZxCoreDelegate_1IsSoftKeyboardVisible)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    Delegate *d = PTR(Delegate, p);
    if (!DIRECTS(d)) return YNI_INDETERMINATE;
    return (*env)->CallStaticIntMethod(env, jniClass,
        director(env, "SwigDirector_CAndroidZxCoreDelegate_IsSoftKeyboardVisible", DSIG ")I"), d->self);
}
FN(jint, CAndroidZxCoreDelegate_1IsSoftKeyboardVisibleSwigExplicitCAndroidZxCoreDelegate)(JNIEnv *env, jclass c, jlong p, jobject o) { return YNI_INDETERMINATE; }

/* ---- CZxCoreFacade ---- */

FN(jlong, new_1CZxCoreFacade)(JNIEnv *env, jclass c, jlong delegate, jobject delegateObj, jfloat aspect, jfloat scale, jboolean expand, jint model, jint quill)
{
    Facade *f = calloc(1, sizeof(Facade));
    f->delegate = PTR(Delegate, delegate);
    f->state.model = model;
    return JPTR(f);
}
FN(void, delete_1CZxCoreFacade)(JNIEnv *env, jclass c, jlong p) { free(PTR(Facade, p)); }

FN(void, CZxCoreFacade_1startEmulator)(JNIEnv *env, jclass c, jlong p, jobject o)
{
    Facade *f = PTR(Facade, p);
    f->running = 1;
    displayUpdateReady(env, f->delegate);
}
FN(void, CZxCoreFacade_1stopEmulator)(JNIEnv *env, jclass c, jlong p, jobject o) { PTR(Facade, p)->running = 0; }
FN(jboolean, CZxCoreFacade_1isRunning)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(Facade, p)->running; }
FN(void, CZxCoreFacade_1setKeystickEnabled)(JNIEnv *env, jclass c, jlong p, jobject o, jboolean on) { PTR(Facade, p)->state.keystick = on; }
FN(jboolean, CZxCoreFacade_1isKeystickEnabled)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(Facade, p)->state.keystick; }
FN(void, CZxCoreFacade_1setKeyState)(JNIEnv *env, jclass c, jlong p, jobject o, jshort id, jint pressed)
{
    PTR(Facade, p)->state.keys[(unsigned char)id] = pressed != 0;
}
FN(void, CZxCoreFacade_1enterPoke)(JNIEnv *env, jclass c, jlong p, jobject o, jint address, jint value)
{
    PTR(Facade, p)->state.memory[address & 0xFFFF] = (unsigned char)value;
}
FN(void, CZxCoreFacade_1setPreferredModelAndReset)(JNIEnv *env, jclass c, jlong p, jobject o, jint model)
{
    Facade *f = PTR(Facade, p);
    memset(&f->state, 0, sizeof(f->state));
    f->state.model = model;
}
FN(void, CZxCoreFacade_1setTapeLoadingAcceleration)(JNIEnv *env, jclass c, jlong p, jobject o, jint accel) { PTR(Facade, p)->state.tapeAcceleration = accel; }
FN(void, CZxCoreFacade_1setFastDiskLoading)(JNIEnv *env, jclass c, jlong p, jobject o, jboolean on) { PTR(Facade, p)->state.fastDiskLoading = on; }

/* Input, media and drawing calls that the stand-in accepts and has nothing to do with. */
FN(void, CZxCoreFacade_1addUnicodeCharToKeyQueue)(JNIEnv *env, jclass c, jlong p, jobject o, jint ch) { }
FN(void, CZxCoreFacade_1setJoystickState)(JNIEnv *env, jclass c, jlong p, jobject o, jchar x, jchar y, jshort b, jlong t) { }
FN(void, CZxCoreFacade_1onRenderTargetSizeChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint w, jint h, jlong insets, jobject io) { }
FN(void, CZxCoreFacade_1onSoftKeyboardShown)(JNIEnv *env, jclass c, jlong p, jobject o, jint h, jboolean fl, jboolean an) { }
FN(void, CZxCoreFacade_1setGameConfig)(JNIEnv *env, jclass c, jlong p, jobject o, jlong cfg, jobject co) { }
FN(void, CZxCoreFacade_1ejectTape)(JNIEnv *env, jclass c, jlong p, jobject o) { }
FN(void, CZxCoreFacade_1ejectDisks)(JNIEnv *env, jclass c, jlong p, jobject o) { }
FN(void, CZxCoreFacade_1initRenderer)(JNIEnv *env, jclass c, jlong p, jobject o, jint a, jint b, jint d, jint e, jint f, jint g, jint h, jint i, jint j) { }
FN(void, CZxCoreFacade_1render)(JNIEnv *env, jclass c, jlong p, jobject o, jboolean flip) { }
FN(void, CZxCoreFacade_1queueTouchEvent)(JNIEnv *env, jclass c, jlong p, jobject o, jint type, jlong t, jfloat x, jfloat y) { }

static jboolean writeState(JNIEnv *env, Facade *f, jstring path)
{
    char *name = dupString(env, path);
    FILE *out = name ? fopen(name, "wb") : NULL;
    free(name);
    if (!out) return JNI_FALSE;
    int ok = fwrite(SNAPSHOT_MAGIC, 1, sizeof SNAPSHOT_MAGIC, out) == sizeof SNAPSHOT_MAGIC
        && fwrite(&f->state, sizeof f->state, 1, out) == 1;
    return (fclose(out) == 0 && ok) ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, CZxCoreFacade_1saveSnapshot)(JNIEnv *env, jclass c, jlong p, jobject o, jstring path) { return writeState(env, PTR(Facade, p), path); }
FN(jboolean, CZxCoreFacade_1saveFile)(JNIEnv *env, jclass c, jlong p, jobject o, jstring path) { return writeState(env, PTR(Facade, p), path); }

/* Any readable file opens; one that this stand-in wrote also brings its state back. */
FN(jboolean, CZxCoreFacade_1openFile)(JNIEnv *env, jclass c, jlong p, jobject o, jstring path, jint mode)
{
    Facade *f = PTR(Facade, p);
    char *name = dupString(env, path);
    FILE *in = name ? fopen(name, "rb") : NULL;
    free(name);
    if (!in) return JNI_FALSE;
    char magic[sizeof SNAPSHOT_MAGIC];
    CoreState state;
    if (fread(magic, 1, sizeof magic, in) == sizeof magic && memcmp(magic, SNAPSHOT_MAGIC, sizeof magic) == 0
            && fread(&state, sizeof state, 1, in) == 1)
        f->state = state;
    fclose(in);
    return JNI_TRUE;
}

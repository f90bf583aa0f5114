/*
 * Declares the JNI entry points behind the wrapper classes. For each native type there is a
 * constructor that returns the native object's address as a long, a matching delete, and field
 * accessors or methods that take that address. Wrapper objects are passed alongside their address
 * so they stay reachable during the call. The static SwigDirector_ methods run the other way,
 * letting native code invoke overridable CAndroidZxCoreDelegate methods, and the static block
 * initializes the native module when the class first loads.
 */
package com.telmero.telmero.swig;

public class swigJNI {
  /**
   * Frees the native object at the given address; each address from new_GFEdgeInsets must be
   * deleted exactly once, and the address must not be used after that.
   */
  public final static native void delete_GFEdgeInsets(long jarg1);
  /**
   * Each accessor takes the native address plus the GFEdgeInsets wrapper and reads or writes the
   * float field of the native struct on every call.
   */
  public final static native void GFEdgeInsets_top_set(long jarg1, GFEdgeInsets jarg1_, float jarg2);
  public final static native float GFEdgeInsets_top_get(long jarg1, GFEdgeInsets jarg1_);
  public final static native void GFEdgeInsets_left_set(long jarg1, GFEdgeInsets jarg1_, float jarg2);
  public final static native float GFEdgeInsets_left_get(long jarg1, GFEdgeInsets jarg1_);
  public final static native void GFEdgeInsets_bottom_set(long jarg1, GFEdgeInsets jarg1_, float jarg2);
  public final static native float GFEdgeInsets_bottom_get(long jarg1, GFEdgeInsets jarg1_);
  public final static native void GFEdgeInsets_right_set(long jarg1, GFEdgeInsets jarg1_, float jarg2);
  public final static native float GFEdgeInsets_right_get(long jarg1, GFEdgeInsets jarg1_);
  /**
   * The caller wraps this address and becomes responsible for eventually passing it to
   * delete_GFEdgeInsets.
   */
  public final static native long new_GFEdgeInsets();
  /**
   * Virtual calls into the native delegate; when a Java subclass overrides them, dispatch comes
   * back to Java through the SwigDirector_ methods at the end of this class.
   */
  public final static native int CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReady(long jarg1, CAndroidZxCoreDelegate jarg1_);
  public final static native void CAndroidZxCoreDelegate_OnZxCoreWarpStatusChanged(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native int CAndroidZxCoreDelegate_GetGameDataFolder(long jarg1, CAndroidZxCoreDelegate jarg1_, byte[] jarg2);
  public final static native int CAndroidZxCoreDelegate_GetGameMediaFolder(long jarg1, CAndroidZxCoreDelegate jarg1_, byte[] jarg2);
  public final static native void CAndroidZxCoreDelegate_ShowSoftKeyboard(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native void CAndroidZxCoreDelegate_HideSoftKeyboard(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native void CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboard(long jarg1, CAndroidZxCoreDelegate jarg1_);
  public final static native int CAndroidZxCoreDelegate_IsSoftKeyboardVisible(long jarg1, CAndroidZxCoreDelegate jarg1_);
  /**
   * Binds the Java object to the native director at cptr. mem_own says whether Java owns the
   * native memory, and weak_global whether the native side holds the Java object through a weak
   * global reference, which still lets it be garbage-collected.
   */
  public final static native void CAndroidZxCoreDelegate_director_connect(CAndroidZxCoreDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Changes who owns the native director object; the boolean chooses between taking and releasing
   * it.
   */
  public final static native void CAndroidZxCoreDelegate_change_ownership(CAndroidZxCoreDelegate obj, long cptr, boolean take_or_release);
  /**
   * The SwigExplicit variants run the native base implementation without virtual dispatch, so a
   * Java override that calls its superclass reaches native code instead of recursing into itself.
   */
  public final static native int CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReadySwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_);
  public final static native void CAndroidZxCoreDelegate_OnZxCoreWarpStatusChangedSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native int CAndroidZxCoreDelegate_GetGameDataFolderSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_, byte[] jarg2);
  public final static native int CAndroidZxCoreDelegate_GetGameMediaFolderSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_, byte[] jarg2);
  public final static native void CAndroidZxCoreDelegate_ShowSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native void CAndroidZxCoreDelegate_HideSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_, int jarg2);
  public final static native void CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_);
  public final static native int CAndroidZxCoreDelegate_IsSoftKeyboardVisibleSwigExplicitCAndroidZxCoreDelegate(long jarg1, CAndroidZxCoreDelegate jarg1_);
  /**
   * Creates the native delegate, which must exist before new_CZxCoreFacade, because that
   * constructor takes its address.
   */
  public final static native long new_CAndroidZxCoreDelegate();
  public final static native void delete_CAndroidZxCoreDelegate(long jarg1);
  public final static native long new_vectorint__SWIG_0();
  public final static native long new_vectorint__SWIG_1(long jarg1);
  /**
   * Size and capacity come back as long, so counts wider than a Java int can be represented.
   */
  public final static native long vectorint_size(long jarg1, vectorint jarg1_);
  public final static native long vectorint_capacity(long jarg1, vectorint jarg1_);
  public final static native void vectorint_reserve(long jarg1, vectorint jarg1_, long jarg2);
  /**
   * Answers directly in native code; it is true exactly when vectorint_size would return 0.
   */
  public final static native boolean vectorint_isEmpty(long jarg1, vectorint jarg1_);
  public final static native void vectorint_clear(long jarg1, vectorint jarg1_);
  public final static native void vectorint_add(long jarg1, vectorint jarg1_, int jarg2);
  /**
   * get and set take an int index while size is a long, so a Java caller can reach only the first
   * Integer.MAX_VALUE + 1 elements.
   */
  public final static native int vectorint_get(long jarg1, vectorint jarg1_, int jarg2);
  public final static native void vectorint_set(long jarg1, vectorint jarg1_, int jarg2, int jarg3);
  /**
   * Frees the native vector; ints already obtained through vectorint_get are plain Java values and
   * remain usable.
   */
  public final static native void delete_vectorint(long jarg1);
  /**
   * String fields are converted between Java strings and native strings on each set and get.
   */
  public final static native void PatchDef_patchFileName_set(long jarg1, PatchDef jarg1_, String jarg2);
  public final static native String PatchDef_patchFileName_get(long jarg1, PatchDef jarg1_);
  public final static native void PatchDef_checksum_set(long jarg1, PatchDef jarg1_, String jarg2);
  public final static native String PatchDef_checksum_get(long jarg1, PatchDef jarg1_);
  public final static native void PatchDef_applyAt_set(long jarg1, PatchDef jarg1_, int jarg2);
  public final static native int PatchDef_applyAt_get(long jarg1, PatchDef jarg1_);
  public final static native long new_PatchDef();
  public final static native void delete_PatchDef(long jarg1);
  public final static native long new_vectorpatchdef__SWIG_0();
  public final static native long new_vectorpatchdef__SWIG_1(long jarg1);
  public final static native long vectorpatchdef_size(long jarg1, vectorpatchdef jarg1_);
  public final static native long vectorpatchdef_capacity(long jarg1, vectorpatchdef jarg1_);
  public final static native void vectorpatchdef_reserve(long jarg1, vectorpatchdef jarg1_, long jarg2);
  public final static native boolean vectorpatchdef_isEmpty(long jarg1, vectorpatchdef jarg1_);
  public final static native void vectorpatchdef_clear(long jarg1, vectorpatchdef jarg1_);
  /**
   * add and set take each element as a native address plus its PatchDef wrapper, so every element
   * must first be created with new_PatchDef.
   */
  public final static native void vectorpatchdef_add(long jarg1, vectorpatchdef jarg1_, long jarg2, PatchDef jarg2_);
  public final static native long vectorpatchdef_get(long jarg1, vectorpatchdef jarg1_, int jarg2);
  public final static native void vectorpatchdef_set(long jarg1, vectorpatchdef jarg1_, int jarg2, long jarg3, PatchDef jarg3_);
  public final static native void delete_vectorpatchdef(long jarg1);
  /**
   * GameConfig fields are reached one at a time; each get or set is a separate native call on the
   * object at jarg1.
   */
  public final static native void GameConfig_pathToGameFile_set(long jarg1, GameConfig jarg1_, String jarg2);
  public final static native String GameConfig_pathToGameFile_get(long jarg1, GameConfig jarg1_);
  /**
   * The mapping tables cross JNI as byte arrays in both directions.
   */
  public final static native void GameConfig_buttonMappings_set(long jarg1, GameConfig jarg1_, byte[] jarg2);
  public final static native byte[] GameConfig_buttonMappings_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_gestureMappings_set(long jarg1, GameConfig jarg1_, byte[] jarg2);
  public final static native byte[] GameConfig_gestureMappings_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_keyJoyMappings_set(long jarg1, GameConfig jarg1_, byte[] jarg2);
  public final static native byte[] GameConfig_keyJoyMappings_get(long jarg1, GameConfig jarg1_);
  /**
   * These settings travel as plain ints, and the getters return whatever the native field
   * currently holds.
   */
  public final static native void GameConfig_nativeTouchesEnabled_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_nativeTouchesEnabled_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_analogueThumbPad_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_analogueThumbPad_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_thumbPadRotation_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_thumbPadRotation_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_joystickType_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_joystickType_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_axesLock_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_axesLock_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_mirrorYAxis_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_mirrorYAxis_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_theQuillGame_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_theQuillGame_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_speedBoost_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_speedBoost_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_makeSpaceForKeyboard_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_makeSpaceForKeyboard_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_useSystemKeyboard_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_useSystemKeyboard_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_controlPortEnabled_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_controlPortEnabled_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_disableKeyboard_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_disableKeyboard_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_stopAtEndOfTape_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_stopAtEndOfTape_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_rowWhenKeyboardVisible_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_rowWhenKeyboardVisible_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_collapseButtonMappings_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_collapseButtonMappings_get(long jarg1, GameConfig jarg1_);
  /**
   * Vector fields are set and read through native addresses of vectorpatchdef and vectorint
   * objects, so the getters return an address, not a Java collection.
   */
  public final static native void GameConfig_patchFiles_set(long jarg1, GameConfig jarg1_, long jarg2, vectorpatchdef jarg2_);
  public final static native long GameConfig_patchFiles_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_levelLoaderBlockOffsets_set(long jarg1, GameConfig jarg1_, long jarg2, vectorint jarg2_);
  public final static native long GameConfig_levelLoaderBlockOffsets_get(long jarg1, GameConfig jarg1_);
  public final static native void GameConfig_levelLoaderTrapAddr_set(long jarg1, GameConfig jarg1_, int jarg2);
  public final static native int GameConfig_levelLoaderTrapAddr_get(long jarg1, GameConfig jarg1_);
  /**
   * Like the other new_ functions, this returns an address that must later go to delete_GameConfig
   * exactly once.
   */
  public final static native long new_GameConfig();
  public final static native void delete_GameConfig(long jarg1);
  /**
   * Builds the facade around a delegate address and its wrapper, so the delegate has to be created
   * first; the remaining float, boolean and int arguments go straight to the native constructor.
   */
  public final static native long new_CZxCoreFacade(long jarg1, CAndroidZxCoreDelegate jarg1_, float jarg2, float jarg3, boolean jarg4, int jarg5, int jarg6);
  public final static native void delete_CZxCoreFacade(long jarg1);
  public final static native void CZxCoreFacade_addUnicodeCharToKeyQueue(long jarg1, CZxCoreFacade jarg1_, int jarg2);
  public final static native void CZxCoreFacade_startEmulator(long jarg1, CZxCoreFacade jarg1_);
  public final static native void CZxCoreFacade_stopEmulator(long jarg1, CZxCoreFacade jarg1_);
  /**
   * Reports native state on each call, so it reflects startEmulator and stopEmulator without any
   * Java-side flag.
   */
  public final static native boolean CZxCoreFacade_isRunning(long jarg1, CZxCoreFacade jarg1_);
  public final static native void CZxCoreFacade_setJoystickState(long jarg1, CZxCoreFacade jarg1_, char jarg2, char jarg3, short jarg4, long jarg5);
  public final static native void CZxCoreFacade_setKeyState(long jarg1, CZxCoreFacade jarg1_, short jarg2, int jarg3);
  /**
   * Passes the insets as a native address with its wrapper, so a GFEdgeInsets made with
   * new_GFEdgeInsets must exist before calling.
   */
  public final static native void CZxCoreFacade_onRenderTargetSizeChanged(long jarg1, CZxCoreFacade jarg1_, int jarg2, int jarg3, long jarg4, GFEdgeInsets jarg4_);
  public final static native void CZxCoreFacade_onSoftKeyboardShown(long jarg1, CZxCoreFacade jarg1_, int jarg2, boolean jarg3, boolean jarg4);
  public final static native void CZxCoreFacade_setGameConfig(long jarg1, CZxCoreFacade jarg1_, long jarg2, GameConfig jarg2_);
  public final static native void CZxCoreFacade_enterPoke(long jarg1, CZxCoreFacade jarg1_, int jarg2, int jarg3);
  public final static native void CZxCoreFacade_ejectTape(long jarg1, CZxCoreFacade jarg1_);
  public final static native void CZxCoreFacade_ejectDisks(long jarg1, CZxCoreFacade jarg1_);
  public final static native void CZxCoreFacade_setTapeLoadingAcceleration(long jarg1, CZxCoreFacade jarg1_, int jarg2);
  public final static native void CZxCoreFacade_setFastDiskLoading(long jarg1, CZxCoreFacade jarg1_, boolean jarg2);
  public final static native void CZxCoreFacade_setKeystickEnabled(long jarg1, CZxCoreFacade jarg1_, boolean jarg2);
  public final static native boolean CZxCoreFacade_isKeystickEnabled(long jarg1, CZxCoreFacade jarg1_);
  public final static native void CZxCoreFacade_setPreferredModelAndReset(long jarg1, CZxCoreFacade jarg1_, int jarg2);
  public final static native void CZxCoreFacade_initRenderer(long jarg1, CZxCoreFacade jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10);
  public final static native void CZxCoreFacade_render(long jarg1, CZxCoreFacade jarg1_, boolean jarg2);
  public final static native void CZxCoreFacade_queueTouchEvent(long jarg1, CZxCoreFacade jarg1_, int jarg2, long jarg3, float jarg4, float jarg5);
  public final static native boolean CZxCoreFacade_openFile(long jarg1, CZxCoreFacade jarg1_, String jarg2, int jarg3);
  public final static native boolean CZxCoreFacade_saveFile(long jarg1, CZxCoreFacade jarg1_, String jarg2);
  public final static native boolean CZxCoreFacade_saveSnapshot(long jarg1, CZxCoreFacade jarg1_, String jarg2);
  /**
   * Constant getters read native values each time they are called; swigConstants and
   * YesNoIndeterminate call them once, during their own class initialization, and keep the
   * results.
   */
  public final static native int NUM_ADDITIONAL_BUTTONS_get();
  public final static native int NUM_GESTURES_get();
  public final static native int YNI_NO_get();
  public final static native int YNI_YES_get();
  public final static native int YNI_INDETERMINATE_get();
  /**
   * Upcall targets for native code: each forwards to the delegate's Java instance method, where a
   * subclass override takes effect. Native code finds these by name and JNI signature, so renaming
   * them or changing their parameter types breaks the callbacks.
   */
  public static int SwigDirector_CAndroidZxCoreDelegate_GetGameDataFolder(CAndroidZxCoreDelegate self, byte[] jarg1) {
    return self.GetGameDataFolder(jarg1);
  }
  public static int SwigDirector_CAndroidZxCoreDelegate_GetGameMediaFolder(CAndroidZxCoreDelegate self, byte[] jarg1) {
    return self.GetGameMediaFolder(jarg1);
  }
  public static void SwigDirector_CAndroidZxCoreDelegate_ShowSoftKeyboard(CAndroidZxCoreDelegate self, int jarg1) {
    self.ShowSoftKeyboard(jarg1);
  }
  public static void SwigDirector_CAndroidZxCoreDelegate_HideSoftKeyboard(CAndroidZxCoreDelegate self, int jarg1) {
    self.HideSoftKeyboard(jarg1);
  }
  public static void SwigDirector_CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboard(CAndroidZxCoreDelegate self) {
    self.OnZxCoreShowOrHideSoftKeyboard();
  }
  public static int SwigDirector_CAndroidZxCoreDelegate_IsSoftKeyboardVisible(CAndroidZxCoreDelegate self) {
    // Converts the returned YesNoIndeterminate to its int with swigValue; a null return throws
    // NullPointerException here, inside the callback from native code.
    return self.IsSoftKeyboardVisible().swigValue();
  }
  public static int SwigDirector_CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReady(CAndroidZxCoreDelegate self) {
    return self.OnZxCoreDisplayUpdateReady();
  }
  public static void SwigDirector_CAndroidZxCoreDelegate_OnZxCoreWarpStatusChanged(CAndroidZxCoreDelegate self, int jarg1) {
    self.OnZxCoreWarpStatusChanged(jarg1);
  }

  /**
   * Runs from the static block when the class initializes, which happens before any of this
   * class's static native methods can first be invoked; if the native library is not loaded by
   * then, initialization fails.
   */
  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}

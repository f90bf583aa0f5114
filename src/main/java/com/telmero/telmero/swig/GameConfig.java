/*
 * Wraps a handle to a per-game settings record and exposes each field as a getter and setter that
 * read or write it through swigJNI. The Java object holds only the handle and the ownership flag.
 * Scalar, String and byte-array values pass straight through, enum fields cross as int codes
 * converted with swigValue and swigToEnum, and vector fields cross as handles. A configured record
 * reaches the emulator through CZxCoreFacade.setGameConfig.
 */
package com.telmero.telmero.swig;

public class GameConfig {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected GameConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GameConfig obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the record is freed only while it is owned, and the handle is set
   * to 0 either way.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_GameConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPathToGameFile(String value) {
    swigJNI.GameConfig_pathToGameFile_set(swigCPtr, this, value);
  }

  public String getPathToGameFile() {
    return swigJNI.GameConfig_pathToGameFile_get(swigCPtr, this);
  }

  public void setLevelLoaderTrapAddr(int value) {
    swigJNI.GameConfig_levelLoaderTrapAddr_set(swigCPtr, this, value);
  }

  public int getLevelLoaderTrapAddr() {
    return swigJNI.GameConfig_levelLoaderTrapAddr_get(swigCPtr, this);
  }

  public void setLevelLoaderBlockOffsets(vectorint value) {
    // The vector crosses as its handle together with the wrapper object.
    swigJNI.GameConfig_levelLoaderBlockOffsets_set(swigCPtr, this, vectorint.getCPtr(value), value);
  }

  public vectorint getLevelLoaderBlockOffsets() {
    long cPtr = swigJNI.GameConfig_levelLoaderBlockOffsets_get(swigCPtr, this);
    // A 0 handle maps to null instead of an empty wrapper; any non-zero handle is wrapped with a
    // second argument of false.
    return (cPtr == 0) ? null : new vectorint(cPtr, false);
  }

  public void setMirrorYAxis(int value) {
    swigJNI.GameConfig_mirrorYAxis_set(swigCPtr, this, value);
  }

  public int getMirrorYAxis() {
    return swigJNI.GameConfig_mirrorYAxis_get(swigCPtr, this);
  }

  public void setJoystickType(int value) {
    swigJNI.GameConfig_joystickType_set(swigCPtr, this, value);
  }

  public int getJoystickType() {
    return swigJNI.GameConfig_joystickType_get(swigCPtr, this);
  }

  public void setControlPortEnabled(int value) {
    swigJNI.GameConfig_controlPortEnabled_set(swigCPtr, this, value);
  }

  public int getControlPortEnabled() {
    return swigJNI.GameConfig_controlPortEnabled_get(swigCPtr, this);
  }

  public void setAxesLock(AxesLock value) {
    // value must be non-null, since value.swigValue() is called. The stored value is the
    // constant's int code, for example 5 for AxesLock_Diagonals.
    swigJNI.GameConfig_axesLock_set(swigCPtr, this, value.swigValue());
  }

  public AxesLock getAxesLock() {
    // AxesLock.swigToEnum turns the stored code back into a constant and throws
    // IllegalArgumentException for any code outside 0 to 6.
    return AxesLock.swigToEnum(swigJNI.GameConfig_axesLock_get(swigCPtr, this));
  }

  public void setButtonMappings(byte[] value) {
    // The array reference goes to swigJNI unchanged; this wrapper checks neither its length nor
    // null.
    swigJNI.GameConfig_buttonMappings_set(swigCPtr, this, value);
  }

  public byte[] getButtonMappings() {
    // Each call asks swigJNI for the array again, since the wrapper caches nothing.
    return swigJNI.GameConfig_buttonMappings_get(swigCPtr, this);
  }

  public void setKeyJoyMappings(byte[] value) {
    swigJNI.GameConfig_keyJoyMappings_set(swigCPtr, this, value);
  }

  public byte[] getKeyJoyMappings() {
    return swigJNI.GameConfig_keyJoyMappings_get(swigCPtr, this);
  }

  public void setGestureMappings(byte[] value) {
    swigJNI.GameConfig_gestureMappings_set(swigCPtr, this, value);
  }

  public byte[] getGestureMappings() {
    return swigJNI.GameConfig_gestureMappings_get(swigCPtr, this);
  }

  public void setAnalogueThumbPad(int value) {
    swigJNI.GameConfig_analogueThumbPad_set(swigCPtr, this, value);
  }

  public int getAnalogueThumbPad() {
    return swigJNI.GameConfig_analogueThumbPad_get(swigCPtr, this);
  }

  public void setCollapseButtonMappings(int value) {
    swigJNI.GameConfig_collapseButtonMappings_set(swigCPtr, this, value);
  }

  public int getCollapseButtonMappings() {
    return swigJNI.GameConfig_collapseButtonMappings_get(swigCPtr, this);
  }

  public void setThumbPadRotation(ThumbPadRotation value) {
    // As with setAxesLock, a null value throws NullPointerException before swigJNI is reached.
    swigJNI.GameConfig_thumbPadRotation_set(swigCPtr, this, value.swigValue());
  }

  public ThumbPadRotation getThumbPadRotation() {
    // ThumbPadRotation.swigToEnum turns the stored int code back into a constant.
    return ThumbPadRotation.swigToEnum(swigJNI.GameConfig_thumbPadRotation_get(swigCPtr, this));
  }

  public void setUseSystemKeyboard(int value) {
    swigJNI.GameConfig_useSystemKeyboard_set(swigCPtr, this, value);
  }

  public int getUseSystemKeyboard() {
    return swigJNI.GameConfig_useSystemKeyboard_get(swigCPtr, this);
  }

  public void setTheQuillGame(int value) {
    swigJNI.GameConfig_theQuillGame_set(swigCPtr, this, value);
  }

  public int getTheQuillGame() {
    return swigJNI.GameConfig_theQuillGame_get(swigCPtr, this);
  }

  public void setMakeSpaceForKeyboard(int value) {
    swigJNI.GameConfig_makeSpaceForKeyboard_set(swigCPtr, this, value);
  }

  public int getMakeSpaceForKeyboard() {
    return swigJNI.GameConfig_makeSpaceForKeyboard_get(swigCPtr, this);
  }

  public void setDisableKeyboard(int value) {
    swigJNI.GameConfig_disableKeyboard_set(swigCPtr, this, value);
  }

  public int getDisableKeyboard() {
    return swigJNI.GameConfig_disableKeyboard_get(swigCPtr, this);
  }

  public void setRowWhenKeyboardVisible(int value) {
    swigJNI.GameConfig_rowWhenKeyboardVisible_set(swigCPtr, this, value);
  }

  public int getRowWhenKeyboardVisible() {
    return swigJNI.GameConfig_rowWhenKeyboardVisible_get(swigCPtr, this);
  }

  public void setStopAtEndOfTape(int value) {
    swigJNI.GameConfig_stopAtEndOfTape_set(swigCPtr, this, value);
  }

  public int getStopAtEndOfTape() {
    return swigJNI.GameConfig_stopAtEndOfTape_get(swigCPtr, this);
  }

  public void setNativeTouchesEnabled(int value) {
    swigJNI.GameConfig_nativeTouchesEnabled_set(swigCPtr, this, value);
  }

  public int getNativeTouchesEnabled() {
    return swigJNI.GameConfig_nativeTouchesEnabled_get(swigCPtr, this);
  }

  public void setPatchFiles(vectorpatchdef value) {
    // The patch list crosses as its handle plus the wrapper object.
    swigJNI.GameConfig_patchFiles_set(swigCPtr, this, vectorpatchdef.getCPtr(value), value);
  }

  public vectorpatchdef getPatchFiles() {
    long cPtr = swigJNI.GameConfig_patchFiles_get(swigCPtr, this);
    // Same rule as getLevelLoaderBlockOffsets: 0 gives null, and any other handle gives a
    // vectorpatchdef built with false.
    return (cPtr == 0) ? null : new vectorpatchdef(cPtr, false);
  }

  public void setSpeedBoost(int value) {
    swigJNI.GameConfig_speedBoost_set(swigCPtr, this, value);
  }

  public int getSpeedBoost() {
    return swigJNI.GameConfig_speedBoost_get(swigCPtr, this);
  }

  public GameConfig() {
    // The new record is created through swigJNI and owned by this wrapper, so delete or finalize
    // frees it.
    this(swigJNI.new_GameConfig(), true);
  }

}

/*
 * Wraps a handle to the emulator core object and forwards each public call to swigJNI, passing
 * swigCPtr and this. The constructor ties the core to a CAndroidZxCoreDelegate by passing both the
 * delegate's handle and the delegate itself, and it takes ownership of the new core. Enum
 * arguments cross as their swigValue codes, and wrapper arguments cross as their getCPtr handle
 * plus the object. delete zeroes swigCPtr, so the forwarding methods are meant to be called before
 * it.
 */
package com.telmero.telmero.swig;

public class CZxCoreFacade {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CZxCoreFacade(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CZxCoreFacade obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the core only while it is owned and zeroes the handle, so a second call, or the one from
   * finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_CZxCoreFacade(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A null delegate is passed as handle 0 through getCPtr.
   */
  public CZxCoreFacade(CAndroidZxCoreDelegate androidZxCoreDelegate, float layoutAspectRatio, float layoutScaleFactor, boolean allowExpandBeyondSquare, int preferredModel, int theQuillGame) {
    this(swigJNI.new_CZxCoreFacade(CAndroidZxCoreDelegate.getCPtr(androidZxCoreDelegate), androidZxCoreDelegate, layoutAspectRatio, layoutScaleFactor, allowExpandBeyondSquare, preferredModel, theQuillGame), true);
  }

  public void initRenderer(int screenWidth, int screenHeight, int screenFormatNew, int videoRamEnd, int modelRstd, int mode128, int dfileAddress, int attrPort, int pFontRomEnd) {
    swigJNI.CZxCoreFacade_initRenderer(swigCPtr, this, screenWidth, screenHeight, screenFormatNew, videoRamEnd, modelRstd, mode128, dfileAddress, attrPort, pFontRomEnd);
  }

  public void render(boolean doFlip) {
    swigJNI.CZxCoreFacade_render(swigCPtr, this, doFlip);
  }

  public void setGameConfig(GameConfig value) {
    // A null value becomes handle 0 through GameConfig.getCPtr.
    swigJNI.CZxCoreFacade_setGameConfig(swigCPtr, this, GameConfig.getCPtr(value), value);
  }

  public void setPreferredModelAndReset(int preferredModel) {
    swigJNI.CZxCoreFacade_setPreferredModelAndReset(swigCPtr, this, preferredModel);
  }

  public void ejectDisks() {
    swigJNI.CZxCoreFacade_ejectDisks(swigCPtr, this);
  }

  public void ejectTape() {
    swigJNI.CZxCoreFacade_ejectTape(swigCPtr, this);
  }

  public void setTapeLoadingAcceleration(int accel) {
    swigJNI.CZxCoreFacade_setTapeLoadingAcceleration(swigCPtr, this, accel);
  }

  public void addUnicodeCharToKeyQueue(int ch) {
    swigJNI.CZxCoreFacade_addUnicodeCharToKeyQueue(swigCPtr, this, ch);
  }

  /**
   * id is a short, so on this side key ids range from -32768 to 32767.
   */
  public void setKeyState(short id, int pressed) {
    swigJNI.CZxCoreFacade_setKeyState(swigCPtr, this, id, pressed);
  }

  public void onRenderTargetSizeChanged(int width, int height, GFEdgeInsets renderInsets) {
    // renderInsets crosses as its handle and its object; null gives handle 0.
    swigJNI.CZxCoreFacade_onRenderTargetSizeChanged(swigCPtr, this, width, height, GFEdgeInsets.getCPtr(renderInsets), renderInsets);
  }

  public void onSoftKeyboardShown(int height, boolean floating, boolean animate) {
    swigJNI.CZxCoreFacade_onSoftKeyboardShown(swigCPtr, this, height, floating, animate);
  }

  public void queueTouchEvent(ZxTouchEventType eventType, long time_us, float x, float y) {
    // eventType must be non-null, since its swigValue() is read before the call.
    swigJNI.CZxCoreFacade_queueTouchEvent(swigCPtr, this, eventType.swigValue(), time_us, x, y);
  }

  public void setFastDiskLoading(boolean turnedOn) {
    swigJNI.CZxCoreFacade_setFastDiskLoading(swigCPtr, this, turnedOn);
  }

  /**
   * Java char is an unsigned 16-bit type, so rawX and rawY cross as values from 0 to 65535, while
   * rawButtons is a signed short.
   */
  public void setJoystickState(char rawX, char rawY, short rawButtons, long time_us) {
    swigJNI.CZxCoreFacade_setJoystickState(swigCPtr, this, rawX, rawY, rawButtons, time_us);
  }

  public void setKeystickEnabled(boolean enabled) {
    swigJNI.CZxCoreFacade_setKeystickEnabled(swigCPtr, this, enabled);
  }

  public boolean isKeystickEnabled() {
    return swigJNI.CZxCoreFacade_isKeystickEnabled(swigCPtr, this);
  }

  public void startEmulator() {
    swigJNI.CZxCoreFacade_startEmulator(swigCPtr, this);
  }

  public void stopEmulator() {
    swigJNI.CZxCoreFacade_stopEmulator(swigCPtr, this);
  }

  public boolean isRunning() {
    return swigJNI.CZxCoreFacade_isRunning(swigCPtr, this);
  }

  /**
   * The path travels as a Java String, and the boolean result comes back unchanged from swigJNI.
   */
  public boolean openFile(String filePathInUTF8, int mode) {
    return swigJNI.CZxCoreFacade_openFile(swigCPtr, this, filePathInUTF8, mode);
  }

  public boolean saveFile(String filePathInUTF8) {
    return swigJNI.CZxCoreFacade_saveFile(swigCPtr, this, filePathInUTF8);
  }

  public void enterPoke(int address, int value) {
    swigJNI.CZxCoreFacade_enterPoke(swigCPtr, this, address, value);
  }

  public boolean saveSnapshot(String filePathInUTF8) {
    return swigJNI.CZxCoreFacade_saveSnapshot(swigCPtr, this, filePathInUTF8);
  }

}

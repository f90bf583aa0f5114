/*
 * Wraps a handle to an underlying delegate object and lets Java subclasses receive its callbacks.
 * The public constructor creates that object through swigJNI and connects it to this Java
 * instance. Each callback method then forwards to swigJNI, choosing one of two entry points by
 * whether the runtime class is exactly CAndroidZxCoreDelegate or a subclass. swigCMemOwn records
 * whether delete should free the object, and CZxCoreFacade reads the handle through getCPtr.
 */
package com.telmero.telmero.swig;

public class CAndroidZxCoreDelegate {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CAndroidZxCoreDelegate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null delegate yields a 0 handle.
   */
  protected static long getCPtr(CAndroidZxCoreDelegate obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so concurrent calls, including the one from finalize, free the object at most
   * once. The object is freed only when owned, and the handle is zeroed either way, so later calls
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_CAndroidZxCoreDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clearing ownership first makes delete only zero the handle, without freeing the object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Changes only who owns the object; the handle stays set.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    swigJNI.CAndroidZxCoreDelegate_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    swigJNI.CAndroidZxCoreDelegate_change_ownership(this, swigCPtr, true);
  }

  /**
   * this(...) must store the handle before the connect call, which receives it along with the
   * owning flag set to true.
   */
  public CAndroidZxCoreDelegate() {
    this(swigJNI.new_CAndroidZxCoreDelegate(), true);
    swigJNI.CAndroidZxCoreDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public int OnZxCoreDisplayUpdateReady() {
    // A plain base instance uses the ordinary entry point. Any subclass, even one that does not
    // override this method, goes through the SwigExplicit variant.
    return (getClass() == CAndroidZxCoreDelegate.class) ? swigJNI.CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReady(swigCPtr, this) : swigJNI.CAndroidZxCoreDelegate_OnZxCoreDisplayUpdateReadySwigExplicitCAndroidZxCoreDelegate(swigCPtr, this);
  }

  public void OnZxCoreWarpStatusChanged(int driveMask) {
    if (getClass() == CAndroidZxCoreDelegate.class)
      swigJNI.CAndroidZxCoreDelegate_OnZxCoreWarpStatusChanged(swigCPtr, this, driveMask);
    else
      swigJNI.CAndroidZxCoreDelegate_OnZxCoreWarpStatusChangedSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this, driveMask);
  }

  public YesNoIndeterminate IsSoftKeyboardVisible() {
    return YesNoIndeterminate.swigToEnum((getClass() == CAndroidZxCoreDelegate.class) ? swigJNI.CAndroidZxCoreDelegate_IsSoftKeyboardVisible(swigCPtr, this) : swigJNI.CAndroidZxCoreDelegate_IsSoftKeyboardVisibleSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this));
  }

  public void OnZxCoreShowOrHideSoftKeyboard() {
    if (getClass() == CAndroidZxCoreDelegate.class)
      swigJNI.CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboard(swigCPtr, this);
    else
      swigJNI.CAndroidZxCoreDelegate_OnZxCoreShowOrHideSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this);
  }

  public void ShowSoftKeyboard(int padding) {
    if (getClass() == CAndroidZxCoreDelegate.class)
      swigJNI.CAndroidZxCoreDelegate_ShowSoftKeyboard(swigCPtr, this, padding);
    else
      swigJNI.CAndroidZxCoreDelegate_ShowSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this, padding);
  }

  public void HideSoftKeyboard(int padding) {
    if (getClass() == CAndroidZxCoreDelegate.class)
      swigJNI.CAndroidZxCoreDelegate_HideSoftKeyboard(swigCPtr, this, padding);
    else
      swigJNI.CAndroidZxCoreDelegate_HideSoftKeyboardSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this, padding);
  }

  public int GetGameDataFolder(byte[] pBuf) {
    return (getClass() == CAndroidZxCoreDelegate.class) ? swigJNI.CAndroidZxCoreDelegate_GetGameDataFolder(swigCPtr, this, pBuf) : swigJNI.CAndroidZxCoreDelegate_GetGameDataFolderSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this, pBuf);
  }

  public int GetGameMediaFolder(byte[] pBuf) {
    return (getClass() == CAndroidZxCoreDelegate.class) ? swigJNI.CAndroidZxCoreDelegate_GetGameMediaFolder(swigCPtr, this, pBuf) : swigJNI.CAndroidZxCoreDelegate_GetGameMediaFolderSwigExplicitCAndroidZxCoreDelegate(swigCPtr, this, pBuf);
  }

}

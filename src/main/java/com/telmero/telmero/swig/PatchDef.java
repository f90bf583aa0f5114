/*
 * Wraps a handle to a patch entry that holds a checksum string, a patch file name and an int
 * applyAt value, each read and written through swigJNI.
 */
package com.telmero.telmero.swig;

public class PatchDef {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected PatchDef(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PatchDef obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only an owned entry, then zeroes the handle so further calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_PatchDef(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setChecksum(String value) {
    swigJNI.PatchDef_checksum_set(swigCPtr, this, value);
  }

  public String getChecksum() {
    return swigJNI.PatchDef_checksum_get(swigCPtr, this);
  }

  public void setPatchFileName(String value) {
    swigJNI.PatchDef_patchFileName_set(swigCPtr, this, value);
  }

  public String getPatchFileName() {
    return swigJNI.PatchDef_patchFileName_get(swigCPtr, this);
  }

  public void setApplyAt(int value) {
    swigJNI.PatchDef_applyAt_set(swigCPtr, this, value);
  }

  public int getApplyAt() {
    return swigJNI.PatchDef_applyAt_get(swigCPtr, this);
  }

  public PatchDef() {
    // A new entry is owned by this wrapper.
    this(swigJNI.new_PatchDef(), true);
  }

}

/*
 * Java handle to a native vector of PatchDef values that works like vectorint: calls go through
 * swigJNI with the stored pointer, and an owning handle frees the vector on delete() or
 * finalize().
 */
package com.telmero.telmero.swig;

/**
 * A native vector of PatchDef values, as GameConfig holds it.
 */
public class vectorpatchdef {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected vectorpatchdef(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(vectorpatchdef obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_vectorpatchdef(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public vectorpatchdef() {
    this(swigJNI.new_vectorpatchdef__SWIG_0(), true);
  }

  public long size() {
    return swigJNI.vectorpatchdef_size(swigCPtr, this);
  }

  public void add(PatchDef x) {
    // Passes both the element's native pointer and the Java object; getCPtr gives 0 for null.
    swigJNI.vectorpatchdef_add(swigCPtr, this, PatchDef.getCPtr(x), x);
  }

  public PatchDef get(int i) {
    // The false value is the ownership argument, so the vector, not the returned wrapper, remains
    // the element's owner.
    return new PatchDef(swigJNI.vectorpatchdef_get(swigCPtr, this, i), false);
  }

}

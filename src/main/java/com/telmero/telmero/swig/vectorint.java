/*
 * Java handle to a native int vector. Each call passes the stored native pointer to swigJNI, and
 * delete() frees the native memory only when this handle owns it.
 */
package com.telmero.telmero.swig;

/**
 * A native vector of int values, as GameConfig holds it.
 */
public class vectorint {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected vectorint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(vectorint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Zeroing the pointer and clearing ownership makes every later delete(), including the one from
   * finalize(), do nothing after the first free.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_vectorint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public vectorint() {
    this(swigJNI.new_vectorint__SWIG_0(), true);
  }

  public long size() {
    return swigJNI.vectorint_size(swigCPtr, this);
  }

  public void add(int x) {
    swigJNI.vectorint_add(swigCPtr, this, x);
  }

  public int get(int i) {
    return swigJNI.vectorint_get(swigCPtr, this, i);
  }

}

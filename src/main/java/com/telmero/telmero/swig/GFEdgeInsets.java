/*
 * Wraps a handle to an edge-inset record with top, left, bottom and right float fields. The Java
 * object keeps no copies, so every get and set crosses through swigJNI with swigCPtr. The
 * no-argument constructor creates an owned record, which delete or finalize frees once.
 */
package com.telmero.telmero.swig;

public class GFEdgeInsets {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected GFEdgeInsets(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GFEdgeInsets obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only an owned record and zeroes the handle, so repeat calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        swigJNI.delete_GFEdgeInsets(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public GFEdgeInsets() {
    // Passing true marks the new record as owned by this wrapper.
    this(swigJNI.new_GFEdgeInsets(), true);
  }

  public void setTop(float value) {
    swigJNI.GFEdgeInsets_top_set(swigCPtr, this, value);
  }

  public float getTop() {
    return swigJNI.GFEdgeInsets_top_get(swigCPtr, this);
  }

  public void setLeft(float value) {
    swigJNI.GFEdgeInsets_left_set(swigCPtr, this, value);
  }

  public float getLeft() {
    return swigJNI.GFEdgeInsets_left_get(swigCPtr, this);
  }

  public void setBottom(float value) {
    swigJNI.GFEdgeInsets_bottom_set(swigCPtr, this, value);
  }

  public float getBottom() {
    return swigJNI.GFEdgeInsets_bottom_get(swigCPtr, this);
  }

  public void setRight(float value) {
    swigJNI.GFEdgeInsets_right_set(swigCPtr, this, value);
  }

  public float getRight() {
    return swigJNI.GFEdgeInsets_right_get(swigCPtr, this);
  }

}

/*
 * Two counts fetched once from native code when the interface initializes.
 */
package com.telmero.telmero.swig;

public interface swigConstants {
  public final static int NUM_ADDITIONAL_BUTTONS = swigJNI.NUM_ADDITIONAL_BUTTONS_get();
  public final static int NUM_GESTURES = swigJNI.NUM_GESTURES_get();
}

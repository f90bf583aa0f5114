/*
 * Three-valued yes/no/indeterminate enumeration whose ints are read from native code through
 * swigJNI when the class initializes, so the numbers match the native side. swigToEnum converts
 * such an int back to its constant.
 */
package com.telmero.telmero.swig;

public final class YesNoIndeterminate {
  /**
   * Touching swigJNI here runs its static block first, so the native library must already be
   * loaded, or class initialization fails with a link error.
   */
  public final static YesNoIndeterminate YNI_NO = new YesNoIndeterminate("YNI_NO", swigJNI.YNI_NO_get());
  public final static YesNoIndeterminate YNI_YES = new YesNoIndeterminate("YNI_YES", swigJNI.YNI_YES_get());
  public final static YesNoIndeterminate YNI_INDETERMINATE = new YesNoIndeterminate("YNI_INDETERMINATE", swigJNI.YNI_INDETERMINATE_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The values come from native code and need not equal their array positions, so the direct-index
   * check can miss and the linear scan then decides; an unknown value throws
   * IllegalArgumentException.
   */
  public static YesNoIndeterminate swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + YesNoIndeterminate.class + " with value " + swigValue);
  }

  private YesNoIndeterminate(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private YesNoIndeterminate(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private YesNoIndeterminate(String swigName, YesNoIndeterminate swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static YesNoIndeterminate[] swigValues = { YNI_NO, YNI_YES, YNI_INDETERMINATE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

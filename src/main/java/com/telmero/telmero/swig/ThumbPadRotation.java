/*
 * Type-safe enumeration of three thumb-pad rotation settings, each pairing a name with an int. The
 * constants are numbered in declaration order, and swigToEnum maps an int back to its constant.
 */
package com.telmero.telmero.swig;

public final class ThumbPadRotation {
  public final static ThumbPadRotation ThumbPadRotation_None = new ThumbPadRotation("ThumbPadRotation_None");
  public final static ThumbPadRotation ThumbPadRotation_Clockwise_45 = new ThumbPadRotation("ThumbPadRotation_Clockwise_45");
  public final static ThumbPadRotation ThumbPadRotation_Anticlockwise_45 = new ThumbPadRotation("ThumbPadRotation_Anticlockwise_45");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the array slot at that index first, then scans every constant, and throws
   * IllegalArgumentException if none match; for example, 1 hits ThumbPadRotation_Clockwise_45
   * directly.
   */
  public static ThumbPadRotation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + ThumbPadRotation.class + " with value " + swigValue);
  }

  private ThumbPadRotation(String swigName) {
    this.swigName = swigName;
    // Takes the running counter, so None, Clockwise_45 and Anticlockwise_45 get 0, 1 and 2,
    // starting from the field's default zero because the swigNext initializer below runs after
    // them.
    this.swigValue = swigNext++;
  }

  private ThumbPadRotation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private ThumbPadRotation(String swigName, ThumbPadRotation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants, since static initializers run in textual order; if moved above
   * them, the array would hold nulls.
   */
  private static ThumbPadRotation[] swigValues = { ThumbPadRotation_None, ThumbPadRotation_Clockwise_45, ThumbPadRotation_Anticlockwise_45 };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/*
 * Defines a fixed set of AxesLock constants, each holding a name and an int code, and maps codes
 * back to constants. Each constant takes its code from the shared counter swigNext as it is built,
 * so codes follow declaration order: AxesLock_None is 0 and AxesLock_Left_Right_Up_Down is 6.
 */
package com.telmero.telmero.swig;

public final class AxesLock {
  public final static AxesLock AxesLock_None = new AxesLock("AxesLock_None");
  public final static AxesLock AxesLock_Left_Right = new AxesLock("AxesLock_Left_Right");
  public final static AxesLock AxesLock_Up_Down = new AxesLock("AxesLock_Up_Down");
  public final static AxesLock AxesLock_Left_Right_Up = new AxesLock("AxesLock_Left_Right_Up");
  public final static AxesLock AxesLock_Left_Right_Down = new AxesLock("AxesLock_Left_Right_Down");
  public final static AxesLock AxesLock_Diagonals = new AxesLock("AxesLock_Diagonals");
  public final static AxesLock AxesLock_Left_Right_Up_Down = new AxesLock("AxesLock_Left_Right_Up_Down");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the code as an array index first: 3 gives swigValues[3], which is
   * AxesLock_Left_Right_Up. If that entry's code differs, it scans the whole array, and it throws
   * IllegalArgumentException when no constant has the code.
   */
  public static AxesLock swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AxesLock.class + " with value " + swigValue);
  }

  private AxesLock(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private AxesLock(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AxesLock(String swigName, AxesLock swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static AxesLock[] swigValues = { AxesLock_None, AxesLock_Left_Right, AxesLock_Up_Down, AxesLock_Left_Right_Up, AxesLock_Left_Right_Down, AxesLock_Diagonals, AxesLock_Left_Right_Up_Down };
  /**
   * Static fields initialize in textual order, so the constants above read swigNext at its default
   * 0 and raise it to 7 before this line sets it back to 0.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

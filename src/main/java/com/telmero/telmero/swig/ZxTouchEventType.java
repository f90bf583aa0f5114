/*
 * Enumeration of four touch-event kinds (down, move, up and cancel-all), numbered 0 to 3 in
 * declaration order. swigValue gives the int, and swigToEnum maps an int back, throwing for values
 * with no constant.
 */
package com.telmero.telmero.swig;

public final class ZxTouchEventType {
  public final static ZxTouchEventType ZxTouchEvent_Down = new ZxTouchEventType("ZxTouchEvent_Down");
  public final static ZxTouchEventType ZxTouchEvent_Move = new ZxTouchEventType("ZxTouchEvent_Move");
  public final static ZxTouchEventType ZxTouchEvent_Up = new ZxTouchEventType("ZxTouchEvent_Up");
  public final static ZxTouchEventType ZxTouchEvent_CancelAll = new ZxTouchEventType("ZxTouchEvent_CancelAll");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static ZxTouchEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + ZxTouchEventType.class + " with value " + swigValue);
  }

  /**
   * Takes the next counter value, so inserting a constant between existing ones renumbers every
   * later one, and anything storing or exchanging these ints would then disagree.
   */
  private ZxTouchEventType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Pins an explicit value and makes the next counter-numbered constant continue from it; for
   * example, 5 here gives 6 to the following one.
   */
  private ZxTouchEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private ZxTouchEventType(String swigName, ZxTouchEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static ZxTouchEventType[] swigValues = { ZxTouchEvent_Down, ZxTouchEvent_Move, ZxTouchEvent_Up, ZxTouchEvent_CancelAll };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

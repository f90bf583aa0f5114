/*
 * Names ten touch gestures: four pans, four swipes and two multi-finger taps.
 */
package app.model;

public enum TouchGesture {

    PAN_UP,
    PAN_DOWN,
    PAN_LEFT,
    PAN_RIGHT,
    SWIPE_UP,
    SWIPE_DOWN,
    SWIPE_LEFT,
    SWIPE_RIGHT,
    TWO_FINGER_TAP,
    THREE_FINGER_TAP
}

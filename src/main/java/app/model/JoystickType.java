package app.model;

/**
 * Enumeration of the joystick interface types supported by the emulator.
 */
public enum JoystickType {

	/** No joystick interface. */
    DISABLED,

	/** Kempston joystick interface. */
    KEMPSTON,

    /** Fuller joystick interface. */
    FULLER,
    /** Cursor joystick interface. */
    CURSOR,
    /** Sinclair joystick 1. */
    SINCLAIR1,
    /** Sinclair joystick 2. */
    SINCLAIR2,
    /** Com-Com joystick interface. */
    COMCOM
}

package app.model;

/**
 * Enumeration of analogue input modes for games running in the emulator.
 */
public enum AnalogueInputMode {
    /** No analogue input is used by the game. */
    NONE,
    /** Analogue joystick input is used by the game. */
    ANALOGUE_JOYSTICK
}

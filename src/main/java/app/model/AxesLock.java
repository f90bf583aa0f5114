/*
 * Lists the directions to which user input can be locked, from none up to all four.
 */
package app.model;

/**
 * Config numbers select a constant by ordinal, so do not reorder or insert entries.
 */
public enum AxesLock {
    NONE,           /// Allow user input at any angle
    LEFT_RIGHT,
    UP_DOWN,
    LEFT_RIGHT_UP,
    LEFT_RIGHT_DOWN,
    DIAGONALS,
    LEFT_RIGHT_UP_DOWN,
}

/*
 * Names three screen rotations: none, or 45 degrees either way.
 */
package app.model;

public enum ScreenRotation {
	NO_ROTATION,
	CLOCKWISE_45,
	ANTICLOCKWISE_45 }

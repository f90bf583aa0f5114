/*
 * Names three screen filter settings: None, Standard and Enhanced.
 */
package app.model;

public enum ScreenFilter {
	None,
	Standard,
	Enhanced
}

/*
 * Turns a key byte into a label: four codes get fixed names, and any other byte becomes its
 * unsigned character.
 */
package app.model;

public abstract class KeyNames {
	
	public static String getKeyName(byte value) {
		switch (value) {
		case 32: // space
			return "BREAK SPACE";
		case 13: // enter
			return "ENTER";
		case -96: // caps shift
			return "CAPS SHIFT";
		case -95: // symbol shift
			return "SYMBOL SHIFT";
		default:
			return String.valueOf((char)(value & 0xFF));
		}
	}
	
}

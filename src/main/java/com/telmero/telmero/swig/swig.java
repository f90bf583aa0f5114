/*
 * Holds no code of its own; it inherits the native-read constants from swigConstants.
 */
package com.telmero.telmero.swig;

public class swig implements swigConstants {
}

/*
 * Names eight machine models, from 16K and 48K to Pentagon and Scorpion.
 */
package app.model;

public enum SpectrumModel {
	ZX_16K, ZX_48K, ZX_128K, ZX_PLUS2, ZX_PLUS2A, ZX_PLUS3, ZX_PENTAGON128, ZX_SCORPION
}

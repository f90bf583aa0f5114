package app.model;

public enum TapeLoadingMode {
	/** Tape loading disabled **/
	OFF,
	/**
	 * Modes other than OFF choose how tape data is loaded.
	 */
	FAST_LOADING,
	EDGE_DETECTION,
	FLASH_LOADING
}

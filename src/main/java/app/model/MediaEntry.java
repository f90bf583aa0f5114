/*
 * Holds one media item's display label and file name, read from a game's configuration.
 */
package app.model;

public class MediaEntry {
	private String label;
	private String fileName;

	public MediaEntry(String label, String fileName) {
		this.label = label;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLabel() {
		return label;
	}
}

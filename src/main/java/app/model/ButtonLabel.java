/*
 * Holds a control's label and description as two immutable strings, stored exactly as given with
 * no checks.
 */
package app.model;

/**
 * What a control does in a game: a label and an optional description.
 */
public class ButtonLabel {
    private final String label;
    private final String description;

    public ButtonLabel(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}

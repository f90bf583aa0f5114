package app.model;

/**
 * Named cheat with a signed 16-bit value; fields never change after construction.
 */
public class Cheat {

    private String name;
    private String description;
    private short value;

    public Cheat(String name, String description, short value) {
        this.name = name;
        this.description = description;
        this.value = value;
    }

    public short getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}

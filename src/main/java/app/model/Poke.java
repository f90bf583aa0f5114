/*
 * Holds one memory write, a 16-bit address and a one-byte value, checked when the object is built.
 */
package app.model;

public class Poke {

    int address;
    int value;

    public Poke(int address, int value) {
        // Out-of-range input, such as address 65536 or value -1, throws before any field is set.
        if (address < 0 || address > 0xFFFF) {
            throw new IllegalArgumentException("Address must be between 0 and 65535");
        }
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException("Value must be between 0 and 255");
        }
        this.address = address;
        this.value = value;
    }

    public int getAddress() {
        return address;
    }

    public int getValue() {
        return value;
    }
}

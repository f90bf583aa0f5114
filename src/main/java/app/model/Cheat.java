package app.model;

/**
 * A patch file with its checksum and the signed 16-bit address it applies at; fields never change
 * after construction.
 */
public class Cheat {

    private String fileName;
    private String checksum;
    private short applyAt;

    public Cheat(String fileName, String checksum, short applyAt) {
        this.fileName = fileName;
        this.checksum = checksum;
        this.applyAt = applyAt;
    }

    public short getApplyAt() {
        return applyAt;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getFileName() {
        return fileName;
    }
}

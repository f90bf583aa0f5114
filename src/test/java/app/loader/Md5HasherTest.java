/*
 * Checks that Md5Hasher gives 32-character lowercase hex for a file and a stream. The second hash
 * starts with 0, showing leading zeros are kept. A missing file yields the empty string rather
 * than an exception.
 */
package app.loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Md5HasherTest {
    @Test
    public void hashesAFileAsLowerCaseHexWithLeadingZeros() throws IOException {
        File file = File.createTempFile("game", ".tap");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[0]);
        }
        // The first hash is of an empty file, and the second is of the single byte "a".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Hasher.md5File(file.getPath()));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Md5Hasher.md5Stream(new ByteArrayInputStream("a".getBytes())));
    }

    @Test
    public void aMissingFileHashesToTheEmptyString() {
        assertEquals("", Md5Hasher.md5File("/no/such/game.tap"));
    }
}

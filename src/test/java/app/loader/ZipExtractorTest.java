/*
 * Exercises ZipExtractor.unzip with archives built on the fly. Nested entries land under the
 * destination, and directory entries write no file. A relative destination works. An entry that
 * climbs out of the destination throws SecurityException and writes nothing.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipExtractorTest {
    /**
     * Each file entry holds its own name as content, so reads can confirm which entry landed
     * where. Names ending in "/" become empty directory entries.
     */
    private static String zip(String... entries) throws IOException {
        File file = File.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/"))
                    out.write(entry.getBytes());
                out.closeEntry();
            }
        }
        return file.getPath();
    }

    @Test
    public void unpacksNestedEntriesWithoutTheirFolderEntries() throws IOException {
        // The destination does not exist yet, so unzip has to create it and the nested media
        // folder.
        File dst = new File(Files.createTempDirectory("unzip").toFile(), "games");
        ZipExtractor.unzip(zip("Game.tap/Config.plist", "Game.tap/media/", "Game.tap/media/side1.tap"), dst.getPath());

        assertEquals("Game.tap/Config.plist", new String(Files.readAllBytes(new File(dst, "Game.tap/Config.plist").toPath())));
        assertEquals("Game.tap/media/side1.tap", new String(Files.readAllBytes(new File(dst, "Game.tap/media/side1.tap").toPath())));

        // A relative path under the working directory's target folder; the nanoTime suffix keeps
        // repeated runs apart.
        File relative = new File("target", dst.getName() + System.nanoTime());
        ZipExtractor.unzip(zip("Game.tap/Config.plist"), relative.getPath());
        assertTrue(new File(relative, "Game.tap/Config.plist").isFile());
    }

    @Test
    public void refusesAnEntryOutsideTheFolder() throws IOException {
        File root = Files.createTempDirectory("unzip").toFile();
        File dst = new File(root, "games");
        try {
            // The canonical path is passed. "../escaped.txt" would resolve to root/escaped.txt,
            // which is checked absent afterwards.
            ZipExtractor.unzip(zip("../escaped.txt"), dst.getCanonicalPath());
            fail("an entry outside the folder was written");
        } catch (SecurityException expected) {
        }
        assertFalse(new File(root, "escaped.txt").exists());
    }
}

/*
 * Extracts every entry of a zip file into a destination directory, creating parent folders as
 * needed. Each entry's canonical path is checked against the destination first, and a failing
 * entry aborts with SecurityException, leaving entries already written in place.
 */
package app.loader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    final static private void writeEntry(ZipInputStream zipStream, File file) throws IOException
    {
        // Reads only the current entry: ZipInputStream returns -1 at the entry's end, not at the
        // end of the archive.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            final byte[] bytes = new byte[4096];
            int len;
            while ((len = zipStream.read(bytes)) != -1)
                out.write(bytes, 0, len);
        }
    }

    public static void unzip(String zipFile, String dst) throws IOException
    {
        File dstFile = new File(dst);
        if (!dstFile.exists())
            dstFile.mkdir();
        // The trailing separator stops a sibling such as "outX" from passing a prefix check meant
        // for "out".
        String dstPath = dstFile.getCanonicalPath() + File.separator;
        try (FileInputStream fileStream = new FileInputStream(zipFile);
                ZipInputStream zipStream = new ZipInputStream(fileStream)) {
            for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream
                    .getNextEntry()) {
                File entryFile = new File(dst, entry.getName());
                // The canonical path resolves ".." segments, so an entry like ../x fails the
                // prefix check of the canonical folder and aborts the whole extraction.
                if (!entryFile.getCanonicalPath().startsWith(dstPath))
                    throw new SecurityException("Unsafe zip path traversal " + entry.getName());

                if (entry.isDirectory()) {
                    entryFile.mkdir();
                } else {
                    File parent = entryFile.getParentFile();
                    // Archives need not list folder entries, so missing parents of a file are
                    // created here; mkdirs builds the full chain.
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    writeEntry(zipStream, entryFile);
                }
                // Moves the stream past any unread bytes of the entry before getNextEntry is
                // called.
                zipStream.closeEntry();
            }
        }
    }
}

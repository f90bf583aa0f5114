/*
 * Static file helpers: stream an asset into an output stream, copy or delete a file tree, and move
 * a path. Moving tries a rename first and falls back to copying and then deleting the source, so
 * the other helpers serve as its slow path.
 */
package app.loader;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtils
{

    public static boolean copyAsset(AssetManager assetManager, String filenameInAssets,
            OutputStream destination)
    {
        // Copies in 1 KB chunks; the caller owns the destination stream, which stays open
        // afterwards.
        byte[] buffer = new byte[1024];
        try (InputStream in = assetManager.open(filenameInAssets)) {
            int read;
            while ((read = in.read(buffer)) > 0)
                destination.write(buffer, 0, read);
            return true;
        } catch (IOException e) {
            // A missing asset or a failed write both come back as false, not as an exception.
            return false;
        }
    }

    public static void copyRecursive(File src, File dst) throws IOException
    {
        if (src.isDirectory()) {
            // Only the last level is created; if dst's parent is missing, mkdir fails silently and
            // the child copies then throw IOException.
            if (!dst.exists())
                dst.mkdir();

            String[] files = src.list();
            for (int i = 0; i < files.length; i++) {
                File srcChild = new File(src, files[i]);
                File dstChild = new File(dst, files[i]);
                copyRecursive(srcChild, dstChild);
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int read;
                while ((read = in.read(buf)) > 0)
                    out.write(buf, 0, read);
            }
        }
    }

    public static void move(File src, File dst) throws IOException
    {
        // renameTo fails across mount points, among other cases; the copy then writes the whole
        // tree, and the source is deleted only if the copy threw nothing.
        if (!src.renameTo(dst)) {
            copyRecursive(src, dst);
            deleteRecursively(src);
        }
    }

    /**
     * Recursively delete everything in {@code dir}.
     */
    public static void deleteTree(File dir, boolean deleteSelf)
    {
        File[] files = dir.listFiles();
        int i = 0;
        // listFiles returns null for a plain file or an unreadable directory, so the loop is
        // skipped and only the deleteSelf step remains.
        while (files != null && i < files.length) {
            if (files[i].isFile()) {
                files[i].delete();
            } else {
                // Children are emptied first because File.delete removes a directory only when it
                // is empty.
                deleteTree(files[i], deleteSelf);
                files[i].delete();
            }
            i++;
        }

        // With deleteSelf false the top directory stays but is emptied.
        if (deleteSelf)
            dir.delete();
    }

    /**
     * Delete the given File. If it's a directory, recursively delete everything.
     */
    public static void deleteRecursively(File file)
    {
        deleteTree(file, true);
    }
}

/*
 * Copies a storage location's bytes into the app's cache folder under the location's own name,
 * giving code that needs a real file path one to use.
 */
package app.files;

import app.events.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCopier
{
    /** Copies a location into the cache folder under its own name, so that it has a file path. */
    public static File copyToCacheDir(StorageLocation location) throws IOException
    {
        // An existing cache file with this name is overwritten, since FileOutputStream truncates
        // it.
        File copy = new File(AppContextHolder.getAppContext().getCacheDir(), location.getName());
        try (InputStream in = location.openInputStream(); OutputStream out = new FileOutputStream(copy))
        {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
        return copy;
    }
}

package app.loader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    /**
     * Returns the MD5 digest for the given stream, or the empty string on error.
     * The returned string is lowercased.
     */
    public static final String md5Stream(InputStream stream) throws IOException {
        // Reads the stream to its end but does not close it.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] dataBytes = new byte[1024];
            int nread;
            while ((nread = stream.read(dataBytes)) != -1)
                md.update(dataBytes, 0, nread);
            byte[] mdbytes = md.digest();

            // convert the byte to hex format method
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking with 0xff keeps bytes unsigned, and padding keeps two digits per byte.
                // For example, byte -1 gives "ff" and 10 gives "0a".
                String hex = Integer.toHexString(0xff & mdbytes[i]);
                while (hex.length() < 2)
                    hex = '0' + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the MD5 digest for the given file, or the empty string on error.
     * The returned string is lowercased.
     */
    public static String md5File(String filename)
    {
        // Any I/O error, including a missing file, also yields the empty string, the same result
        // as a missing algorithm.
        try (InputStream stream = new FileInputStream(filename)) {
            return md5Stream(stream);
        } catch (IOException e) {
            // ignore
        }
        return "";
    }
}

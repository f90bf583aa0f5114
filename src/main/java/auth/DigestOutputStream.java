/*
 * Feeds every written byte into a MessageDigest without storing the bytes. The hash is finalized
 * once, on the first close; after that, writes throw and getDigestBytes returns it.
 */
package auth;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

class DigestOutputStream extends OutputStream {
   private final MessageDigest messageDigest;
   private boolean closed;
   private byte[] digestBytes;

   DigestOutputStream(MessageDigest algorithm) {
      this.messageDigest = algorithm;
      // Reset so that state left in the passed digest does not mix into this stream's hash.
      this.messageDigest.reset();
   }

   @Override
   public void close() throws IOException {
      if (!this.closed) {
         this.closed = true;
         this.digestBytes = this.messageDigest.digest();
         super.close();
      }
   }

   @Override
   public void write(int b) throws IOException {
      if (this.closed)
         throw new IOException("Stream has been already closed");
      this.messageDigest.update((byte) b);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      if (this.closed)
         throw new IOException("Stream has been already closed");
      this.messageDigest.update(b, off, len);
   }

   /**
    * Returns null until close has been called.
    */
   public byte[] getDigestBytes() {
      return digestBytes;
   }
}

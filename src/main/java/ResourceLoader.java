/*
 * Loads raw resource bytes and images from the application's resources, builds SpriteSheets from
 * image paths and decodes little-endian integers from byte arrays. Load failures surface as
 * RuntimeExceptions that carry the path.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
   private GameScreen2 owner;

   public ResourceLoader(GameScreen2 owner) {
      this.owner = owner;
   }

   /**
    * The length comes from skipping to the end of a first stream; a second stream then fills an
    * array of exactly that size, looping because read may return fewer bytes than asked.
    */
   public final byte[] readResource(String path) {
      int offset = 0;
      byte[] data = null;

      try {
         // the first stream only measures the resource length
         InputStream sizeStream = this.getClass().getResourceAsStream(path);
         int length = (int)sizeStream.skip(Integer.MAX_VALUE);
         sizeStream.close();
         InputStream in = this.getClass().getResourceAsStream(path);
         data = new byte[length];

         while(offset < length) {
            offset += in.read(data, offset, length - offset);
         }

         in.close();
      } catch (Exception e) {
         throw new RuntimeException(path + " " + e);
      }

      return data;
   }

   public static Image loadImage(String path) {
      // Collects garbage before decoding so freed images release memory first.
      System.gc();
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         throw new RuntimeException(path + " " + e);
      }

      return image;
   }

   public SpriteSheet createSprite(String path, int columns, int rows, int mode) {
      Image image = loadImage(path);
      SpriteSheet sheet = new SpriteSheet(image, columns, rows, mode);
      System.gc();
      return sheet;
   }

   public SpriteSheet createSpriteDirect(String path, int columns, int rows, int mode, boolean direct) {
      Image image = loadImage(path);
      SpriteSheet sheet = new SpriteSheet(image, columns, rows, mode, true);
      System.gc();
      return sheet;
   }

   // little-endian readers
   public int readInt(byte[] data, int offset) {
      // Bytes 01 02 03 04 read as 0x04030201; a last byte of 0x80 or more gives a negative int.
      return this.readShort(data, offset) | this.readShort(data, offset + 2) << 16;
   }

   public int readShort(byte[] data, int offset) {
      return this.readUnsignedByte(data, offset) | this.readUnsignedByte(data, offset + 1) << 8;
   }

   public int readUnsignedByte(byte[] data, int offset) {
      // Masking keeps values in 0 to 255, so byte 0xFF reads as 255, not -1.
      return data[offset] & 255;
   }
}

/*
 * Wraps one image cut into a grid of equal cells and draws single cells, either through a shared
 * Sprite that also serves collision tests or by clipping the raw image. The Sprite keeps the
 * frame, transform and position of the last drawFrame call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
   public Image image;
   public int mode;
   public static int TRANSFORM_NONE = 0;
   public static int TRANSFORM_MIRROR = 1;
   public static int TRANSFORM_FLIP = 2;
   public static int TRANSFORM_ROTATE = 3;
   /**
    * Indexed by the TRANSFORM constants; index 2 is mirror plus 180-degree rotation, a vertical
    * flip.
    */
   public static int[] TRANSFORM_MAP = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   public Sprite sprite;
   public int rows;
   public int columns;
   public int cellWidth;
   public int cellHeight;

   // a negative column or row count gives the cell size in pixels instead
   public SpriteSheet(Image image, int columns, int rows, int mode) {
      this.image = image;
      this.mode = mode;
      // A 120-pixel-wide image with 6 columns gives 20-pixel cells; -20 gives 6 columns of 20
      // pixels.
      if(columns >= 0) {
         this.columns = columns;
         this.cellWidth = image.getWidth() / columns;
      } else {
         this.cellWidth = -columns;
         this.columns = image.getWidth() / this.cellWidth;
      }

      if(rows >= 0) {
         this.rows = rows;
         this.cellHeight = image.getHeight() / rows;
      } else {
         this.cellHeight = -rows;
         this.rows = image.getHeight() / this.cellHeight;
      }

      this.sprite = new Sprite(image, this.cellWidth, this.cellHeight);
      this.sprite.setVisible(true);
   }

   /**
    * Builds no Sprite, so sheets made this way suit only drawRegion, which draws the image
    * directly.
    */
   public SpriteSheet(Image image, int columns, int rows, int mode, boolean direct) {
      this.image = image;
      this.mode = mode;
      if(columns >= 0) {
         this.columns = columns;
         this.cellWidth = image.getWidth() / columns;
      } else {
         this.cellWidth = -columns;
         this.columns = image.getWidth() / this.cellWidth;
      }

      if(rows >= 0) {
         this.rows = rows;
         this.cellHeight = image.getHeight() / rows;
      } else {
         this.cellHeight = -rows;
         this.rows = image.getHeight() / this.cellHeight;
      }

   }

   public void drawFrame(Graphics graphics, int x, int y, int frame, int row, int anchor) {
      // Anchor bits move the top-left corner: HCENTER left by half a cell, RIGHT by a whole cell,
      // VCENTER and BOTTOM upward likewise.
      if(anchor != 0) {
         if((anchor & Graphics.HCENTER) != 0) {
            x -= this.cellWidth / 2;
         } else if((anchor & Graphics.RIGHT) != 0) {
            x -= this.cellWidth;
         }

         if((anchor & Graphics.VCENTER) != 0) {
            y -= this.cellHeight / 2;
         } else if((anchor & Graphics.BOTTOM) != 0) {
            y -= this.cellHeight;
         }
      }

      // single-row sheets use the row argument as a transform index
      if(this.rows <= 1) {
         this.sprite.setFrame(frame);
         int transform = TRANSFORM_MAP[row];
         this.sprite.setTransform(transform);
      } else {
         // Cells are numbered row by row: frame 2 in row 1 of a 6-column sheet is Sprite frame 8.
         this.sprite.setFrame(frame + this.columns * row);
         this.sprite.setTransform(Sprite.TRANS_NONE);
      }

      this.sprite.setPosition(x, y);
      this.sprite.paint(graphics);
   }

   /**
    * Draws cell (column, row) by clipping to a box at x, y and drawing the whole image shifted so
    * that cell lands inside; -1 for clipWidth or offsetY means full cell width and no offset. With
    * clipBottom the clip height shrinks by offsetY, otherwise the image moves up by offsetY.
    */
   public void drawRegion(Graphics graphics, int x, int y, int column, int row, int clipWidth, int offsetY, int ignoredHeight, boolean ignoredFlag, boolean clipBottom) {
      int width = clipWidth;
      if(offsetY == -1) {
         offsetY = 0;
      }

      if(clipWidth == -1) {
         width = this.cellWidth;
      }

      if(clipBottom) {
         graphics.setClip(x, y, width, this.cellHeight - offsetY);
         graphics.drawImage(this.image, x - this.cellWidth * column, y - this.cellHeight * row, 0);
      } else {
         graphics.setClip(x, y, width, this.cellHeight);
         graphics.drawImage(this.image, x - this.cellWidth * column, y - this.cellHeight * row - offsetY, 0);
      }

      // Restores a full-screen clip so later drawing is not cut to this cell.
      graphics.setClip(0, 0, Main.screenWidth, Main.screenHeight);
   }
}

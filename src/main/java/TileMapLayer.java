/*
 * Builds a TiledLayer from a binary map resource and a tile sheet, and paints it at a given
 * position onto GameScreen2's activeGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public class TileMapLayer {
    private GameScreen2 game;
    private ResourceLoader loader;
    private SpriteSheet tileset;
    private TiledLayer tiledLayer;
    public int tileWidth = 0;
    public int tileHeight = 0;
    public int columns = 0;
    public int rows = 0;
    public int totalWidth = 0;
    public int totalHeight = 0;

    public TileMapLayer(GameScreen2 gameScreen, ResourceLoader loader, SpriteSheet tileSheet, String str) {
        this.game = gameScreen;
        this.loader = loader;
        this.tileset = tileSheet;
        this.tileWidth = tileSheet.cellWidth;
        this.tileHeight = tileSheet.cellHeight;
        // map data: column count, row count, then one short tile index per cell
        byte[] buffer = loader.readResource(str);
        // Two 4-byte ints come first, so cell data starts at offset 8, and cell (j, i) sits at 8 +
        // 2 * (i * columns + j).
        this.columns = loader.readInt(buffer, 0);
        this.rows = loader.readInt(buffer, 4);
        int offset = 8;
        this.tiledLayer = new TiledLayer(this.columns, this.rows, tileSheet.image, this.tileWidth, this.tileHeight);
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.columns; j++) {
                int tileIndex = loader.readShort(buffer, offset);
                // TiledLayer numbers tiles from 1 and uses 0 for an empty cell, so stored index 0
                // becomes the first tile.
                this.tiledLayer.setCell(j, i, tileIndex + 1);
                offset += 2;
            }
        }
        // Map size in pixels: 20 columns of 16-pixel tiles give a width of 320.
        this.totalWidth = this.tileWidth * this.columns;
        this.totalHeight = this.tileHeight * this.rows;
    }

    public void paintAt(int x, int y) {
        Graphics g = this.game.activeGraphics;
        this.tiledLayer.setPosition(x, y);
        this.tiledLayer.paint(g);
    }

    public void release() {
        this.tileset = null;
    }
}

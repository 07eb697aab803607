/*
 * Checks the asset helpers on small hand-made inputs: sprite sheets cut by cell count or by cell
 * size, little-endian reads and map sizes through the game's ResourceLoader, and line splitting,
 * replacing and wrapping in BitmapFont. The MIDlet is started once in the headless phone, so that
 * the loader and the back-buffer Graphics exist.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Sheets, maps and text: how the game cuts its images, reads its maps and lays out its lines
public class AssetsTest
{
    static Main game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start();
    }

    @Test
    public void sheetsDivideIntoCellsByCountOrBySize()
    {
        // Positive arguments are counts: a 60x20 image split 3 by 2 gives 20x10 cells and 6
        // frames.
        SpriteSheet byCount = new SpriteSheet(Image.createImage(60, 20), 3, 2, SpriteSheet.TRANSFORM_NONE);
        assertEquals(20, byCount.cellWidth);
        assertEquals(10, byCount.cellHeight);
        assertEquals(6, byCount.sprite.getRawFrameCount());
        // Negative arguments are cell sizes: 15x5 cells fit 60 / 15 = 4 columns and 20 / 5 = 4
        // rows.
        SpriteSheet bySize = new SpriteSheet(Image.createImage(60, 20), -15, -5, SpriteSheet.TRANSFORM_NONE);
        assertEquals(4, bySize.columns);
        assertEquals(4, bySize.rows);
        // Column 1 of row 2 is frame 2 * 4 + 1 = 9; anchor HCENTER | BOTTOM centres the 15x5 cell
        // on x and rests it on y, so 40 - 15 / 2 = 33 and 40 - 5 = 35.
        bySize.drawFrame(game.screenGraphics, 40, 40, 1, 2, 1 | 32);
        assertEquals(9, bySize.sprite.getFrame());
        assertEquals(40 - 7, bySize.sprite.getX());
        assertEquals(40 - 5, bySize.sprite.getY());
        byCount = new SpriteSheet(Image.createImage(60, 20), 3, 1, SpriteSheet.TRANSFORM_NONE);
        // On a one-row sheet, column 2 with row argument 1 is expected to be frame 2.
        byCount.drawFrame(game.screenGraphics, 0, 0, 2, 1, 0);
        assertEquals(2, byCount.sprite.getFrame());
    }

    @Test
    public void mapsAreReadLittleEndian()
    {
        ResourceLoader loader = game.resources;
        // Low byte first: 34 12 reads 0x1234, four bytes read 0x7fff1234, and 0xff read unsigned
        // is 255.
        byte[] data = { 0x34, 0x12, (byte) 0xff, 0x7f, 2, 0, 0, 0 };
        assertEquals(0x1234, loader.readShort(data, 0));
        assertEquals(0x7fff1234, loader.readInt(data, 0));
        assertEquals(0xff, loader.readUnsignedByte(data, 2));
        try
        {
            loader.readResource("/res/none.MAP");
            fail("a missing map is reported");
        }
        catch (RuntimeException e)
        {
            // A missing resource fails with a RuntimeException whose message starts with its path.
            assertTrue(e.getMessage().startsWith("/res/none.MAP"));
        }
        SpriteSheet tiles = loader.createSprite("/res/bkgnd/Midp2_176/ingame_bgtileset.png", -16, -16, SpriteSheet.TRANSFORM_NONE);
        TileMapLayer map = new TileMapLayer(game.gameScreen, loader, tiles, "/res/bkgnd/Midp2_176/ingame_bg_map1.MAP");
        // Map size in tiles, then in pixels: 16 tiles * 16 = 256 wide and 4 * 16 = 64 high.
        assertEquals(16, map.columns);
        assertEquals(4, map.rows);
        assertEquals(256, map.totalWidth);
        assertEquals(64, map.totalHeight);
    }

    @Test(timeout = 20000)
    public void linesBreakAtSeparatorsNewlinesAndWordsThatDoNotFit()
    {
        BitmapFont font = new BitmapFont();
        // 94 widths of 6 pixels, one per character from '!', in an image 94 * 6 pixels wide.
        byte[] widths = new byte[94];
        java.util.Arrays.fill(widths, (byte) 6);
        font.init(Image.createImage(94 * 6, 10), widths, '!', false);
        // Both '|' and newline break lines, and trailing spaces are dropped.
        assertArrayEquals(new String[] { "ab", "cd" }, BitmapFont.splitLines(font, "ab|cd", 100, 1));
        assertArrayEquals(new String[] { "ab", "cd" }, BitmapFont.splitLines(font, "ab\ncd  ", 100, 1));
        // At 30 pixels, "aaa bbb" needs 18 + 2 + 18 = 38 because a space is 2 wide, so each
        // 18-pixel word takes its own line.
        assertArrayEquals(new String[] { "aaa", "bbb", "ccc" }, BitmapFont.splitLines(font, "aaa bbb ccc", 30, 1));
        // Null text gives null, while empty or blank text gives no lines.
        assertNull(BitmapFont.splitLines(font, null, 30, 1));
        assertEquals(0, BitmapFont.splitLines(font, "", 30, 1).length);
        assertEquals(0, BitmapFont.splitLines(font, "  ", 30, 1).length);
        assertEquals("a  b  c", BitmapFont.replaceAll("a b c", " ", "  "));
        // An empty pattern leaves the text unchanged; an empty replacement deletes each match.
        assertEquals("ab", BitmapFont.replaceAll("ab", "", "-"));
        assertEquals("b", BitmapFont.replaceAll("aab", "a", ""));
        assertEquals(1, BitmapFont.wrap(font, "Sound On").length);
        assertEquals(2, BitmapFont.wrap(font, "a very long line that is wider than the screen").length);
        assertEquals(6, font.charWidth('a'));
        assertEquals(2, font.charWidth(' '));
    }
}

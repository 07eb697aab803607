/*
 * Runs the game as a MIDlet: startApp builds the canvas, takes its size and back-buffer Graphics,
 * loads three bitmap fonts, the sound manager and the first level, then starts the canvas. The
 * canvas calls update once a frame. The first eighteen calls each load one asset step of the
 * level. Later calls run the level with the time since the previous frame and swap in a fresh
 * level when the level reports a new round or a return to the intro. Static flags hold sound and
 * debug switches shared with the level, and the text helpers all draw on the one back-buffer
 * Graphics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the canvas, the fonts and the level once, then runs a frame each time the canvas asks for one
public class Main extends MIDlet
{
    public static Main controller;
    public static SoundManager soundManager;
    public static boolean soundEnabled = true;
    /**
     * Checked together with soundEnabled by playSound: a track plays only when soundEnabled is
     * true and this is false.
     */
    public static boolean soundDisabled = false;
    public static boolean pauseRequested;
    public static boolean debugKeys = false;
    public static boolean menuEnabled = false;
    public static String resVariant = "_176";
    /**
     * Directory name inside the HUD sheet path that setGroup builds.
     */
    public static String sizeDir = "176";
    public static int screenWidth;
    public static int screenHeight;

    public GameScreen2 gameScreen;
    public GameScreen level;
    public ResourceLoader resources;
    public Graphics screenGraphics;
    public SpriteSheet hudSheet;
    public int maxPowerX = 600;
    public int maxPowerY = 600;
    public boolean introMode = true;
    public int finalScore;
    public int finalHeight;
    /**
     * Next asset step to load: update loads steps 0 to 17, one per frame, so a level needs 18
     * frames before it runs; newRound sets it back to 0.
     */
    private int loadStep;
    /**
     * Indexed by font number; startApp fills only slots 0, 5 and 6.
     */
    private BitmapFont[] fonts = new BitmapFont[7];

    // the soft-key label and the menu it belongs to
    public boolean menuShown;
    public boolean menuLocked;
    public String menuLabel;
    public Object menuTarget;
    public Object soundMenu = new Object();
    public Object optionsMenu = new Object();

    public String bonusLabel = "Press";
    public String bonusText = "Lois stops you!";
    public String gameOverLine1 = "Game over";
    public String gameOverLine2 = "Peter has landed";
    public String distanceLabel = "Distance";
    public String hudHeightLabel = "Height ";
    public String hudDistanceLabel = "Dist ";
    public String missText = "Whack!";
    public String optionsText = "Quit";
    public String pauseText = "Resume";
    public String pausedText = "Paused";
    public String speechText = "Hand of God!";
    public String startText = "Start";
    public String tauntText = "Oh, Peter!";
    public String titleText = "Fly!";
    public String turnLabel = "Next";
    public String turnMessage = "Special move!";
    public String flyOverlay = "Evil monkey!";
    public String hitOverlay = "All right!";
    public String msgBonusLift = "Super lift!";
    public String msgBonusPower = "Power up!";
    public String msgBonusStatus = "Bonus!";
    public String msgEndingHigh = "Up you go!";
    public String msgEndingLeft = "Chicken fight!";
    public String msgEndingRight = "Take that!";
    public String msgIntro = "The chicken!";
    public String msgItemBoost = "Boost!";
    public String msgItemBoostAlt = "Zoom!";
    public String msgItemBrake = "Slow down!";
    public String msgItemLift = "Lift!";
    public String msgItemPush = "Push!";
    public String msgLanded = "Landed!";

    public void startApp()
    {
        // MIDP calls startApp again when a paused MIDlet resumes; the controller is already set
        // then, so nothing is rebuilt.
        if (controller != null)
            return;
        controller = this;
        // with its back buffer, the canvas draws each frame on one Graphics
        gameScreen = new GameScreen2(this, 0, true);
        screenWidth = gameScreen.getWidth();
        screenHeight = gameScreen.getHeight();
        screenGraphics = gameScreen.backGraphics;
        resources = new ResourceLoader(gameScreen);
        // The fonts come after the loader because loadFont reads each width table through
        // resources.
        fonts[0] = loadFont(0);
        fonts[5] = loadFont(5);
        fonts[6] = loadFont(6);
        soundManager = new SoundManager();
        level = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start();
        // Track 10 is also the one newRound plays when going back to the intro.
        playSound(10);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        gameScreen.stop();
    }

    private BitmapFont loadFont(int font)
    {
        BitmapFont bitmapFont = new BitmapFont();
        // Each font is a PNG strip plus a .dat table read as bytes, with '!' passed as the first
        // character; the tests give 94 widths, one per printable ASCII character from '!' to '~'.
        bitmapFont.init(ResourceLoader.loadImage("/res/font/font" + font + ".png"), resources.readResource("/res/font/font" + font + ".dat"), '!', false);
        return bitmapFont;
    }

    // one frame: the level's assets load a step a frame, then the level runs
    public void update()
    {
        if (loadStep <= 17)
        {
            // Keeps the frame clock moving while loading, so the two stamps are still one frame
            // apart when the level starts running.
            tick();
            level.loadAssets(loadStep++);
            return;
        }
        // Elapsed milliseconds are the newer stamp minus the older, e.g. 1000300 - 1000000 = 300;
        // Phone.elapse widens this gap by lowering lastTimeMillis.
        int result = level.update((int) (GameScreen2.startTimeMillis - GameScreen2.lastTimeMillis));
        // The soft-key label is drawn over the level's frame, one glyph height plus 2 pixels above
        // the bottom edge.
        if (menuShown)
            drawText(menuLabel, 0, screenHeight - fontHeight(0) - 2, 0, true);
        // Result 16 starts a new round straight at the power meter and 4 goes back to the intro;
        // any other result keeps the current level.
        if (result == 16)
            newRound(false);
        else if (result == 4)
            newRound(true);
    }

    private void newRound(boolean intro)
    {
        // The old level's assets are released before its replacement is built, and the new level
        // then loads from step 0 over the next 18 frames.
        level.releaseAssets();
        introMode = intro;
        level = new GameScreen(this);
        loadStep = 0;
        if (intro)
            playSound(10);
    }

    // the frame clock, moved on at the top of each frame
    public void tick()
    {
        // Order matters: the previous start stamp must be copied to last before start is
        // overwritten.
        GameScreen2.lastTimeMillis = GameScreen2.startTimeMillis;
        GameScreen2.startTimeMillis = System.currentTimeMillis();
    }

    // the player leaves the intro screen: its theme stops
    public void leaveIntro()
    {
        SoundManager.stopCurrent();
    }

    // the canvas is hidden (true) or shown again (false)
    public void setPaused(boolean paused)
    {
        // The level reads this flag; pausing also stops the current track, and resuming starts no
        // sound here.
        level.paused = paused;
        if (paused)
            SoundManager.stopCurrent();
    }

    public void playSound(int track)
    {
        if (soundEnabled && !soundDisabled)
            SoundManager.play(track);
    }

    // resource groups: group 1 is the HUD sheet, the others hold nothing in this game
    public void setGroup(int group)
    {
        // Positive counts cut the HUD image into 9 columns by 1 row.
        if (group == 1)
            hudSheet = resources.createSprite("/res/spritesize/" + sizeDir + "/ingame_hud.png", 9, 1, SpriteSheet.TRANSFORM_NONE);
    }

    public void clearGroup(int group)
    {
        if (group == 1)
            hudSheet = null;
    }

    public void drawText(String text, int x, int y, int font, boolean centred)
    {
        // Centred text is wrapped into lines and drawn with anchor 5, plain text with anchor 1;
        // the drawing test shows the 14-pixel "HH" centred at column 81 = (176 - 14) / 2 on the
        // 176-wide screen even though x is 0.
        if (centred)
            fonts[font].drawLines(screenGraphics, BitmapFont.wrap(fonts[font], text), x, y, 5);
        else
            fonts[font].drawString(screenGraphics, text, x, y, 1);
    }

    public int textWidth(String text, int font)
    {
        // For font 0, "HH" measures 14 pixels, per the drawing test.
        return fonts[font].stringWidth(text, 1, 0);
    }

    public int fontHeight(int font)
    {
        return fonts[font].getGlyphHeight();
    }
}

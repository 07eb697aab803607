/*
 * Runs one play session: each update call reads keys, advances a state machine held in the static
 * field state, moves the flyer, camera, clouds, reels and the wandering guy, and then paints the
 * whole frame into game.screenGraphics. A launch goes through the power meter (state 0), the angle
 * meter (1), the launch itself (2, performed inside the draw pass by startLevel) and flight (3).
 * Meeting the current character leads through a reel-match flash (5), an idle wait (6), the
 * character's animation (7), the hand-of-god starburst (8) or the closing screens (9, 11, 12, 4).
 * Three tile maps are laid end to end and shifted back by updateCamera so the world scrolls
 * without end, and characters come from a three-deep queue refilled by randomIndex. The numbered
 * loadAssets steps must have run before the first update, and update returns 4 or 16 instead of 0
 * on the frames where the pause options are confirmed or the game-over screen has timed out.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    private Main game;
    private GameScreen2 input;
    private Font font;
    /**
     * Sky colour painted above the tile maps; it is also the value sceneColor returns to at the
     * start of every unpaused flight update.
     */
    public int bgColor = 0x7BF7FF;
    /**
     * The catapult map is drawn at world x 0, and bgMapOne and bgMapTwo at mapOneX and mapTwoX;
     * updateCamera moves these two origins so the maps keep tiling.
     */
    private TileMapLayer bgMapCatapult;
    private TileMapLayer bgMapOne;
    private TileMapLayer bgMapTwo;
    private int mapOneX;
    private int mapTwoX;
    /**
     * Wrap points in world pixels: firstMapWidth is where map one starts, secondMapEnd is where
     * map two starts, and thirdMapEnd is where map two ends.
     */
    private int firstMapWidth;
    private int secondMapEnd;
    private int thirdMapEnd;
    /**
     * This sheet draws both the low clouds and the high-altitude puffs, and its cell width sets
     * the point where either of them wraps.
     */
    public SpriteSheet cloudSprite;
    /**
     * Cloud x values are kept in sixteenths of a pixel (drawClouds divides by 16), while y values
     * are plain pixels; cloudDir is both the frame drawn and the branch updateClouds takes.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudDir;
    /**
     * Both puff coordinates are in sixteenths of a pixel (drawPuffs shifts them right by 4), and
     * puffFlip is the frame index.
     */
    private int[] puffX;
    private int[] puffY;
    private int[] puffFlip;
    private SpriteSheet hudSprite;
    private SpriteSheet unusedSprite;
    /**
     * In state 5 flash flips every 80 units of frame time; it picks the reel border colour and
     * whether the bonus label is shown.
     */
    public boolean flash;
    public int flashTimer;
    private SpriteSheet lightningSprite;
    public SpriteSheet monkeySprite;
    public boolean monkeyVisible;
    public int monkeyX;
    public int monkeyY;
    public SpriteSheet chocSprite;
    public boolean chocVisible;
    public int chocX;
    public int chocY;
    public SpriteSheet wavesSprite;
    public boolean wavesVisible;
    public int wavesX;
    public int wavesY;
    /**
     * The counter starts at 0x10000, so the first meter frame with a positive delta passes the >
     * 0x10000 test and plays sound 9 at once; after that the sound repeats each time another
     * 0x10000 has passed. The power meter and the angle meter share this counter.
     */
    private int cycleTimer = 0x10000;
    private boolean alarmPlayed = false;
    /**
     * Reset to 0 at the start of every update and returned at its end; only handleInput and
     * drawGameOver set it.
     */
    private int nextState;
    /**
     * World x of the screen's left edge; world-space things are drawn at their x minus this value.
     */
    public int scrollOffset;
    /**
     * Scroll value from the previous camera move, so clouds and puffs can shift by the difference.
     */
    private int prevScroll;
    /**
     * Height of the band above the tile maps (screen height minus map height), filled with
     * bgColor; it stays 0 until loadAssets step 0 runs.
     */
    private int skyHeight;
    /**
     * Full-screen fill colour used by the starburst view and the high-altitude view.
     */
    private int sceneColor;
    private SpriteSheet catapultSprite;
    /**
     * Picks the x offset drawCatapult uses: 0 for the first catapult image, 1 once power is
     * locked, 2 after launch.
     */
    private int catapultFrame;
    private SpriteSheet angleMeter;
    private SpriteSheet angleLight;
    /**
     * Runs from 1 to 8 and gives how many rows of angleOffsets are lit; angleStep is +1 or -1.
     */
    private int angleLevel;
    private int angleStep;
    private SpriteSheet powerMeter;
    private SpriteSheet powerLight;
    /**
     * Bounces between 2 and 15 (see drawPowerMeter) and sets the launch strength in startLevel.
     */
    private int powerCount;
    private int powerStep;
    /**
     * Static, so all GameScreen instances share a single current state.
     */
    public static int state;
    public Player2 thrower;
    /**
     * Seven slots indexed by the same numbers used for reel symbols and HUD icons; randomIndex
     * yields 0 to 5, and index 6 only comes from the bonus counter in nextTurn.
     */
    public CharacterSprite[] characters;
    public int currentIndex;
    /**
     * lastRoll is what randomIndex returned last, so it never hands back the same index twice in a
     * row; lastTarget records the outgoing index in nextTurn.
     */
    private int lastTarget = -1;
    private int lastRoll = -1;
    /**
     * nextIndex is shown as the second HUD icon; followIndex is the one queued behind it.
     */
    public int nextIndex;
    public int followIndex;
    /**
     * World x at which a new current character is placed.
     */
    public int targetX;
    /**
     * Set once the current character's encounter has played out; it stops the collision test from
     * firing again until nextTurn clears it.
     */
    private boolean resolving;
    public SpriteSheet starburstLarge;
    /**
     * bubbleX/bubbleY are world coordinates (the renderer subtracts scrollOffset), while
     * labelX/labelY are already screen coordinates.
     */
    public int bubbleX;
    public int bubbleY;
    public int labelX;
    public int labelY;
    public SpriteSheet starburstSmall;
    public boolean showBubble;
    public boolean showLightning;
    /**
     * Set when the player accepts a reel match in state 5. It selects the attack placement, the
     * attack animation and the item effect, and it is cleared when the character's animation
     * finishes.
     */
    private boolean launched;
    /**
     * Count of reels showing the matched index minus one, so 0 to 2; it picks one of sounds 5, 6
     * and 7 when the match is accepted.
     */
    public int matchCount;
    /**
     * Accumulates frameDelta in whichever state is timing something; every transition that starts
     * a new timed phase zeroes it.
     */
    private int stateTimer;
    public int frameDelta;
    /**
     * After a character's animation ends, state 7 waits here for another 1280 before flight
     * resumes.
     */
    public boolean hitPause;
    public Random random;
    public boolean paused;
    public int starburstStep;
    /**
     * A session starts with 5; a reel jackpot in stopReel raises lives again only while they are
     * below 3.
     */
    public int lives;
    public boolean showTitle;
    public String statusText;
    public boolean catapultRemoved;
    /**
     * The y that the guy and the monkey stand on.
     */
    public int groundLine;
    /**
     * Once heightMeters exceeds this many rows, the tile maps give way to the puff sky.
     */
    public int heightLimit;
    /**
     * Sum of the flyer's x movement during flight; the HUD and the final score show score / 16.
     */
    public int score;
    public boolean repaint;
    public boolean dirty;
    /**
     * Rows of screenHeight / 15 between the flyer's bottom edge and the bottom of the screen,
     * recomputed at each render.
     */
    public int heightMeters;
    public int maxHeight;
    public boolean inputLocked;
    public int bonusCounter;
    public String heightText;
    public String scoreText;
    /**
     * One (dx, dy) pair per light of the angle meter, relative to the meter's top-left corner;
     * light k uses row k, so angleLevel 8 lights all eight.
     */
    private int[][] angleOffsets;
    public static boolean cheatEnabled;
    /**
     * Reel symbols take values from {0,1,2,3,4,5,7}: the spin skips 6, and three stopped 7s pay a
     * life.
     */
    public int[] reels;
    /**
     * Reels stop from index 0 upward and restart from the highest stopped one down; stoppedCount
     * is how many are stopped.
     */
    public boolean[] reelStopped;
    /**
     * reelTimer counts up to 4096 between automatic stops; reelOffset is how far, in pixels within
     * one HUD cell, the spinning symbols have rolled.
     */
    public int reelTimer;
    public int reelOffset;
    public int stoppedCount;
    /**
     * While guyActive is true, collisions, drawing of the current character, nextTurn and spawnGuy
     * are all held off; guyX is a screen coordinate, not a world coordinate.
     */
    public boolean guyActive;

    public int guyDir;
    public int guyX;
    public int guyY;
    public int guyFrame;
    public SpriteSheet guySprite;
    /**
     * guyPhase 0 walks in, 1 wanders, 2 walks off; guyTicks counts wander updates.
     */
    public int guyPhase;
    public int guyTicks;
    public final int modeZero;
    public final int modeTwo;
    public final int modeOne;
    public static int difficulty;
    public int travelled;
    public boolean scrollEnabled;

    public GameScreen(Main main)
    {
        hitPause = false;
        groundLine = 118;
        heightLimit = 20;
        score = 0;
        inputLocked = false;
        // Row k is the offset of angle light k inside the meter image; drawAngleMeter draws rows 0
        // to angleLevel - 1.
        angleOffsets = new int[][]
        {
            { 38, 36 },
            { 36, 29 },
            { 33, 24 },
            { 30, 19 },
            { 25, 14 },
            { 19, 10 },
            { 13, 7 },
            { 7, 5 }
        };
        modeZero = 0;
        modeOne = 1;
        modeTwo = 2;
        game = main;
        input = main.gameScreen;
        // Seeded from the clock, so target order and reel starts differ between sessions.
        random = new Random(System.currentTimeMillis());
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Sets the small proportional font on the shared screen Graphics that renderFrame draws
        // into.
        main.screenGraphics.setFont(font);
        catapultFrame = 0;

        // In intro mode the session opens on the start label (state 13), and handleInput moves it
        // to the power meter when select is pressed.
        if (main.introMode)
            state = 13;
        else
            state = 0;

        powerCount = 3;
        powerStep = 1;
        angleStep = angleLevel = 1;
        stateTimer = 0;
        catapultRemoved = false;
        heightMeters = 0;
        showTitle = false;
        // This value replaces the 118 set above; later the guy and the monkey use it as the
        // ground.
        groundLine = main.screenHeight - 10;
        thrower = new Player2(main, this);
        groundLine += skyHeight;
        bonusCounter = 0;
        characters = new CharacterSprite[7];
        initReels();
        characters[0] = new CharacterSprite(main, this);
        characters[1] = new CharacterSprite(main, this);
        characters[2] = new CharacterSprite(main, this);
        characters[3] = new CharacterSprite(main, this);
        characters[4] = new CharacterSprite(main, this);
        characters[5] = new CharacterSprite(main, this);
        characters[6] = new CharacterSprite(main, this);
        currentIndex = -1;
        sceneColor = bgColor;
        pickTargets();
        // The first character waits at world x 300, before any launch has taken place.
        targetX = 300;
        characters[currentIndex].x = targetX;
        resolving = false;
        launched = false;
        paused = false;
        showBubble = false;
        lives = 5;
    }

    private void updateSoundMenu()
    {
        // The left soft-key label shows the sound toggle only when sound is not disabled outright;
        // menuLocked true is one of the conditions handleInput checks before it allows a pause.
        game.menuShown = !Main.soundDisabled;
        game.menuLocked = true;
        game.menuLabel = "Sound " + (Main.soundEnabled ? "On" : "Off");
        game.menuTarget = game.soundMenu;
    }

    /**
     * Loads resources one numbered step per call so the work can be spread over several calls.
     * Step 0 builds the three maps from one shared tileset, step 4 loads the characters and needs
     * the constructor's seven objects, and step 16 uses both the cloud sheet from step 4 and the
     * map widths from step 0. So step 16 has to come after steps 0 and 4, and step 17 picks up the
     * HUD sheet.
     */
    public void loadAssets(int step)
    {
        if (step == 0)
        {
            SpriteSheet tiles = game.resources.createSprite("/res/bkgnd/Midp2" + Main.resVariant + "/ingame_bgtileset.png", -16, -16, SpriteSheet.TRANSFORM_NONE);
            bgMapCatapult = new TileMapLayer(input, game.resources, tiles, "/res/bkgnd/Midp2" + Main.resVariant + "/ingame_bg_catapult.MAP");
            bgMapOne = new TileMapLayer(input, game.resources, tiles, "/res/bkgnd/Midp2" + Main.resVariant + "/ingame_bg_map1.MAP");
            bgMapTwo = new TileMapLayer(input, game.resources, tiles, "/res/bkgnd/Midp2" + Main.resVariant + "/ingame_bg_map2.MAP");
            // Whatever height the maps leave free is sky; for example, a 160-pixel screen with
            // 128-pixel-tall maps gives 32 pixels of bgColor at the top.
            skyHeight = game.screenHeight - bgMapCatapult.totalHeight;
        }
        else if (step == 1)
            catapultSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_catapult_1.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        else
        if (step == 2)
        {
            powerMeter = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_powermeter.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            powerLight = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_powerlight.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        }
        else
        if (step == 3)
        {
            starburstLarge = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_starburst2.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            starburstSmall = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_starburst1.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        }
        else
        if (step == 4)
        {
            cloudSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_cloud.png", 2, 1, SpriteSheet.TRANSFORM_NONE);
            lightningSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_lightning.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            // Loads each slot's sprites by name; slot 6 is the bonus character that nextTurn
            // brings in.
            initCharacters();
            guySprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/greasedupdeafguy.png", 4, 1, SpriteSheet.TRANSFORM_MIRROR);
        }
        else
        if (step == 5)
        {
            game.setGroup(1);
            game.clearGroup(0);
            game.clearGroup(5);
        }
        else
        if (step == 8)
            step = 15;
        else
        if (step == 15)
        {
            monkeySprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/evil_monkey.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            chocSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_choc.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            wavesSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/meg_waves.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        }
        else
        if (step == 16)
        {
            initClouds();
            initPuffs();
            // With map widths of 256, 512 and 512, for example, the wrap points become 256, 768
            // and 1280, and map one starts at 256 while map two starts at 768.
            firstMapWidth = bgMapCatapult.totalWidth;
            secondMapEnd = firstMapWidth + bgMapOne.totalWidth;
            thirdMapEnd = secondMapEnd + bgMapTwo.totalWidth;
            mapOneX = firstMapWidth;
            mapTwoX = secondMapEnd;
        }

        // This test stands outside the else-if chain above, so step 17 is checked on every call;
        // it is where the HUD sheet and the sound label are set up.
        if (step == 17)
        {
            hudSprite = game.hudSheet;
            updateSoundMenu();
        }
    }

    /**
     * Drops the screen's resource references and unloads every character and the flyer's sprites,
     * then asks for garbage collection; the session cannot be drawn again without reloading.
     */
    public void releaseAssets()
    {
        bgMapCatapult.release();
        bgMapOne.release();
        bgMapTwo.release();
        powerMeter = null;
        powerLight = null;
        angleMeter = null;
        angleLight = null;
        game.setGroup(0);
        game.setGroup(5);
        characters[0].unload();
        characters[2].unload();
        characters[3].unload();
        characters[1].unload();
        thrower.releaseSprites();
        starburstLarge = null;
        starburstSmall = null;
        catapultSprite = null;
        cloudSprite = null;
        game.setGroup(5);
        unusedSprite = null;
        hudSprite = null;
        lightningSprite = null;
        characters[5].unload();
        characters[4].unload();
        characters[6].unload();
        monkeySprite = null;
        chocSprite = null;
        guySprite = null;
        wavesSprite = null;
        bgMapCatapult.release();
        bgMapOne.release();
        bgMapTwo.release();
        System.gc();
    }

    /**
     * One frame: input first, then flight movement, then state timers and collisions, then drawing
     * and the off-screen check that starts the next turn. Each stage has its own try block that
     * writes a tagged message into GameScreen2.paintError, so a failure in one stage still lets
     * the later stages run in the same call.
     */
    public int update(int delta)
    {
        // Every timer in this call and in the draw methods it reaches adds this same delta.
        frameDelta = delta;
        nextState = 0;
        game.tick();
        try
        {
            handleInput();
        }
        catch (Exception ex)
        {
            GameScreen2.paintError = "pz3_" + ex;
        }
        try
        {
            // Movement runs only during flight and while not paused; the other states freeze the
            // scene and only run their timers.
            if (!paused && state == 3)
            {
                sceneColor = bgColor;
                repaint = true;
                try
                {
                    updateClouds();
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm1_" + ex;
                }
                try
                {
                    thrower.update();
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm2_" + ex;
                }
                try
                {
                    // Score grows by the flyer's x movement in this update, so moving backward
                    // would lower it.
                    score += thrower.posX - thrower.prevX;
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm3_" + ex;
                }
                try
                {
                    // The camera follows the flyer's new position before updateGuy and
                    // updatePuffs, so the puffs move by this frame's scroll difference.
                    updateCamera();
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm4_" + ex;
                }
                try
                {
                    updateGuy();
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm5_" + ex;
                }
                try
                {
                    updatePuffs();
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "pm6_" + ex;
                }
            }
        }
        catch (Exception ex)
        {
            GameScreen2.paintError = "pz4_" + ex;
        }
        try
        {
            if (!paused && state == 3)
                updateReels();
            // The collision test runs only during flight and before the current character has been
            // resolved; the first test compares the flyer's bottom edge with the character's top y
            // before checkHit is called.
            if (state == 3 && !resolving)
            {
                if (thrower.posY + thrower.getHeight() >= characters[currentIndex].y && !guyActive)
                    if (thrower.checkHit(characters[currentIndex], scrollOffset, false))
                    {
                        // Snaps the flyer so its centre lies on the character's x and top y, then
                        // moves the camera again because the flyer may have jumped.
                        thrower.setX(characters[currentIndex].x - thrower.getWidth() / 2);
                        thrower.setY(characters[currentIndex].y - thrower.getHeight() / 2);
                        updateCamera();
                        thrower.setDiving(false);
                        // If any stopped reel shows this character, the flash prompt (state 5)
                        // gives the player a chance to accept. If not, character 1 ends the run
                        // through showResult, and any other character goes into the idle wait.
                        if (checkMatch(currentIndex))
                            state = 5;
                        else
                        if (currentIndex == 1)
                            showResult();
                        else
                        {
                            state = 6;
                            placeCharacter(false);
                            repaint = true;
                            stateTimer = 0;
                        }
                    }
            }
            else
            if (state == 6 && !paused)
            {
                // Idle wait: after 5376 units of frame time the character starts animating in
                // state 7.
                stateTimer += frameDelta;
                if (stateTimer > 5376)
                {
                    state = 7;
                    repaint = true;
                    stateTimer = 0;
                    // A sound cue plays only for an accepted match on character 3.
                    if (launched && currentIndex == 3)
                        game.playSound(14);
                }
            }
            else
            if (state == 8 && !paused)
            {
                // Starburst sequence: step 0 lasts 768, step 1 shows the lightning and the bubble
                // for 256, and step 2 waits 1280 before flight resumes. The ifs are separate, so
                // when one step ends the next one runs in the same call with the timer at 0.
                stateTimer += frameDelta;
                if (starburstStep == 0)
                {
                    sceneColor = 0xffc30f;
                    repaint = true;
                    // The bubble is centred on the flyer's x and moved 10 pixels right; it is in
                    // world coordinates like the flyer.
                    bubbleX = (thrower.posX - starburstLarge.cellWidth / 2) + 10;
                    bubbleY = thrower.posY;
                    thrower.frameRow = 1;
                    if (stateTimer > 768)
                    {
                        starburstStep++;
                        stateTimer = 0;
                    }
                }
                if (starburstStep == 1)
                {
                    showLightning = true;
                    showBubble = true;
                    sceneColor = 0xffffff;
                    repaint = true;
                    if (stateTimer > 256)
                    {
                        starburstStep++;
                        stateTimer = 0;
                    }
                }
                if (starburstStep == 2)
                {
                    sceneColor = 0xffc30f;
                    if (stateTimer > 1280)
                    {
                        state = 3;
                        // Flight resumes from a fresh flyer state once roughly 768 + 256 + 1280 of
                        // frame time has passed.
                        thrower.reset();
                        showBubble = false;
                        showLightning = false;
                    }
                }
            }
            else
            if (state == 7 && !paused)
            {
                stateTimer += frameDelta;
                // Once the animation has ended, hitPause holds the scene for 1280 before flight
                // resumes.
                if (hitPause)
                {
                    if (stateTimer > 1280)
                    {
                        state = 3;
                        hitPause = false;
                        stateTimer = 0;
                        repaint = true;
                    }
                }
                else
                if (stateTimer > 256)
                {
                    stateTimer = 0;
                    if (characters[currentIndex].advanceFrame(launched, currentIndex))
                    {
                        // An accepted attack by character 0, 2 or 3 sends the flyer straight back
                        // into flight. Every other outcome, including any unaccepted encounter,
                        // waits out hitPause first.
                        if ((currentIndex == 2 || currentIndex == 3 || currentIndex == 0) && launched)
                        {
                            state = 3;
                            hitPause = false;
                            stateTimer = 0;
                            repaint = true;
                        }
                        else
                        {
                            hitPause = true;
                        }
                        if (currentIndex != 6)
                            showBubble = true;
                        // Marking the encounter resolved keeps the collision test from firing
                        // again on this character.
                        resolving = true;
                        thrower.applyItem(currentIndex, launched);
                        if (launched)
                        {
                            // After an accepted match, all three reels are released so the next
                            // match needs fresh stops.
                            unstopReel();
                            unstopReel();
                            unstopReel();
                        }
                        if (launched)
                        {
                            // Accepted attacks play sound 11 + index only for characters 0, 1, 2
                            // and 4, that is sounds 11, 12, 13 and 15; unaccepted encounters all
                            // play sound 4.
                            if (currentIndex < 6 && currentIndex != 5 && currentIndex != 3)
                            {
                                game.playSound(11 + currentIndex);
                            }
                        }
                        else
                            game.playSound(4);
                        launched = false;
                    }
                }
            }
            else
            if (state == 5 && !paused)
            {
                // Match prompt: flash toggles every 80 while handleInput waits for select. If
                // nothing is pressed within 8192, the encounter continues as though there had been
                // no match.
                stateTimer += frameDelta;
                flashTimer += frameDelta;
                if (flashTimer > 80)
                {
                    flash = !flash;
                    flashTimer = 0;
                }
                if (stateTimer > 8192)
                {
                    flash = false;
                    if (currentIndex == 1)
                    {
                        showResult();
                    }
                    else
                    {
                        state = 6;
                        placeCharacter(false);
                        repaint = true;
                        stateTimer = 0;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            GameScreen2.paintError = "pz5_" + ex;
        }
        try
        {
            // The meter, launch and start-label states are redrawn on every frame whatever else
            // happened.
            if (state == 0 || state == 1 || state == 2 || state == 13)
                repaint = true;
            if (!paused)
                dirty = true;
            if (dirty)
                renderFrame();
            // When the current character's right edge (x + width) has scrolled past the left side
            // of the screen, a new turn starts. nextTurn can refuse, so the check repeats on every
            // frame until it goes through.
            if (characters[currentIndex].x + characters[currentIndex].width - scrollOffset < 0)
                nextTurn();
        }
        catch (Exception ex)
        {
            GameScreen2.paintError = "pz6_" + ex;
        }
        return nextState;
    }

    /**
     * Fills all three queue slots and resets the first one's animation; it must run before
     * anything indexes characters with currentIndex.
     */
    public void pickTargets()
    {
        currentIndex = randomIndex();
        nextIndex = randomIndex();
        followIndex = randomIndex();
        characters[currentIndex].resetFrame();
    }

    /**
     * Rolls 0 to 10 and maps the result so that indices 0, 2, 3, 4 and 5 each get two of the
     * eleven outcomes and index 1 gets one. A roll equal to the previous result is drawn again, so
     * there are never two identical results in a row. Index 6 is never produced here.
     */
    public int randomIndex()
    {
        boolean found = false;
        int index = -1;
        do
        {
            switch (Math.abs(random.nextInt()) % 11)
            {
                case 0:
                case 1:
                    index = 0;
                    break;

                case 2:
                case 3:
                    index = 2;
                    break;

                case 4:
                case 5:
                    index = 3;
                    break;

                case 6:
                case 7:
                    index = 5;
                    break;

                case 8:
                case 9:
                    index = 4;
                    break;

                case 10:
                    index = 1;
                    break;
            }
            if (index != lastRoll)
                found = true;
        }
        while (!found);
        lastRoll = index;
        return index;
    }

    public void nextTurn()
    {
        // No turn change while the flyer is showing a message, chasing, being carried, or while
        // the guy is on screen.
        if (thrower.showingMessage || thrower.chasing || thrower.carriedByStewie || guyActive)
            return;
        // Once the displayed distance passes 5000 (score above 80015), every turn change adds one;
        // the 26th such turn brings in character 6 and starts the count again.
        if (score / 16 > 5000)
            bonusCounter++;
        lastTarget = currentIndex;
        if (bonusCounter > 25)
        {
            currentIndex = 6;
            bonusCounter = 0;
        }
        else
        {
            // Shifts the queue forward: the HUD's next icon becomes current, and a fresh roll
            // fills the back.
            currentIndex = nextIndex;
            nextIndex = followIndex;
            followIndex = randomIndex();
        }
        monkeyVisible = false;
        wavesVisible = false;
        // The new character is placed 600 pixels beyond the right edge; with a 176-pixel screen
        // and a scroll of 1000 it sits at world x 1776.
        targetX = scrollOffset + game.screenWidth + 600;
        characters[currentIndex].resetFrame();
        characters[currentIndex].x = targetX;
        resolving = false;
        showBubble = false;
    }

    private void initCharacters()
    {
        // The slot numbers here are the indices that reels, HUD icons, placeCharacter and the item
        // effects all share.
        characters[0].load("brian", 1, 2, 1);
        characters[1].load("lois", 1, 1, 2);
        characters[2].load("quagmire", 0, 3, 2);
        characters[3].load("stewie", 0, 2, 2);
        characters[5].load("chris", 1, 2, 3);
        characters[4].load("meg", 1, 2, 1);
        characters[6].load("giantchicken", 1, 2, 0);
    }

    /**
     * Keeps the flyer 40 pixels from the left edge and wraps the world. When the scroll passes
     * secondMapEnd, map one is moved behind map two. When it reaches thirdMapEnd, everything moves
     * back by thirdMapEnd - firstMapWidth. With wrap points of 256, 768 and 1280, a scroll of 1300
     * becomes 276, and the flyer, the current character and prevScroll move back by the same 1024,
     * so the scroll differences used by the clouds stay small.
     */
    public void updateCamera()
    {
        // Before launch the camera stays fixed at its current scroll.
        if (!thrower.active)
            return;
        prevScroll = scrollOffset;
        scrollOffset = thrower.posX - 40;
        // Once the catapult has scrolled fully out of view, its image is freed and later draws
        // skip it.
        if (catapultSprite != null && scrollOffset > catapultSprite.cellWidth)
        {
            catapultSprite = null;
            catapultRemoved = true;
            System.gc();
        }
        if (scrollOffset > secondMapEnd)
            mapOneX = thirdMapEnd;
        if (scrollOffset >= thirdMapEnd)
        {
            mapOneX = firstMapWidth;
            mapTwoX = secondMapEnd;
            scrollOffset = (scrollOffset - thirdMapEnd) + firstMapWidth;
            prevScroll = (prevScroll - thirdMapEnd) + firstMapWidth;
            thrower.setX((thrower.posX - thirdMapEnd) + firstMapWidth);
            characters[currentIndex].x = (characters[currentIndex].x - thirdMapEnd) + firstMapWidth;
        }
    }

    private void renderFrame()
    {
        Graphics g = game.screenGraphics;
        g.setColor(0);
        int screenHeight = game.screenHeight;
        int rowHeight = screenHeight / 15;
        // With a 128-pixel screen a row is 8 pixels, so a flyer whose bottom edge is at y 48 gives
        // -(48 - 128) / 8 = 10 rows.
        heightMeters = -((thrower.posY + thrower.getHeight()) - screenHeight) / rowHeight;
        if (heightMeters > maxHeight)
            maxHeight = heightMeters;
        updateHud();
        try
        {
            // During the starburst the background is drawn only for an accepted match on character
            // 3; otherwise the screen is filled with the flashing sceneColor.
            if (state == 8)
                if (currentIndex == 3 && launched)
                {
                    if (skyHeight > 0)
                    {
                        g.setColor(bgColor);
                        g.fillRect(0, 0, game.screenWidth, skyHeight);
                    }
                    try
                    {
                        bgMapCatapult.paintAt(-scrollOffset, skyHeight);
                        bgMapOne.paintAt(mapOneX - scrollOffset, skyHeight);
                        bgMapTwo.paintAt(mapTwoX - scrollOffset, skyHeight);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    g.setColor(sceneColor);
                    g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    repaint = false;
                }
            else
            if (heightMeters > heightLimit)
            {
                // On the first frame above the limit there is a one-in-three chance of sound 9;
                // going back below the limit makes the chance possible again.
                if (!alarmPlayed)
                {
                    alarmPlayed = true;
                    if (Math.abs(random.nextInt()) % 3 == 1)
                        game.playSound(9);
                }
                g.setColor(sceneColor);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                drawPuffs(g);
                drawHud(g);
                thrower.drawCentered(g);
            }
            else
            {
                alarmPlayed = false;
                if (skyHeight > 0)
                {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, game.screenWidth, skyHeight);
                }
                bgMapCatapult.paintAt(-scrollOffset, skyHeight);
                bgMapOne.paintAt(mapOneX - scrollOffset, skyHeight);
                bgMapTwo.paintAt(mapTwoX - scrollOffset, skyHeight);
                drawClouds(g);
            }
        }
        catch (Exception ex)
        {
            GameScreen2.paintError = "pk1_" + ex;
        }
        // Overlays are drawn only at or below the height limit; the high view has already drawn
        // its own HUD.
        if (heightMeters <= heightLimit)
        {
            try
            {
                try
                {
                    if (showLightning && !paused)
                        lightningSprite.drawFrame(g, (thrower.posX - scrollOffset) - 23, thrower.posY - 43, 0, 0, 0);
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "as1_" + ex;
                }
                try
                {
                    // The current character is hidden during the starburst, while the flyer shows
                    // a message, and while the guy is on screen.
                    if (currentIndex != -1 && state != 8 && !thrower.showingMessage && !guyActive)
                        characters[currentIndex].draw(g, scrollOffset);
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "as2_" + ex;
                }
                try
                {
                    drawGuy(g);
                }
                catch (Exception ex)
                {
                    GameScreen2.paintError = "as3_" + ex;
                }
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk11_" + ex;
            }
            try
            {
                thrower.drawWithOffset(g, scrollOffset);
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk2_" + ex;
            }
            try
            {
                if (chocVisible)
                    chocSprite.drawFrame(g, chocX - scrollOffset, chocY, 0, 0, 0);
                if (wavesVisible)
                    wavesSprite.drawFrame(g, wavesX - scrollOffset, wavesY, 0, 0, 0);
                if (showBubble && !paused)
                {
                    starburstLarge.drawFrame(g, bubbleX - scrollOffset, bubbleY, 0, 0, 0);
                    // The starburst view shows game.speechText beside the bubble; otherwise
                    // statusText, if set, is centred in the bubble.
                    if (state == 8)
                        game.drawText(game.speechText, (bubbleX - 20) - scrollOffset, bubbleY + 10, 0, false);
                    else
                    if (statusText != null)
                    {
                        game.drawText(statusText, (bubbleX + starburstLarge.cellWidth / 2 - game.textWidth(statusText, 0) / 2) - scrollOffset, bubbleY + starburstLarge.cellHeight / 2 - game.fontHeight(0) / 2, 0, false);
                    }
                }
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk3_" + ex;
            }
            try
            {
                // The catapult is drawn only near the start of the world and not during the
                // starburst.
                if (scrollOffset < 100 && state != 8)
                    drawCatapult(g);
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk4_" + ex;
            }
            try
            {
                // Per-state overlay. Case 2 performs the launch itself and switches to flight, so
                // the launch happens during drawing rather than in handleInput.
                switch (state)
                {
                    case 0:
                        drawPowerMeter(g);
                        break;
                    case 1:
                        drawAngleMeter(g);
                        break;
                    case 2:
                        startLevel();
                        break;
                    case 3:
                        drawTitle();
                        break;
                    case 4:
                        drawGameOver();
                        break;
                    case 5:
                        drawTurnMessage();
                        break;
                    case 6:
                        drawMissText();
                        break;
                    case 9:
                        drawBonusMessage();
                        break;
                    case 11:
                        drawTaunt();
                        break;
                    case 12:
                        finishCountdown();
                        break;
                    case 13:
                        showStartLabel(g);
                        break;
                }
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk5_" + ex;
            }
            try
            {
                // Until launch, height and score are zeroed on every frame, so the HUD reads zero.
                if (!thrower.active)
                {
                    heightMeters = 0;
                    score = 0;
                }
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk8_" + ex;
            }
            try
            {
                drawHud(g);
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk6_" + ex;
            }
            try
            {
                if (monkeyVisible)
                    monkeySprite.drawFrame(g, monkeyX - scrollOffset, monkeyY, 0, 0, 0);
            }
            catch (Exception ex)
            {
                GameScreen2.paintError = "pk7_" + ex;
            }
        }
        try
        {
            // The paused text is drawn last so it sits above everything else.
            drawPausedText();
            if (!paused)
                dirty = true;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Each of the three catapult images has its own x offset (6, 1 or 26 from its world x of 0);
     * all three have their bottom edge 21 pixels above the bottom of the screen.
     */
    private void drawCatapult(Graphics g)
    {
        if (catapultSprite != null)
            if (catapultFrame == 0)
                catapultSprite.drawFrame(g, -scrollOffset + 6, game.screenHeight - catapultSprite.cellHeight - 21, 0, 0, 0);
            else
            if (catapultFrame == 1)
                catapultSprite.drawFrame(g, -scrollOffset + 1, game.screenHeight - catapultSprite.cellHeight - 21, 0, 0, 0);
            else
            if (catapultFrame == 2)
                catapultSprite.drawFrame(g, -scrollOffset + 26, game.screenHeight - catapultSprite.cellHeight - 21, 0, 0, 0);
    }

    public void drawPausedText()
    {
        if (paused)
            game.drawText(game.pausedText, 20, game.screenHeight / 2 - game.fontHeight(0) / 2, 0, true);
    }

    public void showStartLabel(Graphics g)
    {
        // Sets pauseRequested and an unlocked menu labelled with startText; handleInput's state 13
        // case clears pauseRequested when select is pressed.
        Main.pauseRequested = true;
        game.menuShown = true;
        game.menuLocked = false;
        game.menuLabel = game.startText;
    }

    /**
     * Zero-pads height to three digits and distance (score / 16) to six, each with a trailing
     * quote mark. For example, height 7 gives "007'" and score 19744 gives 1234, shown as
     * "001234'". Heights below zero or of 1000 and above leave the height text empty, and
     * distances of 100000 and above or below zero are shown unpadded.
     */
    public void updateHud()
    {
        heightText = heightMeters + "'";
        scoreText = score / 16 + "'";
        String heightStr = "";
        String scoreStr = "";
        if (heightMeters == 0)
            heightStr = "000'";
        else
        if (heightMeters < 10)
            heightStr = "00" + heightText;
        else
        if (heightMeters < 100)
            heightStr = "0" + heightText;
        else
        if (heightMeters < 1000)
            heightStr = heightText;
        if (score / 16 == 0)
            scoreStr = "000000'";
        else
        if (score / 16 > 0 && score / 16 < 10)
            scoreStr = "00000" + scoreText;
        else
        if (score / 16 >= 10 && score / 16 < 100)
            scoreStr = "0000" + scoreText;
        else
        if (score / 16 >= 100 && score / 16 < 1000)
            scoreStr = "000" + scoreText;
        else
        if (score / 16 >= 1000 && score / 16 < 10000)
            scoreStr = "00" + scoreText;
        else
        if (score / 16 >= 10000 && score / 16 < 100000)
            scoreStr = "0" + scoreText;
        else
        if (score / 16 >= 100000)
            scoreStr = scoreText;
        else
            scoreStr = scoreText;
        heightText = heightStr;
        scoreText = scoreStr;
    }

    public void drawHud(Graphics g)
    {
        // The HUD is hidden while the meters or the start label are on screen.
        if (state == 0 || state == 1 || state == 13)
            return;
        g.setColor(0xff0000);
        int digitFont = 6;
        int labelFont = 5;
        game.drawText(game.hudHeightLabel, 2, 2, labelFont, false);
        // The distance label is placed as though six digits always followed it, so its position
        // stays fixed as the score grows.
        int scoreX = game.screenWidth - 2 - game.textWidth(game.hudDistanceLabel, labelFont) - game.textWidth("000000'", digitFont);
        game.drawText(game.hudDistanceLabel, scoreX, 2, labelFont, false);
        game.drawText(heightText, game.textWidth(game.hudHeightLabel, labelFont) + 2, 2, digitFont, false);
        game.drawText(scoreText, game.textWidth(game.hudDistanceLabel, labelFont) + scoreX, 2, digitFont, false);
        // On the game-over screen, and while the flyer is drawn centred, only the two readouts are
        // shown.
        if (state == 4 || thrower.centered)
            return;
        // With the cheat on, lives are reset to 3 on every HUD draw.
        if (cheatEnabled)
            lives = 3;
        int livesFrame = 7;
        // The lives icon uses frame 4 only when callHandOfGod's checks on height (6 rows up to the
        // limit), diving and screen position would pass; otherwise it uses frame 7, and it always
        // uses frame 7 at zero lives.
        if (heightMeters <= heightLimit && heightMeters >= 6 && !thrower.diving && thrower.posX - scrollOffset >= 0 && thrower.posX + thrower.getWidth() - scrollOffset <= game.screenWidth && thrower.posY >= 0)
            livesFrame = 4;
        int bottomOffset = -13;
        if (lives == 0)
            livesFrame = 7;
        GameScreen2.paintTrace = "";
        try
        {
            hudSprite.drawRegion(g, -2 + 0 * (hudSprite.cellWidth - 3), 15, livesFrame, 0, -1, -1, 0, true, false);
            game.drawText("x" + lives, -2 + 0 * (hudSprite.cellWidth - 3) + hudSprite.cellWidth - 1, 19, digitFont, false);
        }
        catch (Exception ex)
        {
            GameScreen2.paintTrace += "p2_";
            GameScreen2.paintError = "p2_" + ex;
        }
        try
        {
            // The reel boxes sit just below the label row at the top right.
            drawReels(g, 1, 2 + game.fontHeight(labelFont) + 1);
        }
        catch (Exception ex)
        {
            GameScreen2.paintTrace += "p3_";
            GameScreen2.paintError = "p3_" + ex;
        }
        // Character indices are mapped to their icon frames in the HUD sheet
        int currentFrame = currentIndex;
        if (currentFrame == 4)
            currentFrame = 5;
        else
        if (currentFrame == 5)
            currentFrame = 6;
        else
        if (currentFrame == 6)
            currentFrame = 8;
        try
        {
            if (currentFrame != -1)
                hudSprite.drawRegion(g, 1, (game.screenHeight - hudSprite.cellHeight) + bottomOffset, currentFrame, 0, -1, -1, 0, true, false);
        }
        catch (Exception ex)
        {
            GameScreen2.paintTrace += "p4_";
            GameScreen2.paintError = "p4_" + ex;
        }
        // The next character's icon sits one cell plus one pixel to the right of the current one
        // and uses the same index-to-frame mapping.
        int nextFrame = nextIndex;
        if (nextFrame == 4)
            nextFrame = 5;
        else
        if (nextFrame == 5)
            nextFrame = 6;
        else
        if (nextFrame == 6)
            nextFrame = 8;
        try
        {
            if (nextFrame != -1)
                hudSprite.drawRegion(g, 1 + hudSprite.cellWidth + 1, (game.screenHeight - hudSprite.cellHeight) + bottomOffset, nextFrame, 0, -1, -1, 0, true, false);
        }
        catch (Exception ex)
        {
            GameScreen2.paintTrace += "p5_";
            GameScreen2.paintError = "p5_" + ex;
        }
        g.setColor(0xf2f1fb);
        // The turn label is centred over the two icons and drawn on a light box one pixel larger
        // on every side.
        int labelX = (2 + hudSprite.cellWidth * 2) / 2 - game.textWidth(game.turnLabel, labelFont) / 2;
        g.fillRect(labelX - 1, (game.screenHeight - hudSprite.cellHeight) - 1 - game.fontHeight(labelFont) - 1 + bottomOffset, game.textWidth(game.turnLabel, labelFont) + 2, game.fontHeight(labelFont) + 2);
        game.drawText(game.turnLabel, labelX, (game.screenHeight - hudSprite.cellHeight) - 1 - game.fontHeight(labelFont) + bottomOffset, labelFont, false);
    }

    /**
     * The meter is centred horizontally, and one light is drawn 5 pixels to the right of the
     * previous one for each unit of powerCount. Every 256 the count steps, turning back at 15 and
     * once it falls below 3: starting from 3 it climbs to 15 and then falls through 3 to 2 before
     * climbing again, so the values run from 2 to 15.
     */
    private void drawPowerMeter(Graphics g)
    {
        int meterX = game.screenWidth / 2 - powerMeter.cellWidth / 2;
        int meterY = powerMeter.cellHeight - 10;
        powerMeter.drawFrame(g, meterX, meterY, 0, 0, 0);
        for (int light = 0; light < powerCount; light++)
            powerLight.drawFrame(g, meterX + 7 + light * 5, meterY + 12, 0, 0, 0);

        if (!paused)
        {
            stateTimer += frameDelta;
            cycleTimer += frameDelta;
            if (cycleTimer > 0x10000)
            {
                cycleTimer = 0;
                game.playSound(9);
            }
            if (stateTimer > 256)
            {
                stateTimer = 0;
                powerCount += powerStep;
                if (powerCount >= 15 || powerCount < 3)
                    powerStep = -powerStep;
            }
        }
    }

    /**
     * The angle images are loaded on the first frame of this state, and the power-meter references
     * are dropped at the same time. angleLevel moves one step every 256 and turns at 8 and at 1,
     * so it stays within 1 to 8 and never indexes past the eight rows of angleOffsets.
     */
    private void drawAngleMeter(Graphics g)
    {
        if (angleMeter == null)
        {
            powerLight = null;
            powerMeter = null;
            angleMeter = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_anglemeter.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
            angleLight = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_anglelight.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        }
        int meterX = game.screenWidth / 2 - angleMeter.cellWidth / 2;
        int meterY = 30;
        angleMeter.drawFrame(g, meterX, meterY, 0, 0, 0);
        for (int light = 0; light < angleLevel; light++)
            angleLight.drawFrame(g, meterX + angleOffsets[light][0], meterY + angleOffsets[light][1], 0, 0, 0);

        if (!paused)
        {
            stateTimer += frameDelta;
            cycleTimer += frameDelta;
            if (cycleTimer > 0x10000)
            {
                cycleTimer = 0;
                game.playSound(9);
            }
            if (stateTimer > 256)
            {
                stateTimer = 0;
                angleLevel += angleStep;
                if (angleLevel >= 8 || angleLevel <= 1)
                    angleStep = -angleStep;
            }
        }
    }

    private void handleInput()
    {
        // Outside the start label and outside pause, the left soft key toggles sound (unless sound
        // is disabled) and does nothing else this frame.
        if (GameScreen2.isLeftSoftKey() && !paused && state != 13)
        {
            if (Main.soundDisabled)
            {
                return;
            }
            else
            {
                Main.soundEnabled = !Main.soundEnabled;
                if (Main.soundEnabled)
                {
                    SoundManager.stopCurrent();
                }
                updateSoundMenu();
                Main.soundManager.stopCurrent();
                return;
            }
        }
        // When paused with pauseRequested set, select or left soft key makes update return 4, and
        // right soft key returns to the pause menu. When paused without pauseRequested, select or
        // right soft key resumes play, and left soft key opens the options menu.
        if (paused)
        {
            if (Main.pauseRequested)
            {
                if (GameScreen2.isSelectOrLeftSoftKey())
                {
                    nextState = 4;
                    Main.pauseRequested = false;
                    return;
                }
                if (GameScreen2.isRightSoftKey())
                {
                    Main.pauseRequested = false;
                    game.menuShown = true;
                    game.menuLocked = true;
                    game.menuLabel = game.pauseText;
                    game.menuTarget = game.gameScreen;
                }
            } 
            else
            {
                if (GameScreen2.isSelectOrRightSoftKey())
                {
                    paused = false;
                    updateSoundMenu();
                    return;
                }
                if (GameScreen2.isLeftSoftKey())
                {
                    Main.pauseRequested = true;
                    game.menuShown = true;
                    game.menuLocked = true;
                    game.menuLabel = game.optionsText;
                    game.menuTarget = game.optionsMenu;
                    return;
                }
            }
        } else {
            // Pausing is allowed only while menuLocked is true, which showResult clears, and never
            // on the start label.
            if (GameScreen2.isRightSoftKey() && game.menuLocked && state != 13)
            {
                paused = true;
                game.menuShown = true;
                game.menuLocked = true;
                game.menuLabel = game.pauseText;
                game.menuTarget = game.gameScreen;
                return;
            }
            switch (state)
            {
            case 0:
                // Select locks the power and swaps in the second catapult image; the angle meter
                // starts next.
                if (GameScreen2.isSelectOrLeftSoftKey())
                {
                    state = 1;
                    stateTimer = 0;
                    catapultSprite = null;
                    catapultSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_catapult_2.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
                    catapultFrame = 1;
                }
                break;

            case 1:
                // Select locks the angle, frees the angle meter, and loads the starbursts and the
                // flyer's sprites that the launch and flight need.
                if (GameScreen2.isSelectOrLeftSoftKey())
                {
                    state = 2;
                    angleMeter = null;
                    angleLight = null;
                    starburstSmall = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_starburst1.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
                    starburstLarge = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_starburst2.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
                    thrower.loadSprites();
                }
                break;

            case 3:
                // Select calls the hand of god from 3 rows up to the limit (callHandOfGod itself
                // still needs 6 rows unless forced) and starts a dive above the limit. Between 0
                // and 2 rows it does nothing.
                if (GameScreen2.isSelectOrLeftSoftKey())
                    if (heightMeters <= heightLimit && heightMeters >= 3)
                        callHandOfGod(false);
                    else
                    if (heightMeters > heightLimit)
                        dive();
                // Key 0 releases the reels once all three are stopped, so they spin again.
                if (GameScreen2.keyPressedInt == Canvas.KEY_NUM0 && stoppedCount >= 3)
                {
                    reelTimer = 0;
                    unstopReel();
                    unstopReel();
                    unstopReel();
                }
                if (Main.debugKeys)
                {
                    if (GameScreen2.keyPressedInt == Canvas.KEY_NUM6)
                        cheatEnabled = true;
                    if (GameScreen2.keyPressedInt == Canvas.KEY_NUM3)
                        thrower.forceFinish = true;
                    if (GameScreen2.keyPressedInt == Canvas.KEY_NUM9)
                        score += 0x3e80;
                }
                break;

            case 5:
                // Accepting the match: character 1 goes to the taunt (state 11), and the others go
                // straight to the attack placement and the idle-wait timer.
                if (GameScreen2.isSelectOrLeftSoftKey())
                {
                    if (currentIndex == 1)
                    {
                        state = 11;
                        stateTimer = 0;
                    } else
                    {
                        state = 6;
                        placeCharacter(true);
                        repaint = true;
                        stateTimer = 0;
                    }
                    launched = true;
                    if (matchCount == 0)
                        game.playSound(5);
                    else
                    if (matchCount == 1)
                        game.playSound(6);
                    else
                    if (matchCount == 2)
                        game.playSound(7);
                }
                break;

            case 13:
                if (GameScreen2.isSelectOrLeftSoftKey())
                {
                    Main.pauseRequested = false;
                    updateSoundMenu();
                    state = 0;
                    game.introMode = false;
                    game.leaveIntro();
                }
                break;
            }
        }

    }

    public void initClouds()
    {
        // Three clouds start with their centres at the left edge, the middle and the right edge of
        // the screen; the outer two use frame 1 at y 30 and the middle one uses frame 0 at y 5.
        cloudX = new int[3];
        cloudY = new int[3];
        cloudDir = new int[3];
        cloudX[0] = -(cloudSprite.cellWidth / 2) * 16;
        cloudY[0] = 30;
        cloudDir[0] = 1;
        cloudX[1] = (game.screenWidth / 2 - cloudSprite.cellWidth / 2) * 16;
        cloudY[1] = 5;
        cloudDir[1] = 0;
        cloudX[2] = (game.screenWidth - cloudSprite.cellWidth / 2) * 16;
        cloudY[2] = 30;
        cloudDir[2] = 1;
    }

    public void updateClouds()
    {
        for (int cloud = 0; cloud < 3; cloud++)
        {
            // The scroll difference is in pixels but the cloud x is in sixteenths, so clouds drift
            // at one sixteenth of the ground's speed.
            cloudX[cloud] -= scrollOffset - prevScroll;
            if (cloudDir[cloud] == 0)
            {
                // (-cellWidth) << 4 is the point where a cloud is fully off the left side. Adding
                // (1.5 × screenWidth) << 4 moves it back to the right, for example 3072 sixteenths
                // on a 128-pixel screen, and its frame and height switch between the two types.
                if (cloudX[cloud] < -cloudSprite.cellWidth << 4)
                {
                    cloudDir[cloud] = 1;
                    cloudX[cloud] += game.screenWidth + (game.screenWidth >> 1) << 4;
                    cloudY[cloud] = 30;
                }
                continue;
            }
            if (cloudX[cloud] < -cloudSprite.cellWidth << 4)
            {
                cloudDir[cloud] = 0;
                cloudX[cloud] += game.screenWidth + (game.screenWidth >> 1) << 4;
                cloudY[cloud] = 5;
            }
        }
    }

    public void drawClouds(Graphics g)
    {
        for (int cloud = 0; cloud < 3; cloud++)
            cloudSprite.drawFrame(g, cloudX[cloud] / 16, cloudY[cloud], cloudDir[cloud], 0, 0);

    }

    public void initPuffs()
    {
        puffX = new int[7];
        puffY = new int[7];
        puffFlip = new int[7];
        puffX[0] = 0x2a0;
        puffY[0] = 80;
        puffFlip[0] = 0;
        puffX[1] = 0x600;
        puffY[1] = 960;
        puffFlip[1] = 1;
        puffX[2] = 224;
        puffY[2] = 832;
        puffFlip[2] = 1;
        puffX[3] = 1216;
        puffY[3] = 1216;
        puffFlip[3] = 0;
        puffX[4] = 256;
        puffY[4] = 1616;
        puffFlip[4] = 0;
        puffX[5] = 2400;
        puffY[5] = 1616;
        puffFlip[5] = 1;
        puffX[6] = 2560;
        puffY[6] = 640;
        puffFlip[6] = 1;
        // Positions are laid out for a 128x128 screen and scaled to the real one
        int scaleX = (game.screenWidth * 100) / 128;
        int scaleY = (game.screenHeight * 100) / 128;
        // On a 176-pixel-wide screen, for example, scaleX is 137, so puff 0's x of 672 becomes 920
        // sixteenths.
        for (int puff = 0; puff < 7; puff++)
        {
            puffX[puff] *= scaleX;
            puffX[puff] /= 100;
            puffY[puff] *= scaleY;
            puffY[puff] /= 100;
        }
    }

    public void updatePuffs()
    {
        for (int puff = 0; puff < 7; puff++)
        {
            // Puffs move by the full scroll difference in sixteenths, which like the clouds is one
            // sixteenth speed, and they reappear at the right edge once they leave on the left.
            puffX[puff] -= scrollOffset - prevScroll;
            if (puffFlip[puff] == 0)
            {
                if (puffX[puff] < -cloudSprite.cellWidth << 4)
                    puffX[puff] = game.screenWidth << 4;
            }
            else
            if (puffX[puff] < -cloudSprite.cellWidth << 4)
                puffX[puff] = game.screenWidth << 4;
            // Above the height limit the puffs also move by the flyer's vertical change, giving a
            // sense of climbing and falling.
            if (heightMeters > heightLimit)
                puffY[puff] -= thrower.posY - thrower.prevY;
        }

    }

    public void drawPuffs(Graphics g)
    {
        for (int puff = 0; puff < 7; puff++)
            cloudSprite.drawFrame(g, puffX[puff] >> 4, puffY[puff] >> 4, puffFlip[puff], 0, 0);

    }

    /**
     * Catches the flyer with a starburst and spends a life. Without forced it needs a life in
     * hand, the flyer on screen and not above the top, and at least 6 rows of height. It never
     * works while diving, and a forced call with no lives leaves lives at 0.
     */
    public void callHandOfGod(boolean forced)
    {
        if (lives == 0 && !forced)
            return;
        if (thrower.diving)
            return;
        if (thrower.posX - scrollOffset < 0 || thrower.posX + thrower.getWidth() - scrollOffset > game.screenWidth)
            return;
        if (thrower.posY < 0 && !forced)
            return;
        if (heightMeters < 6 && !forced)
            return;
        lives--;
        if (lives < 0)
            lives = 0;
        // Enters the three-step starburst handled in update, starting from a white screen.
        state = 8;
        repaint = true;
        stateTimer = 0;
        sceneColor = 0xffffff;
        starburstStep = 0;
        thrower.frameRow = 1;
        thrower.setDiving(false);
        // Sound 3 plays only when the call does not come from an accepted match.
        if (!launched)
            game.playSound(3);
    }

    public void dive()
    {
        if (!thrower.diving)
            thrower.setDiving(true);
    }

    /**
     * Moves the flyer to a spot fixed relative to the current character and sets the bubble and
     * label positions for the attack or idle pose. Most branches call updateCamera after moving
     * the flyer, so the labelX values, which subtract scrollOffset, are screen positions at the
     * time of the call. Character 1 has no idle case because showResult handles it, and character
     * 6 only has an idle case.
     */
    public void placeCharacter(boolean attack)
    {
        switch (currentIndex)
        {
        case 0:
            if (attack)
            {
                characters[currentIndex].setAttack();
                int newX = characters[currentIndex].x - 38;
                int newY = characters[currentIndex].y - 20;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                updateCamera();
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2 - 24;
                labelY = thrower.posY - 5;
            } else
            {
                characters[currentIndex].setIdle();
                int newX = characters[currentIndex].x + 16;
                int newY = characters[currentIndex].y - 13;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                updateCamera();
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
                labelY = thrower.posY - 2;
            }
            break;

        case 1:
            if (attack)
            {
                characters[currentIndex].setAttack();
                int newX = characters[currentIndex].x + 28;
                int newY = characters[currentIndex].y - 20;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                updateCamera();
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
                labelY = thrower.posY - 2;
            }
            break;

        case 2:
            if (attack)
            {
                characters[currentIndex].setAttack();
                int newX = characters[currentIndex].x;
                int newY = characters[currentIndex].y + 6;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                updateCamera();
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
                labelY = thrower.posY - 2;
            } else
            {
                characters[currentIndex].setIdle();
                int newX = characters[currentIndex].x + 20;
                int newY = characters[currentIndex].y - 20;
                thrower.setX(newX);
                thrower.setY(newY);
                updateCamera();
                thrower.frameRow = 0;
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = ((characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2) + 10;
                labelY = thrower.posY - 2;
            }
            break;

        case 3:
            if (attack)
            {
                characters[currentIndex].setAttack();
                int newX = characters[currentIndex].x;
                int newY = characters[currentIndex].y - 10;
                thrower.setX(newX);
                thrower.setY(newY);
                updateCamera();
                thrower.frameRow = 0;
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 5;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
                labelY = thrower.posY - 2;
                // This flag is one of those that nextTurn and spawnGuy wait on before acting.
                thrower.carriedByStewie = true;
            } else
            {
                characters[currentIndex].setIdle();
                int newX = characters[currentIndex].x + 20;
                int newY = characters[currentIndex].y - 20;
                thrower.setX(newX);
                thrower.setY(newY);
                updateCamera();
                thrower.frameRow = 0;
                bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 5;
                labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
                labelY = thrower.posY - 2;
            }
            break;

        case 4:
        {
            if (attack)
                characters[currentIndex].setAttack();
            else
                characters[currentIndex].setIdle();
            int newX = characters[currentIndex].x + 16;
            int newY = characters[currentIndex].y - 25;
            thrower.setX(newX);
            thrower.setY(newY);
            updateCamera();
            thrower.frameRow = 0;
            bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
            bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
            labelX = ((characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2) + 10;
            labelY = thrower.posY - 6;
            break;
        }

        case 5:
            if (attack)
            {
                characters[currentIndex].setAttack();
                int newX = characters[currentIndex].x + 30;
                int newY = characters[currentIndex].y - 13;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                bubbleX = (thrower.posX - starburstLarge.cellWidth / 4) - 10;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = ((characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2) + 14;
                labelY = thrower.posY - 2;
                // The monkey appears just off the left side of the screen, standing on groundLine.
                monkeyVisible = true;
                monkeyX = scrollOffset - monkeySprite.cellWidth;
                monkeyY = groundLine - monkeySprite.cellHeight;
            } else
            {
                characters[currentIndex].setIdle();
                int newX = characters[currentIndex].x + 30;
                int newY = characters[currentIndex].y - 13;
                thrower.setX(newX);
                thrower.setY(newY);
                thrower.frameRow = 0;
                updateCamera();
                bubbleX = (thrower.posX - starburstLarge.cellWidth / 4) - 10;
                bubbleY = (thrower.posY + thrower.getHeight()) - starburstLarge.cellHeight / 2 - 10;
                labelX = ((characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2) + 14;
                labelY = thrower.posY - 2;
            }
            break;

        case 6:
        {
            characters[currentIndex].setIdle();
            int newX = characters[currentIndex].x + 20;
            int newY = characters[currentIndex].y - 13;
            thrower.setX(newX);
            thrower.setY(newY);
            updateCamera();
            thrower.frameRow = 0;
            bubbleX = thrower.posX - starburstLarge.cellWidth / 4;
            bubbleY = thrower.posY + thrower.getHeight() - starburstLarge.cellHeight / 2;
            labelX = (characters[currentIndex].x - scrollOffset + characters[currentIndex].width / 2) - starburstSmall.cellWidth / 2;
            labelY = thrower.posY - 2;
            break;
        }
        }
    }

    /**
     * Ends the run on character 1: the bonus message (state 9) times out into game over. Clearing
     * menuLocked turns off the pause key from here on.
     */
    public void showResult()
    {
        repaint = true;
        state = 9;
        game.menuLocked = false;
        stateTimer = 0;
        characters[currentIndex].setIdle();
        thrower.setX(characters[currentIndex].x);
        thrower.setY(characters[currentIndex].y + 5);
        thrower.frameRow = 0;
        game.playSound(8);
        updateCamera();
    }

    // Peter has landed: the sound that is playing stops
    public void stopPlayer()
    {
        SoundManager.stopCurrent();
    }

    // the chicken ending is over: the level goes on to its next turn
    public void finishEnding()
    {
        nextTurn();
    }

    public void setState(int newState)
    {
        state = newState;
        stateTimer = 0;
    }

    /**
     * All three reels start spinning on random symbols 0 to 5 with no offset.
     */
    public void initReels()
    {
        reels = new int[3];
        reelStopped = new boolean[3];
        reels[0] = randomReel();
        reels[1] = randomReel();
        reels[2] = randomReel();
        reelStopped[0] = false;
        reelStopped[1] = false;
        reelStopped[2] = false;
        stoppedCount = 0;
        reelTimer = 0;
        reelOffset = 0;
    }

    public int randomReel()
    {
        return Math.abs(random.nextInt()) % 6;
    }

    public void updateReels()
    {
        // The roll moves 4 pixels per update, whatever the frame time; stops come every 4096 of
        // frame time.
        reelOffset += 4;
        reelTimer += frameDelta;
        if (reelTimer > 4096)
        {
            reelTimer = 0;
            stopReel();
        }
        // Once a whole cell has rolled past, every spinning reel moves to its next symbol, going
        // 0,1,2,3,4,5,7 and back to 0 and skipping 6.
        if (reelOffset >= hudSprite.cellHeight)
        {
            reelOffset -= hudSprite.cellHeight;
            for (int reel = 0; reel < 3; reel++)
                if (!reelStopped[reel])
                {
                    reels[reel]++;
                    if (reels[reel] == 6)
                        reels[reel]++;
                    if (reels[reel] > 7)
                        reels[reel] = 0;
                }

        }
    }

    /**
     * Stops the next reel from the left; once all three are stopped and each shows 7, they are all
     * released and a life is added if lives are below 3.
     */
    public void stopReel()
    {
        if (stoppedCount >= 3)
            return;
        reelStopped[stoppedCount++] = true;
        boolean allSevens = true;
        for (int reel = 0; reel < 3; reel++)
        {
            if (reelStopped[reel])
            {
                if (reels[reel] == 7)
                    continue;
                allSevens = false;
                break;
            } else
            {
                allSevens = false;
                break;
            }
        }

        if (!allSevens)
            return;
        unstopReel();
        unstopReel();
        unstopReel();
        if (lives < 3)
            lives++;
    }

    /**
     * Releases the most recently stopped reel; at zero stopped it does nothing, so calling it
     * three times always frees them all.
     */
    public void unstopReel()
    {
        if (stoppedCount <= 0)
            return;
        stoppedCount--;
        reelStopped[stoppedCount] = false;
    }

    /**
     * Draws a box 4 pixels larger than a HUD cell, whose 2-pixel border is black while spinning
     * and red when stopped. During the match flash, a stopped reel showing the current character
     * turns white on alternate flashes.
     */
    public void drawReel(int x, int y, int reelIndex, Graphics g)
    {
        int width = hudSprite.cellWidth + 4;
        int height = hudSprite.cellHeight + 4;
        if (reelStopped[reelIndex])
        {
            if (state == 5)
            {
                if (flash)
                {
                    if (reels[reelIndex] == currentIndex)
                        g.setColor(0xffffff);
                    else
                        g.setColor(0xff0000);
                } else
                {
                    g.setColor(0xff0000);
                }
            } else
            {
                g.setColor(0xff0000);
            }
        } else
        {
            g.setColor(0);
        }
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    public void drawReels(Graphics g, int rightMargin, int top)
    {
        // Boxes are spaced one cell plus 4 pixels apart. Each symbol below uses a gap of 8, 4 or 0
        // so that it sits 2 pixels inside its box; for reel 0 the box is at W - m - 3c - 10 and
        // the symbol at W - m - 3c - 8.
        drawReel(game.screenWidth - rightMargin - hudSprite.cellWidth * 3 - 10, top, 0, g);
        drawReel(game.screenWidth - rightMargin - hudSprite.cellWidth * 2 - 6, top, 1, g);
        drawReel(game.screenWidth - rightMargin - hudSprite.cellWidth * 1 - 2, top, 2, g);
        for (int reel = 0; reel < 3; reel++)
        {
            int offset = reelOffset;
            int remaining = hudSprite.cellHeight - reelOffset;
            int gap = 8 - 4 * reel;
            if (reelStopped[reel])
                offset = 0;
            int frame = reels[reel];
            // Reel values map to HUD frames the same way character indices do: 4 to 5 and 5 to 6,
            // with symbol 7 drawn as frame 4.
            if (frame == 7)
                frame = 4;
            else
            if (frame == 4)
                frame = 5;
            else
            if (frame == 5)
                frame = 6;
            hudSprite.drawRegion(g, (game.screenWidth - gap - rightMargin) - hudSprite.cellWidth * (3 - reel), top + 2, frame, 0, -1, offset, 0, true, false);
            // A spinning reel also draws its next symbol remaining pixels lower, so the two appear
            // to roll together.
            if (!reelStopped[reel])
            {
                int nextValue = reels[reel] + 1;
                if (nextValue == 6)
                    nextValue = 7;
                if (nextValue > 7)
                    nextValue = 0;
                int nextFrame = nextValue;
                if (nextFrame == 7)
                    nextFrame = 4;
                else
                if (nextFrame == 4)
                    nextFrame = 5;
                else
                if (nextFrame == 5)
                    nextFrame = 6;
                hudSprite.drawRegion(g, (game.screenWidth - gap - rightMargin) - hudSprite.cellWidth * (3 - reel), top + 2 + remaining, nextFrame, 0, -1, remaining, 0, true, true);
            }
        }

    }

    /**
     * Returns true if any stopped reel shows index, and then counts matches across all three
     * reels, stopped or not. For example, reels 3, 3, 1 with reel 0 stopped and index 3 give a
     * count of 2, so matchCount is 1.
     */
    public boolean checkMatch(int index)
    {
        for (int reel = 0; reel < 3; reel++)
            if (reelStopped[reel] && reels[reel] == index)
            {
                flash = true;
                flashTimer = 0;
                matchCount = 0;
                if (reels[0] == index)
                    matchCount++;
                if (reels[1] == index)
                    matchCount++;
                if (reels[2] == index)
                    matchCount++;
                matchCount--;
                return true;
            }

        return false;
    }

    /**
     * Sends the guy in from the left edge of the screen only when nothing else is blocking a turn,
     * the displayed distance is at least 2000 (score 32000) and a one-in-three roll succeeds.
     */
    public void spawnGuy()
    {
        if (thrower.showingMessage || thrower.chasing || thrower.carriedByStewie || guyActive)
            return;
        if (score / 16 < 2000)
            return;
        if (Math.abs(random.nextInt()) % 3 != 1)
            return;
        guyActive = true;
        guyDir = 1;
        guyX = -guySprite.cellWidth;
        guyY = groundLine - guySprite.cellHeight;
        guyPhase = 0;
        guyTicks = 0;
        showBubble = false;
    }

    public void updateGuy()
    {
        if (!guyActive)
            return;
        showBubble = false;
        // Moves 8 pixels per update. The guy walks in until he is one cell from the edge, then
        // wanders, turning round on a one-in-eleven roll and at either side of the screen. After
        // 121 wander updates he walks off to the left and becomes inactive.
        switch (guyPhase)
        {
        case 0:
            guyDir = 1;
            guyX += 8;
            if (guyX > guySprite.cellWidth)
                guyPhase = 1;
            break;

        case 1:
            if (Math.abs(random.nextInt()) % 11 == 5)
                if (guyDir == 1)
                    guyDir = 0;
                else
                    guyDir = 1;
            if (guyDir == 1)
                guyX += 8;
            else
                guyX -= 8;
            if (guyX + guySprite.cellWidth >= game.screenWidth)
                guyDir = 0;
            else if (guyX <= 0)
                guyDir = 1;
            guyTicks++;
            if (guyTicks > 120)
                guyPhase = 2;
            break;

        case 2:
            guyDir = 0;
            guyX -= 8;
            if (guyX < -guySprite.cellWidth)
                guyActive = false;
            break;
        }
        // The frame cycles 0 to 3 on every update, whatever the phase.
        guyFrame++;
        if (guyFrame >= 4)
            guyFrame = 0;
    }

    public void drawGuy(Graphics g)
    {
        if (!guyActive)
            return;
        guySprite.drawFrame(g, guyX, guyY, guyFrame, guyDir, 0);
    }

    public void clearFlags()
    {
        game.menuShown = false;
        game.menuLocked = false;
    }

    /**
     * Draws the bonus starburst by the current character; after 8192 it moves to game over and
     * clears the menu flags. It is frozen while paused.
     */
    public void drawBonusMessage()
    {
        Graphics g = game.screenGraphics;
        if (paused)
            return;
        int burstX = characters[currentIndex].x - scrollOffset + 4;
        int burstY = characters[currentIndex].y - 12;
        starburstLarge.drawFrame(g, burstX, burstY, 0, 0, 0);
        game.drawText(game.bonusText, (burstX + starburstLarge.cellWidth / 2) - 24, burstY - 12, 0, false);
        stateTimer += frameDelta;
        if (stateTimer > 8192)
        {
            state = 4;
            clearFlags();
            stateTimer = 0;
            repaint = true;
        }
    }

    public void drawTurnMessage()
    {
        Graphics g = game.screenGraphics;
        if (paused)
            return;
        // On alternate flashes a boxed bonus label with a "5" is shown above the centred turn
        // message.
        if (flash)
        {
            int labelFont = 5;
            int digitFont = 5;
            int textWidth = game.textWidth(game.bonusLabel + " ", labelFont) + game.textWidth("5", digitFont);
            int textX = game.screenWidth / 2 - textWidth / 2;
            g.setColor(0xf2f1fb);
            g.fillRect(textX - 1, (game.screenHeight / 2 - game.fontHeight(0) / 2 - game.fontHeight(labelFont)) - 2 - 1, textWidth + 2, game.fontHeight(labelFont) + 2);
            game.drawText(game.bonusLabel + " ", textX, (game.screenHeight / 2 - game.fontHeight(0) / 2 - game.fontHeight(labelFont)) - 2, labelFont, false);
            game.drawText("5", textX + game.textWidth(game.bonusLabel + " ", labelFont), (game.screenHeight / 2 - game.fontHeight(0) / 2 - game.fontHeight(labelFont)) - 2, digitFont, false);
        }
        game.drawText(game.turnMessage, 0, game.screenHeight / 2 - game.fontHeight(0) / 2, 0, true);
    }

    public void drawTitle()
    {
        Graphics g = game.screenGraphics;
        if (!showTitle)
        {
            return;
        } else
        {
            // The title starburst sits at world x 20, so it scrolls away with the ground.
            int burstX = 20 - scrollOffset;
            int burstY = 20;
            starburstSmall.drawFrame(g, burstX, burstY, 0, 0, 0);
            game.drawText(game.titleText, (burstX + starburstSmall.cellWidth / 2) - game.textWidth(game.titleText, 0) / 2, burstY + starburstSmall.cellHeight / 2 - game.fontHeight(0) / 2, 0, false);
            return;
        }
    }

    public void drawMissText()
    {
        Graphics g = game.screenGraphics;
        if (paused)
            return;
        starburstSmall.drawFrame(g, labelX, labelY, 0, 0, 0);
        game.drawText(game.missText, (labelX + starburstSmall.cellWidth / 2) - game.textWidth(game.missText, 0) / 2, (labelY + starburstSmall.cellHeight / 2) - game.fontHeight(0) / 2, 0, false);
    }

    /**
     * Launches the flyer from world (100, 30) with a speed set by the locked power and angle.
     * power = powerCount × 10 / 15 × 2, and each axis is divided by 200 / power. For example,
     * powerCount 15 gives power 20 and ratio 10, so angle 4 (11, 8) gives powerX 110 and powerY
     * 80; powerCount 3 gives power 4 and ratio 50, so the same angle gives 20 and 10. powerCount
     * never goes below 2, so power is at least 2 and the ratio at most 100.
     */
    public void startLevel()
    {
        catapultSprite = null;
        catapultSprite = game.resources.createSprite("/res/spritesize/" + Main.sizeDir + "/ingame_catapult_3.png", 1, 1, SpriteSheet.TRANSFORM_NONE);
        catapultFrame = 2;
        thrower.active = true;
        thrower.setX(100);
        thrower.setY(30);
        thrower.tickSpeed = 45;
        int speedX = 0;
        int speedY = 0;
        int power = (powerCount * 10) / 15 * 2;
        if (angleLevel == 1)
        {
            speedX = 20;
            speedY = 0;
        }
        if (angleLevel == 2)
        {
            speedX = 17;
            speedY = 2;
        }
        if (angleLevel == 3)
        {
            speedX = 14;
            speedY = 5;
        }
        if (angleLevel == 4)
        {
            speedX = 11;
            speedY = 8;
        }
        if (angleLevel == 5)
        {
            speedX = 8;
            speedY = 11;
        }
        if (angleLevel == 6)
        {
            speedX = 5;
            speedY = 14;
        }
        if (angleLevel == 7)
        {
            speedX = 2;
            speedY = 17;
        }
        if (angleLevel == 8)
        {
            speedX = 0;
            speedY = 20;
        }
        // Integer division truncates at each step; at powerCount 2 with angle 2 (17, 2), speedX is
        // 170 / 100 = 1 and speedY is 0.
        int stepRatio = 200 / power;
        speedX = (speedX * 10) / stepRatio;
        speedY = (speedY * 10) / stepRatio;
        thrower.powerX = speedX * 10;
        thrower.powerY = speedY * 10;
        thrower.applyPowerToVelocity();
        state = 3;
        game.playSound(0);
        showTitle = true;
    }

    /**
     * Shows the game-over lines and the boxed distance. Once 8192 has passed it records the final
     * distance and the peak height and makes update return 16, which it keeps doing on every later
     * frame.
     */
    public void drawGameOver()
    {
        Graphics g = game.screenGraphics;
        if (paused)
            return;
        int textY = game.screenHeight / 2 - (game.fontHeight(0) * 3 + 8) / 2;
        game.drawText(game.gameOverLine1, 0, textY, 0, true);
        game.drawText(game.gameOverLine2, 0, textY + game.fontHeight(0) + 2, 0, true);
        int digitFont = 6;
        int labelFont = 5;
        int boxWidth = game.textWidth(game.distanceLabel + " 000000'", labelFont);
        int boxX = game.screenWidth / 2 - boxWidth / 2;
        g.setColor(0xf2f1fb);
        g.fillRect(boxX - 1, (textY + game.fontHeight(0) * 2 + 10) - 1, boxWidth + 2, game.fontHeight(labelFont) + 2);
        game.drawText(game.distanceLabel + " ", boxX, textY + game.fontHeight(0) * 2 + 10, labelFont, false);
        game.drawText(scoreText, boxX + game.textWidth(game.distanceLabel + " ", labelFont), textY + game.fontHeight(0) * 2 + 10, digitFont, false);
        stateTimer += frameDelta;
        if (stateTimer > 8192)
        {
            game.finalScore = score / 16;
            game.finalHeight = maxHeight;
            nextState = 16;
        }
    }

    /**
     * State 12 waits 4096 of unpaused time, then goes to game over and calls the flyer's
     * difficulty boost.
     */
    public void finishCountdown()
    {
        if (!paused)
        {
            stateTimer += frameDelta;
            if (stateTimer > 4096)
            {
                state = 4;
                thrower.boostByDifficulty();
                stateTimer = 0;
            }
        }
    }

    /**
     * The taunt always appears over character 1; after 4096 it leads to that character's attack
     * placement and the idle wait.
     */
    public void drawTaunt()
    {
        Graphics g = game.screenGraphics;
        int burstX = (characters[1].x + characters[1].width / 2) - starburstSmall.cellWidth / 2 - scrollOffset;
        int burstY = characters[1].y;
        starburstSmall.drawFrame(g, burstX, burstY, 0, 0, 0);
        game.drawText(game.tauntText, (burstX + starburstSmall.cellWidth / 2) - game.textWidth(game.tauntText, 0) / 2, (burstY + starburstSmall.cellHeight / 2) - game.fontHeight(0) / 2, 0, false);
        stateTimer += frameDelta;
        if (stateTimer > 4096)
        {
            state = 6;
            placeCharacter(true);
            repaint = true;
            stateTimer = 0;
        }
    }
}

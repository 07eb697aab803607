/*
 * Checks the game rules one method at a time on a level put in flight through Phone, setting
 * fields directly and calling Player2 and GameScreen methods. It covers segment crossing, item
 * effects and their difficulty bonuses, the 600 power cap, the greased-up deaf guy, launch speeds,
 * reels, turn order, HUD padding and map wrap. Difficulty is static, so it is set back to 0 after
 * each test.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game rests on: Peter's items, power and path, the reels, the turns and the HUD
public class RulesTest
{
    static Main game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start();
    }

    @After
    public void easy()
    {
        GameScreen.difficulty = 0;
    }

    /**
     * Each call starts a new flight at angle 1, so every item acts on known powers.
     */
    static Player2 peter(int powerX, int powerY)
    {
        Player2 peter = Phone.flight(1).thrower;
        peter.powerX = powerX;
        peter.powerY = powerY;
        return peter;
    }

    @Test
    public void pathTestCrossesOnlySegmentsThatMeet()
    {
        Player2 peter = Phone.flight(1).thrower;
        // Crossing, and touching at the end point (10,10), count as meeting; separate, parallel
        // and collinear overlapping segments do not.
        assertTrue(peter.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertTrue(peter.segmentsIntersect(0, 0, 10, 10, 10, 10, 20, 0));
        assertFalse(peter.segmentsIntersect(0, 0, 2, 2, 10, 0, 0, 10));
        assertFalse(peter.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
        assertFalse(peter.segmentsIntersect(0, 0, 10, 0, 5, 0, 15, 0));
    }

    @Test
    public void eachCharactersItemOnAPlainHit()
    {
        Player2 peter = peter(100, 100);
        // Plain item 0 doubles both powers, 100 to 200.
        peter.applyItem(0, false);
        assertEquals(200, peter.powerX);
        assertEquals(200, peter.powerY);
        assertEquals(game.msgItemBoost, game.level.statusText);
        // Item 2 adds 100 to vertical power and item 5 adds 100 to horizontal power.
        peter.applyItem(2, false);
        assertEquals(200, peter.powerX);
        assertEquals(300, peter.powerY);
        assertEquals(game.msgItemLift, game.level.statusText);
        peter.applyItem(5, false);
        assertEquals(300, peter.powerX);
        assertEquals(game.msgItemPush, game.level.statusText);
        // Item 4 brakes both powers by 33% with integer division: 300 - 99 = 201.
        peter.applyItem(4, false);
        assertEquals(201, peter.powerX);
        assertEquals(201, peter.powerY);
        assertEquals(game.msgItemBrake, game.level.statusText);
        peter.applyItem(3, false);
        assertEquals(game.msgItemBoostAlt, game.level.statusText);
        // Item 6 shows the chicken message, and item 1 stops Peter.
        peter.applyItem(6, false);
        assertTrue(peter.showingMessage);
        assertEquals(game.msgIntro, peter.message);
        peter.applyItem(1, false);
        assertFalse(peter.active);
    }

    @Test
    public void specialsGiveMoreAtHigherDifficulty()
    {
        // Each column rises with difficulty, e.g. Brian's 100 becomes 250, 400 and 550, 150 more
        // per level.
        int[][] expected = {
            // difficulty: Brian's powerX, Stewie's, Lois's, Meg's, Quagmire's powerY, Chris's powerX
            { 250, 250, 400, 150, 250, 200 },
            { 400, 400, 500, 200, 400, 300 },
            { 550, 550, 600, 250, 550, 400 } };
        for (int difficulty = 0; difficulty < 3; difficulty++)
        {
            GameScreen.difficulty = difficulty;
            int[] powers = new int[6];
            Player2 peter = peter(100, 100);
            peter.applyItem(0, true);
            powers[0] = peter.powerX;
            assertTrue(peter.hasBonus);
            assertEquals(game.msgBonusStatus, game.level.statusText);
            peter = peter(100, 100);
            peter.applyItem(3, true);
            powers[1] = peter.powerX;
            peter = peter(100, 100);
            peter.applyItem(1, true);
            powers[2] = peter.powerX;
            peter = peter(100, 100);
            peter.applyItem(4, true);
            powers[3] = peter.powerX;
            assertEquals(game.msgBonusPower, game.level.statusText);
            peter = peter(100, 100);
            peter.applyItem(2, true);
            powers[4] = peter.powerY;
            assertEquals(game.msgBonusLift, game.level.statusText);
            peter = peter(100, 100);
            peter.applyItem(5, true);
            powers[5] = peter.powerX;
            // Chris's special also sets Peter chasing, with no bubble.
            assertTrue(peter.chasing);
            assertFalse(game.level.showBubble);
            assertArrayEquals("difficulty " + difficulty, expected[difficulty], powers);
        }
    }

    @Test
    public void powerIsCappedAndBrakingNeverGoesBelowZero()
    {
        Player2 peter = peter(550, 590);
        // The boost pushes both powers past 600 and they are held at 600; the add methods are held
        // there too.
        peter.boost(10);
        assertEquals(600, peter.powerX);
        assertEquals(600, peter.powerY);
        peter.addHorizontalPower(10);
        peter.addVerticalPower(10);
        assertEquals(600, peter.powerX);
        assertEquals(600, peter.powerY);
        peter = peter(1, 0);
        // Braking 1 gives 1 - 1 * 33 / 100 = 1 - 0 = 1, and 0 stays 0.
        peter.applyItem(4, false);
        assertEquals(1, peter.powerX);
        assertEquals(0, peter.powerY);
    }

    @Test
    public void crossingHalfTheTopSpeedFarEnoughMayBringTheGreasedUpDeafGuy()
    {
        // A Random whose nextInt() always returns 1.
        Random oneInThree = new Random()
        {
            public int nextInt()
            {
                return 1;
            }
        };
        Player2 peter = peter(250, 100);
        GameScreen level = game.level;
        level.random = oneInThree;
        // At 1999 metres the boost from 250 brings no guy; at 2000 metres, 32000 sixteenths, the
        // same boost does.
        level.score = 1999 * 16;
        peter.boost(10);
        assertFalse(level.guyActive);
        peter.powerX = 250;
        level.score = 2000 * 16;
        peter.boost(10);
        assertTrue(level.guyActive);
        int x = level.guyX;
        // Once active, the guy moves 8 pixels in one frame.
        Phone.frame(0);
        assertEquals(x + 8, level.guyX);
    }

    @Test
    public void launchSpeedFollowsTheAngleAndPowerTables()
    {
        // Speeds for angles 1 to 8 at full power, scaled by 10: angle 1 gives 200 horizontal and 0
        // vertical.
        int[][] speeds = { { 20, 0 }, { 17, 2 }, { 14, 5 }, { 11, 8 }, { 8, 11 }, { 5, 14 }, { 2, 17 }, { 0, 20 } };
        GameScreen level = Phone.round();
        for (int angle = 1; angle <= 8; angle++)
        {
            Phone.set(level, "powerCount", 15);
            Phone.set(level, "angleLevel", angle);
            level.startLevel();
            assertEquals(speeds[angle - 1][0] * 10, level.thrower.powerX);
            assertEquals(speeds[angle - 1][1] * 10, level.thrower.powerY);
        }
        // Power 3 of 15 gives a fifth of the speed: 200 * 3 / 15 = 40.
        Phone.set(level, "powerCount", 3);
        Phone.set(level, "angleLevel", 1);
        level.startLevel();
        assertEquals(40, level.thrower.powerX);
    }

    @Test
    public void aStoppedReelMatchesTheCharacterAndCountsTheOthers()
    {
        GameScreen level = Phone.flight(1);
        level.reels = new int[] { 2, 2, 2 };
        level.reelStopped = new boolean[] { false, false, false };
        level.stoppedCount = 0;
        // With no reel stopped nothing matches; after the first stopReel, 3 does not match and 2
        // does, with matchCount 2 for the other two reels showing 2.
        assertFalse(level.checkMatch(2));
        level.stopReel();
        assertFalse(level.checkMatch(3));
        assertTrue(level.checkMatch(2));
        assertEquals(2, level.matchCount);
    }

    @Test
    public void reelsStopInTurnAndThreeSevensGiveALifeUpToThree()
    {
        GameScreen level = Phone.flight(1);
        // unstopReel with nothing stopped leaves the count at 0.
        level.unstopReel();
        level.reels = new int[] { 7, 7, 1 };
        level.reelStopped = new boolean[] { false, false, false };
        level.stoppedCount = 0;
        level.lives = 2;
        level.unstopReel();
        assertEquals(0, level.stoppedCount);
        // The reels stop in turn; a fourth stopReel keeps the count at 3, and 7, 7, 1 gives no
        // life.
        level.stopReel();
        level.stopReel();
        level.stopReel();
        level.stopReel();
        assertEquals(3, level.stoppedCount);
        assertTrue(level.reelStopped[2]);
        assertEquals(2, level.lives);
        level.unstopReel();
        assertFalse(level.reelStopped[2]);
        // With the third reel unstopped and set to 7, stopping it makes three sevens, so lives go
        // from 2 to 3 and the count resets to 0; a second run of three sevens keeps lives at 3.
        level.reels[2] = 7;
        level.stopReel();
        assertEquals(0, level.stoppedCount);
        assertEquals(3, level.lives);
        level.stopReel();
        level.stopReel();
        level.stopReel();
        assertEquals(3, level.lives);
    }

    @Test
    public void theNextCharacterIsNeverTheSameTwiceAndTheChickenComesLate()
    {
        GameScreen level = Phone.flight(1);
        // Over 300 rolls, no index repeats the previous one and all stay within 0 to 5.
        int last = level.randomIndex();
        for (int roll = 0; roll < 300; roll++)
        {
            int index = level.randomIndex();
            assertTrue(index != last && index >= 0 && index <= 5);
            last = index;
        }
        // Past 5000 metres the chicken (6) is not chosen in the first 25 turns but is on the 26th,
        // placed 600 pixels beyond the right edge of the 176-wide screen.
        level.score = 5001 * 16;
        for (int turn = 0; turn < 25; turn++)
        {
            level.nextTurn();
            assertTrue(level.currentIndex != 6);
        }
        level.nextTurn();
        assertEquals(6, level.currentIndex);
        assertEquals(level.scrollOffset + 176 + 600, level.characters[6].x);
    }

    @Test
    public void theHudPadsHeightToThreeDigitsAndDistanceToSix()
    {
        GameScreen level = Phone.flight(1);
        int[] heights = { 0, 7, 42, 123 };
        String[] heightTexts = { "000'", "007'", "042'", "123'" };
        int[] distances = { 0, 5, 42, 123, 1234, 12345, 123456 };
        String[] distanceTexts = { "000000'", "000005'", "000042'", "000123'", "001234'", "012345'", "123456'" };
        // Heights are padded to three digits and distances to six, each with a trailing
        // apostrophe; the score is set in sixteenths.
        for (int i = 0; i < distances.length; i++)
        {
            level.heightMeters = heights[Math.min(i, heights.length - 1)];
            level.score = distances[i] * 16;
            level.updateHud();
            assertEquals(heightTexts[Math.min(i, heights.length - 1)], level.heightText);
            assertEquals(distanceTexts[i], level.scoreText);
        }
    }

    @Test
    public void theMapsWrapAroundWithPeterAndTheCharacter()
    {
        GameScreen level = Phone.flight(1);
        // The maps total 12 + 16 + 16 = 44 tiles, 704 pixels; past that Peter and the character
        // wrap back by 512 pixels, so 754 becomes 242 and 1004 becomes 492, and the camera follows
        // at 242 - 40 = 202.
        int mapsEnd = (12 + 16 + 16) * 16;
        level.characters[level.currentIndex].x = mapsEnd + 300;
        level.thrower.setX(mapsEnd + 50);
        level.updateCamera();
        assertEquals(12 * 16 + 10, level.scrollOffset);
        assertEquals(12 * 16 + 50, level.thrower.posX);
        assertEquals(12 * 16 + 300, level.characters[level.currentIndex].x);
    }
}

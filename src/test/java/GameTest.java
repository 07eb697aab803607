/*
 * Plays the game through the real canvas. Each test drives frames and key presses through Phone,
 * often with a stretched frame clock, and checks the level's state number, its fields, the
 * soft-key labels and the last sound track requested. Levels come from Phone helpers that quit to
 * the intro and step through the power and angle meters, so each test begins from a new round.
 * Static flags a test changes are reset in finally blocks or in soundOn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// What a player does, one test each, through the MIDlet as it runs in the phone
public class GameTest
{
    static Main game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start();
    }

    /**
     * The last requested track is read from SoundManager's static sound field; setting it to -1
     * first means any other value was requested during this test, and sound is switched back on in
     * case a test left it off.
     */
    @Before
    public void soundOn()
    {
        Main.soundEnabled = true;
        Phone.set(SoundManager.class, "sound", -1);
    }

    static int requestedTrack()
    {
        return ((Integer) Phone.get(SoundManager.class, "sound")).intValue();
    }

    @Test
    public void introScreenShowsItsLabelAndFiveStartsTheRound()
    {
        // Phone.intro quits to the intro, which plays track 10, then loads for 18 frames.
        GameScreen level = Phone.intro();
        assertEquals(10, requestedTrack());
        Phone.frame(0);
        // State 13 is the intro: the right soft key (-22) does not leave it, while key 53 moves to
        // state 0, keeps the same level object and changes the label to "Sound On".
        assertEquals(13, GameScreen.state);
        assertTrue(game.introMode);
        assertEquals(game.startText, game.menuLabel);
        Phone.frame(-22);
        assertEquals(13, GameScreen.state);
        Phone.frame(53);
        assertEquals(0, GameScreen.state);
        assertFalse(game.introMode);
        assertSame(level, game.level);
        assertEquals("Sound On", game.menuLabel);
    }

    @Test
    public void powerMeterSwingsBetweenThreeAndFifteenAndFiveLocksIt()
    {
        GameScreen level = Phone.round();
        // Twelve 300 ms frames take the power count to its top of 15 and the thirteenth turns it
        // back to 14; key 53 then locks it and moves to state 1.
        for (int step = 0; step < 12; step++)
            Phone.elapse(300);
        assertEquals(15, Phone.get(level, "powerCount"));
        Phone.elapse(300);
        assertEquals(14, Phone.get(level, "powerCount"));
        Phone.frame(53);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void angleMeterSwingsAndFiveLaunchesPeter()
    {
        GameScreen level = Phone.round();
        Phone.frame(53);
        // Two 300 ms steps bring the angle to 3; Peter becomes active only when the second key 53
        // moves to state 3, the flight.
        Phone.elapse(300);
        Phone.elapse(300);
        assertEquals(3, Phone.get(level, "angleLevel"));
        assertFalse(level.thrower.active);
        Phone.frame(53);
        assertEquals(3, GameScreen.state);
        assertTrue(level.thrower.active);
        assertTrue(level.thrower.powerX > 0 && level.thrower.powerY > 0);
    }

    @Test
    public void peterFliesOverTheScrollingMapAndTheHudCounts()
    {
        GameScreen level = Phone.flight(1);
        int x = level.thrower.posX;
        Phone.frames(10);
        // Ten frames carry Peter more than 100 pixels, and the camera keeps him 40 pixels from the
        // left edge.
        assertTrue(level.thrower.posX > x + 100);
        assertEquals(level.thrower.posX - 40, level.scrollOffset);
        // The score is kept in sixteenths of a metre, and its HUD text is six digits plus an
        // apostrophe, seven characters in all.
        assertTrue(level.score / 16 > 0);
        assertEquals(7, level.scoreText.length());
        assertTrue(level.scoreText.endsWith(level.score / 16 + "'"));
        assertTrue(level.heightMeters > 0);
    }

    // Peter in flight, the given character in his way at the ground, the first reel stopped on it or not
    static GameScreen meet(int character, boolean match)
    {
        GameScreen level = Phone.flight(1);
        // The first reel holds the character when a match is wanted and 7 otherwise, which these
        // tests use for a miss; all three reels are marked stopped.
        level.reels = new int[] { match ? character : 7, 7, 7 };
        level.reelStopped = new boolean[] { true, true, true };
        level.stoppedCount = 3;
        level.currentIndex = character;
        level.characters[character].resetFrame();
        // The character is put 480 pixels ahead of Peter, and up to 40 frames run until flight
        // state 3 ends at the meeting.
        level.characters[character].x = level.thrower.posX + 480;
        for (int frame = 0; frame < 40 && GameScreen.state == 3; frame++)
            Phone.frame(0);
        return level;
    }

    @Test
    public void hitsGiveTheCharactersItemAndLoisEndsTheRound()
    {
        // A plain hit on character 4 goes to state 6; 5400 ms later comes state 7, and two more
        // steps show the brake bubble.
        GameScreen level = meet(4, false);
        assertEquals(6, GameScreen.state);
        int power = level.thrower.powerX;
        Phone.elapse(5400);
        assertEquals(7, GameScreen.state);
        Phone.elapse(300);
        Phone.elapse(300);
        assertTrue(level.showBubble);
        assertEquals(game.msgItemBrake, level.statusText);
        // The brake takes 33% of horizontal power with integer division, e.g. 600 - 600 * 33 / 100
        // = 402.
        assertEquals(power - power * 33 / 100, level.thrower.powerX);
        assertEquals(4, requestedTrack());
        Phone.elapse(1300);
        assertEquals(3, GameScreen.state);

        // Meeting character 1 without a match goes to state 9, and 8200 ms later to state 4, where
        // the round ends.
        meet(1, false);
        assertEquals(9, GameScreen.state);
        Phone.elapse(8200);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void eachSpecialPlaysToItsEndWithItsBonusAndItsSound()
    {
        // Status texts indexed by character; character 5 leaves none.
        String[] texts = { game.msgBonusStatus, game.msgItemBoost, game.msgBonusLift, game.msgItemBoostAlt, game.msgBonusPower, null };
        for (int character = 0; character < 6; character++)
        {
            // A match goes to state 5 with a flash that is gone after 100 ms.
            GameScreen level = meet(character, true);
            assertEquals(5, GameScreen.state);
            assertTrue(level.flash);
            Phone.elapse(100);
            assertFalse(level.flash);
            Phone.frame(53);
            assertEquals(5, requestedTrack());
            // Character 1 passes through state 11 for 4200 ms before reaching state 6.
            if (character == 1)
            {
                assertEquals(11, GameScreen.state);
                Phone.elapse(4200);
            }
            assertEquals(6, GameScreen.state);
            Phone.elapse(5400);
            boolean effect = false, dazed = false, overlay = false;
            int score = level.score;
            // Frames of 300 ms run while the private launched flag is set, at most 200, recording
            // whether each effect showed at any point.
            for (int step = 0; step < 200 && ((Boolean) Phone.get(level, "launched")).booleanValue(); step++)
            {
                Phone.elapse(300);
                effect |= level.chocVisible;
                dazed |= level.thrower.reversed;
                // Compared by identity, so the status field must hold the hitOverlay string object
                // itself.
                overlay |= level.showBubble && level.statusText == game.hitOverlay;
            }
            assertFalse(((Boolean) Phone.get(level, "launched")).booleanValue());
            assertEquals(texts[character], level.statusText);
            assertEquals(0, level.stoppedCount);
            // Each special ends with track 11 + character, e.g. 14 for character 3; character 5
            // instead ends with 16.
            assertEquals(character == 5 ? 16 : 11 + character, requestedTrack());
            if (character == 0)
                assertTrue(effect && dazed && level.thrower.hasBonus);
            if (character == 2)
                assertTrue(overlay);
            // The distance travelled during the special is added on top of the score held before
            // it.
            if (character == 3)
                assertTrue(level.travelled > 0 && level.score >= score + level.travelled);
            if (character == 4)
                assertTrue(level.wavesVisible);
            if (character == 5)
            {
                assertTrue(level.monkeyVisible && level.thrower.chasing);
                // The chase gets up to 100 steps of 300 ms to finish.
                for (int step = 0; step < 100 && level.thrower.chasing; step++)
                    Phone.elapse(300);
                assertFalse(level.thrower.chasing);
            }
        }
    }

    @Test
    public void hittingTheGiantChickenPlaysTheEndingThenTheLevelGoesOn()
    {
        // The giant chicken, character 6, is met without a match: after the hit Peter shows a
        // message, flight resumes, and 6000 ms later the left ending text is up.
        GameScreen level = meet(6, false);
        assertEquals(6, GameScreen.state);
        Phone.elapse(5400);
        Phone.elapse(300);
        Phone.elapse(300);
        assertTrue(level.thrower.showingMessage);
        Phone.elapse(1300);
        assertEquals(3, GameScreen.state);
        Phone.elapse(6000);
        assertEquals(game.msgEndingLeft, level.thrower.message);
        // Up to ten 6000 ms steps let the ending messages run out; afterwards the current
        // character is no longer the chicken.
        for (int step = 0; step < 10 && level.thrower.showingMessage; step++)
            Phone.elapse(6000);
        assertFalse(level.thrower.showingMessage);
        assertTrue(level.currentIndex != 6);
    }

    @Test
    public void handOfGodLiftsPeterWithALifeAndThrowsHimOn()
    {
        GameScreen level = Phone.flight(1);
        // At angle 1 Peter is between 6 and 20 metres up, where key 53 brings state 8, a fourth
        // life and track 3.
        assertTrue(level.heightMeters >= 6 && level.heightMeters <= 20);
        Phone.frame(53);
        assertEquals(8, GameScreen.state);
        assertEquals(4, level.lives);
        assertEquals(3, requestedTrack());
        Phone.elapse(800);
        Phone.elapse(300);
        assertTrue(level.showLightning && level.showBubble);
        // After the lightning and bubble, 1300 ms returns to flight with the bubble hidden, and
        // the next frame moves Peter right again.
        Phone.elapse(1300);
        assertEquals(3, GameScreen.state);
        assertFalse(level.showBubble);
        int x = level.thrower.posX;
        Phone.frame(0);
        assertTrue(level.thrower.posX > x);
    }

    @Test
    public void aboveTwentyMetresTheViewCentresOnPeterAndFiveDives()
    {
        GameScreen level = Phone.flight(8);
        // Angle 8 climbs; frames run until the height passes 20 metres, at most 200 of them.
        for (int frame = 0; frame < 200 && level.heightMeters <= 20; frame++)
            Phone.frame(0);
        Phone.frame(0);
        // Above 20 metres Peter's 24-pixel sprite sits centred on the 176-pixel screen at (176 -
        // 24) / 2 = 76.
        assertEquals((176 - 24) / 2, level.thrower.currentSprite.sprite.getX());
        // Key 53 there starts a dive: the jump sprite is shown, and posY grows between frames.
        Phone.frame(53);
        assertTrue(level.thrower.diving);
        assertSame(level.thrower.jumpSprite, level.thrower.currentSprite);
        int y = level.thrower.posY;
        Phone.frame(0);
        assertTrue(level.thrower.posY > y);
    }

    @Test
    public void landingLeadsToGameOverThenANewRoundAtThePowerMeter()
    {
        GameScreen level = Phone.flight(8);
        // Up to 2000 flight frames, until landing puts the level in state 12.
        for (int frame = 0; frame < 2000 && GameScreen.state == 3; frame++)
            Phone.frame(0);
        assertEquals(12, GameScreen.state);
        assertTrue(level.thrower.centered);
        assertEquals(game.msgLanded, level.thrower.message);
        // After 4200 ms comes the game-over state 4, and after 8200 ms more a new level is built
        // without the intro, keeping the landed level's maximum height as the final height.
        Phone.elapse(4200);
        assertEquals(4, GameScreen.state);
        Phone.elapse(8200);
        assertNotSame(level, game.level);
        assertEquals(level.maxHeight, game.finalHeight);
        // 18 loading frames bring the new level to the power meter, state 0.
        Phone.frames(18);
        assertEquals(0, GameScreen.state);
        assertFalse(game.introMode);
    }

    @Test
    public void rightSoftKeyPausesAndTheOptionsQuitToTheIntro()
    {
        GameScreen level = Phone.flight(1);
        // The right soft key pauses, Peter does not move while paused, and key 53 resumes.
        Phone.frame(-22);
        assertTrue(level.paused);
        assertEquals(game.pauseText, game.menuLabel);
        int x = level.thrower.posX;
        Phone.frame(0);
        assertEquals(x, level.thrower.posX);
        Phone.frame(53);
        assertFalse(level.paused);
        Phone.frame(-22);
        // Pausing and then pressing -21 shows the options label and target; -22 goes back to the
        // pause label.
        Phone.frame(-21);
        assertEquals(game.optionsText, game.menuLabel);
        assertSame(game.optionsMenu, game.menuTarget);
        Phone.frame(-22);
        assertEquals(game.pauseText, game.menuLabel);
        assertTrue(level.paused);
        Phone.frame(-21);
        // From the options, -21 then -20 quits: a new level in intro mode, which reaches state 13
        // after 18 loading frames and one more.
        Phone.frame(-20);
        assertNotSame(level, game.level);
        assertTrue(game.introMode);
        Phone.frames(19);
        assertEquals(13, GameScreen.state);
    }

    @Test
    public void leftSoftKeyTurnsTheSoundOffAndOn()
    {
        GameScreen level = Phone.flight(1);
        Phone.set(SoundManager.class, "sound", -1);
        // The left soft key turns sound off, so the hand of God (state 8) leaves the sound field
        // at -1; pressing it again turns sound on and restores the sound menu.
        Phone.frame(-21);
        assertFalse(Main.soundEnabled);
        assertEquals("Sound Off", game.menuLabel);
        Phone.frame(53);
        assertEquals(8, GameScreen.state);
        assertEquals(-1, requestedTrack());
        Phone.frame(-21);
        assertTrue(Main.soundEnabled);
        assertEquals("Sound On", game.menuLabel);
        assertSame(game.soundMenu, game.menuTarget);
    }

    @Test
    public void hidingTheCanvasPausesTheLevelAndShowingItResumes() throws Exception
    {
        GameScreen level = Phone.flight(1);
        // The canvas's own thread runs for hideNotify and showNotify, each waited on for up to 20
        // seconds; hiding also leaves no current track.
        game.gameScreen.start();
        try
        {
            game.gameScreen.hideNotify();
            Phone.waitFor(() -> level.paused);
            assertEquals(-1, Phone.get(SoundManager.class, "currentTrack"));
            game.gameScreen.showNotify();
            Phone.waitFor(() -> !level.paused);
        }
        finally
        {
            // The thread is stopped again and given 300 ms, so later tests step frames by hand
            // alone.
            game.gameScreen.stop();
            Thread.sleep(300);
        }
    }

    @Test
    public void keysTwoAndEightLowerAndRaiseTheDifficulty()
    {
        Phone.flight(1);
        // Key 56 twice raises the difficulty from 0 to 2; key 50 three times lowers it to 0 and no
        // further.
        Phone.frame(56);
        Phone.frame(56);
        assertEquals(2, GameScreen.difficulty);
        Phone.frame(50);
        Phone.frame(50);
        Phone.frame(50);
        assertEquals(0, GameScreen.difficulty);
    }

    @Test
    public void debugKeysKeepLivesAddDistanceAndLandTheNextBounce()
    {
        GameScreen level = Phone.flight(1);
        int score = level.score;
        // Without debug keys, key 57 adds less than 1000 metres (16000 sixteenths); with them it
        // adds at least that much.
        Phone.frame(57);
        assertTrue(level.score < score + 16000);
        Main.debugKeys = true;
        try
        {
            score = level.score;
            Phone.frame(57);
            assertTrue(level.score >= score + 16000);
            // With debug keys, key 54 brings lives from 1 to 3 by the next frame, and key 51 makes
            // the flight land within 100 frames.
            level.lives = 1;
            Phone.frame(54);
            Phone.frame(0);
            assertEquals(3, level.lives);
            Phone.frame(51);
            for (int frame = 0; frame < 100 && GameScreen.state == 3; frame++)
                Phone.frame(0);
            assertEquals(12, GameScreen.state);
        }
        finally
        {
            // Static flags outlive the test, so both are cleared even when it fails.
            Main.debugKeys = false;
            GameScreen.cheatEnabled = false;
        }
    }

    @Test
    public void textIsDrawnWithTheBitmapFonts()
    {
        // Pixels are read from the canvas's private back buffer, the image screenGraphics draws
        // on.
        Image screen = (Image) Phone.get(game.gameScreen, "backBuffer");
        int[] pixel = new int[1];
        game.screenGraphics.setColor(0xffffff);
        game.screenGraphics.fillRect(0, 0, 176, 204);
        // Font 0 draws "H" in 0x202060: column 12 is dark, column 16 stays white, and the pair is
        // 14 pixels wide.
        game.drawText("HH", 10, 50, 0, false);
        screen.getRGB(pixel, 0, 1, 12, 50, 1, 1);
        assertEquals(0x202060, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 16, 50, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        assertEquals(14, game.textWidth("HH", 0));
        // Centred, "HH" starts at (176 - 14) / 2 = 81, so column 80 stays white.
        game.drawText("HH", 0, 100, 0, true);
        screen.getRGB(pixel, 0, 1, 81, 100, 1, 1);
        assertEquals(0x202060, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 80, 100, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        game.screenGraphics.fillRect(0, 0, 176, 204);
        BitmapFont font = ((BitmapFont[]) Phone.get(game, "fonts"))[0];
        // drawWrapped splits at '|' and centres the first line the same way at y 100.
        font.drawWrapped(game.screenGraphics, "HH|HH", 0, 100, 176, 50, 0, 1, 2, true);
        screen.getRGB(pixel, 0, 1, 81, 100, 1, 1);
        assertEquals(0x202060, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 80, 100, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }
}

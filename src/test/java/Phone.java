import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the real MIDlet once per test JVM in MicroEmulator's headless phone (the Motorola profile of stubs/),
// then steps the canvas's own frame by hand so that each test sees every frame and key.
public class Phone
{
    static Main game;
    static Graphics screen;

    static synchronized Main start() throws Exception
    {
        if (game == null)
        {
            // With the system class loader, the MIDlet's classes are the test's own, so
            // Main.controller and the other statics are shared with the tests.
            Headless.main(new String[] { "--usesystemclassloader", "--device", "motorola/device.xml", "Main" });
            // The comparison is by reference: startApp assigns startText itself to menuLabel.
            waitFor(() -> Main.controller != null && Main.controller.menuLabel == Main.controller.startText);
            game = Main.controller;
            // The canvas thread is stopped, and the sleep lets its last frame finish. From here
            // on, only the tests run frames.
            game.gameScreen.stop();
            Thread.sleep(300);
            // Frames are given an off-screen Graphics the size of the 176 x 204 screen.
            screen = Image.createImage(176, 204).getGraphics();
        }
        return game;
    }

    interface Check { boolean ok(); }

    static void waitFor(Check check) throws InterruptedException
    {
        // Waits up to 20 s, polling every 10 ms, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there in time");
            Thread.sleep(10);
        }
    }

    // one frame of the canvas, with a key pressed before it (0: none)
    static void frame(int key)
    {
        if (key != 0)
            game.gameScreen.keyPressed(key);
        game.gameScreen.mainControler(screen);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
            frame(0);
    }

    // a frame that took the given milliseconds on the frame clock
    static void elapse(int millis)
    {
        GameScreen2.lastTimeMillis -= millis;
        frame(0);
    }

    static GameScreen level()
    {
        return game.level;
    }

    // back to the intro screen the way the pause menu quits, then the assets load
    static GameScreen intro()
    {
        // Setting the paused flags, then pressing 5, quits as the pause menu does. The 18 frames
        // then load the intro's assets.
        level().paused = true;
        Main.pauseRequested = true;
        frame(53);
        frames(18);
        return level();
    }

    // a new round at the power meter
    static GameScreen round()
    {
        intro();
        frame(53);
        return level();
    }

    // a round with Peter in the air, launched from full power at the given angle (1..8)
    static GameScreen flight(int angle)
    {
        round();
        set(level(), "powerCount", 15);
        frame(53);
        set(level(), "angleLevel", angle);
        frame(53);
        // One more frame lets the launch move the thrower before the test takes over.
        frame(0);
        return level();
    }

    // a field of an object, or a static one of a class, opened for the test
    static Field field(Object target, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones. A
        // Class target reads a static field.
        Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name)
    {
        try
        {
            return field(target, name).get(target);
        }
        catch (Exception e)
        {
            // The checked reflection exceptions are wrapped so that tests need not declare them.
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            // Integer values are unboxed by Field.set when the field is an int.
            field(target, name).set(target, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all the tests, as the phone does (MicroEmulator without a window,
 * sharing the game's classes and statics), and presses its keys.
 */
class Phone
{
    static synchronized void start() throws Exception
    {
        if (Samurai.instance == null)
        {
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "Samurai"});
        }
        waitFor(() -> GameCanvas.instance != null && !GameCanvas.splashRunning && GameCanvas.instance.menuItems != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A key on the menu canvas, once a menu scroll has ended (keys are dropped during one). */
    static void press(int key) throws InterruptedException
    {
        waitFor(() -> !GameCanvas.instance.menuScrolling);
        GameCanvas.instance.keyPressed(key);
    }
}

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

    /** A new start of the MIDlet by the same phone, its record stores kept: as in a new process,
     * there is no canvas yet. */
    static void restart() throws Exception
    {
        if (GameCanvas.instance != null)
        {
            GameCanvas.instance.running = false;
        }
        GameCanvas.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        start();
    }

    /** The main menu, with the story not begun, as a test expects to find it. */
    static GameCanvas mainMenu() throws Exception
    {
        if (FightScreen.instance != null)
        {
            quit(FightScreen.instance);
        }
        GameState.unlocked = false;
        GameState.endlessMode = false;
        GameCanvas canvas = GameCanvas.instance;
        serially(() -> {
            canvas.paused = false;
            canvas.selectedIndex = 1;
            canvas.menuNeedsSetup = true;
            canvas.screenState = 0;
        });
        waitFor(() -> !canvas.menuNeedsSetup);
        return canvas;
    }

    /** A fight begun by the game's own startBattle from the menu canvas, once the player can act. */
    static FightScreen fight(int player, int opponent) throws Exception
    {
        GameState.playerIndex = (byte) player;
        GameState.opponentIndex = (byte) opponent;
        GameState.getInstance().startBattle();
        FightScreen fight = FightScreen.instance;
        waitFor(() -> fight.inputEnabled);
        return fight;
    }

    /** The same fight with its loop idle, for a test that ticks the fighters itself. */
    static FightScreen heldFight(int player, int opponent) throws Exception
    {
        FightScreen fight = fight(player, opponent);
        fight.paused = true;
        Thread.sleep(300);
        return fight;
    }

    /** Skips the versus intro with 5 twice and waits for the fight it starts, the player able to act
     * and the CPU held still. */
    static FightScreen introToFight() throws Exception
    {
        waitFor(() -> GameCanvas.instance.fighter != null);
        press(53);
        press(53);
        waitFor(() -> FightScreen.instance != null && FightScreen.instance.inputEnabled);
        FightScreen fight = FightScreen.instance;
        Fighter cpu = fight.fighters[1];
        cpu.cpuControlled = false;
        waitFor(() -> cpu.activeHand == 0 && (cpu.state == 0 || cpu.state == 3));
        return fight;
    }

    /** Ends a round by the clock with the player ahead, as the fight loop does. */
    static void winByTheClock(FightScreen fight) throws Exception
    {
        fight.fighters[1].health = 30;
        fight.clockSeconds = 1;
        waitFor(() -> FightScreen.instance == null || fight.state == FightScreen.STATE_BEGIN);
    }

    /** The end of a fight's score tally, as the fight loop reaches it once its wait is over. */
    static void endTally(FightScreen fight)
    {
        fight.state = FightScreen.STATE_BONUS;
        fight.phase = 5;
        fight.phaseTime -= 3000;
        fight.updateState();
    }

    /** Leaves a fight as the player does: # pauses, the right soft key quits. */
    static void quit(FightScreen fight) throws Exception
    {
        fight.paused = false;
        fight.inputEnabled = true;
        fight.keyPressed(35);
        fight.keyPressed(-7);
        waitFor(() -> GameCanvas.instance != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs an action in turn with the display's paints and key events, as a phone runs a key. */
    static void serially(Runnable action) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Samurai.display.callSerially(() -> {
            try
            {
                action.run();
            } finally
            {
                done.countDown();
            }
        });
        assertTrue("timed out", done.await(60, TimeUnit.SECONDS));
    }

    /** A key on the menu canvas, once a menu scroll has ended (keys are dropped during one). */
    static void press(int key) throws InterruptedException
    {
        waitFor(() -> !GameCanvas.instance.menuScrolling);
        GameCanvas canvas = GameCanvas.instance;
        serially(() -> canvas.keyPressed(key));
    }

    /** Moves down the menu on screen to the label with the 8 key, then picks it with 5. */
    static void choose(String label) throws InterruptedException
    {
        GameCanvas canvas = GameCanvas.instance;
        waitFor(() -> !canvas.menuNeedsSetup && Arrays.asList(canvas.menuItems).contains(label));
        while (!canvas.menuItems[canvas.selectedIndex].equals(label))
        {
            press(56);
        }
        press(53);
    }
}

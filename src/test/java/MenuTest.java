/*
 * Walks the menus of GameCanvas through Phone, choosing items by label or pressing key codes, and
 * checks screen states, scroll positions, the sound setting and the saved record. The screen
 * numbers seen here are 0 for the main menu, 2 for the temple, 5 for options, 6 and 7 for about
 * and credits, 11 and 10 for the new-game question and its result, 13 for the exit question, 15
 * and 16 for the score tables and 17 for instructions. saved() reads the record store back, and
 * Phone.restart checks what the game reads when it starts. Tests that change GameState statics or
 * canvas fields put them back, since later tests share them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest
{
    /**
     * Set before each test to the canvas that Phone.mainMenu returns.
     */
    GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Before
    public void mainMenu() throws Exception
    {
        canvas = Phone.mainMenu();
    }

    /** The saved record as saveProgress lays it out, up to the stage. */
    static DataInputStream saved() throws Exception
    {
        // Opening with false does not create the store, so this throws when saveProgress has not
        // written one yet.
        RecordStore store = RecordStore.openRecordStore(GameState.saveStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void startShowsTheMainMenuWithPetalsAndMusic() throws Exception
    {
        // While the game is locked the menu has seven items. The first petal's y changing shows
        // the menu animation is running, and the menu sound is current.
        assertArrayEquals(new String[]{"STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT"}, canvas.menuItems);
        assertNotNull(canvas.smallPetalImage);
        int petalY = canvas.petalY[0];
        Phone.waitFor(() -> canvas.petalY[0] != petalY);
        assertSame(GameCanvas.menuSound, GameState.currentSound);

        GameState.unlocked = true;
        // menuNeedsSetup is set through Phone.serially, and the wait ends once the canvas has
        // rebuilt the menu, which now starts with NEW GAME and CONTINUE STORY.
        Phone.serially(() -> canvas.menuNeedsSetup = true);
        Phone.waitFor(() -> !canvas.menuNeedsSetup);
        assertArrayEquals(new String[]{"NEW GAME", "CONTINUE STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT"}, canvas.menuItems);
    }

    @Test
    public void highScoresShowBothTablesAndReturn() throws Exception
    {
        Phone.choose("HIGH SCORE");
        Phone.choose("STORY MODE");
        assertEquals(15, canvas.screenState);
        // Key 5 (code 53) leaves a score table for the main menu.
        Phone.press(53);
        assertEquals(0, canvas.screenState);
        Phone.choose("HIGH SCORE");
        Phone.choose("SURVIVAL MODE");
        assertEquals(16, canvas.screenState);
        // The survival table must be sorted highest first.
        for (int i = 1; i < 5; i++)
        {
            assertTrue(GameState.endlessHighScores[i - 1] >= GameState.endlessHighScores[i]);
        }
        Phone.press(53);
        Phone.choose("HIGH SCORE");
        Phone.choose("BACK");
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void optionsShowTextTurnTheSoundAndSave() throws Exception
    {
        Phone.choose("OPTIONS");
        Phone.choose("ABOUT");
        assertEquals(6, canvas.screenState);
        Phone.waitFor(() -> canvas.maxScroll > 0);
        // Twenty presses of 8 run past the end, so scrollPos must stop at maxScroll; one press of
        // 2 then moves it up one line.
        for (int i = 0; i < 20; i++)
        {
            Phone.press(56);
        }
        assertEquals(canvas.maxScroll, canvas.scrollPos);
        Phone.press(50);
        assertEquals(canvas.maxScroll - 1, canvas.scrollPos);
        Phone.press(53);
        assertEquals(5, canvas.screenState);
        Phone.choose("CREDITS");
        assertEquals(7, canvas.screenState);
        Phone.press(53);

        // The item names the sound's current setting, so choosing SOUND ON turns the sound off,
        // and SOUND OFF turns it back on with the menu music current again.
        Phone.choose("SOUND ON");
        assertFalse(GameState.soundEnabled);
        Phone.choose("SOUND OFF");
        assertTrue(GameState.soundEnabled);
        assertSame(GameCanvas.menuSound, GameState.currentSound);
        Phone.choose("SOUND ON");
        Phone.choose("BACK");
        assertEquals(0, canvas.screenState);
        // Leaving options saves the record: the int is skipped, and the boolean after it holds the
        // sound setting, false here. soundEnabled is reset for later tests.
        DataInputStream record = saved();
        record.readInt();
        assertFalse(record.readBoolean());
        GameState.soundEnabled = true;
    }

    @Test
    public void instructionsScrollAndReturn() throws Exception
    {
        Phone.choose("INSTRUCTIONS");
        assertEquals(17, canvas.screenState);
        Phone.waitFor(() -> canvas.maxScroll > 0);
        // 8, 8, then 2 leaves the text one line down.
        Phone.press(56);
        Phone.press(56);
        Phone.press(50);
        assertEquals(1, canvas.scrollPos);
        Phone.press(53);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void templeShowsEachFighterDoingItsHints() throws Exception
    {
        // A short text delay moves the temple through its lines quickly; it is set back to 5000
        // even if an assert fails.
        canvas.textDelay = 200;
        try
        {
            Phone.choose("THE TEMPLE");
            assertEquals(2, canvas.screenState);
            Phone.waitFor(() -> canvas.fighter != null && canvas.fighter.hints[0].equals(canvas.currentLine));
            Fighter haohmaru = canvas.fighter;
            assertEquals("Haohmaru", haohmaru.name);
            int x = haohmaru.getX();
            Phone.waitFor(() -> haohmaru.state == 1 && haohmaru.getX() > x);
            Phone.waitFor(() -> canvas.lineIndex == 1);
            int right = haohmaru.getX();
            Phone.waitFor(() -> haohmaru.state == 1 && haohmaru.getX() < right);

            // Jumping lineIndex to 10 makes the fighter perform special move 1, and jumping to 12
            // moves on to the next fighter.
            canvas.lineIndex = 10;
            Phone.waitFor(() -> haohmaru.activeHand == 1);
            canvas.lineIndex = 12;
            Phone.waitFor(() -> canvas.fighter != haohmaru && canvas.fighter != null);
            assertEquals("Nakoruru", canvas.fighter.name);
            Phone.press(53);
            assertEquals(0, canvas.screenState);
            assertNull(canvas.fighter);
        } finally
        {
            canvas.textDelay = 5000;
        }
    }

    @Test
    public void newGameAsksThenErasesTheStory() throws Exception
    {
        // An unlocked story at stage 5 with two used slots: NO on the question (screen 11) keeps
        // both, while YES goes to screen 10 and clears them.
        GameState.unlocked = true;
        GameState.stage = 5;
        GameState.usedSlots = new byte[]{1, 2, -1};
        Phone.serially(() -> canvas.menuNeedsSetup = true);
        Phone.choose("NEW GAME");
        assertEquals(11, canvas.screenState);
        Phone.choose("NO");
        assertEquals(0, canvas.screenState);
        assertEquals(5, GameState.stage);
        assertArrayEquals(new byte[]{1, 2, -1}, GameState.usedSlots);

        Phone.choose("NEW GAME");
        Phone.choose("YES");
        assertEquals(10, canvas.screenState);
        assertEquals(0, GameState.stage);
        assertArrayEquals(new byte[]{-1, -1, -1}, GameState.usedSlots);
        DataInputStream record = saved();
        // Once six bytes are skipped, the next byte holds the stage, which must now be 0.
        record.skip(6);
        assertEquals(0, record.readByte());
        // Waits for screen 10's text to be laid out before forcing the main menu, and turns
        // extraUnlocked off for the next test.
        Phone.waitFor(() -> canvas.textHeight > 1);
        canvas.screenState = 0;
        GameState.extraUnlocked = false;
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        MIDlet midlet = Samurai.instance;
        Phone.choose("EXIT");
        assertEquals(13, canvas.screenState);
        Phone.choose("NO");
        assertEquals(0, canvas.screenState);
        Phone.choose("EXIT");
        Phone.choose("YES");
        // YES stops the canvas loop and shows the splash, and MicroEmulator then ends the MIDlet
        // and returns to its launcher; Phone.restart must bring up a new Samurai instance.
        assertTrue(GameCanvas.splashRunning);
        assertFalse(canvas.running);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
        Phone.restart();
        assertNotSame(midlet, Samurai.instance);
    }

    @Test
    public void savedProgressIsReadAtTheNextStart() throws Exception
    {
        // Each saved field gets a distinct value, is saved, is overwritten in memory, and must
        // come back from the record on restart.
        GameState.soundEnabled = false;
        GameState.stage = 6;
        GameState.usedSlots = new byte[]{2, 0, -1};
        GameState.highScores = new int[]{900, 800, 700, 600, 500};
        GameState.highScoreNames[0] = "ZED";
        GameState.endlessHighScores[4] = 150;
        GameState.saveProgress();
        GameState.soundEnabled = true;
        GameState.stage = 0;
        GameState.usedSlots = new byte[]{-1, -1, -1};
        GameState.highScores = new int[]{200, 189, 176, 154, 123};
        GameState.highScoreNames[0] = "AKS";
        GameState.endlessHighScores[4] = 123;
        Phone.restart();
        assertFalse(GameState.soundEnabled);
        assertEquals(6, GameState.stage);
        assertArrayEquals(new byte[]{2, 0, -1}, GameState.usedSlots);
        assertArrayEquals(new int[]{900, 800, 700, 600, 500}, GameState.highScores);
        assertEquals("ZED", GameState.highScoreNames[0]);
        assertEquals(150, GameState.endlessHighScores[4]);

        // With the store deleted, a restart falls back to sound on and stage 0 but leaves the high
        // scores in memory as they were; the default scores are put back afterwards.
        RecordStore.deleteRecordStore(GameState.saveStoreName);
        GameState.soundEnabled = true;
        GameState.stage = 0;
        Phone.restart();
        assertTrue(GameState.soundEnabled);
        assertEquals(0, GameState.stage);
        assertArrayEquals(new int[]{900, 800, 700, 600, 500}, GameState.highScores);
        GameState.highScores = new int[]{200, 189, 176, 154, 123};
    }

    @Test
    public void hostPauseKeepsTheCanvasPausedUntilTheLeftSoftKey() throws Exception
    {
        // A pause from the host pauses the canvas, and startApp leaves it paused; key 5 leaves the
        // options screen in place, and after 2 s the -6 key unpauses it.
        MIDletAccess host = MIDletBridge.getMIDletAccess(Samurai.instance);
        Phone.choose("OPTIONS");
        host.pauseApp();
        assertTrue(canvas.paused);
        host.startApp();
        assertTrue(canvas.paused);
        Phone.press(53);
        assertEquals(5, canvas.screenState);
        Thread.sleep(2000);
        Phone.press(-6);
        assertFalse(canvas.paused);
        assertEquals(5, canvas.screenState);
        // A press of 8 is allowed to finish scrolling, so the next test starts with a still menu.
        Phone.press(56);
        Phone.waitFor(() -> !canvas.menuScrolling);
    }
}

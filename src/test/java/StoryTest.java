/*
 * Drives the running MIDlet through story mode, the end of the story, survival mode and high-score
 * name entry. Keys are pressed through Phone, and the canvas and GameState statics are read back.
 * Screen states seen here are 1 for fighter choice, 8 for the versus intro, 9 for results, 10 for
 * story text, 12 for name entry and 15 after it. Before each test, the setup brings back the main
 * menu and a fresh story. Each test puts back the statics and screen state it changed, since the
 * canvas and GameState outlive it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest
{
    /**
     * The menu canvas returned by Phone.mainMenu, fetched again before each test.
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
        // mainMenu leaves any open fight and clears unlocked and endlessMode; the lines after it
        // reset the rest of the story state.
        canvas = Phone.mainMenu();
        GameState.stage = 0;
        GameState.score = 0;
        GameState.energy = 100;
        GameState.skillLevel = 1;
        GameState.extraUnlocked = false;
        GameState.gameCompleted = false;
        GameState.usedSlots = new byte[]{-1, -1, -1};
    }

    @Test
    public void storyTellsItsTextsFightsThenMovesOnAfterAWin() throws Exception
    {
        Phone.choose("STORY");
        assertEquals(10, canvas.screenState);
        assertTrue(GameState.unlocked);
        // The story texts must appear in this order, and extraUnlocked is set while they play.
        Phone.waitFor(() -> canvas.currentLine != null && canvas.currentLine.startsWith("A new evil"));
        Phone.waitFor(() -> GameState.extraUnlocked);
        Phone.waitFor(() -> canvas.currentLine != null && canvas.currentLine.startsWith("I feel"));
        // At the versus intro the player is Haohmaru, index 0, and the opponent is any other
        // character.
        Phone.waitFor(() -> canvas.screenState == 8);
        assertEquals(0, GameState.playerIndex);
        byte opponent = GameState.opponentIndex;
        assertNotEquals(0, opponent);

        FightScreen fight = Phone.introToFight();
        assertEquals("Haohmaru", fight.fighters[0].name);
        assertEquals(GameState.characterNames[opponent], fight.fighters[1].name);
        // One round is already won, so winning this round by the clock wins the match.
        fight.fighters[0].roundsWon = 1;
        Phone.winByTheClock(fight);
        Phone.waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.screenState == 9);
        GameCanvas results = GameCanvas.instance;
        assertEquals(1, GameState.stage);
        assertTrue(GameState.lastBonus > 0);
        // The score started at 0, so after one win it equals that win's bonus.
        assertEquals(GameState.lastBonus, GameState.score);
        assertEquals(opponent, GameState.usedSlots[0]);
        DataInputStream record = MenuTest.saved();
        // The stage byte sits after the first 6 bytes of the saved record.
        record.skip(6);
        assertEquals(1, record.readByte());

        Phone.waitFor(() -> results.fighter != null);
        // The first 5 shows the score. The second moves to the next versus intro, against an
        // opponent other than the one just beaten.
        Phone.press(53);
        assertEquals(1, results.showScore);
        Phone.press(53);
        assertEquals(8, results.screenState);
        assertEquals(0, GameState.playerIndex);
        assertNotEquals(0, GameState.opponentIndex);
        assertNotEquals(opponent, GameState.opponentIndex);
        // The results canvas outlives the test, so its screen is set back to the menu.
        results.screenState = 0;
    }

    /** The end of a fight's tally with two rounds won, as the fight loop reaches it. */
    static void winTheMatch(int player, int opponent) throws Exception
    {
        // A held fight keeps its loop idle, so the tally end runs once from endTally and nowhere
        // else.
        FightScreen fight = Phone.heldFight(player, opponent);
        fight.fighters[0].roundsWon = 2;
        Phone.endTally(fight);
    }

    @Test
    public void storyRaisesTheSkillAndEndsAtStage28() throws Exception
    {
        GameState.unlocked = true;
        GameState.stage = 8;
        // A match won at stage 8 moves the story to 9 and raises skillLevel from 1 to 2.
        winTheMatch(2, 0);
        assertEquals(9, GameState.stage);
        assertEquals(2, GameState.skillLevel);

        // Stage 27 is the last fight: winning reaches 28, completes the game, and the score of
        // 5000 gives a new high score.
        GameState.stage = 27;
        GameState.score = 5000;
        winTheMatch(3, 1);
        assertEquals(28, GameState.stage);
        assertTrue(GameState.gameCompleted);
        assertTrue(GameState.newHighScore);
        GameCanvas results = GameCanvas.instance;
        Phone.waitFor(() -> results.fighter != null);
        // After the final win, the two presses of 5 lead to the ending text instead of another
        // fight. Then comes screen 12, with the stage back at 0 and unlocked cleared.
        Phone.press(53);
        Phone.press(53);
        assertEquals(10, results.screenState);
        Phone.waitFor(() -> results.currentLine != null && results.currentLine.startsWith("The power of good"));
        Phone.waitFor(() -> results.screenState == 12);
        assertEquals(0, GameState.stage);
        assertFalse(GameState.unlocked);
        results.screenState = 0;
    }

    @Test
    public void survivalPicksAnUnlockedFighterAndFightsOnUntilALoss() throws Exception
    {
        // With stage 4, the fighter cursor moves only between 0 and 1: 6 steps right once and then
        // holds, and 4 twice stops at 0.
        GameState.stage = 4;
        Phone.choose("SURVIVAL");
        assertEquals(1, canvas.screenState);
        assertTrue(GameState.endlessMode);
        assertEquals(0, canvas.selectedIndex);
        Phone.press(54);
        assertEquals(1, canvas.selectedIndex);
        Phone.press(54);
        assertEquals(1, canvas.selectedIndex);
        Phone.press(52);
        Phone.press(52);
        assertEquals(0, canvas.selectedIndex);
        Phone.press(54);
        Phone.press(53);
        assertEquals(8, canvas.screenState);
        assertEquals(1, GameState.playerIndex);

        FightScreen fight = Phone.introToFight();
        assertEquals("Nakoruru", fight.fighters[0].name);
        // The player ends this round with health 60; energy afterwards is 85, and the next fight
        // starts the player at 85.
        fight.fighters[0].health = 60;
        Phone.winByTheClock(fight);
        Phone.waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.screenState == 9);
        GameCanvas results = GameCanvas.instance;
        assertEquals(1, GameState.endlessStage);
        assertTrue(GameState.endlessScore > 0);
        // After one survival win, endlessScore equals that win's bonus.
        assertEquals(GameState.lastBonus, GameState.endlessScore);
        assertEquals(85, GameState.energy);
        Phone.waitFor(() -> results.fighter != null);
        Phone.press(53);
        Phone.press(53);
        assertEquals(8, results.screenState);
        assertEquals(1, GameState.playerIndex);

        fight = Phone.introToFight();
        assertEquals(85, fight.fighters[0].health);
        // Quitting a survival fight ends the run at name entry, and energy is put back to 100 for
        // other tests.
        Phone.quit(fight);
        assertEquals(12, GameCanvas.instance.screenState);
        GameCanvas.instance.screenState = 0;
        GameState.energy = 100;
    }

    @Test
    public void nameEntryPutsTheNameInTheTableAndSaves() throws Exception
    {
        // With a score of 250, quitting a fight at once goes to name entry with the cursor on 13.
        GameState.score = 250;
        int[] scores = GameState.highScores.clone();
        String[] names = GameState.highScoreNames.clone();
        FightScreen fight = Phone.fight(0, 1);
        Phone.quit(fight);
        GameCanvas entry = GameCanvas.instance;
        assertEquals(12, entry.screenState);
        assertEquals(13, entry.nameCursor);
        // 6 then 4 returns the cursor to 13, and 5 enters that letter as the first of three.
        Phone.press(54);
        Phone.press(52);
        Phone.press(53);
        assertEquals("N--", entry.playerName);
        // Fourteen presses of 4 bring the cursor to '<', which removes the last letter entered.
        for (int i = 0; i < 14; i++)
        {
            Phone.press(52);
        }
        assertEquals('<', entry.nameAlphabet[entry.nameCursor]);
        Phone.press(53);
        assertEquals("---", entry.playerName);
        // 6 steps to the next entry, and 5 enters it. Twice that gives "AB", and a third 5 fills
        // the last place and ends the entry.
        Phone.press(54);
        Phone.press(53);
        Phone.press(54);
        Phone.press(53);
        assertEquals("AB-", entry.playerName);
        Phone.press(53);
        assertEquals(15, entry.screenState);
        // 250 takes the top place, and the old entries move down one: the old first is now second,
        // the old fourth last.
        assertEquals("ABB", GameState.highScoreNames[0]);
        assertEquals(250, GameState.highScores[0]);
        assertEquals(scores[0], GameState.highScores[1]);
        assertEquals(scores[3], GameState.highScores[4]);
        DataInputStream record = MenuTest.saved();
        // The top score is the int after the first 14 bytes of the saved record.
        record.skip(14);
        assertEquals(250, record.readInt());
        // The copies taken before the fight put back the table for the other tests.
        GameState.highScores = scores;
        GameState.highScoreNames = names;
        entry.screenState = 0;
    }
}

/*
 * Checks GameState's rules apart from the screens: whether a score enters the high-score table and
 * where, which character each story stage brings, survival picks that never repeat, and the
 * splitting and wrapping of text to a font width. These work on GameState statics shared with the
 * running MIDlet, so the @After puts the story state back for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @After
    public void storyState()
    {
        GameState.stage = 0;
        GameState.endlessMode = false;
        GameState.endlessStage = 0;
        // The picks below read and write usedSlots, so it is emptied after each test.
        GameState.usedSlots = new byte[]{-1, -1, -1};
    }

    @Test
    public void aScoreMustBeatAnEntryAndGoesInAtItsPlace()
    {
        int[] scores = {200, 189, 176, 154, 123};
        String[] names = {"AKS", "HNZ", "UkY", "NCT", "KYO"};
        // A score must be strictly above the lowest entry: 123 only ties it and fails, while 124
        // passes.
        assertFalse(GameState.qualifies(scores, 123));
        assertTrue(GameState.qualifies(scores, 124));
        assertFalse(GameState.insertHighScore(scores, names, 100, "LOW"));
        // 180 goes between 189 and 176, the entries below move down one, and 123 drops off the
        // end.
        assertTrue(GameState.insertHighScore(scores, names, 180, "NEW"));
        assertArrayEquals(new int[]{200, 189, 180, 176, 154}, scores);
        assertArrayEquals(new String[]{"AKS", "HNZ", "NEW", "UkY", "NCT"}, names);
        // 999 takes the top, pushing 154 off, so 176 becomes last.
        assertTrue(GameState.insertHighScore(scores, names, 999, "TOP"));
        assertEquals("TOP", names[0]);
        assertEquals(176, scores[4]);
    }

    @Test
    public void opponentsFollowTheStageGroups()
    {
        // Stages 0 to 15 come in groups of four. From stage 16 each group runs three stages, and
        // the last group runs four, up to 28.
        byte[] groups = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3};
        for (int stage = 0; stage < groups.length; stage++)
        {
            GameState.stage = (byte) stage;
            assertEquals("stage " + stage, groups[stage], GameState.getStageGroup());
            // The last stage of each of the first four groups, and every stage past 15, is not a
            // fight stage.
            boolean boss = stage == 3 || stage == 7 || stage == 11 || stage == 15 || stage > 15;
            assertEquals("stage " + stage, !boss, GameState.isFightStage());
        }
        int[] bosses = {3, 7, 11, 15};
        for (int i = 0; i < 4; i++)
        {
            GameState.stage = (byte) bosses[i];
            // At each boss stage the pick equals the number passed in, here the group index.
            assertEquals(i, GameState.pickStoryOpponent(i));
        }

        GameState.stage = 5;
        GameState.usedSlots = new byte[]{0, 2, -1};
        // With 0 and 2 used and 1 passed in, only 3 is left, so all 100 draws must give it.
        for (int i = 0; i < 100; i++)
        {
            assertEquals(3, GameState.pickStoryOpponent(1));
        }
        GameState.stage = 8;
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 200; i++)
        {
            // Over 200 draws, passing 2 must reach 0, 1 and 3 but never 2, and at stage 8 the
            // draws leave usedSlots empty.
            seen[GameState.pickStoryOpponent(2)] = true;
        }
        assertArrayEquals(new boolean[]{true, true, false, true}, seen);
        assertArrayEquals(new byte[]{-1, -1, -1}, GameState.usedSlots);

        GameState.endlessMode = true;
        // Each survival pick must differ from the one before it and from the number passed in.
        for (int i = 0; i < 200; i++)
        {
            int last = GameState.lastPick;
            int pick = GameState.pickOpponent(1);
            assertNotEquals(last, pick);
            assertNotEquals(1, pick);
        }
        GameState.playerIndex = 2;
        GameState.opponentIndex = 2;
        // Stage 8 is otherwise a fight stage, so the equal player and opponent are what make this
        // false.
        assertFalse(GameState.isFightStage());
    }

    @Test
    public void textWrapsAtTabsAndToTheWidth()
    {
        // Two spaces in a row give an empty word between them, so three pieces.
        Vector words = GameState.splitString("a  b", ' ');
        assertEquals(3, words.size());
        assertEquals("", words.elementAt(1));
        assertEquals("b", words.elementAt(2));

        // The width is exactly that of "one two three", so three words fit per line, and the tab
        // breaks the line before "seven".
        String[] lines = GameState.wrapText("one two three four five six\tseven", 0, GameState.smallFont.stringWidth("one two three"), GameState.smallFont);
        assertArrayEquals(new String[]{"one two three", "four five six", "seven"}, lines);
        // A start of 1 drops the first wrapped line.
        assertArrayEquals(new String[]{"four five six", "seven"}, GameState.wrapText("one two three four five six\tseven", 1, GameState.smallFont.stringWidth("one two three"), GameState.smallFont));
        // Two tabs in a row give an empty line between.
        assertArrayEquals(new String[]{"a", "", "b"}, GameState.wrapText("a\t\tb", 0, 100, GameState.smallFont));
        // Text of only spaces still gives one empty line.
        assertArrayEquals(new String[]{""}, GameState.wrapText("  ", 0, 100, GameState.smallFont));
        // A word wider than the line is cut at the longest prefix that fits, "abcdef", and the
        // rest goes on the next line.
        lines = GameState.wrapText("x abcdefghij y", 0, GameState.smallFont.stringWidth("abcdef"), GameState.smallFont);
        assertEquals("abcdef", lines[1]);
        assertEquals("ghij", lines[2]);
    }
}

/*
 * Checks that the game's packed data loads whole. Each character name builds a Fighter whose
 * sprite sheet, weapon avatar, animation frames, combos, hints and labels fit together. The chunk
 * reader must give the same chunks whether its stream hands over a pack in one go or only a few
 * bytes per read. The MIDlet is started once through Phone before any test, so the game's statics
 * are loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class PacksTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void everyFighterLoadsWhole()
    {
        // Avatar names are matched by character index, so this list follows
        // GameState.characterNames in order.
        String[] weapons = {"sword", "blade", "claws", "charlottesword"};
        for (int i = 0; i < GameState.characterNames.length; i++)
        {
            Fighter f = Fighter.create(GameState.characterNames[i], false, i, 0);
            assertNotNull(f.image);
            // The sheet must hold a whole number of frames: a width of 480 with frameWidth 60
            // leaves 0.
            assertEquals(0, f.image.getWidth() % f.frameWidth);
            assertEquals(weapons[i], f.avatar.name);
            assertNotNull(f.avatar.image);
            assertEquals(12, f.animations.length);
            for (short[] group : f.animations)
            {
                for (short frame : group)
                {
                    // Every frame index must fall inside the frame table and inside the sheet's
                    // rows up to lastRow: with lastRow 3 and 5 columns, indices must stay below
                    // 20.
                    assertTrue(frame < f.frames.length && frame < (f.lastRow + 1) * f.columns);
                }
            }
            assertTrue(f.comboKeysA.length >= 3 && f.comboKeysB.length >= 3);
            assertNotNull(f.hints[10]);
            assertNotNull(f.hints[11]);
            assertTrue(f.labels.length >= 5);
            assertTrue(f.attackChance > 0);
        }
        // Haohmaru's first combo is stored as the character bytes of keys 4, 5, 4.
        assertArrayEquals(new byte[]{'4', '5', '4'}, Fighter.create("Haohmaru", false, 0, 0).comboKeysA);
    }

    /** A pack in a jar comes through a stream that may give fewer bytes than asked at a time. */
    @Test
    public void aPackReadInPiecesGivesTheSameChunks()
    {
        // Each bulk read is capped at 5 bytes, so the chunks match only if readChunks keeps
        // reading until each buffer is full.
        DataInputStream pieces = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/w.dat"))
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 5));
            }
        });
        // The reference result comes from a second, unwrapped stream of the same resource.
        byte[][] whole = GameState.readChunks(new DataInputStream(getClass().getResourceAsStream("/w.dat")));
        assertArrayEquals(whole, GameState.readChunks(pieces));
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        String[] weapons = {"sword", "blade", "claws", "charlottesword"};
        for (int i = 0; i < GameState.characterNames.length; i++)
        {
            Fighter f = Fighter.create(GameState.characterNames[i], false, i, 0);
            assertNotNull(f.image);
            assertEquals(0, f.image.getWidth() % f.frameWidth);
            assertEquals(weapons[i], f.avatar.name);
            assertNotNull(f.avatar.image);
            assertEquals(12, f.altFrames.length);
            for (short[] group : f.altFrames)
            {
                for (short frame : group)
                {
                    assertTrue(frame < f.frames.length && frame < (f.lastRow + 1) * f.columns);
                }
            }
            assertTrue(f.comboKeysA.length >= 3 && f.comboKeysB.length >= 3);
            assertNotNull(f.hints[10]);
            assertNotNull(f.hints[11]);
            assertTrue(f.labels.length >= 5);
            assertTrue(f.attackChance > 0);
        }
        assertArrayEquals(new byte[]{'4', '5', '4'}, Fighter.create("Haohmaru", false, 0, 0).comboKeysA);
    }
}

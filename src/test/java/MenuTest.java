import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuWithPetalsAndMusic() throws Exception
    {
        GameCanvas canvas = GameCanvas.instance;
        assertEquals(0, canvas.screenState);
        assertArrayEquals(new String[]{"STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT"}, canvas.menuItems);
        assertNotNull(canvas.smallPetalImage);
        assertSame(GameCanvas.menuSound, GameState.currentSound);
    }
}

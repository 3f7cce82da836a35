/*
 * Drives fights through FightScreen and Fighter as the phone would: tests start a battle or take
 * one from Phone.heldFight, send digit and soft-key codes, step fighters with tick or let the
 * fight's own loop run, and check positions, states, health, power and round results. GameState's
 * static fields outlive a test, so stage, score, energy and skill level are reset before each one.
 * Tests that change other statics, such as usedSlots, random or endlessMode, put them back
 * themselves. Phone.start runs once for the class and Phone.mainMenu before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Before
    public void mainMenu() throws Exception
    {
        // Each test begins at the main menu with a fresh story: stage 0, score 0, energy 100 and
        // skill level 1, the column the special-move damage check reads from damageTable.
        Phone.mainMenu();
        GameState.stage = 0;
        GameState.score = 0;
        GameState.energy = 100;
        GameState.skillLevel = 1;
    }

    /** A key as the phone sends it: pressed, held until the fighter has taken it, released. */
    static byte key(FightScreen fight, int code) throws InterruptedException
    {
        // The state is read as soon as the fighter has taken the command, before the 150 ms hold
        // ends, so callers see the move the key started rather than whatever follows it.
        Fighter me = fight.fighters[0];
        fight.keyPressed(code);
        Phone.waitFor(() -> !me.commandActive);
        byte state = me.state;
        Thread.sleep(150);
        fight.keyReleased(code);
        return state;
    }

    @Test
    public void fightRunsByTheKeysAndQuitsAsALoss() throws Exception
    {
        GameState.playerIndex = 0;
        GameState.opponentIndex = 3;
        GameState.getInstance().startBattle();
        FightScreen fight = FightScreen.instance;
        assertEquals(FightScreen.STATE_BEGIN, fight.state);
        // The fight passes its opening phases before control reaches the AI state, and the clock
        // must drop below 60 so the round is running before any key is sent.
        Phone.waitFor(() -> fight.phase == 2);
        Phone.waitFor(() -> fight.phase == 3);
        Phone.waitFor(() -> fight.state == FightScreen.STATE_AI);
        Phone.waitFor(() -> fight.clockSeconds < 60);

        Fighter me = fight.fighters[0];
        Fighter cpu = fight.fighters[1];
        assertTrue(cpu.cpuControlled);
        int cpuX = cpu.getX();
        // Waits for the CPU to act once on its own, then takes its control away and waits until it
        // stands or crouches with no special move; moving it 100 px off keeps the player's blows
        // from reaching it.
        Phone.waitFor(() -> cpu.getX() != cpuX || cpu.state != 0);
        cpu.cpuControlled = false;
        Phone.waitFor(() -> cpu.activeHand == 0 && (cpu.state == 0 || cpu.state == 3));
        cpu.setX(me.getX() + 100);

        int x = me.getX();
        // Digit keys send 48 plus the digit: 54 (key 6) steps right, while -3 steps left, as the
        // asserts show.
        key(fight, 54);
        assertTrue(me.getX() > x);
        x = me.getX();
        key(fight, -3);
        assertTrue(me.getX() < x);
        // 50 (key 2) jumps in place; 51 (key 3) jumps and lands further right, checked once the
        // jump power is spent.
        key(fight, 50);
        Phone.waitFor(() -> me.y < me.groundY);
        Phone.waitFor(() -> me.state == 0);
        x = me.getX();
        key(fight, 51);
        Phone.waitFor(() -> me.state == 0 && me.jumpPower == 0);
        assertTrue(me.getX() > x);
        // The returned states: 8 crouches (3), 9 from the crouch gives the crouch kick (7), 5
        // slashes (4), and 9 while standing kicks (8), matching the animation groups MakePacks
        // writes for those states.
        assertEquals(3, key(fight, 56));
        assertEquals(7, key(fight, 57));
        Phone.waitFor(() -> me.state == 3);
        assertEquals(4, key(fight, 53));
        Phone.waitFor(() -> me.state == 0);
        assertEquals(8, key(fight, 57));

        // Key 7 empties the player's health at once. # pauses, and -6 resumes, shown by the clock
        // moving on after a 2 s pause. Pausing again and pressing -7 ends the fight on the main
        // menu, screen 0.
        fight.keyPressed(55);
        assertEquals(0, me.health);
        fight.keyPressed(35);
        assertTrue(fight.paused);
        Thread.sleep(2000);
        long clock = fight.clockSeconds;
        fight.keyPressed(-6);
        Phone.waitFor(() -> fight.clockSeconds < clock);
        fight.keyPressed(35);
        fight.keyPressed(-7);
        assertNull(FightScreen.instance);
        assertEquals(0, GameCanvas.instance.screenState);
    }

    @Test
    public void walkingRightAndLeftStepAlike() throws Exception
    {
        // One tick with 6 held and one with 4 held must cancel exactly, so a step right and a step
        // left cover the same number of pixels; the opponent is moved 100 px off so nothing blocks
        // either step.
        FightScreen fight = Phone.heldFight(0, 1);
        Fighter me = fight.fighters[0];
        fight.fighters[1].setX(me.getX() + 100);
        int x = me.getX();
        fight.keyPressed(54);
        me.tick();
        fight.keyReleased(54);
        assertTrue(me.getX() > x);
        fight.keyPressed(52);
        me.tick();
        fight.keyReleased(52);
        assertEquals(x, me.getX());
        Phone.quit(fight);
    }

    /** A facing-left fighter on a sheet of a white and a red cell: each paint shows frame 0, white;
     * a weapon lying blinking leaves the screen unclipped on each paint. */
    @Test
    public void paintsDrawTheCellSetAndLeaveTheScreenOpen() throws Exception
    {
        FightScreen fight = Phone.heldFight(0, 1);
        Fighter cpu = fight.fighters[1];
        PlayerSprite weapon = cpu.avatar;
        // The weapon is detached so paint draws only the cell; the sheet is two cells side by
        // side, white left and red right, so frame 0 should read white.
        cpu.avatar = null;
        int w = cpu.frameWidth;
        int[] cells = new int[2 * w * cpu.frameHeight];
        for (int i = 0; i < cells.length; i++)
        {
            // i % (2 * w) is the column within a row of both cells, and columns below w are white.
            cells[i] = i % (2 * w) < w ? 0xFFFFFF : 0xFF0000;
        }
        cpu.setImage(Image.createRGBImage(cells, 2 * w, cpu.frameHeight, false));
        cpu.setFrame(0);
        cpu.setX(FightScreen.scrollX + 40);
        Image screen = Image.createImage(2 * fight.getWidth(), fight.getHeight());
        Graphics g = screen.getGraphics();
        int[] pixel = new int[2];
        for (int paint = 0; paint < 2; paint++)
        {
            cpu.paint(g);
            // One pixel comes from paint at the screen x and one from paintSimple at the world x.
            // ANDing them stays 0xFFFFFF only if both are white, since a red read leaves 0xFF0000.
            screen.getRGB(pixel, 0, 1, cpu.getScreenX(), cpu.y, 1, 1);
            cpu.paintSimple(g);
            screen.getRGB(pixel, 1, 1, cpu.getX(), cpu.y, 1, 1);
            assertEquals(0xFFFFFF, pixel[0] & pixel[1] & 0xFFFFFF);
        }
        // State 2 is a weapon lying on the ground; after each paint the clip must span the whole
        // fight width.
        weapon.state = 2;
        for (int paint = 0; paint < 2; paint++)
        {
            weapon.paint(g);
            assertEquals(fight.getWidth(), g.getClipWidth());
        }
        Phone.quit(fight);
    }

    @Test
    public void everySpecialMoveStartsFromItsComboAndRuns() throws Exception
    {
        // The key orders follow each fighter's hints. MakePacks stores the same combos in reverse,
        // for example {6, 6, 9, 8} for the first fighter's second move.
        int[][][] combos = {{{4, 5, 4}, {8, 9, 6, 6}}, {{2, 5, 6}, {6, 9, 6}}, {{5, 4, 4}, {5, 4, 6}}, {{5, 8, 8, 5}, {8, 5, 4}}};
        for (int i = 0; i < 4; i++)
        {
            // Fighter i meets fighter (i + 1) % 4, so each of the four plays the player once.
            FightScreen fight = Phone.heldFight(i, (i + 1) % 4);
            Fighter me = fight.fighters[0];
            Fighter cpu = fight.fighters[1];
            for (int hand = 1; hand <= 2; hand++)
            {
                // Resetting before each hand starts the second move idle from the same spot, with
                // the opponent frameWidth + 40 px ahead.
                me.reset(0, FightScreen.scrollX + 10, me.groundY);
                cpu.setX(me.getX() + me.frameWidth + 40);
                for (int digit : combos[i][hand - 1])
                {
                    // One tick between press and release lets the fighter take each key of the
                    // combo.
                    fight.keyPressed(48 + digit);
                    me.tick();
                    fight.keyReleased(48 + digit);
                }
                // The move may start a few ticks after the last key; after 20 ticks without it the
                // assert fails.
                for (int t = 0; t < 20 && me.activeHand == 0; t++)
                {
                    me.tick();
                }
                assertEquals(me.name + " " + hand, hand, me.activeHand);
                byte type = me.moveTypes[hand - 1];
                int ticks = 0;
                // The move must end within 400 ticks and last more than one; the 10 ms sleep gives
                // time-based parts room to advance.
                while (me.activeHand != 0)
                {
                    me.tick();
                    Thread.sleep(10);
                    assertTrue(me.name + " type " + type, ++ticks < 400);
                }
                assertTrue(me.name + " type " + type, ticks > 1);
            }
            Phone.quit(fight);
        }
    }

    @Test
    public void blowsLowerHealthFillPowerAndKnockOut() throws Exception
    {
        FightScreen fight = Phone.heldFight(0, 1);
        Fighter me = fight.fighters[0];
        Fighter cpu = fight.fighters[1];
        cpu.setX(me.getX() + me.frameWidth);

        // A kick (state 8) at touching range lands once: health falls by damageTable[0][0], the
        // striker gains 20 power and the target goes to state 10. A second call in the same state
        // changes nothing.
        me.setState((byte) 8);
        me.tryCounter(false);
        assertEquals(100 - me.damageTable[0][0], cpu.health);
        assertEquals(20, me.power);
        assertEquals(10, cpu.state);
        me.tryCounter(false);
        assertEquals(100 - me.damageTable[0][0], cpu.health);

        me.setState((byte) 0);
        // With full power and special move 1 active, the counter deals twice
        // damageTable[5][skillLevel] and spends all power; a row 5 entry of 14 would take 28.
        me.power = 100;
        me.activeHand = 1;
        int health = cpu.health;
        me.tryCounter(true);
        assertEquals(health - 2 * me.damageTable[5][GameState.skillLevel], cpu.health);
        assertEquals(0, me.power);

        me.activeHand = 0;
        me.setState((byte) 0);
        // From 90 power a punch (state 9) leaves power at 100, and a target with 3 health ends at
        // 0, not below, in the knock-out state 11.
        me.power = 90;
        me.setState((byte) 9);
        cpu.health = 3;
        me.tryCounter(false);
        assertEquals(100, me.power);
        assertEquals(0, cpu.health);
        assertEquals(11, cpu.state);
        Phone.quit(fight);
    }

    @Test
    public void aWeaponKnockedLooseFliesLiesThenGoesBackOnContact() throws Exception
    {
        FightScreen fight = Phone.heldFight(0, 1);
        Random random = GameState.random;
        for (int k = 0; k < 2; k++)
        {
            // Pausing and sleeping keeps the fight loop from moving anyone while the players are
            // reset and the CPU is taken off control.
            fight.paused = true;
            Thread.sleep(200);
            fight.resetPlayers();
            fight.fighters[1].cpuControlled = false;
            // For k = 0 the player strikes with the slash (state 4); for k = 1 the CPU strikes
            // from state 6.
            Fighter striker = fight.fighters[k];
            PlayerSprite weapon = striker.avatar;
            // Every nextInt() call returns 50, so the blow's random outcome is the same on each
            // run; the real generator goes back even if a call throws.
            GameState.random = new Random()
            {
                public int nextInt()
                {
                    return 50;
                }
            };
            try
            {
                // The CPU's blow comes from the low slash, where it holds the weapon 20 px down.
                striker.setState((byte) (4 + 2 * k));
                striker.animate();
                striker.tryCounter(true);
            } finally
            {
                GameState.random = random;
            }
            assertNull(striker.avatar);
            assertSame(weapon, fight.projectiles[k]);
            int dropped = weapon.getX();
            fight.paused = false;
            // Unpaused, the weapon flies until it lies (state 2) at least 30 px from where it was
            // dropped, and it stays loose for half a second while nobody touches it.
            Phone.waitFor(() -> weapon.state == 2);
            int lying = weapon.getX();
            assertTrue(Math.abs(lying - dropped) >= 30);
            Thread.sleep(500);
            assertSame(weapon, fight.projectiles[k]);
            // Centring the striker on the weapon makes their boxes meet, which hands the weapon
            // back and empties the projectile slot.
            striker.setX(lying - striker.frameWidth / 2);
            Phone.waitFor(() -> striker.avatar == weapon);
            assertNull(fight.projectiles[k]);
        }
        Phone.quit(fight);
    }

    /** The round's end picking WIN, DRAW or LOSE, as it does once the shake is over. */
    static void settle(FightScreen fight)
    {
        fight.state = FightScreen.STATE_ROUND_END;
        fight.phase = 2;
        fight.updateState();
    }

    @Test
    public void roundsEndByKnockOutOrClockAndTwoWinTheMatch() throws Exception
    {
        FightScreen fight = Phone.heldFight(0, 1);
        Fighter me = fight.fighters[0];
        Fighter cpu = fight.fighters[1];
        // A clock at 0 ends the round. With the CPU at 40 and the player at 100, two updates pick
        // WIN and count the round.
        fight.clockSeconds = 0;
        fight.updateState();
        assertEquals(FightScreen.STATE_ROUND_END, fight.state);
        cpu.health = 40;
        fight.updateState();
        fight.updateState();
        assertEquals(FightScreen.STATE_WIN, fight.state);
        assertEquals(1, me.roundsWon);

        // Equal health (40 and 40) is a draw, and 30 against 40 is a loss credited to the CPU.
        // After cpu.hit on a CPU with 5 health, the settle is a win: the player's second round.
        me.health = 40;
        settle(fight);
        assertEquals(FightScreen.STATE_DRAW, fight.state);
        me.health = 30;
        settle(fight);
        assertEquals(FightScreen.STATE_LOSE, fight.state);
        assertEquals(1, cpu.roundsWon);
        cpu.health = 5;
        cpu.hit((byte) 10, 0, 0);
        settle(fight);
        assertEquals(FightScreen.STATE_WIN, fight.state);
        assertEquals(2, me.roundsWon);

        // From a lost round with the match undecided, moving phaseTime 3 s back lets the next
        // update start a new round on the same FightScreen.
        fight.state = FightScreen.STATE_LOSE;
        fight.phase = 1;
        me.roundsWon = 1;
        fight.updateState();
        fight.phaseTime -= 3000;
        fight.updateState();
        assertEquals(FightScreen.STATE_BEGIN, fight.state);
        assertSame(fight, FightScreen.instance);

        // With endless mode on, the settled win leaves the player's roundsWon at 1.
        GameState.endlessMode = true;
        cpu.health = 50;
        settle(fight);
        assertEquals(FightScreen.STATE_WIN, fight.state);
        assertEquals(1, me.roundsWon);
        GameState.endlessMode = false;

        // A 2-1 match with a score of 700: the tally closes the fight, goes to screen 9, advances
        // the stage, keeps the score and records opponent 1 in the first used slot. usedSlots is
        // cleared afterwards for later tests.
        me.roundsWon = 2;
        cpu.roundsWon = 1;
        me.score = 700;
        Phone.endTally(fight);
        assertNull(FightScreen.instance);
        GameCanvas canvas = GameCanvas.instance;
        assertEquals(9, canvas.screenState);
        assertEquals(1, GameState.stage);
        assertEquals(700, GameState.score);
        assertEquals(1, GameState.usedSlots[0]);
        GameState.usedSlots = new byte[]{-1, -1, -1};
    }
}

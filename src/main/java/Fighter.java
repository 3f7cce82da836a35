/*
 * Runs one fighter in a two-fighter bout. Keys or the CPU decision code become commands, and
 * commands become byte states. Each tick then moves the fighter, animates it and checks contact
 * with the fighter that FightScreen.instance.getOpponent returns. tick runs these steps in order:
 * command or combo handling, hand-move setup, state-driven motion (walk, jump arc, knockback),
 * contact checks through tryCounter, which calls the opponent's hit, and finally animate. States
 * seen here are 0 idle, 1 walking, 2 airborne, 3 crouching, 4 to 6 the slash chain, 7 crouch kick,
 * 8 kick, 9 punch (key 5 without an avatar), 10 hit stun and 11 knocked out. A non-zero activeHand
 * runs a special move whose per-hand tables choose its motion and hit box, and both fighters read
 * and reset each other's flags and states.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends AnimatedSprite {
    /**
     * Last key code stored by setCommand; processCommand acts on it only while commandActive is
     * set, and then clears that flag.
     */
    int command = -1;
    boolean commandActive = false;
    String[] hints = new String[12];
    String[] labels = null;
    /**
     * Set when a type-5 dive lands; tryCounter ends the special move on the next landed hit if
     * this is set.
     */
    boolean moveDone = false;
    public int characterIndex = 0;
    /**
     * Cleared on a knockout and set again by setState(0); contact checks in tick are skipped while
     * it is false.
     */
    boolean canAct = true;
    boolean cpuControlled = false;
    /**
     * Horizontal pixels added to x on each tick of the motion step; its sign gives the direction.
     */
    int moveOffset = 0;
    /**
     * Launch speed used in the jump-arc formula; zero means the fighter is not in an arc.
     */
    int jumpPower = 0;
    /**
     * hitTime and hitStunMs together decide when state 10 ends: stun lasts until currentTimeMillis
     * exceeds hitTime by hitStunMs.
     */
    long hitTime = 0L;
    long hitStunMs = 0L;
    int attackCount = 0;
    /**
     * Counts finished steps of the type-4 slash chain in updateHand; it is reset to 0 once the
     * chain passes three steps.
     */
    int hitCount = 0;
    int roundsWon = 0;
    /**
     * Gap windows for the two special moves: tryAttack(1) needs a gap from punchMinX to punchMaxX,
     * and tryAttack(2) needs one from kickMinX to kickMaxX, both inclusive.
     */
    int punchMinX = 0;
    int kickMinX = 0;
    int punchMaxX = 0;
    int kickMaxX = 0;
    /**
     * The arc time is airFrames - jumpStartTick. startArc zeroes both, and tick increments
     * airFrames once per call.
     */
    long jumpStartTick = 0L;
    long airFrames = 0L;
    byte state = 0;
    /**
     * 0 when no special move is running; 1 or 2 selects index 0 or 1 of every per-hand table
     * (moveTypes, moveSpeeds, offsetTables, dropSpeeds, landLimits, handFrames and the hand
     * placement arrays).
     */
    byte activeHand = 0;
    int savedFacing = 0;
    public static final Random random = new Random();
    /**
     * Newest key at index 0, older keys shifted toward index 4; matchesCombo refills it with -1
     * after a match or while there is no avatar.
     */
    int[] inputHistory = new int[5];
    int groundY = 0;
    /**
     * Kept between 0 and 100; hit clamps it to 0 once it drops to 0 or below.
     */
    byte health = 100;
    /**
     * Meter raised by 20 per landed attack and capped at 100; a full meter doubles the damage of a
     * special-move hit and is then emptied.
     */
    byte power = 0;
    public PlayerSprite avatar = null;
    int walkStep = 0;
    /**
     * Launch speed passed to startArc by the jump keys and by type-3 hand moves.
     */
    int jumpBoost = 0;
    boolean perfectRound = false;
    int score = 0;
    boolean attackSent = false;
    boolean counterSent = false;
    /**
     * Combo sequences compared element by element against inputHistory, newest key first, so each
     * may hold at most five keys.
     */
    byte[] comboKeysA = null;
    byte[] comboKeysB = null;
    /**
     * Rows 0 to 4 and the walk and airborne rows 5 and 6 come from stateIndex, and hand moves 1
     * and 2 also read rows 5 and 6. The player reads column 0, while the CPU and both hand moves
     * read column GameState.skillLevel, so skillLevel must stay within 0 to 3.
     */
    byte[][] damageTable = new byte[7][4];
    /**
     * Only column 1 is read: cost multiplies it by 100 to get the stun time in milliseconds handed
     * to the opponent.
     */
    byte[][] costTable = new byte[7][2];
    /**
     * Per-row percentage in react that splits an attack roll between the tryAttack(1) path and the
     * tryAttack(2) path.
     */
    byte[][] thresholdTable = new byte[7][1];
    /**
     * Current AI percentages; reset copies them from the base values below at the start of each
     * round.
     */
    int attackChance = 0;
    int evadeChance = 0;
    int lowChance = 0;
    int baseEvadeChance = 0;
    int baseAttackChance = 0;
    int baseLowChance = 0;
    byte[] moveTypes = new byte[2];
    int[] moveSpeeds = new int[2];
    short[][] offsetTables = null;
    byte[] dropSpeeds = new byte[2];
    byte[] landLimits = new byte[2];
    byte stepX = 0;
    byte stepY = 0;
    /**
     * Screen x of a type-1 hand move, or -1 while none is placed; getHitLeft falls back to the
     * body box when it is -1.
     */
    int lockedX = -1;
    int offsetX = 0;
    byte offsetIndex = 0;
    /**
     * Avatar placement per state and per animation step; setFrame indexes them as
     * [state][animStep], so each row must be as long as that state's animation.
     */
    byte[][] frameIds = null;
    byte[][] frameXs = null;
    byte[][] frameYs = null;
    short[][] handFrames = new short[2][];
    byte[][] handIds = new byte[2][];
    byte[][] handXs = new byte[2][];
    byte[][] handYs = new byte[2][];
    /**
     * Raised to 10 while knocked out; it is subtracted from the y computed from groundY so the
     * sprite sits higher by that amount.
     */
    int heightOffset = 0;
    /**
     * True when no hand animation is playing; animate runs the state animation only while
     * activeHand is 0 or this flag is set.
     */
    boolean animDone = true;
    boolean hitboxActive = false;
    /**
     * Toggled by each call to hit and cleared when this fighter lands an attack; a second hit in a
     * row with a full meter empties the meter.
     */
    boolean alternate = false;
    int lastDecision = 0;
    long lastDecisionTick = 0L;
    /**
     * Decision delay in frames before skill is subtracted; pickDecision adds baseDelay -
     * skillLevel to a random 0 to (6 - skillLevel).
     */
    public static int baseDelay = 2;
    long decisionDelay = 0L;
    long frameCounter = 0L;
    /**
     * Copied from the current stage (or the endless stage) on each decision, and added to attack
     * and retreat chances so later stages play more aggressively.
     */
    int attackReach = 0;
    /**
     * Landing point chosen when a type-5 dive starts: the opponent's screen x and this fighter's
     * groundY.
     */
    int targetX = -1;
    int targetY = -1;
    boolean stepStarted = false;
    long waitStartTime = 0L;
    /**
     * Scratch boxes filled by the two contact tests before overlap checks; they hold the most
     * recent test's values.
     */
    int myLeft = 0;
    int myTop = 0;
    int myRight = 0;
    int myBottom = 0;
    int otherLeft = 0;
    int otherTop = 0;
    int otherRight = 0;
    int otherBottom = 0;

    /**
     * loadCharacter may hand back a different instance, so the character index is set on its
     * result.
     */
    public static final Fighter create(String spriteName, boolean secondPalette, int characterIndex, int slot) {
        // secondPalette and slot go straight to GameState.loadCharacter together with the new
        // fighter.
        Fighter fighter = new Fighter(spriteName);
        Fighter result = GameState.loadCharacter(fighter, secondPalette, slot);
        result.characterIndex = characterIndex;
        return result;
    }

    /**
     * animations has one row per state, indexed by state number in animate. Only hints 0 to 9 are
     * filled, so entries 10 and 11 stay null.
     */
    private Fighter(String spriteName) {
        super(spriteName);
        this.animations = new short[12][];
        this.hints[0] = "Press 6 to walk right";
        this.hints[1] = "Press 4 to walk left";
        this.hints[2] = "Press 2 to Jump";
        this.hints[3] = "Press 3 to jump to the right";
        this.hints[4] = "Press 1 to jump to the left";
        this.hints[5] = "Press 8 to crouch";
        this.hints[6] = "Press 5 to slash.";
        this.hints[7] = "Press 8 to crouch and then 9 to crouch kick.";
        this.hints[8] = "Press 9 to kick.";
        this.hints[9] = "When not in possession of a weapon press 5 to punch";
    }

    /**
     * Starts a round: places the fighter on the ground at x with the given transform, empties the
     * meter, restores the AI percentages from their bases, and clears motion, arc and dive
     * targets. It then runs setState(0) and setPhase(0), which also clear the per-move flags.
     */
    public final void reset(int facing, int x, int ground) {
        this.setFrame(1);
        this.setTransform(facing);
        this.groundY = ground;
        this.y = ground;
        this.setX(x);
        this.power = 0;
        this.frameCounter = 0L;
        this.heightOffset = 0;
        this.lowChance = this.baseLowChance;
        this.evadeChance = this.baseEvadeChance;
        this.attackChance = this.baseAttackChance;
        this.setState((byte) 0);
        this.moveOffset = 0;
        this.jumpPower = 0;
        this.setPhase((byte) 0);
        this.decisionDelay = baseDelay;
        this.frameCounter = 0L;
        this.lastDecisionTick = 0L;
        this.decisionDelay = 0L;
        this.stepX = 0;
        this.stepY = 0;
        this.targetX = 0;
        this.targetY = 0;
    }

    /**
     * Applies a landed attack and returns this fighter's meter after the alternate toggle.
     * Example: health 30 hit for 40 goes to -10, so the fighter is launched with power 30, enters
     * state 11, returns the opponent to idle and is clamped to 0 health. Otherwise it enters state
     * 10 with a stun of stunMs milliseconds from now.
     */
    public final int hit(byte amount, int force, int stunMs) {
        GameState.playMusic(FightScreen.music);
        this.health -= amount;
        if (this.health <= 0) {
            this.canAct = false;
            this.startArc(30);
            this.health = 0;
            this.setState((byte) 11);
            FightScreen.instance.getOpponent(this).setState((byte) 0);
            this.setPhase((byte) 0);
            this.canAct = false;
            // Moves the sprite down by its own frame height once the knockout starts.
            this.y = this.getY() + this.frameHeight;
        } else {
            this.setState((byte) 10);
            this.hitTime = System.currentTimeMillis();
            if (this.health > 0) {
                this.hitStunMs = stunMs;
            }
        }

        // On the second hit in a row without a landed attack in between, a full meter (100) is
        // emptied; the flag flips on every call.
        if (this.alternate) {
            if (this.power == 100) {
                this.power = 0;
            }

            this.alternate = false;
        } else {
            this.alternate = true;
        }
        return this.power;
    }

    /**
     * Enters the airborne state and restarts the arc clock; the arc then runs from the formula in
     * tick until its height turns negative.
     */
    public final void startArc(int power) {
        this.setState((byte) 2);
        this.jumpStartTick = 0L;
        this.airFrames = 0L;
        this.jumpPower = power;
    }

    public final void setAvatar(PlayerSprite sprite) {
        this.avatar = sprite;
    }

    /**
     * Releases the avatar and drops the image, frame and table references. tick, setFrame and the
     * hit-box methods read moveTypes and frameIds, so the fighter must not be updated or painted
     * afterwards.
     */
    public final void dispose() {
        if (this.avatar != null) {
            this.avatar.release();
        }

        this.image = null;
        this.frames = null;
        this.name = null;
        this.moveTypes = null;
        this.moveSpeeds = null;
        this.offsetTables = null;
        this.frameIds = null;
    }

    /**
     * Every state change restarts the animation at step 0. Entering idle restores canAct, stops
     * drift and clears lockedX and the sent flags; it snaps to the ground only when no special
     * move is running and a FightScreen exists.
     */
    public final void setState(byte newState) {
        if (newState == 0) {
            this.canAct = true;
            this.moveOffset = 0;
            if (this.activeHand == 0 && FightScreen.instance != null) {
                this.jumpPower = 0;
                this.y = this.groundY;
            }

            this.lockedX = -1;
            this.attackSent = false;
            this.counterSent = false;
        } else if (this.activeHand == 0 && (newState == 7 || newState == 4 || newState == 9 || newState == 8)) {
            if (FightScreen.instance != null) {
                Fighter opponent = FightScreen.instance.getOpponent(this);
                opponent.attackSent = false;
                opponent.counterSent = false;
            }
        } else if (newState == 11) {
            Fighter opponent = FightScreen.instance.getOpponent(this);
            opponent.setState((byte) 0);
            opponent.setPhase((byte) 0);
        }

        this.animStep = 0;
        this.state = newState;
    }

    public final void setMoveOffset(int offset) {
        this.moveOffset = offset;
    }

    // -1 releases the current command, anything else is a key code
    public final void setCommand(int key) {
        if (key == -1) {
            // Releasing a key while walking falls through into the crouch case, so both walking
            // and crouching return to idle; other states keep running.
            switch (this.state) {
                case 1:
                    this.setX(this.getX());
                case 3:
                    this.setState((byte) 0);
                    this.moveOffset = 0;
                    break;
                default:
                    break;
            }
            this.commandActive = false;
        } else {
            this.commandActive = true;
            this.pushHistory(key);
            this.command = key;
        }
    }

    /**
     * Shifts the five stored keys one place older, dropping the oldest, then stores the new key at
     * index 0.
     */
    private final void pushHistory(int command) {
        for (int i = this.inputHistory.length - 1; i > 0; i--) {
            this.inputHistory[i] = this.inputHistory[i - 1];
        }

        this.inputHistory[0] = command;
    }

    public final void setImage(Image img) {
        this.image = img;
    }

    /**
     * After the body frame is set, the avatar is placed from the hand tables while a special
     * move's animation is unfinished, and from the per-state tables otherwise. Both use animStep
     * as the column.
     */
    public final void setFrame(int frame) {
        super.setFrame(frame);
        if (this.avatar != null) {
            if (this.activeHand == 1 && this.handIds != null && !this.animDone) {
                this.avatar.setPlacement(this.handIds[0][this.animStep], this.handXs[0][this.animStep], this.handYs[0][this.animStep]);
            } else if (this.activeHand == 2 && this.handIds != null && !this.animDone) {
                this.avatar.setPlacement(this.handIds[1][this.animStep], this.handXs[1][this.animStep], this.handYs[1][this.animStep]);
            } else {
                this.avatar.setPlacement(this.frameIds[this.state][this.animStep], this.frameXs[this.state][this.animStep], this.frameYs[this.state][this.animStep]);
            }
        }
    }

    /**
     * Starts special move 1 or 2 when allowed. With a FightScreen it needs the absolute gap inside
     * that move's inclusive window, an opponent with no special move running and an avatar.
     * Example: kickMinX 10, kickMaxX 30 and a gap of 30 is accepted, while 31 is refused.
     */
    public final boolean tryAttack(int kind) {
        if (FightScreen.instance != null) {
            Fighter opponent = FightScreen.instance.getOpponent(this);
            int gap = this.absGap(opponent);
            if (kind == 1) {
                if (gap < this.punchMinX || gap > this.punchMaxX || opponent.activeHand != 0 || this.avatar == null) {
                    return false;
                }
            } else if (gap < this.kickMinX || gap > this.kickMaxX || opponent.activeHand != 0 || this.avatar == null) {
                return false;
            }
        }
        this.moveOffset = 0;
        this.jumpPower = 0;
        if (kind == 1) {
            this.setPhase((byte) 1);
        } else {
            this.setPhase((byte) 2);
            // startSlashChain only reads moveTypes for hand 1. activeHand is 2 here, so this call
            // leaves the state unchanged.
            this.startSlashChain(this.activeHand);
        }
        return true;
    }

    /**
     * tick already calls animate once, so each update advances animStep by two.
     */
    public final void update() {
        this.tick();
        this.animate();
    }

    /**
     * Runs one frame in fixed order. First come input or CPU decisions and any hand-move arc
     * setup. Then state-driven motion is applied: knockback, arc height and horizontal movement
     * within screen bounds. Contact checks may call tryCounter, and last come the animation step
     * and the frame counters.
     */
    public final void tick() {
        Fighter opponent = null;

        // The CPU decides only while the screen is in state 0 and it is not knocked out. A player
        // tries combo A, then combo B, then a plain command, and each of those runs only when no
        // special move is active.
        if (this.state != 11 && this.cpuControlled && FightScreen.instance.state == 0) {
            this.decide();
            this.processCommand();
        } else if (this.comboKeysA != null && this.matchesCombo(this.comboKeysA) && this.activeHand == 0) {
            this.tryAttack(1);
        } else if (this.comboKeysB != null && this.matchesCombo(this.comboKeysB) && this.activeHand == 0) {
            this.tryAttack(2);
        } else if (this.activeHand == 0) {
            this.processCommand();
        }

        if (FightScreen.instance != null) {
            opponent = FightScreen.instance.getOpponent(this);
        }

        byte handMove = 0;
        switch (this.activeHand) {
            case 1:
                handMove = this.moveTypes[0];
                break;
            case 2:
                handMove = this.moveTypes[1];
                break;
            default:
                break;
        }

        // A type-3 hand move starts an arc with jumpBoost on every tick unless the fighter is
        // already airborne.
        switch (handMove) {
            case 3:
                if (this.state != 2) {
                    this.startArc(this.jumpBoost);
                }
                break;
            default:
                break;
        }

        // The labelled blocks pick how much motion runs. State 1 skips to horizontal movement.
        // States 2 and 4 skip the knockback push. State 8 skips to the arc. States 10 and 11 get
        // the knockback push, and any other state skips all motion.
        motion: {
            arc: {
                kickStop: {
                    knockback: {
                        switch (this.state) {
                            case 1:
                                break arc;
                            case 2:
                            case 4:
                                break knockback;
                            case 8:
                                break kickStop;
                            case 10:
                                // Stun ends only once its time has passed, the screen state is not
                                // 2 and no special move is running; a fighter still in an arc
                                // stays in state 10 until it lands.
                                if (System.currentTimeMillis() - this.hitTime > this.hitStunMs && FightScreen.instance.state != 2 && this.activeHand == 0) {
                                    if (this.jumpPower == 0) {
                                        this.setState((byte) 0);
                                        this.y = this.groundY;
                                    }
                                    if (this.state != 2) {
                                        this.jumpPower = 0;
                                    }
                                }
                                break;
                            case 11:
                                break;
                            default:
                                break motion;
                        }
                        // Knockback pushes 5 pixels left when transform is 0 and 5 pixels right
                        // otherwise, on each tick of stun or knockout.
                        if (this.transform == 0) {
                            this.moveOffset = -5;
                        } else {
                            this.moveOffset = 5;
                        }
                    }
                    // A slash in progress holds the fighter still, and setting jumpPower to 0
                    // sends the arc branch below to ground it.
                    if (this.state == 4) {
                        this.moveOffset = 0;
                        this.jumpPower = 0;
                    }
                }

                if (this.state == 11) {
                    this.heightOffset = 10;
                }

                // height of the jump arc after t frames
                if (this.jumpPower > 0) {
                    // Example with jumpPower 10 and a frameRate of 2: height = 10t - t*t, so at t
                    // = 5 the fighter is 25 pixels up, and at t = 11 the height is -11, which
                    // counts as landing.
                    long t = this.airFrames - this.jumpStartTick;
                    int height = (int) (this.jumpPower * t - t * t * FightScreen.frameRate / 2L);
                    if (height < 0) {
                        // A normal landing returns to idle and stops drift. If a special move is
                        // running it also releases the command and ends the move, and in both
                        // cases the fighter lands on groundY.
                        if (this.state != 11) {
                            this.setState((byte) 0);
                            this.heightOffset = 0;
                            this.jumpPower = 0;
                            this.moveOffset = 0;
                            if (this.activeHand != 0) {
                                this.setCommand(-1);
                                this.setPhase((byte) 0);
                                this.y = this.groundY;
                            } else {
                                this.y = this.groundY;
                            }
                        } else if (this.y != this.groundY && FightScreen.instance.state == 0) {
                            FightScreen.instance.drawHUD = true;
                            FightScreen.instance.state = 5;
                            FightScreen.instance.phase = 1;
                            FightScreen.instance.phaseTime = System.currentTimeMillis();
                            this.heightOffset = 0;
                            this.moveOffset = 0;
                            this.y = 59 - this.frameHeight;
                        }
                    } else {
                        this.y = this.groundY - height - this.heightOffset;
                    }
                } else {
                    // With no arc left, a fighter still marked airborne is set to idle directly,
                    // bypassing setState's resets.
                    if (this.state == 2) {
                        this.state = 0;
                    }

                    this.y = this.groundY - this.heightOffset;
                }

                if (this.moveOffset == 0) {
                    break motion;
                }
            }

            // Without an opponent, x must stay at 5 or more and below half the screen width after
            // the move; otherwise walking stops.
            if (opponent == null) {
                if (this.getX() + this.moveOffset >= 5 && this.getX() + this.moveOffset + this.frameWidth < GameState.screenWidth / 2 + this.frameWidth) {
                    this.setPosX(this.getX() + this.moveOffset);
                } else {
                    this.setState((byte) 0);
                }
            } else if (opponent.getX() > this.getX() + this.moveOffset && opponent.getX() + opponent.frameWidth + opponent.moveOffset - (this.getX() + this.moveOffset) <= GameState.screenWidth && this.getX() + this.moveOffset >= 0) {
                this.setPosX(this.getX() + this.moveOffset);
            } else if (opponent.getX() <= this.getX() + this.moveOffset && this.getX() + this.frameWidth + this.moveOffset - (opponent.getX() + opponent.moveOffset) <= GameState.screenWidth && GameState.screenWidth - (this.getX() + this.moveOffset - FightScreen.scrollX + this.frameWidth) >= 0) {
                this.setPosX(this.getX() + this.moveOffset);
            } else if (this.state == 1) {
                this.setState((byte) 0);
            }
        }

        // Hit-box contact from a slash or special move goes through the counter path. Body contact
        // counts only without a special move or while punching or kicking. Any Throwable from
        // these checks is dropped, so the tick still animates.
        try {
            if (opponent != null && opponent.activeHand == 0 && this.canAct && this.handTouchesOpponent()) {
                this.tryCounter(true);
            } else if (opponent != null && this.canAct && (this.activeHand == 0 || this.state == 8 || this.state == 9 || this.state == 7) && this.touchesOpponent()) {
                this.tryCounter(false);
            }
        } catch (Throwable e) {
        }

        this.animate();
        ++this.frameCounter;
        ++this.airFrames;
    }

    /**
     * Registers at most one hit per attack. The counter path uses counterSent and body contact
     * uses attackSent, and setState(0), setPhase(0) or the opponent starting an attack clear them.
     * The flag is set before checking whether anything landed, so contact while idle also uses it
     * up.
     */
    public final void tryCounter(boolean counter) {
        boolean sent = this.attackSent;
        if (counter) {
            sent = this.counterSent;
        }

        Fighter opponent = FightScreen.instance.getOpponent(this);
        if (!sent) {
            if (counter) {
                this.counterSent = true;
            } else {
                this.attackSent = true;
            }

            int landed = 0;
            int force = 0;
            byte amount = 0;
            // Slash, punch and kick states deal table damage chosen by stateIndex; other states
            // deal nothing unless a special move below supplies it.
            switch (this.state) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    amount = this.pickDamage();
                    landed = 1;
                    force = 0;
                    if (counter) {
                        int roll = GameState.randomPercent();
                        // A counter has a 10% chance to knock this fighter's item loose. It is
                        // handed to the screen's projectiles at this fighter's slot and no longer
                        // belongs to this fighter.
                        if (this.avatar != null && this.activeHand == 0 && opponent.avatar != null && roll < 10) {
                            this.avatar.startJump();
                            FightScreen.instance.projectiles[this.slot] = this.avatar;
                            this.avatar = null;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Special moves override the state damage with rows 5 and 6 of the table at the
            // current skill level; hand 2 carries a force of 20.
            switch (this.activeHand) {
                case 1:
                    amount = this.damageTable[5][GameState.skillLevel];
                    force = 0;
                    this.attackCount++;
                    landed = 1;
                    break;
                case 2:
                    amount = this.damageTable[6][GameState.skillLevel];
                    force = 20;
                    this.attackCount++;
                    landed = 1;
                    break;
                default:
                    break;
            }

            if (landed != 0) {
                int bonus = 0;
                // Example: a special-move hit with a full meter doubles damage 15 to 30 and
                // empties the meter. Any other hit adds 20, so a meter at 80 goes to 100, not
                // beyond.
                if (this.power == 100 && this.activeHand != 0) {
                    amount *= 2;
                    this.power = 0;
                } else {
                    this.attackCount++;
                    if (this.power + 20 < 100) {
                        this.power += 20;
                    } else {
                        this.power = 100;
                    }
                }

                this.alternate = false;
                // The stun time comes from this fighter's own state at the moment of contact, not
                // from the opponent.
                opponent.hit(amount, force, this.cost());
                if (this.moveDone) {
                    this.setPhase((byte) 0);
                }

                this.moveDone = false;
            }
        }
    }

    /**
     * The player always reads column 0 of the damage row for the current state; the CPU reads the
     * column for the current skill level.
     */
    private final byte pickDamage() {
        byte index = this.stateIndex();
        byte value = 0;
        if (!this.cpuControlled) {
            value = this.damageTable[index][0];
        } else {
            value = this.damageTable[index][GameState.skillLevel];
        }

        return value;
    }

    /**
     * Example: a costTable value of 3 in column 1 gives the opponent 300 ms of stun.
     */
    private final int cost() {
        byte index = this.stateIndex();
        return this.costTable[index][1] * 100;
    }

    /**
     * Maps the current state to a damage row: walk 5, airborne 6, slash steps 4, crouch kick 2,
     * kick 0 on the ground or 1 in an arc, punch 3, and anything else 0.
     */
    private final byte stateIndex() {
        switch (this.state) {
            case 1:
                return 5;
            case 2:
                return 6;
            case 4:
            case 5:
            case 6:
                return 4;
            case 7:
                return 2;
            case 8:
                if (this.jumpPower == 0) {
                    return 0;
                }
                return 1;
            case 9:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Only hand 1 with move type 4 starts the slash state; every other hand or move type leaves
     * the state as it is.
     */
    public final void startSlashChain(int hand) {
        byte move = 0;
        if (hand == 1) {
            move = this.moveTypes[0];
        }
        switch (move) {
            case 4:
                this.setState((byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * While walking, a move toward the opponent is refused once the gap is zero or less, and the
     * fighter goes idle. Moving away is always allowed: that means a negative offset with
     * transform 0, or a positive one otherwise.
     */
    public final void setPosX(int x) {
        if (FightScreen.instance != null && this.state == 1) {
            Fighter opponent = FightScreen.instance.getOpponent(this);
            if (this.transform == 0) {
                if (this.gapTo(opponent) > 0 || this.moveOffset < 0) {
                    super.setPosX(x);
                } else {
                    this.setState((byte) 0);
                }
            } else if (this.gapTo(opponent) > 0 || this.moveOffset > 0) {
                super.setPosX(x);
            } else {
                this.setState((byte) 0);
            }
        } else {
            super.setPosX(x);
        }
    }

    /**
     * Same as gapTo but without sign, so overlapping fighters give a positive distance.
     */
    private final int absGap(Fighter target) {
        int gap = this.gapTo(target);
        if (gap < 0) {
            gap *= -1;
        }

        return gap;
    }

    /**
     * Edge-to-edge distance, negative when the frames overlap. Example: this at x 100 and the
     * target at 40 with width 40 gives 100 - 80 = 20.
     */
    private final int gapTo(Fighter target) {
        int gap = 0;
        if (target.getX() < this.getX()) {
            gap = this.getX() - (target.getX() + target.frameWidth);
        } else {
            gap = target.getX() - (this.getX() + this.frameWidth);
        }

        return gap;
    }

    /**
     * The CPU acts only when idle or crouching, grounded and without a special move. The same
     * decision twice in a row does nothing, and because pickDecision returns 0 while its delay
     * runs, waiting frames also do nothing.
     */
    public final void decide() {
        Fighter opponent = FightScreen.instance.getOpponent(this);
        if ((this.state == 0 || this.state == 3) && this.jumpPower == 0 && this.activeHand == 0) {
            if (this.jumpPower == 0) {
                this.y = this.groundY;
            }

            int decision = this.pickDecision(opponent);
            if (this.lastDecision == decision) {
                return;
            }

            this.lastDecision = decision;
            switch (decision) {
                case 1:
                    this.reactTo(opponent, false);
                    break;
                case 2:
                    this.chooseMove(true, opponent, false);
                    break;
                case 3:
                    this.chooseMove(false, opponent, false);
                    break;
                case 4:
                    this.react();
                    break;
                case 5:
                    this.punishIfOpen();
                    break;
                case 6:
                    this.chooseMove(true, opponent, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example: attackChance 30 and attackReach 2 give a 32% chance to attack. A roll under the
     * threshold row for the current state tries special move 1 inside its window and otherwise
     * steps with a left or right key. Higher rolls try move 2 instead.
     */
    private final void react() {
        Fighter opponent = FightScreen.instance.getOpponent(this);
        if (this.activeHand != 0) {
            return;
        }

        int gap = this.absGap(opponent);
        int roll = GameState.randomPercent();
        if (roll < this.attackChance + this.attackReach) {
            if (roll < this.thresholdTable[this.stateIndex()][0]) {
                // These bounds are exclusive, unlike the inclusive checks in tryAttack, so a gap
                // exactly on a limit leads to a step instead.
                if (gap > this.punchMinX && gap < this.punchMaxX) {
                    if (opponent.activeHand == 0 && !this.tryAttack(1)) {
                        if (this.transform == 0) {
                            this.chooseMove(false, opponent, false);
                        } else {
                            this.chooseMove(true, opponent, false);
                        }
                    }
                } else if (this.transform == 0) {
                    this.chooseMove(false, opponent, false);
                } else {
                    this.chooseMove(true, opponent, false);
                }
                return;
            }

            if (gap > this.kickMinX && gap < this.kickMaxX) {
                if (opponent.activeHand == 0 && !this.tryAttack(2)) {
                    if (this.transform == 0) {
                        this.chooseMove(true, opponent, false);
                    } else {
                        this.chooseMove(false, opponent, false);
                    }
                }
            } else if (this.transform == 0) {
                this.chooseMove(true, opponent, false);
            } else {
                this.chooseMove(false, opponent, false);
            }
        }
    }

    /**
     * Picks a fresh decision only after decisionDelay frames. Example with frameWidth 40: the
     * threshold is 10. A gap of 15 approaches half the time and otherwise moves on a 70% roll, and
     * a gap of 5 chooses 5. A gap of exactly 10 evades only while the opponent runs a special
     * move.
     */
    private final int pickDecision(Fighter ref) {
        this.attackReach = GameState.stage;
        if (GameState.endlessMode) {
            this.attackReach = GameState.endlessStage;
        }

        int decision = 0;
        if (this.frameCounter - this.lastDecisionTick > this.decisionDelay) {
            decision = Math.abs(random.nextInt() % 7);
            this.lastDecisionTick = this.frameCounter;
            // Example with skillLevel 2 and baseDelay 2: a random 0 to 4 plus 0, so the next
            // decision comes 0 to 4 frames later. skillLevel must not be 7, because the modulus
            // would be zero.
            this.decisionDelay = Math.abs(random.nextInt() % (7 - GameState.skillLevel)) + (baseDelay - GameState.skillLevel);
            if (this.absGap(ref) > this.frameWidth / 2 - 10) {
                if (random.nextInt() % 2 == 0) {
                    decision = 1;
                } else if (GameState.randomPercent() > 30) {
                    decision = 3;
                    if (this.transform == 0) {
                        decision = 2;
                    }
                }
            } else if (this.absGap(ref) < this.frameWidth / 2 - 10) {
                // After a decision other than 5 this always picks 5. After a 5 it repeats only on
                // a roll below 50 plus attackReach.
                if (GameState.randomPercent() < 50 + this.attackReach && this.lastDecision == 5 || this.lastDecision != 5) {
                    decision = 5;
                }
            } else if (ref.activeHand != 0 && this.evadeChance < GameState.randomPercent()) {
                decision = 6;
            }
        }

        return decision;
    }

    /**
     * forward selects the rightward keys 6 and 3, otherwise the leftward keys 4 and 1. Rolls 0 to
     * 9, or push, give the jump key and higher rolls walk. Near the matching screen edge and
     * within 20 pixels, a roll under 15 always jumps.
     */
    private final void chooseMove(boolean forward, Fighter target, boolean push) {
        int roll = GameState.randomPercent();
        if (forward) {
            if (this.getScreenX() < 10 && this.gapTo(target) < 20 && roll < 15) {
                this.setCommand(Canvas.KEY_NUM3);
            } else if (roll >= 10 && !push) {
                this.setCommand(Canvas.KEY_NUM6);
            } else {
                this.setCommand(Canvas.KEY_NUM3);
            }
        } else if (this.getScreenX() + this.frameWidth > FightScreen.instance.backdrop.getWidth() - 10 && this.gapTo(target) < 20 && roll < 15) {
            this.setCommand(Canvas.KEY_NUM1);
        } else if (roll >= 10 && !push) {
            this.setCommand(Canvas.KEY_NUM4);
        } else {
            this.setCommand(Canvas.KEY_NUM1);
        }
    }

    /**
     * When farther than one frame width away, a roll above 40 plus attackReach steps with
     * chooseMove. Closer in, rolls under 25 plus reach go to react, and rolls under 35 plus reach
     * go to punishIfOpen.
     */
    private final void reactTo(Fighter target, boolean unused) {
        GameState.randomPercent();
        int roll = GameState.randomPercent();
        if (this.gapTo(target) > this.frameWidth) {
            if (roll > 40 + this.attackReach) {
                if (this.transform == 0) {
                    this.chooseMove(true, target, false);
                } else {
                    this.chooseMove(false, target, false);
                }
            }
        } else if (roll < 25 + this.attackReach) {
            this.react();
        } else if (roll < 35 + this.attackReach) {
            this.punishIfOpen();
        }
    }

    /**
     * Rolls under attackChance plus reach press 5, and rolls under lowChance plus half of
     * evadeChance crouch, or crouch kick if already crouching. A full meter otherwise falls back
     * to react.
     */
    private final void punishIfOpen() {
        int roll = GameState.randomPercent();
        if (roll < this.attackChance + this.attackReach) {
            this.setCommand(Canvas.KEY_NUM5);
        } else if (roll < this.lowChance + this.evadeChance / 2) {
            if (this.state != 3) {
                // Calling tick right away lets the crouch key take effect this frame; key 9 on a
                // later decision then turns it into a crouch kick.
                this.setCommand(Canvas.KEY_NUM8);
                this.tick();
            } else {
                this.setCommand(Canvas.KEY_NUM9);
            }
        } else if (this.power == 100) {
            this.react();
        }
    }

    /**
     * animStep is the frame index within the current animation, advanced once per call.
     */
    public final void animate() {
        this.animStep++;
        // Special moves first step their hand animation; types 1 and 2 with an active hit box loop
        // handFrames and show the frame at animStep.
        switch (this.activeHand) {
            case 1:
                this.updateHand(0);
                if (this.hitboxActive) {
                    if (this.animStep >= this.handFrames[0].length) {
                        this.animStep = 0;
                    }

                    this.setFrame(this.handFrames[0][this.animStep]);
                }
                break;
            case 2:
                this.updateHand(1);
                if (this.hitboxActive) {
                    if (this.animStep >= this.handFrames[1].length) {
                        this.animStep = 0;
                    }

                    this.setFrame(this.handFrames[1][this.animStep]);
                }
                break;
            default:
                break;
        }

        try {
            // Looping states wrap to step 0. Slash steps and punch end into airborne if an arc is
            // still running and into idle otherwise. Crouch kick returns to crouch, kick to idle,
            // and a knockout holds its last frame. Any failure here, such as an index past a
            // table, restarts the animation at step 0.
            if (this.activeHand == 0 || this.animDone) {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.animStep = 0;
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.animStep = 0;
                            if (this.jumpPower != 0) {
                                this.setState((byte) 2);
                                break;
                            }
                            if (this.state != 11 && this.state != 3) {
                                this.setState((byte) 0);
                            }
                        }
                        break;
                    case 7:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.setState((byte) 3);
                            this.animStep = 0;
                        }
                        break;
                    case 8:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.setState((byte) 0);
                            this.animStep = 0;
                        }
                        break;
                    case 11:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.animStep = (short) (this.animations[this.state].length - 1);
                        }
                        break;
                    default:
                        if (this.animStep >= this.animations[this.state].length) {
                            this.setState((byte) 0);
                            this.y = this.groundY;
                            this.animStep = 0;
                        }
                        break;
                }

                this.setFrame(this.animations[this.state][this.animStep]);
            }
        } catch (Throwable e) {
            this.animStep = 0;
        }
    }

    /**
     * Advances the hand move for one tick by its type. Type 0 plays frames once. Type 1 cycles x
     * offsets and travels by moveSpeeds until it leaves the screen. Type 3 only marks the
     * animation done. Type 4 chains three slash states, and type 5 runs a rise, a 700 ms hold and
     * a diagonal descent.
     */
    public final void updateHand(int hand) {
        this.animDone = false;
        switch (this.moveTypes[hand]) {
            case 0:
                if (this.animStep >= this.handFrames[hand].length) {
                    this.animStep = 0;
                    this.state = 0;
                    this.setPhase((byte) 0);
                    this.animDone = true;
                    this.hitboxActive = false;
                    break;
                }

                this.setFrame(this.handFrames[hand][this.animStep]);
                break;
            case 1: {
                short[] offsets = this.offsetTables[hand];
                ++this.offsetIndex;
                if (this.offsetIndex >= offsets.length) {
                    this.offsetIndex = 0;
                }

                this.offsetX = offsets[this.offsetIndex];
                if (!this.stepStarted) {
                    // The facing is saved on the first tick so the travel direction stays fixed:
                    // rightward for transform 0, leftward otherwise. Example: moveSpeeds 6 from
                    // screen x 50 gives 56, 62 and so on.
                    this.savedFacing = this.transform;
                    this.lockedX = this.getScreenX();
                    this.stepStarted = true;
                } else if (this.savedFacing == 0) {
                    this.lockedX += this.moveSpeeds[hand];
                } else {
                    this.lockedX -= this.moveSpeeds[hand];
                }

                this.hitboxActive = true;
                if (this.lockedX <= GameState.screenWidth && this.lockedX - this.moveSpeeds[hand] + this.frameWidth >= 0) {
                    break;
                }

                this.setState((byte) 0);
                this.hitboxActive = false;
                this.setPhase((byte) 0);
                break;
            }
            case 3:
                this.animDone = true;
                break;
            case 4:
                // Each time the current slash animation ends, hitCount grows: 1 moves to state 5
                // and 2 to state 6. Past 3 the chain returns to idle, zeroes the avatar's bar
                // position, ends the move and releases the command.
                if (this.animStep >= this.animations[this.state].length) {
                    ++this.hitCount;
                    if (this.hitCount == 1) {
                        this.setState((byte) 5);
                        this.animStep = 0;
                    } else if (this.hitCount == 2) {
                        this.setState((byte) 6);
                        this.animStep = 0;
                    }

                    if (this.hitCount > 3) {
                        this.setState((byte) 0);
                        this.avatar.barX = 0;
                        this.avatar.barY = 0;
                        this.setPhase((byte) 0);
                        this.hitCount = 0;
                        this.setCommand(-1);
                        this.animDone = true;
                        this.animStep = 0;
                    }
                }

                this.animDone = true;
                break;
            case 5: {
                // The dive loops its frames and aims at x 100 (transform 0) or 0 by default, or at
                // the opponent's screen x when a FightScreen exists; while airborne nothing else
                // happens this tick.
                if (this.animStep >= this.handFrames[hand].length) {
                    this.animStep = 0;
                }

                this.setFrame(this.handFrames[hand][this.animStep]);
                int aimX = 100;
                if (this.transform != 0) {
                    aimX = 0;
                }

                if (this.state == 2) {
                    break;
                }

                if (FightScreen.instance != null) {
                    aimX = FightScreen.instance.getOpponent(this).getScreenX();
                }

                // The first grounded tick lifts the fighter by dropSpeeds and fixes the landing
                // target.
                if (this.y == this.groundY && !this.stepStarted) {
                    this.y -= this.dropSpeeds[hand];
                    this.stepStarted = true;
                    this.targetX = aimX;
                    this.targetY = this.groundY;
                    break;
                }

                if (this.y <= this.landLimits[hand]) {
                    if (this.waitStartTime == 0L) {
                        this.waitStartTime = System.currentTimeMillis();
                    }

                    // hold at the top for a moment before coming down
                    if (System.currentTimeMillis() - this.waitStartTime < 700L) {
                        return;
                    }

                    int dx;
                    int dy;
                    if (FightScreen.instance != null) {
                        AnimatedSprite opponent = FightScreen.instance.getOpponent(this);
                        if (this.targetX > this.getScreenX()) {
                            dx = this.targetX - this.getScreenX() + this.frameWidth + opponent.frameWidth;
                        } else {
                            dx = this.targetX - this.getScreenX() - this.frameWidth;
                        }

                        dy = this.targetY - this.getY();
                    } else {
                        if (this.transform == 0) {
                            dx = GameState.screenWidth - this.getScreenX();
                        } else {
                            dx = -GameState.screenWidth;
                        }

                        dy = 59 - this.getY();
                    }

                    // Each step covers a third of the remaining distance, with a minimum magnitude
                    // of 1. Example: dy 60 gives stepY 20, reaching the ground in three steps, and
                    // dx 2 gives 0, which becomes 1.
                    this.stepX = (byte) (dx / 3);
                    if (this.stepX == 0) {
                        if (0 < dx) {
                            this.stepX = 1;
                        } else {
                            this.stepX = -1;
                        }
                    }

                    this.stepY = (byte) (dy / 3);
                    if (this.stepY == 0) {
                        if (0 < dy) {
                            this.stepY = 1;
                        } else {
                            this.stepY = -1;
                        }
                    }

                    this.y += this.stepY;
                    break;
                }

                if (this.stepX != 0) {
                    short opponentWidth = 0;
                    byte opponentStep = 0;
                    if (FightScreen.instance != null) {
                        Fighter opponent = FightScreen.instance.getOpponent(this);
                        opponentWidth = opponent.frameWidth;
                        opponentStep = opponent.stepX;
                    }

                    // The sideways step uses the same screen-span test as walking in tick, with
                    // the opponent's step standing in for its pending offset.
                    if (this.targetX > this.getScreenX() + this.stepX) {
                        if (this.targetX + opponentWidth + opponentStep - (this.getScreenX() + this.stepX) <= GameState.screenWidth && this.getScreenX() + this.stepX >= 0) {
                            this.setPosX(this.getX() + this.stepX);
                        }
                    } else if (this.targetX <= this.getScreenX() + this.stepX && this.getScreenX() + this.frameWidth + this.stepX - (this.targetX + opponentStep) <= GameState.screenWidth && GameState.screenWidth - (this.getScreenX() + this.stepX + this.frameWidth) >= 0) {
                        this.setPosX(this.getX() + this.stepX);
                    }

                    // A step that would reach or pass the ground lands exactly on groundY, marks
                    // moveDone and clears every dive value before ending the move.
                    if (this.y + this.stepY >= this.groundY) {
                        this.y = this.groundY;
                        this.moveDone = true;
                        this.targetX = 0;
                        this.setState((byte) 0);
                        this.stepStarted = false;
                        this.stepX = 0;
                        this.stepY = 0;
                        this.waitStartTime = 0L;
                        this.animDone = true;
                        this.hitboxActive = false;
                        this.setPhase((byte) 0);
                        break;
                    }

                    this.y += this.stepY;
                    break;
                }

                if (this.y < this.groundY) {
                    this.y -= this.dropSpeeds[hand];
                    break;
                }

                this.state = 0;
                this.stepX = 0;
                this.animDone = true;
                this.setPhase((byte) 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Phase 0 ends any special move and resets all of its bookkeeping, snaps to the ground and
     * marks the animation done. Phases 1 and 2 only set activeHand, so the caller sets up the
     * move.
     */
    private void setPhase(byte phase) {
        this.activeHand = phase;
        if (this.activeHand == 0) {
            this.y = this.groundY;
            this.stepStarted = false;
            this.offsetIndex = 0;
            this.offsetX = 0;
            this.lockedX = -1;
            this.savedFacing = 0;
            this.attackSent = false;
            this.counterSent = false;
            this.hitboxActive = false;
            this.moveDone = false;
            this.animDone = true;
        }
    }

    // commands are the key codes of '0' to '9'
    public final void processCommand() {
        if (FightScreen.instance != null) {
            Fighter opponent = FightScreen.instance.getOpponent(this);
            if (this.command == Canvas.KEY_NUM0) {
                opponent.health = 0;
            }

            // No input is handled once the opponent is knocked out or this fighter's health is 0.
            if (opponent.state == 11 || this.health == 0) {
                return;
            }
        }

        if (this.commandActive) {
            switch (this.command) {
                case Canvas.KEY_NUM1:
                    // Jump keys work only from idle or crouch while not in an arc; 1 and 3 add a
                    // sideways drift of one walkStep.
                    if (this.jumpPower == 0 && (this.state == 0 || this.state == 3)) {
                        this.startArc(this.jumpBoost);
                        this.setMoveOffset(-this.walkStep);
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if (this.jumpPower == 0 && (this.state == 0 || this.state == 3)) {
                        this.startArc(this.jumpBoost);
                        this.setMoveOffset(0);
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (this.jumpPower == 0 && (this.state == 0 || this.state == 3)) {
                        this.startArc(this.jumpBoost);
                        this.setMoveOffset(this.walkStep);
                    }
                    break;
                case Canvas.KEY_NUM4:
                    // While airborne, the walk keys steer the jump with walkStep + 4; in other
                    // busy states they do nothing.
                    if (this.state != 0 && this.state != 3) {
                        if (this.state == 2) {
                            this.setMoveOffset(-(this.walkStep + 4));
                        }
                        break;
                    }
                    this.setState((byte) 1);
                    this.setMoveOffset(-this.walkStep);
                    break;
                case Canvas.KEY_NUM5:
                    // Key 5 starts the punch state when there is no avatar and the slash state
                    // when there is one, in both cases only from idle or crouch.
                    if (this.avatar == null && (this.state == 0 || this.state == 3)) {
                        this.setState((byte) 9);
                        this.animStep = 0;
                        break;
                    }
                    if (this.state != 0 && this.state != 3) {
                        break;
                    }
                    this.setState((byte) 4);
                    this.animStep = 0;
                    break;
                case Canvas.KEY_NUM6:
                    if (this.state != 0 && this.state != 3) {
                        if (this.state == 2) {
                            this.setMoveOffset(this.walkStep + 4);
                        }
                        break;
                    }
                    this.setState((byte) 1);
                    this.setMoveOffset(this.walkStep);
                    break;
                case Canvas.KEY_NUM8:
                    if (this.y == this.groundY) {
                        this.setState((byte) 3);
                        this.animStep = 0;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    // Key 9 from crouch or crouch kick gives a crouch kick. Otherwise it gives a
                    // kick that keeps any running arc, so stateIndex then reads the airborne kick
                    // row.
                    if (this.state != 3 && this.state != 7) {
                        if (this.state != 2) {
                            this.jumpPower = 0;
                        }
                        this.setState((byte) 8);
                    } else {
                        this.setState((byte) 7);
                    }
                    this.animStep = 0;
                    break;
                // Any key without a case, such as 7, returns the fighter to idle.
                default:
                    this.setState((byte) 0);
                    this.moveOffset = 0;
                    break;
            }

            this.commandActive = false;
        }
    }

    /**
     * Left edge of the attacking box. A type-1 move uses lockedX, types 3 and 4 use the avatar's
     * left edge plus 6 or minus 12 depending on transform, and type 5 uses the body. Without a
     * special move it uses the avatar while one is held, except when kicking.
     */
    public final int getHitLeft() {
        if (this.activeHand != 0) {
            int hand = 0;
            if (this.activeHand == 2) {
                hand = 1;
            }

            switch (this.moveTypes[hand]) {
                case 1:
                    if (this.lockedX == -1) {
                        return this.getLeftX();
                    }

                    return this.lockedX;
                case 3:
                case 4:
                    if (this.transform == 0) {
                        return this.avatar.getLeftX() + 6;
                    }

                    return this.avatar.getLeftX() - 12;
                case 5:
                    return this.getLeftX();
                default:
                    break;
            }
        }

        return this.avatar != null && this.state != 8 && this.state != 7 ? this.avatar.getLeftX() : this.getLeftX();
    }

    public final int getHitTop() {
        if (this.activeHand != 0) {
            int hand = 0;
            if (this.activeHand == 2) {
                hand = 1;
            }

            switch (this.moveTypes[hand]) {
                case 1:
                    // Matches the y at which paintHand draws a type-1 move, so the hit box follows
                    // what is shown.
                    return 59 - this.frameHeight;
                case 5:
                    return this.getTopY();
                default:
                    break;
            }
        }

        return this.avatar != null && this.state != 8 && this.state != 7 ? this.avatar.getTopY() : this.getTopY();
    }

    public final int getHitRight() {
        if (this.activeHand != 0) {
            int hand = 0;
            if (this.activeHand == 2) {
                hand = 1;
            }

            // Types 3 and 4 widen the body's right value by 20; type 5 uses the body as is.
            switch (this.moveTypes[hand]) {
                case 3:
                    return this.getRightOffset() + 20;
                case 4:
                    return this.getRightOffset() + 20;
                case 5:
                    return this.getRightOffset();
                default:
                    break;
            }
        }

        return this.avatar != null && this.state != 8 && this.state != 7 ? this.avatar.getRightOffset() : this.getRightOffset();
    }

    public final int getHitBottom() {
        if (this.activeHand == 1 || this.activeHand == 2) {
            int hand = 0;
            if (this.activeHand == 2) {
                hand = 1;
            }

            switch (this.moveTypes[hand]) {
                case 1:
                case 4:
                    return this.frameHeight;
                case 3:
                    return 59 - this.getY();
                case 5:
                    return this.getBottomOffset();
                default:
                    break;
            }
        }

        return this.avatar != null && this.state != 8 && this.state != 7 ? this.avatar.getBottomOffset() : this.getBottomOffset();
    }

    /**
     * Draws the body, then the avatar unless knocked out, then the special-move effect on top.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (this.avatar != null && this.state != 11) {
            this.avatar.paint(g);
        }

        if (this.activeHand == 1 || this.activeHand == 2) {
            this.paintHand(g);
        }
    }

    public final void paintHand(Graphics g) {
        byte move = 0;
        if (this.activeHand == 1) {
            move = this.moveTypes[0];
        } else {
            move = this.moveTypes[1];
        }

        // Type 1 draws the toggled sprite at lockedX shifted by the current offset, and types 3
        // and 4 delegate their effect to the avatar; other types add nothing.
        switch (move) {
            case 1:
                this.paintToggled(g, this.offsetX, this.lockedX, 59 - this.frameHeight);
                break;
            case 3:
                if (this.avatar != null) {
                    this.avatar.paintStripes(g);
                }
                break;
            case 4:
                if (this.avatar != null) {
                    this.avatar.paintArrows(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches only on the ground and with an avatar; with no avatar the history is wiped. A match
     * also wipes it, so the same keys cannot fire the combo twice.
     */
    private final boolean matchesCombo(byte[] target) {
        if (this.getY() != this.groundY) {
            return false;
        }

        if (this.avatar == null) {
            this.inputHistory = new int[]{-1, -1, -1, -1, -1};
            return false;
        }

        for (int i = 0; i < target.length; i++) {
            if (this.inputHistory[i] != target[i]) {
                return false;
            }
        }

        this.inputHistory = new int[]{-1, -1, -1, -1, -1};
        return true;
    }

    /**
     * The clip is reset to the full screen before each overlay and again at the end, so later
     * drawing is not limited by the body's clip.
     */
    public final void paintSimple(Graphics g) {
        super.paintSimple(g);
        if (this.avatar != null) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            this.avatar.paintSimple(g);
        }

        if (this.activeHand != 0) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            this.paintHand(g);
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Compares this fighter's body box with the opponent's body box on both axes.
     */
    private final boolean touchesOpponent() {
        AnimatedSprite opponent = FightScreen.instance.getOpponent(this);
        this.myLeft = this.getLeftX();
        this.myTop = this.getTopY();
        this.myRight = this.getRightOffset();
        this.myBottom = this.getBottomOffset();
        this.otherLeft = opponent.getLeftX();
        this.otherTop = opponent.getTopY();
        this.otherRight = opponent.getRightOffset();
        this.otherBottom = opponent.getBottomOffset();
        return FightScreen.boxesOverlap(this.myLeft, this.myRight, this.otherLeft, this.otherRight) && FightScreen.rangesOverlap(this.myTop, this.myBottom, this.otherTop, this.otherBottom);
    }

    /**
     * Only a slash or a running special move can hit with the attacking box. A hand-2 type-1 move
     * on the opponent's side makes it untouchable here.
     */
    private final boolean handTouchesOpponent() {
        Fighter opponent = FightScreen.instance.getOpponent(this);
        if (this.state != 4 && this.activeHand == 0) {
            return false;
        }
        if (opponent.activeHand == 2 && opponent.moveTypes[1] == 1) {
            return false;
        }
        this.myLeft = this.getHitLeft();
        this.myTop = this.getHitTop();
        this.myRight = this.getHitRight();
        this.myBottom = this.getHitBottom();
        this.otherLeft = opponent.getLeftX();
        this.otherTop = opponent.getTopY();
        this.otherRight = opponent.getRightOffset();
        this.otherBottom = opponent.getBottomOffset();
        return FightScreen.boxesOverlap(this.myLeft, this.myRight, this.otherLeft, this.otherRight) && FightScreen.rangesOverlap(this.myTop, this.myBottom, this.otherTop, this.otherBottom);
    }
}

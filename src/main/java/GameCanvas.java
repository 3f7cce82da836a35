/*
 * Runs the menu side of the game on a Nokia FullCanvas: the splash logos, the menus, fighter
 * select, the temple demo, the story text, the fight intro, results, name entry and the high-score
 * lists. A separate thread runs run(), which moves animations forward about every 100 ms and then
 * repaints. keyPressed, called by the platform and by scrollText, moves screenState and the menu
 * fields from screen to screen. paint hands off to drawScreen, which picks one draw method per
 * screenState value, and several draw methods build their menu list, images or fighter on first
 * paint, guided by menuNeedsSetup, selectDone and null checks. The single instance comes from
 * getInstance, keeps background, fighter and selectedIndex across screens, and is torn down by
 * shutdown.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so a separate thread can drive run() while the platform delivers paint and
 * key events; both sides read and write the same instance fields without locking.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    
    /**
     * Shared singleton, created lazily by getInstance and set back to null by shutdown, so any
     * later getInstance builds a fresh canvas.
     */
    static GameCanvas instance = null;
    /**
     * Static, so it outlives one canvas instance. While true, paint draws only the current splash
     * logo and keyPressed drops every key. run clears it after the slide-up, and the quit path in
     * returnToMenu sets it again to show the first logo on exit.
     */
    static boolean splashRunning = true;
    /**
     * These bytes name some screenState values; the others are written as numbers.
     */
    final byte stateChooseFighter = 1;
    final byte stateTemple = 2;
    final byte stateModeSelect = 4;
    final byte stateOptions = 5;
    final byte stateAbout = 6;
    final byte stateCredits = 7;
    final byte stateFightIntro = 8;
    final byte stateEraseConfirm = 11;
    final byte stateQuitConfirm = 13;
    final byte stateInstructions = 17;
    /**
     * Loaded once during the first splash. run starts it after the splash, and the SOUND menu item
     * restarts it when sound is switched back on.
     */
    static Sound menuSound = null;
    /**
     * Loop flag for run. shutdown and the quit branch of returnToMenu clear it. run then leaves
     * its loop after the current frame.
     */
    public boolean running = true;
    /**
     * Written by hideNotify on the platform thread and read by the run thread, hence volatile.
     * While set, run skips updates and paint draws the PAUSE screen. Only key code -6 in
     * keyPressed clears it.
     */
    public volatile boolean paused = false;
    /**
     * Letters cycled on the name-entry screen. Index 26, the last entry '<', works as delete, and
     * drawNameEntry wraps the three-letter window around both ends.
     */
    char[] nameAlphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '<' };
    /**
     * Starting cursor for name entry. Index 13 is 'N', so the window first shows M, N and O.
     */
    byte nameCursor = 13;
    /**
     * Count of letters confirmed so far, 0 to 2. Confirming while it is 2 stores the third letter
     * and finishes entry.
     */
    byte nameCharCount = 0;
    /**
     * keyPressed splits this into a char array and rebuilds it from indices 0 to 2, so it must
     * hold exactly three characters while a name is being entered. '-' marks an empty slot.
     */
    String playerName = "---";
    byte petalCount = 7;
    /**
     * Small petal frames are 12×11 and big ones 15×22. Frames are stacked down each strip, so
     * frame f starts at source y height × f, as drawPetals computes.
     */
    byte smallPetalWidth = 12;
    byte smallPetalHeight = 11;
    byte bigPetalWidth = 15;
    byte bigPetalHeight = 22;
    static Sound splashSound = null;
    /**
     * Target milliseconds per loop pass in run, which gives about ten updates a second.
     * nextFrameTime holds the absolute time of the next pass.
     */
    private long framePeriod = 100L;
    private long nextFrameTime = 0L;
    /**
     * Screen selector. Besides the named constants, drawScreen uses 0 for the main menu, 9 for
     * results, 10 for story text, 12 for name entry, and 15 and 16 for the story and survival high
     * scores. Any other value paints only a black screen.
     */
    int screenState = 0;
    Image background = null;
    Image smallPetalImage = null;
    Image bigPetalImage = null;
    Fighter fighter = null;
    Fighter opponent = null;
    /**
     * Character index of the fighter that drawFighter or drawPlayerFighter built last.
     * drawPlayerFighter compares it with selectedIndex to decide whether to rebuild.
     */
    byte fighterIndex = -1;
    PlayerSprite savedAvatar = null;
    /**
     * Petal data lives in parallel arrays indexed by petal number, all of length petalCount.
     * drawPetals allocates them, and releaseImages nulls them together with the petal images.
     */
    int[] petalY = null, petalSpeedY = null;
    int[] petalX = null;
    Image[] petalImages = null;
    int[] petalFrame = null;
    int[] petalSpeed = null;
    boolean[] petalIsBig = null;
    /**
     * One cursor shared by several screens: the highlighted menu entry, the fighter-select slot,
     * and the temple character that drawPlayerFighter builds. Most screen changes reset it to 1,
     * and SURVIVAL and THE TEMPLE reset it to 0.
     */
    byte selectedIndex = 1;
    /**
     * 0, 1 and 2 pick the splash background colour in paint. -1 marks the slide-up after the three
     * logos.
     */
    byte splashStage = -1;
    /**
     * Text for the temple hint or story interlude now on screen. null makes the next updateText or
     * drawStoryInterlude fetch it again.
     */
    String currentLine = null;
    byte lineIndex = 0;
    /**
     * Number of characters of currentLine that drawTemple shows. updateText raises it to typewrite
     * the line and sets it to 0 when it moves to the next line.
     */
    int charIndex = 0;
    /**
     * Minimum milliseconds between typed characters. At 0, every updateText call adds a character
     * once any time has passed since the last one, so in practice one per run frame.
     */
    int charDelay = 0;
    long lastCharTime = 0L;
    boolean exiting = false;
    /**
     * Tells the next draw of a list screen to rebuild menuItems and menuItemY through
     * setMenuItems. Key handlers set it on every screen change that lands on a list.
     */
    boolean menuNeedsSetup = true;
    String[] menuItems = null;
    int[] menuItemY = null;
    int menuSpacing = 0;
    /**
     * Vertical offset of the story text, which starts at screen height + scrollOffset. scrollText
     * lowers it by 6 per frame, and screen changes set it to -3.
     */
    int scrollOffset = 0;
    /**
     * True during the menu scroll started by selectNext or selectPrev. keyPressed ignores keys
     * until run finishes the scroll.
     */
    boolean menuScrolling = false;
    boolean selectDone = false;
    /**
     * Pixels the menu items move each frame: -menuSpacing/2 for selectNext and +menuSpacing/2 for
     * selectPrev.
     */
    byte scrollSpeed = 0;
    /**
     * Pixels scrolled so far. run stops the scroll once it reaches ±menuSpacing: with spacing 18,
     * two frames of ±9.
     */
    byte scrollProgress = 0;
    /**
     * Temple pacing: each hint line stays at least this long, and a demo command is reissued after
     * this much time in an idle state.
     */
    long textDelay = 5000L;
    /**
     * Fight-intro phases 1, 5, 6 and 7 last this long unless a key skips ahead.
     */
    long stateTimeout = 8000L;
    long stateStartTime = 0L;
    /**
     * Command given to every fighter that drawPlayerFighter creates, before the temple script
     * issues its own.
     */
    int firstCommand = 54;
    /**
     * Top y of the image drawn by the splash and pause screens. The splash centres each logo
     * vertically, and the slide then counts it down to 0.
     */
    int splashY = 0;
    /**
     * Set after the first paint that gets past the splash and exiting checks. After that, paint
     * returns early while the canvas is not shown.
     */
    private boolean firstPaint = false;
    /**
     * Line count from the last drawSmallFit of the story text. scrollText takes 13 px per line to
     * know when the text has scrolled past.
     */
    int textHeight = 0;
    /**
     * Passed as the last argument of drawSmallFit on the About, Credits and Instructions screens.
     * The draw method clears it after the first paint, and the screen change that opens them sets
     * it again.
     */
    boolean scrollReset = true;
    /**
     * Fight-intro step, 0 to 8. run advances it on timers, keyPressed jumps it to 2 or 7, and
     * reaching 8 starts the battle.
     */
    byte fightPhase = 0;
    int selectX = -20;
    boolean flashing = false;
    /**
     * Fill colour of the flashing fight intro. drawFightIntro toggles it between 16777215 and 0 on
     * each paint.
     */
    int flashColor = 268435455;
    /**
     * First line offset passed to drawSmallFit on the scrolling text screens. keyPressed keeps it
     * between 0 and maxScroll.
     */
    int scrollPos = 0;
    int maxScroll = 0;
    /**
     * Result-screen toggle: 0 shows the fighter's quote. The first confirm sets it to 1, which
     * shows the score, and the second confirm leaves the screen and resets it to 0.
     */
    int showScore = 0;
    
    /**
     * Also clears exiting, so an instance reused after a stop again paints and keeps its run loop
     * going.
     */
    public static final GameCanvas getInstance() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        GameCanvas.instance.exiting = false;
        return GameCanvas.instance;
    }
    
    /**
     * Private so getInstance is the only way to create the canvas. menuSpacing 18 sets the row
     * pitch of every menu and the scroll step of 9.
     */
    private GameCanvas() {
        this.menuSpacing = 18;
    }
    
    protected final void showNotify() {
    }
    
    /**
     * Setting paused makes run skip every update and makes paint show the PAUSE screen until key
     * -6 arrives. showNotify does not clear it.
     */
    protected final void hideNotify() {
        this.paused = true;
        
    }
    
    /**
     * Runs on its own thread. It plays the splash once per process, starts the menu music, then
     * loops until running is cleared or exiting is set. Any Throwable ends the thread silently.
     */
    public final void run() {
        try {
            // Three logos are shown 2 s each: stage 0 on white, then stages 1 and 2 on black.
            // Splash.png then slides up to the top and stays as the menu background.
            if (GameCanvas.splashRunning) {
                this.splashStage = 0;
                this.background = this.loadImage("dbi_colour.png");
                // Centres the logo vertically. Example: a 208 px screen and an 80 px image give
                // splashY 104 - 40 = 64.
                this.splashY = this.getHeight() / 2 - this.background.getHeight() / 2;
                this.repaint();
                // The menu sound loads while the first logo is on screen, so the load time is
                // spent during the 2 s wait.
                GameCanvas.menuSound = GameState.loadSound(4);
                Thread.sleep(2000L);
                this.splashStage = 1;
                this.background = this.loadImage("snk_logo.png");
                this.splashY = this.getHeight() / 2 - this.background.getHeight() / 2;
                this.repaint();
                Thread.sleep(2000L);
                this.splashStage = 2;
                this.background = this.loadImage("Splash.png");
                this.splashY = this.getHeight() / 2 - this.background.getHeight() / 2;
                this.repaint();
                Thread.sleep(2000L);
                this.splashStage = -1;
                // Moves the logo up 1 px every 50 ms. Example: splashY 64 takes 64 steps, about
                // 3.2 s, to reach the top.
                while (this.splashY > 0) {
                    --this.splashY;
                    this.repaint();
                    Thread.sleep(50L);
                }
                GameCanvas.splashRunning = false;
            }
            else {
                // A later run (the splash already done) repaints once at once instead.
                this.repaint();
                this.serviceRepaints();
            }
            if (GameCanvas.menuSound != null) {
                GameState.playMusic(GameCanvas.menuSound);
            }
            while (this.running) {
                // While a battle screen exists or the game is paused, no update or repaint happens
                // here. The loop spins until both clear.
                if (FightScreen.instance != null || this.paused) {
                    continue;
                }
                // Set by shutdown (after running is cleared) so the thread ends without another
                // update or paint.
                if (this.exiting) {
                    return;
                }
                final long now = System.currentTimeMillis();
                // Frame pacing. When behind schedule, the target becomes now + 1 so the sleep
                // lasts at least 1 ms. Example: now 1000, target 900, sleep 1 ms, next target
                // 1101. With target 1050 it sleeps 50 ms and the next target is 1150.
                if (now > this.nextFrameTime) {
                    this.nextFrameTime = now + 1L;
                }
                try {
                    if (Thread.currentThread() != null) {
                        Thread.sleep(this.nextFrameTime - now);
                    }
                }
                catch (Throwable t) {}
                this.nextFrameTime += this.framePeriod;
                // Menu scroll. Every item moves by scrollSpeed per frame, and an item that leaves
                // the band re-enters at the other end, so the list scrolls as an endless loop.
                if (this.menuScrolling) {
                    if (this.scrollSpeed <= 0) {
                        // Moving up (scrollSpeed ≤ 0) visits items in order. Item 0 wraps to the
                        // last item's not-yet-moved y + menuSpacing/2. Example with spacing 18:
                        // last at 100, item 0 goes to 109, the last then moves to 91, leaving the
                        // usual 18 px gap.
                        for (int i = 0; i < this.menuItemY.length; ++i) {
                            final int newY = this.menuItemY[i] + this.scrollSpeed;
                            // An item whose new y is above this line wraps. The line sits 10 px
                            // above the bottom of the background image, or 20 px above mid-screen
                            // when there is none.
                            int bandTop = this.getHeight() / 2 - 20;
                            if (this.background != null) {
                                bandTop = this.background.getHeight() - 10;
                            }
                            if (newY < bandTop && this.scrollSpeed <= 0) {
                                // Other items wrap to the already moved item before them +
                                // menuSpacing, which keeps the list gapless.
                                if (i == 0) {
                                    this.menuItemY[i] = this.menuItemY[this.menuItemY.length - 1] - this.menuSpacing / 2 + this.menuSpacing;
                                }
                                else {
                                    this.menuItemY[i] = this.menuItemY[i - 1] + this.menuSpacing;
                                }
                            }
                            else {
                                this.menuItemY[i] = newY;
                            }
                        }
                    }
                    else {
                        // Moving down mirrors the upward case: items are visited from last to
                        // first, and any that passes the bottom of the screen goes above its
                        // successor. The last item goes to item 0's unmoved y - menuSpacing/2.
                        for (int j = this.menuItemY.length - 1; j >= 0; --j) {
                            final int newY = this.menuItemY[j] + this.scrollSpeed;
                            if (newY > this.getHeight() && this.scrollSpeed >= 0) {
                                if (j == this.menuItemY.length - 1) {
                                    this.menuItemY[j] = this.menuItemY[0] + this.menuSpacing / 2 - this.menuSpacing;
                                }
                                else {
                                    this.menuItemY[j] = this.menuItemY[j + 1] - this.menuSpacing;
                                }
                            }
                            else {
                                this.menuItemY[j] = newY;
                            }
                        }
                    }
                }
                // Runs every frame, even with scrollSpeed 0. Once a full row is covered, the
                // scroll stops and keys are accepted again.
                this.scrollProgress += this.scrollSpeed;
                if (this.scrollProgress >= this.menuSpacing || this.scrollProgress <= -this.menuSpacing) {
                    this.scrollProgress = 0;
                    this.scrollSpeed = 0;
                    this.menuScrolling = false;
                }
                // Keeps any fighter on the fighter-select screen animating, although
                // drawFighterSelect paints only icons.
                if (this.screenState == this.stateChooseFighter && this.fighter != null) {
                    this.fighter.update();
                }
                // Story screen. getStoryText returning null means the stage has no text, so the
                // fight intro starts at once with the stage group's character. Otherwise the text
                // keeps scrolling.
                if (this.screenState == 10) {
                    if (this.getStoryText() == null) {
                        this.screenState = this.stateFightIntro;
                        this.fightPhase = 0;
                        this.stateStartTime = System.currentTimeMillis();
                        final byte stageGroup = GameState.getStageGroup();
                        this.fighter = null;
                        GameState.selectPlayer(stageGroup);
                    }
                    else {
                        this.scrollText();
                    }
                }
                else if (this.screenState == this.stateFightIntro) {
                    // Phases 0, 2, 3 and 4 last 1.5 s, and phases 1, 5, 6 and 7 last stateTimeout
                    // (8 s). Without keys: 0 to 1 at 1.5 s, 1 to 2 after 8 s more, three 1.5 s
                    // steps to 5, then three 8 s steps to 8.
                    if (2 == this.fightPhase || 0 == this.fightPhase || 3 == this.fightPhase || 4 == this.fightPhase) {
                        if (System.currentTimeMillis() - this.stateStartTime > 1500L) {
                            ++this.fightPhase;
                            this.stateStartTime = System.currentTimeMillis();
                        }
                    }
                    else if (System.currentTimeMillis() - this.stateStartTime > this.stateTimeout) {
                        if ((this.fightPhase == 0 && this.fighter == null) || (this.fightPhase == 3 && this.opponent == null)) {
                            Thread.yield();
                        }
                        else {
                            ++this.fightPhase;
                            this.stateStartTime = System.currentTimeMillis();
                        }
                    }
                    // Both intro fighters animate each frame once drawFightIntro has built them.
                    if (this.fighter != null) {
                        this.fighter.update();
                    }
                    if (this.opponent != null) {
                        this.opponent.update();
                    }
                    // At phase 8 the battle starts through GameState. Errors it throws are
                    // ignored, and the loop then idles as long as FightScreen.instance is set.
                    if (this.fightPhase == 8) {
                        try {
                            GameState.getInstance().startBattle();
                        }
                        catch (Throwable t2) {}
                    }
                }
                else if (this.screenState == this.stateTemple && this.fighter != null) {
                    // Temple demo: once every hint line has been shown, it moves to the next entry
                    // in characterNames, wrapping to 0, and rebuilds the fighter at x 20 standing
                    // on the floor.
                    try {
                        if (this.lineIndex >= this.fighter.hints.length) {
                            this.lineIndex = 0;
                            this.currentLine = null;
                            int characterIndex = this.fighter.characterIndex;
                            if (++characterIndex == GameState.characterNames.length) {
                                characterIndex = 0;
                            }
                            this.fighter.dispose();
                            this.fighter = null;
                            this.savedAvatar = null;
                            (this.fighter = Fighter.create(GameState.characterNames[characterIndex], true, characterIndex, characterIndex)).setPosX(20);
                            this.fighter.setY(GameState.screenHeight - this.fighter.frameHeight);
                        }
                    }
                    catch (Throwable t3) {}
                    this.updateText();
                    if (System.currentTimeMillis() - this.stateStartTime > this.textDelay && (this.fighter.state == 0 || this.fighter.state == 3)) {
                        switch (this.lineIndex) {
                            case 0: {
                                this.fighter.setCommand(54);
                                break;
                            }
                            case 1: {
                                this.fighter.setCommand(52);
                                break;
                            }
                            case 2: {
                                // jumpPower is zeroed and groundY is reset to the floor (screen
                                // height - frame height) before commands 50 and 51, so each starts
                                // from standing on the floor.
                                this.fighter.jumpPower = 0;
                                this.fighter.groundY = GameState.screenHeight - this.fighter.frameHeight;
                                this.fighter.setCommand(50);
                                break;
                            }
                            case 3: {
                                this.fighter.jumpPower = 0;
                                this.fighter.groundY = GameState.screenHeight - this.fighter.frameHeight;
                                this.fighter.setCommand(51);
                                break;
                            }
                            case 4: {
                                this.fighter.jumpPower = 0;
                                this.fighter.setCommand(49);
                                break;
                            }
                            case 5: {
                                this.fighter.jumpPower = 0;
                                this.fighter.setCommand(56);
                                break;
                            }
                            case 10: {
                                if (this.fighter.avatar == null) {
                                    this.fighter.avatar = this.savedAvatar;
                                }
                                this.fighter.tryAttack(1);
                                break;
                            }
                            case 11: {
                                // On line 11 a fighter on the right half is flipped to face left.
                                if (this.fighter.getX() > GameState.screenWidth / 2 && this.fighter.transform == 0) {
                                    this.fighter.transform = DirectGraphics.FLIP_HORIZONTAL;
                                }
                                this.fighter.tryAttack(2);
                                break;
                            }
                        }
                        // Restarts the delay, so a move is repeated every textDelay while its line
                        // stays on screen.
                        this.stateStartTime = System.currentTimeMillis();
                        if (this.fighter.state == 0 || this.fighter.state == 3) {
                            switch (this.lineIndex) {
                                case 6: {
                                    this.fighter.setCommand(53);
                                    break;
                                }
                                // Two commands in one frame: 56 is applied by update() before 57
                                // replaces it.
                                case 7: {
                                    this.fighter.setCommand(56);
                                    this.fighter.update();
                                    this.fighter.setCommand(57);
                                    break;
                                }
                                // Clears the command with -1 and applies that through update()
                                // before issuing 57, so 57 starts from no command.
                                case 8: {
                                    this.fighter.setCommand(-1);
                                    this.fighter.update();
                                    this.fighter.setCommand(57);
                                    break;
                                }
                                case 9: {
                                    if (this.savedAvatar == null) {
                                        this.savedAvatar = this.fighter.avatar;
                                    }
                                    this.fighter.avatar = null;
                                    this.fighter.setCommand(53);
                                    break;
                                }
                            }
                        }
                    }
                    // The fighter is updated every frame, whether or not a command was issued.
                    this.fighter.update();
                }
                else {
                    // The result screen animates its fighter. Other screens move the petals once
                    // drawPetals has loaded them (smallPetalImage set), and otherwise update
                    // nothing.
                    if (this.screenState == 9) {
                        if (this.fighter != null) {
                            this.fighter.update();
                        }
                    }
                    else if (this.smallPetalImage != null) {
                        this.updatePetals();
                    }
                }
                // serviceRepaints waits until paint has run, so each frame's drawing finishes
                // before the next update.
                this.repaint();
                this.serviceRepaints();
            }
        }
        catch (Throwable t4) {}
    }
    
    /**
     * Story text starts at the bottom of the screen plus scrollOffset and moves up 6 px per frame
     * while its bottom edge is below the limit. After that, a simulated key 53 leaves the screen.
     */
    public final void scrollText() {
        if (this.currentLine != null) {
            if (this.background == null) {
                this.background = this.loadImage("Splash.png");
            }
            // The test reduces to textHeight × 13 + scrollOffset > -2 × background height.
            // Example: 10 lines and a 40 px image scroll while the offset is above -210, about 35
            // frames from -3.
            final int n = this.getHeight() + this.background.getHeight();
            if (this.textHeight * 13 + this.scrollOffset + n > this.getHeight() - this.background.getHeight()) {
                this.scrollOffset -= 6;
                this.lastCharTime = System.currentTimeMillis();
            }
            else {
                // The first simulated press only sets showScore. The call on the next frame then
                // does the real screen change.
                this.keyPressed(53);
            }
        }
    }
    
    /**
     * Typewrites the temple hints. Each call adds one character once charDelay has passed. A
     * finished line is held until textDelay has passed and the fighter is in state 0 or 3, then
     * lineIndex moves on.
     */
    public final void updateText() {
        try {
            if (this.fighter == null) {
                return;
            }
            // Wraps a stale index back to the first hint. run's temple branch swaps the character
            // first, once lineIndex passes the last hint.
            if (this.fighter.hints.length <= this.lineIndex) {
                this.lineIndex = 0;
            }
            // The first call after a reset takes line lineIndex without typing it; charIndex
            // starts at 0.
            if (this.currentLine == null) {
                this.currentLine = this.fighter.hints[this.lineIndex];
            }
            else if (this.charIndex == this.fighter.hints[this.lineIndex].length()) {
                if (System.currentTimeMillis() - this.stateStartTime > this.textDelay && (this.fighter.state == 0 || this.fighter.state == 3)) {
                    this.charIndex = 0;
                    ++this.lineIndex;
                    if (9 == this.lineIndex) {
                        this.fighter.setPosX(GameState.screenWidth - this.fighter.frameWidth - 5);
                    }
                    else if (10 == this.lineIndex) {
                        this.fighter.setPosX(10);
                    }
                }
                this.currentLine = this.fighter.hints[this.lineIndex];
            }
            else if (System.currentTimeMillis() - this.lastCharTime > this.charDelay) {
                ++this.charIndex;
                this.lastCharTime = System.currentTimeMillis();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Chooses among the splash, a blank exit, the pause screen and the normal screen. Errors while
     * drawing are ignored, so a failed draw leaves a partly painted frame.
     */
    public final void paint(final Graphics graphics) {
        // Skips drawing while the canvas is hidden, but only after a first normal paint has
        // happened.
        if (this.firstPaint && !this.isShown()) {
            return;
        }
        try {
            if (GameCanvas.splashRunning) {
                if (this.splashStage == 0) {
                    // White behind the first logo, black behind the others.
                    graphics.setColor(16777215);
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (this.background != null) {
                    graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, this.splashY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // After shutdown sets exiting, nothing is drawn and firstPaint is left unchanged.
            if (this.exiting) {
                return;
            }
            // The pause screen shows the background at splashY, a centred PAUSE label and a
            // CONTINUE footer. Key -6 clears paused.
            if (!this.paused) {
                this.drawScreen(graphics);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (this.background != null) {
                    graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, this.splashY, Graphics.TOP | Graphics.LEFT);
                }
                GameState.drawMediumText(graphics, "PAUSE", this.getWidth() / 2 - GameState.mediumFont.stringWidth("PAUSE") / 2, this.getHeight() / 2 - GameState.mediumFont.getHeight() / 2);
                GameState.drawFooter(graphics, "CONTINUE", null);
            }
        }
        catch (Throwable t) {}
        // Reached only by normal and pause paints; the splash and exiting branches return before
        // it.
        this.firstPaint = true;
    }
    
    /**
     * Clears to black first, so each draw method paints only its content.
     */
    public final void drawScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        switch (this.screenState) {
            case 0: {
                this.drawMainMenu(graphics);
                break;
            }
            case stateChooseFighter: {
                this.drawFighterSelect(graphics);
                break;
            }
            case stateTemple: {
                this.drawTemple(graphics);
                break;
            }
            case stateModeSelect: {
                this.drawModeSelect(graphics);
                break;
            }
            case stateOptions: {
                this.drawOptions(graphics);
                break;
            }
            case stateAbout: {
                this.drawAbout(graphics);
                break;
            }
            case stateCredits: {
                this.drawCredits(graphics);
                break;
            }
            case stateFightIntro: {
                this.drawFightIntro(graphics);
                break;
            }
            case 9: {
                this.drawResultScreen(graphics);
                break;
            }
            case 10: {
                this.drawStoryInterlude(graphics);
                break;
            }
            case stateEraseConfirm: {
                this.drawEraseConfirm(graphics);
                break;
            }
            case 12: {
                this.drawNameEntry(graphics);
                break;
            }
            case stateQuitConfirm: {
                this.drawQuitConfirm(graphics);
                break;
            }
            case 15: {
                this.drawHighScores(graphics, GameState.highScores, GameState.highScoreNames, "STORY MODE");
                break;
            }
            case 16: {
                this.drawHighScores(graphics, GameState.endlessHighScores, GameState.endlessHighScoreNames, "SURVIVAL MODE");
                break;
            }
            case stateInstructions: {
                this.drawInstructions(graphics);
                break;
            }
        }
    }
    
    /**
     * Shows the letter under the cursor in the medium font, with its two neighbours 10 px to each
     * side in the small font, and the three-character name below them. All of it is placed
     * relative to the background's height.
     */
    private final void drawNameEntry(final Graphics graphics) {
        this.drawPetals(graphics);
        if (this.background == null) {
            this.background = this.loadImage("Splash.png");
        }
        graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        GameState.drawMediumText(graphics, "Enter Name", this.getWidth() / 2 - GameState.mediumFont.stringWidth("Enter Name") / 2, this.background.getHeight() + 2);
        final char[] letters = new char[3];
        // At index 0 the left neighbour wraps to '<', the last entry. At the last index the right
        // neighbour wraps to 'A'.
        if (this.nameCursor == 0) {
            letters[0] = '<';
            letters[1] = 'A';
            letters[2] = 'B';
        }
        else if (this.nameCursor == this.nameAlphabet.length - 1) {
            letters[0] = 'Z';
            letters[1] = '<';
            letters[2] = 'A';
        }
        else {
            letters[0] = this.nameAlphabet[this.nameCursor - 1];
            letters[1] = this.nameAlphabet[this.nameCursor];
            letters[2] = this.nameAlphabet[this.nameCursor + 1];
        }
        // The neighbours sit 5 px lower than the centre letter (18 against 13 below the image),
        // and the name is 28 px below it.
        GameState.drawSmallFit(graphics, 2, 0, "" + letters[0], this.getWidth() / 2 - GameState.smallFont.stringWidth("" + letters[0]) / 2 - 10, this.background.getHeight() + 18, true);
        GameState.drawMediumText(graphics, "" + letters[1], this.getWidth() / 2 - GameState.mediumFont.stringWidth("" + letters[1]) / 2, this.background.getHeight() + 13);
        GameState.drawSmallFit(graphics, 2, 0, "" + letters[2], this.getWidth() / 2 - GameState.smallFont.stringWidth("" + letters[2]) / 2 + 10, this.background.getHeight() + 18, true);
        GameState.drawSmallFit(graphics, 2, 0, this.playerName, this.getWidth() / 2 - GameState.mediumFont.stringWidth(this.playerName) / 2, this.background.getHeight() + 28, true);
    }
    
    /**
     * Two layouts. Before extraUnlocked, the Splash image is drawn at the top. After it, the stage
     * group's fighter portrait and name are drawn instead. Either way the clip keeps the text
     * below the picture.
     */
    private final void drawStoryInterlude(final Graphics graphics) {
        try {
            // Splash.png is reloaded here only for stage 0 or stages above 28, when no background
            // is held.
            if ((GameState.stage == 0 || GameState.stage > 28) && this.background == null) {
                this.background = this.loadImage("Splash.png");
                this.splashY = 0;
            }
            if (!GameState.extraUnlocked) {
                graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, this.background.getHeight(), this.getWidth(), this.getHeight() - this.background.getHeight());
            }
            else {
                // A fighter left from another character is dropped, so drawFighter builds the one
                // for the current stage group.
                if (this.fighter != null && this.fighter.characterIndex != GameState.getStageGroup()) {
                    this.fighter = null;
                }
                // drawFighter restores the full clip, so the text clip is set again afterwards.
                this.fighter = this.drawFighter(this.fighter, GameState.isStoryMode(), graphics, 0, 0, GameState.getStageGroup(), 0);
                if (this.fighter != null) {
                    GameState.drawMediumText(graphics, this.fighter.name.toUpperCase(), this.fighter.frameWidth - 6, 1);
                    this.fighter.setState((byte)0);
                    this.fighter.tick();
                }
                graphics.setClip(0, this.fighter.frameHeight, this.getWidth(), this.getHeight() - this.fighter.frameHeight);
            }
            if (this.currentLine == null) {
                this.currentLine = this.getStoryText();
            }
            // The text starts at screen height + scrollOffset. The returned line count is stored
            // for scrollText's end test.
            this.textHeight = GameState.drawSmallFit(graphics, 5, 0, this.currentLine, 2, this.getHeight() + this.scrollOffset, true);
        }
        catch (Throwable t) {}
    }
    
    /**
     * Gives the interlude text for the current stage, or null. null makes run and keyPressed go
     * straight to the fight intro instead of showing the story screen.
     */
    private final String getStoryText() {
        switch (GameState.stage) {
            case 19: {
                return "Evil is no match for good! The mountain gods are strong. They will strengthen me as I wipe the shadow of death from this land. Let's go!";
            }
            case 22: {
                return "The afterlife is no place for me! I will rise up against my dark soul and defeat it. Let us see who is greater, good or evil...";
            }
            case 25: {
                return "The evil has been cleansed from my soul, now I will face those warriors that still remain in the shadows. Victory is at hand! This hour is ours!";
            }
            // Stage 0 has two texts. The first shows until keyPressed sets extraUnlocked. After
            // that the character's own text is shown before the first fight.
            case 0: {
                if (!GameState.extraUnlocked) {
                    return "A new evil is sweeping across the land. From east to west a dark shadow moves silently \t to torment the souls of the Samurai. Again they must rise up to challenge this evil and face their ultimate battle. The battle against the evil within. \t \tFor a Samurai fears not death.\tStruggles to triumph over evil.\tAnd lives for one purpose...\t\tTo destroy all enemies. ";
                }
                return "I feel the darkness approaching. Time is short, I must prepare myself in battle against those who deem themselves worthy to fight beside me. Bring on the challengers!";
            }
            case 28: {
                return "The power of good has overcome! Exhausted from the demands of battle the Samurai return to their homes. Yet, even as they rest in the glow of victory, new enemies are rising up from the deep. An unspeakable plot of willful destruction is created and once more the shadow of darkness arises from the east.\tThe Samurai will not rest long in their victory...";
            }
            // Stages that return null have no interlude.
            case 1:
            case 2: {
                return null;
            }
            case 3: {
                return "Finally I have earned the right to face the evil that grows within my heart. The toughest battle of my life awaits. I must face the powers that come from the deep. Now I am ready!";
            }
            case 4: {
                return "The shadow of death is close at hand but I sense the mountain gods watch over me. My beauty and my skills shall bring me victory. Success is already mine!\t\tNAKORURU HAS NOW BEEN UNLOCKED IN SURVIVAL MODE";
            }
            case 5:
            case 6: {
                return null;
            }
            case 7: {
                return "I am victorious! Yet, even now, I sense such great evil residing hidden beneath my beauty! Now is the time to search within. Victory is assured!";
            }
            case 8: {
                return "The spread of evil continues across this land, but the just are gaining ground. I frighten you? Looks can be deceiving my friend. I fight for justice and I will triumph!\t\tGEN-AN HAS NOW BEEN UNLOCKED IN SURVIVAL MODE";
            }
            case 9:
            case 10: {
                return null;
            }
            case 11: {
                return "What pain is this I feel rising up inside my very soul? I am shrouded in death. Magic, come take my side and fight this inner bitterness. To battle!";
            }
            case 12: {
                return "The tide is turning! The united strength of the Samurai finds evil unable to resist our power! I must now polish my blade and enter battle. En guard!\t\tCHARLOTTE HAS NOW BEEN UNLOCKED IN SURVIVAL MODE";
            }
            case 13:
            case 14: {
                return null;
            }
            case 15: {
                return "Anger and hatred fills my being yet I must continue. My darkened soul shall find peace through the speed and strength of my sword!";
            }
            case 16: {
                return "I have defeated the evil within by becoming one with it. Now I shall turn the full force of my power against the remaining darkness in this land... and I shall overcome!";
            }
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27: {
                return null;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Drawn when NEW GAME is chosen. YES wipes the story progress and starts the story, and NO
     * goes back to the main menu.
     */
    private final void drawEraseConfirm(final Graphics graphics) {
        GameState.drawSmallFit(graphics, 1, 0, "Are you sure you want to erase the last story?", 2, 0, true);
        if (this.menuNeedsSetup) {
            // YES and NO are repeated so the wrapping list has six entries. keyPressed acts on the
            // item text, so every copy behaves the same.
            this.setMenuItems(new String[] { "YES", "NO", "YES", "NO", "YES", "NO" }, false);
            this.menuNeedsSetup = false;
        }
        this.drawMenuItems(graphics);
    }
    
    private final void drawQuitConfirm(final Graphics graphics) {
        GameState.drawSmallFit(graphics, 2, 0, "Are you sure you want to quit?", 2, 0, true);
        if (this.menuNeedsSetup) {
            this.setMenuItems(new String[] { "YES", "NO", "YES", "NO", "YES", "NO" }, false);
            this.menuNeedsSetup = false;
        }
        this.drawMenuItems(graphics);
    }
    
    /**
     * Fills the whole screen with primaryColors[0] in two half-height rectangles, paints the demo
     * fighter, then the typed part of the hint at the top.
     */
    public final void drawTemple(final Graphics graphics) {
        if (this.background == null) {
            // The image from FightScreen is loaded into background but not drawn on this screen.
            this.background = FightScreen.loadImage(0);
        }
        graphics.setColor(GameState.primaryColors[0]);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight() / 2);
        graphics.fillRect(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2);
        this.fighter = this.drawPlayerFighter(graphics, this.fighter);
        // substring(0, charIndex) shows only the characters typed so far.
        if (this.currentLine != null) {
            GameState.drawSmallFit(graphics, 0, 0, this.currentLine.substring(0, this.charIndex), 4, 0, true);
        }
    }
    
    /**
     * Draws the step of the intro that fightPhase selects. Player and opponent are built lazily by
     * drawFighter and kept in fighter and opponent for run to update.
     */
    public final void drawFightIntro(final Graphics graphics) {
        if (!this.flashing) {
            graphics.setColor(0);
        }
        else {
            // During phases 7 and 8 each paint switches the fill between 16777215 and 0, so the
            // screen flickers at the frame rate.
            this.flashColor = ((this.flashColor == 16777215) ? 0 : 16777215);
            graphics.setColor(this.flashColor);
        }
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The menu background is dropped and the garbage collector is asked to run before the
        // fighters are built.
        if (this.background != null) {
            this.background = null;
            System.gc();
        }
        final boolean storyMode = GameState.isStoryMode();
        // Opponent label 1 is used for a mirror match, where both sides are the same character,
        // and label 0 otherwise.
        final int labelIndex = (GameState.playerIndex == GameState.opponentIndex) ? 1 : 0;
        final boolean fightStage = GameState.isFightStage();
        // Phases 0 to 1 show the player at the top left with its name (0) or labels[0] (1). Phase
        // 2 shows a centred "V". Phases 3 to 4 show the opponent with its name, 5 to 6 with
        // labels[labelIndex], and 7 to 8 do the same while flashing.
        switch (this.fightPhase) {
            case 0:
            case 1: {
                this.fighter = this.drawFighter(this.fighter, storyMode, graphics, 0, 0, GameState.playerIndex, 0);
                if (this.fighter == null) {
                    return;
                }
                if (this.fightPhase == 1) {
                    GameState.drawSmallWrapped(graphics, this.fighter.labels[0], this.fighter.frameWidth, 1, this.getWidth() - this.fighter.frameWidth);
                    break;
                }
                GameState.drawMediumText(graphics, this.fighter.name.toUpperCase(), this.fighter.frameWidth - 6, 1);
                break;
            }
            case 2: {
                GameState.drawLargeText(graphics, "V", this.getWidth() / 2 - GameState.largeFont.stringWidth("V") / 2, this.getHeight() / 2 - 6, 16752439, 0);
                break;
            }
            case 7:
            case 8: {
                // The last phases flash the screen and keep drawing the opponent.
                this.flashing = true;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                // The opponent is placed 35 px from the right and 41 px from the bottom and
                // mirrored. Its transform is set again after each draw.
                this.opponent = this.drawFighter(this.opponent, fightStage, graphics, this.getWidth() - 35, this.getHeight() - 41, GameState.opponentIndex, DirectGraphics.FLIP_HORIZONTAL);
                if (this.opponent == null) {
                    return;
                }
                this.opponent.transform = DirectGraphics.FLIP_HORIZONTAL;
                if (this.fightPhase > 4) {
                    graphics.setFont(GameState.smallFont);
                    GameState.drawWrapped(graphics, 1, 0, this.opponent.labels[labelIndex], 1, 0, 16752439, GameState.smallFont, this.getWidth() - 30, true);
                    break;
                }
                GameState.drawMediumText(graphics, this.opponent.name.toUpperCase(), 1, 1);
                break;
            }
        }
    }
    
    /**
     * Icons.png is loaded once per visit (selectDone) and cut into GameState.iconCells cells of equal
     * width. Slot 0 always shows cell 0. Slots 1 to 3 show cell 4 until stage passes 3, 7 and 11
     * (or the game is completed), then cells 3, 1 and 2. Slots step n + 5 px from x 2, and slots 1
     * and 2 sit 5 px higher. Example: a 200 px strip of 5 cells gives 40 px cells at x 2, 47, 92
     * and 137.
     */
    public final void drawFighterSelect(final Graphics graphics) {
        if (!this.selectDone) {
            this.background = this.loadImage("Icons.png");
            this.selectDone = true;
        }
        GameState.drawSmallWrapped(graphics, "CHOOSE FIGHTER", this.getWidth() / 2 - GameState.smallFont.stringWidth("CHOOSE FIGHTER") / 2, 5, this.getWidth());
        final int cellWidth = this.background.getWidth() / GameState.iconCells;
        int slotX = 2;
        this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 0, 0, slotX, this.getHeight() / 2 - this.background.getHeight() / 2 + 10, 0);
        if (GameState.stage <= 3 && !GameState.gameCompleted) {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 4, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 5, 0);
        }
        else {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 3, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 5, 0);
        }
        if (GameState.stage <= 7 && !GameState.gameCompleted) {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 4, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 5, 0);
        }
        else {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 1, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 5, 0);
        }
        if (GameState.stage <= 11 && !GameState.gameCompleted) {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 4, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 10, 0);
        }
        else {
            this.drawImageRegion(graphics, this.background, cellWidth, this.background.getHeight(), cellWidth * 2, 0, slotX += cellWidth + 5, this.getHeight() / 2 - this.background.getHeight() / 2 + 10, 0);
        }
        // The selected character's name sits near the bottom in its highlight colour, centred on
        // its medium-font width.
        GameState.drawSmallLines(graphics, 0, GameState.characterNames[this.selectedIndex].toUpperCase(), this.getWidth() / 2 - GameState.mediumFont.stringWidth(GameState.characterNames[this.selectedIndex]) / 2, this.getHeight() - this.background.getHeight() - 9 + 20, GameState.highlightColors[this.selectedIndex]);
        this.drawSelector(graphics, this.getWidth() / 2 - cellWidth * (GameState.iconCells - 1) / 2, cellWidth, this.background.getHeight());
    }
    
    /**
     * Frames the selected icon with five rectangles offset by 1 px, which gives a 3-px-thick
     * outline. The x argument is not used in the placement.
     */
    public final void drawSelector(final Graphics graphics, final int x, final int cellWidth, final int cellHeight) {
        // Example: 40 px cells with slot 2 selected put the outline at 2 × 40 + 2 × 5 = 90. Slots
        // 1 and 2 get the same 5 px raise as their icons.
        final int outlineX = this.selectedIndex * cellWidth + this.selectedIndex * 5;
        int outlineY = this.getHeight() / 2 - this.background.getHeight() / 2 + 10;
        if (this.selectedIndex == 1 || this.selectedIndex == 2) {
            outlineY = this.getHeight() / 2 - this.background.getHeight() / 2 + 5;
        }
        graphics.setColor(16751113);
        graphics.drawRect(outlineX - 1, outlineY, cellWidth, cellHeight);
        graphics.drawRect(outlineX + 1, outlineY, cellWidth, cellHeight);
        graphics.drawRect(outlineX, outlineY - 1, cellWidth, cellHeight);
        graphics.drawRect(outlineX, outlineY + 1, cellWidth, cellHeight);
        graphics.drawRect(outlineX, outlineY, cellWidth, cellHeight);
    }
    
    /**
     * Splash background with the STORY MODE, SURVIVAL MODE and BACK list, repeated once for the
     * wrapping scroll. Choosing a mode opens its high-score table.
     */
    public final void drawModeSelect(final Graphics graphics) {
        if (this.background == null) {
            this.background = this.loadImage("Splash.png");
        }
        if (this.menuNeedsSetup) {
            this.setMenuItems(new String[] { "STORY MODE", "SURVIVAL MODE", "BACK", "STORY MODE", "SURVIVAL MODE", "BACK" }, false);
            this.menuNeedsSetup = false;
        }
        this.menuNeedsSetup = false;
        if (this.background != null) {
            graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.drawMenuItems(graphics);
    }
    
    /**
     * One centred "name score" row per entry in scores, 9 px apart from y 21. names must be at
     * least as long as scores.
     */
    public final void drawHighScores(final Graphics graphics, final int[] scores, final String[] names, final String title) {
        this.drawPetals(graphics);
        GameState.drawMediumShadowed(graphics, title, this.getWidth() / 2 - GameState.mediumFont.stringWidth(title) / 2, 0, 16752439, 16711680);
        final int top = 21;
        for (int i = 0; i < scores.length; ++i) {
            GameState.drawSmallFit(graphics, 2, 0, names[i] + " " + scores[i], this.getWidth() / 2 - GameState.smallFont.stringWidth(names[i] + " " + scores[i]) / 2, i * 9 + top, true);
        }
    }
    
    /**
     * Clips below the title and draws the text from line scrollPos. While scrollPos is 0, the
     * returned line count sets how far the down key may scroll.
     */
    public final void drawAbout(final Graphics graphics) {
        this.drawPetals(graphics);
        GameState.drawMediumShadowed(graphics, "ABOUT", this.getWidth() / 2 - GameState.mediumFont.stringWidth("ABOUT") / 2, 0, 16752439, 16711680);
        final int top = 21;
        graphics.setClip(0, top, this.getWidth(), this.getHeight() - top);
        final int lineCount = GameState.drawSmallFit(graphics, 2, this.scrollPos, "Samurai ShodownTM, is a trademark of Example Arts Inc. All rights reserved.\tPublished and Developed by Sample Mobile Co.\tSupport contact javasupport@publisher.example \t0.1.0", 2, top, this.scrollReset);
        this.scrollReset = false;
        // maxScroll = line count - 4, and it is kept only when positive. Example: 10 lines give
        // maxScroll 6. Four lines or fewer leave it at 0.
        if (this.scrollPos == 0) {
            final int limit = lineCount - 4;
            if (limit > 0) {
                this.maxScroll = limit;
            }
        }
    }
    
    /**
     * Same scrolling scheme as drawAbout, with no petals.
     */
    public final void drawInstructions(final Graphics graphics) {
        GameState.drawMediumShadowed(graphics, "INSTRUCTIONS", this.getWidth() / 2 - GameState.mediumFont.stringWidth("INSTRUCTIONS") / 2, 0, 16752439, 16711680);
        final int top = 21;
        graphics.setClip(0, top, this.getWidth(), this.getHeight() - top);
        final int lineCount = GameState.drawSmallFit(graphics, 2, this.scrollPos, "To navigate the menus, press 2 to go up, press 8 to go down, press 5 to select.\tProgress in Story Mode to unlock characters in Survival Mode. Press # to pause the game.\t\tPOWER BAR\t------------\tThe power bar fills up with each successful strike on your opponent. Once full it flashes. During this state a special move will do double the damage.\t\tWEAPON\t------\tWhen a fighter loses their weapon it will flash on screen with text saying P1 or CPU depending on who dropped it.\t\tSPECIAL MOVES\t-------------\t\tHaohmaru\t Press 4,5 then 4 to use the crescent moon slash.\t Press 8,9,6 then 6 to use the hurricane.\t\tNakoruru\tPress 2,5 then 6 to do the high jump attack.\tPress 6,9 then 6 to do the low jump attack.\t\tGen-An\t Press 5,4 then 4 to do the buzz saw.\tPress 5,4 then 6 to use the poison cloud.\t\t Charlotte\tPress 5,8,8 then 5 to activate the power graduation.\tPress 8,5 then 4 to activate the splash font.  ", 2, top, this.scrollReset);
        this.scrollReset = false;
        if (this.scrollPos == 0) {
            final int limit = lineCount - 4;
            if (limit > 0) {
                this.maxScroll = limit;
            }
        }
    }
    
    /**
     * Same scrolling scheme as drawAbout, with petals behind the text.
     */
    public final void drawCredits(final Graphics graphics) {
        this.drawPetals(graphics);
        GameState.drawMediumShadowed(graphics, "CREDITS", this.getWidth() / 2 - GameState.mediumFont.stringWidth("CREDITS") / 2, 0, 16752439, 16711680);
        final int top = 21;
        graphics.setClip(0, top, this.getWidth(), this.getHeight() - top);
        final int lineCount = GameState.drawSmallFit(graphics, 2, this.scrollPos, "CREDITS \t\tProduction\tAlex Carter\t\tDesign\tSam Porter\t\tProgrammer\tChris Dalton\t\tArtist\tRobin Hale\tJamie Lowe\t\tSound\tCasey Marsh ", 2, top, this.scrollReset);
        this.scrollReset = false;
        if (this.scrollPos == 0) {
            final int limit = lineCount - 4;
            if (limit > 0) {
                this.maxScroll = limit;
            }
        }
    }
    
    /**
     * Fighter portrait near the top right, 35 px in from the edge. While showScore is 0 a quote is
     * shown on the left, then the bonus and total once the player confirms.
     */
    public final void drawResultScreen(final Graphics graphics) {
        final boolean storyMode = GameState.isStoryMode();
        this.fighter = this.drawFighter(this.fighter, storyMode, graphics, this.getWidth() - 35, -3, GameState.playerIndex, 0);
        String quote = "";
        if (this.showScore == 0) {
            if (this.fighter != null) {
                // Quote choice: labels[3] for a mirror match, labels[4] for stages 19, 22, 25 and
                // above 28, and labels[2] otherwise.
                if (GameState.playerIndex == GameState.opponentIndex) {
                    quote = this.fighter.labels[3];
                }
                else if (GameState.stage == 19 || GameState.stage == 22 || GameState.stage == 25 || GameState.stage > 28) {
                    quote = this.fighter.labels[4];
                }
                else {
                    quote = this.fighter.labels[2];
                }
                GameState.drawSmallWrapped(graphics, quote, 1, 1, this.getWidth() - 28);
            }
        }
        else {
            // Survival mode shows its own running total instead of the story score.
            int score = GameState.score;
            if (GameState.endlessMode) {
                score = GameState.endlessScore;
            }
            GameState.drawMediumText(graphics, "SCORE: " + GameState.lastBonus, 2, this.getHeight() / 2 + 9);
            GameState.drawMediumText(graphics, "TOTAL: " + score, 2, this.getHeight() / 2 + 19);
        }
    }
    
    /**
     * Builds the fighter for characterIndex on first use and records it in fighterIndex; later
     * calls only move and paint it. The caller must keep the returned fighter. The full clip is restored
     * for whatever draws next.
     */
    public final Fighter drawFighter(Fighter fighter, final boolean secondPalette, final Graphics graphics, final int x, final int y, final byte characterIndex, final int transform) {
        if (fighter == null) {
            this.fighterIndex = characterIndex;
            (fighter = Fighter.create(GameState.characterNames[this.fighterIndex], secondPalette, characterIndex, characterIndex)).setFrame(0);
            fighter.setTransform(transform);
        }
        if (fighter != null) {
            fighter.setPosX(x);
            fighter.setY(y);
            fighter.paintSimple(graphics);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        return fighter;
    }
    
    /**
     * Rebuilds the fighter when selectedIndex differs from the one last built, restarting the hint
     * timer and text. firstCommand is passed as its first command.
     */
    public final Fighter drawPlayerFighter(final Graphics graphics, Fighter fighter) {
        if (fighter == null || this.fighterIndex != this.selectedIndex) {
            this.fighterIndex = this.selectedIndex;
            (fighter = Fighter.create(GameState.characterNames[this.fighterIndex], true, this.fighterIndex, this.fighterIndex)).setPosX(50);
            // Stands the fighter on the floor: y = screen height - frame height.
            fighter.setY(GameState.screenHeight - fighter.frameHeight);
            fighter.setCommand(this.firstCommand);
            this.stateStartTime = System.currentTimeMillis();
            this.updateText();
        }
        if (fighter != null) {
            fighter.paintSimple(graphics);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        return fighter;
    }
    /**
     * Draws a width×height piece whose top-left is (srcX, srcY) in the image at (x, y): the clip
     * limits the output and the image is shifted back by the source offset. Example: small petal frame 2
     * has source y 22, so the strip is drawn at petalY - 22 and clipped to 12×11. transform is the
     * DirectGraphics manipulation.
     */
    public final void drawImageRegion(final Graphics graphics, final Image image, final int width, final int height, final int srcX, final int srcY, final int x, final int y, final int transform) {
        graphics.setClip(x, y, width, height);
        // 0x10 | 0x4 is the MIDP TOP | LEFT anchor, so (x - srcX, y - srcY) is the image's
        // top-left corner.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0x10 | 0x4, transform);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }
    
    /**
     * Moves each petal down by its own speed and sends it back to the top once below the screen.
     * It also steps each petal's animation frame. Errors end the pass early and leave the
     * remaining petals unmoved this frame.
     */
    public final void updatePetals() {
        try {
            for (int i = 0; i < this.petalY.length; ++i) {
                if (this.petalIsBig[i]) {
                    this.petalY[i] += this.petalSpeedY[i];
                }
                else {
                    this.petalY[i] += this.petalSpeedY[i];
                }
                // resetPetal runs before the sideways step, so a recycled petal gets that step on
                // its new position too.
                if (this.petalY[i] > this.getHeight()) {
                    this.resetPetal(i);
                }
                // The sideways speed changes sign every frame, so x goes -2 then +2 and the petal
                // wobbles about one x while falling.
                if (this.petalSpeed[i] > 0) {
                    this.petalSpeed[i] = -this.petalSpeed[i];
                }
                else {
                    this.petalSpeed[i] *= -1;
                }
                this.petalX[i] += this.petalSpeed[i];
                // Small petals cycle frames 0 to 4 and big petals 0 to 2.
                final int frame = this.petalFrame[i];
                if (!this.petalIsBig[i]) {
                    if (frame >= 4) {
                        this.petalFrame[i] = 0;
                    }
                    else {
                        ++this.petalFrame[i];
                    }
                }
                else if (frame >= 2) {
                    this.petalFrame[i] = 0;
                }
                else {
                    ++this.petalFrame[i];
                }
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Rerolls a petal: size, fall speed, x and start frame all come from GameState.randomPercent.
     * y goes back to 0.
     */
    public final void resetPetal(final int index) {
        if (GameState.randomPercent() > 50) {
            this.petalImages[index] = this.smallPetalImage;
            this.petalSpeed[index] = 2;
            this.petalIsBig[index] = false;
            final int speedRoll = GameState.randomPercent();
            // Small petals fall 3, 4 or 5 px per frame and big ones 5, 7 or 9, for rolls below 40,
            // from 40 to 59, and 60 or more.
            if (speedRoll < 40) {
                this.petalSpeedY[index] = 3;
            }
            else if (speedRoll < 60) {
                this.petalSpeedY[index] = 4;
            }
            else {
                this.petalSpeedY[index] = 5;
            }
        }
        else {
            this.petalImages[index] = this.bigPetalImage;
            this.petalSpeed[index] = 2;
            this.petalIsBig[index] = true;
            final int speedRoll = GameState.randomPercent();
            if (speedRoll < 40) {
                this.petalSpeedY[index] = 5;
            }
            else if (speedRoll < 60) {
                this.petalSpeedY[index] = 7;
            }
            else {
                this.petalSpeedY[index] = 9;
            }
        }
        this.petalY[index] = 0;
        // A roll from 61 to 99 starts the petal at x -50, left of the screen's edge. Any other
        // roll uses a second roll directly as x.
        final int xRoll = GameState.randomPercent();
        if (xRoll > 60 && xRoll < 100) {
            this.petalX[index] = -50;
        }
        else {
            this.petalX[index] = GameState.randomPercent();
        }
        // The start frame is 0, 1 or 2 for both sizes. updatePetals then cycles through each
        // size's own frame count.
        final int frameRoll = GameState.randomPercent();
        if (frameRoll < 40) {
            this.petalFrame[index] = 0;
        }
        else if (frameRoll >= 40 && frameRoll <= 60) {
            this.petalFrame[index] = 1;
        }
        else {
            this.petalFrame[index] = 2;
        }
    }
    
    /**
     * Main menu over falling petals. GameState.unlocked, set when a story starts and cleared when
     * it ends, adds NEW GAME and CONTINUE STORY in place of STORY.
     */
    public final void drawMainMenu(final Graphics graphics) {
        this.drawPetals(graphics);
        if (this.background == null) {
            this.background = this.loadImage("Splash.png");
        }
        if (this.menuNeedsSetup) {
            if (!GameState.unlocked) {
                this.setMenuItems(new String[] { "STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT" }, false);
            }
            else {
                this.setMenuItems(new String[] { "NEW GAME", "CONTINUE STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT" }, false);
            }
            this.menuNeedsSetup = false;
        }
        graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        this.drawMenuItems(graphics);
    }
    
    // All menu images are packed into /m.dat; the name selects the chunk.
    private final Image loadImage(final String name) {
        // The resource is read in full on every call, so each image load parses the whole pack
        // again.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/m.dat");
        final byte[][] chunks = GameState.readChunks(new DataInputStream(resourceAsStream));
        int chunk = 0;
        if (name.equals("Big-Petals.png")) {
            chunk = 0;
        }
        else if (name.equals("Wee-Petals.png")) {
            chunk = 1;
        }
        else if (name.equals("dbi_colour.png")) {
            chunk = 2;
        }
        else if (name.equals("snk_logo.png")) {
            chunk = 3;
        }
        else if (name.equals("Splash.png")) {
            chunk = 4;
        }
        else {
            chunk = 5;
        }
        // Any name not listed, such as "Icons.png", gets chunk 5.
        final Image image = Image.createImage(chunks[chunk], 0, chunks[chunk].length);
        try {
            resourceAsStream.close();
        }
        catch (Throwable t) {}
        return image;
    }
    
    /**
     * Copies the labels and lays out rows menuSpacing apart, starting at the bottom of the
     * background. Example: a 60 px image gives rows at 60, 78, 96 and so on. With no background,
     * rows start 10 px above mid-screen.
     */
    public final void setMenuItems(final String[] array, final boolean b) {
        this.menuItems = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            this.menuItems[i] = array[i];
        }
        this.menuItemY = new int[array.length];
        for (int j = 0; j < this.menuItemY.length; ++j) {
            if (this.background != null) {
                this.menuItemY[j] = this.background.getHeight() + this.menuSpacing * j;
            }
            else {
                this.menuItemY[j] = this.getHeight() / 2 - 10 + this.menuSpacing * j;
            }
        }
    }
    
    /**
     * The sound label is fixed when the list is built. Toggling sets menuNeedsSetup, so the next
     * paint shows the new label. background must already be loaded, since it is drawn without a
     * null check.
     */
    public final void drawOptions(final Graphics graphics) {
        this.drawPetals(graphics);
        if (this.menuNeedsSetup) {
            String s = "SOUND ON";
            if (!GameState.soundEnabled) {
                s = "SOUND OFF";
            }
            this.setMenuItems(new String[] { "ABOUT", s, "CREDITS", "BACK", "ABOUT", s, "CREDITS" }, false);
            this.menuNeedsSetup = false;
        }
        graphics.drawImage(this.background, this.getWidth() / 2 - this.background.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        this.drawMenuItems(graphics);
    }
    
    /**
     * On first call it allocates the petal arrays, loads both strips and randomises every petal.
     * After that it only draws the current frame of each petal.
     */
    public final void drawPetals(final Graphics graphics) {
        if (this.smallPetalImage == null) {
            this.petalY = new int[this.petalCount];
            this.petalX = new int[this.petalCount];
            this.petalImages = new Image[this.petalCount];
            this.petalFrame = new int[this.petalCount];
            this.petalSpeed = new int[this.petalCount];
            this.petalIsBig = new boolean[this.petalCount];
            this.petalSpeedY = new int[this.petalCount];
            this.smallPetalImage = this.loadImage("Wee-Petals.png");
            this.bigPetalImage = this.loadImage("Big-Petals.png");
            for (int i = 0; i < this.petalCount; ++i) {
                this.resetPetal(i);
            }
        }
        // Source y = frame × frame height. Example: big frame 2 starts at 44 in the 15×22 strip.
        for (int j = 0; j < this.petalImages.length; ++j) {
            if (!this.petalIsBig[j]) {
                this.drawImageRegion(graphics, this.petalImages[j], this.smallPetalWidth, this.smallPetalHeight, 0, this.smallPetalHeight * this.petalFrame[j], this.petalX[j], this.petalY[j], 0);
            }
            else {
                this.drawImageRegion(graphics, this.petalImages[j], this.bigPetalWidth, this.bigPetalHeight, 0, this.bigPetalHeight * this.petalFrame[j], this.petalX[j], this.petalY[j], 0);
            }
        }
    }
    
    /**
     * Clips to the band below the background image and highlights the selected row, shifted 2 px
     * right. Rows above it are drawn 8 px lower and rows below it 8 px higher, so with spacing 18
     * its neighbours sit 10 px from it.
     */
    public final void drawMenuItems(final Graphics graphics) {
        if (this.background != null) {
            graphics.setClip(0, this.background.getHeight() + 3, this.getWidth(), this.getHeight() - this.background.getHeight());
        }
        else {
            graphics.setClip(0, this.getHeight() / 2 - 10, this.getWidth(), this.getHeight() / 2 + 10);
        }
        // Position is compared with menuItemY, not the index, so after wrapping a row is treated
        // by where it is on screen.
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i == this.selectedIndex) {
                GameState.drawSmallPlain(graphics, this.menuItems[i], this.getWidth() / 2 - GameState.smallFont.stringWidth(this.menuItems[i]) / 2 + 2, this.menuItemY[i], 16752439);
            }
            else if (this.menuItemY[i] < this.menuItemY[this.selectedIndex]) {
                GameState.drawSmallPlain(graphics, this.menuItems[i], this.getWidth() / 2 - GameState.smallFont.stringWidth(this.menuItems[i]) / 2, this.menuItemY[i] + 8, 5665844);
            }
            else {
                GameState.drawSmallPlain(graphics, this.menuItems[i], this.getWidth() / 2 - GameState.smallFont.stringWidth(this.menuItems[i]) / 2, this.menuItemY[i] - 8, 5665844);
            }
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }
    
    /**
     * Stops run, waits 500 ms for the loop to see the flag, then sets exiting and releases images,
     * menus and fighters before clearing the singleton. The first line assumes instance is not
     * null.
     */
    public static final void shutdown() {
        GameCanvas.instance.running = false;
        try {
            Thread.sleep(500L);
        }
        catch (Throwable t) {}
        GameCanvas.instance.exiting = true;
        if (GameCanvas.instance != null) {
            GameCanvas.instance.background = null;
            GameCanvas.instance.releaseImages();
            GameCanvas.instance.menuItems = null;
            GameCanvas.instance.menuItemY = null;
            if (GameCanvas.instance.fighter != null) {
                GameCanvas.instance.fighter.dispose();
            }
            GameCanvas.instance.fighter = null;
            GameCanvas.instance.opponent = null;
            
        }
        GameCanvas.instance = null;
        System.gc();
    }
    
    /**
     * Drops the petal images and arrays. The next drawPetals call reloads and rerolls them.
     */
    public final void releaseImages() {
        this.smallPetalImage = null;
        this.bigPetalImage = null;
        this.petalY = null;
        this.petalSpeedY = null;
        this.petalX = null;
        this.petalImages = null;
        this.petalFrame = null;
        this.petalSpeed = null;
        this.petalIsBig = null;
    }
    
    /**
     * Starts an upward scroll of menuSpacing/2 per frame (-9 with spacing 18). The selection moves
     * to the next entry and wraps to 0 after the last.
     */
    private final void selectNext() {
        this.scrollSpeed = (byte)(-(this.menuSpacing / 2));
        this.menuScrolling = true;
        if (++this.selectedIndex >= this.menuItems.length) {
            this.selectedIndex = 0;
        }
    }
    
    /**
     * Starts a downward scroll of +menuSpacing/2 per frame. The selection moves back and wraps
     * from 0 to the last entry.
     */
    private final void selectPrev() {
        this.scrollSpeed = (byte)(this.menuSpacing / 2);
        this.menuScrolling = true;
        if (--this.selectedIndex < 0) {
            this.selectedIndex = (byte)(this.menuItems.length - 1);
        }
    }
    
    /**
     * Leaves the current screen for its parent, usually the main menu with selectedIndex 1 and a
     * rebuilt list. Several cases fall through on purpose to share the later steps.
     */
    public final void returnToMenu() {
        this.selectedIndex = 1;
        this.menuNeedsSetup = true;
        switch (this.screenState) {
            case stateFightIntro:
            case 9:
            case 10:
            case stateEraseConfirm: {
                this.screenState = 0;
                break;
            }
            // Temple and instructions release the demo fighter and reset the typing state. They
            // then fall through: progress is saved, selectDone is cleared and the main menu is
            // shown.
            case stateTemple:
            case stateInstructions: {
                this.background = null;
                this.screenState = 0;
                this.menuNeedsSetup = true;
                this.selectedIndex = 1;
                this.charIndex = 0;
                if (this.fighter != null) {
                    this.fighter.dispose();
                }
                this.currentLine = null;
                this.fighter = null;
                this.savedAvatar = null;
                this.lineIndex = 0;
            }
            // Leaving options saves progress, then falls through to the fighter-select reset and
            // the main menu.
            case stateOptions: {
                GameState.saveProgress();
            }
            // Clearing selectDone makes the next fighter-select visit load Icons.png again.
            case stateChooseFighter: {
                this.selectDone = false;
            }
            case stateModeSelect: {
                this.screenState = 0;
                break;
            }
            // About and credits go back to the options list, not the main menu.
            case stateAbout:
            case stateCredits: {
                this.screenState = this.stateOptions;
                break;
            }
            // Quit shows the first splash logo for 3 s, then asks the MIDlet to destroy itself.
            case stateQuitConfirm: {
                this.running = false;
                this.background = this.loadImage("dbi_colour.png");
                this.splashY = this.getHeight() / 2 - this.background.getHeight() / 2;
                GameCanvas.splashRunning = true;
                this.splashStage = 0;
                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.sleep(3000L);
                    Samurai.instance.destroyApp(true);
                }
                catch (Throwable t) {}
                break;
            }
            case 15:
            case 16: {
                this.screenState = 0;
                break;
            }
        }
    }
    
    /**
     * Takes raw key codes from the platform, or the simulated 53 from scrollText. It maps the
     * codes, then acts on screenState. Keys are dropped during a menu scroll or the splash.
     */
    public final void keyPressed(int n) {
        if (this.menuScrolling || GameCanvas.splashRunning) {
            return;
        }
        // While paused, only -6 is accepted. It resumes and restarts the state timer, then is
        // processed like any other key.
        if (this.paused) {
            if (n != -6) {
                return;
            }
            this.paused = false;
            this.stateStartTime = System.currentTimeMillis();
        }
        // Codes -1, -4, -3 and -2 become the digit codes 50, 54, 52 and 56 (keys 2, 6, 4 and 8),
        // so both kinds of key go through the same branches.
        switch (n) {
            case -1: {
                n = 50;
                break;
            }
            case -4: {
                n = 54;
                break;
            }
            case -3: {
                n = 52;
                break;
            }
            case -2: {
                n = 56;
                break;
            }
        }
        // Up and down are swapped for the menu logic below.
        if (n == 50) {
            n = 56;
        }
        else if (n == 56) {
            n = 50;
        }
        switch (this.screenState) {
            // A key skips the fight intro forward: phases 0 to 1 jump to the "V" (phase 2), and
            // phases 2 to 6 jump to the flashing phase 7.
            case stateFightIntro: {
                if (this.fightPhase < 2) {
                    this.selectX = this.getWidth() / 2 - 4;
                    this.fightPhase = 2;
                    break;
                }
                if (this.fightPhase < 7) {
                    this.selectX = this.getWidth() / 2 - 4;
                    this.fightPhase = 7;
                    break;
                }
                break;
            }
            // Confirm on the story or result screen. The first press only reveals the score
            // (showScore 1), and the second chooses the next screen.
            case 10:
            case 9: {
                switch (n) {
                    case 53:
                    case 8: {
                        if (this.showScore == 0) {
                            this.showScore = 1;
                            break;
                        }
                        // After the final stages, the end of the story text goes to name entry
                        // when there is a new high score, or to the main menu otherwise. Story
                        // progress is reset to stage 0.
                        if (GameState.stage >= 27 && this.screenState == 10) {
                            if (GameState.newHighScore) {
                                this.screenState = 12;
                            }
                            else {
                                this.screenState = 0;
                            }
                            GameState.playerIndex = -1;
                            GameState.playerIndex = -2;
                            GameCanvas.instance.fighter = null;
                            GameCanvas.instance.opponent = null;
                            GameState.unlocked = false;
                            GameState.newHighScore = false;
                            GameState.stage = 0;
                            this.currentLine = null;
                            GameState.extraUnlocked = false;
                        }
                        else if (GameState.roundWon || this.screenState == 10) {
                            this.releaseImages();
                            // Example at stage 0 with extraUnlocked false: the end of the prologue
                            // sets extraUnlocked and shows the stage-0 character text. When that
                            // ends, stage 0 no longer qualifies and the fight intro starts. After
                            // a won fight, a stage with text opens its interlude.
                            if (this.getStoryText() != null && (this.screenState != 10 || (GameState.stage <= 0 && !GameState.extraUnlocked)) && !GameState.endlessMode) {
                                GameState.extraUnlocked = true;
                                this.textHeight = 0;
                                this.scrollOffset = -3;
                                this.currentLine = null;
                                this.screenState = 10;
                                this.background = null;
                            }
                            else {
                                this.screenState = this.stateFightIntro;
                                this.fightPhase = 0;
                                this.stateStartTime = System.currentTimeMillis();
                                this.fighter = null;
                                if (!GameState.endlessMode) {
                                    GameState.selectPlayer(GameState.getStageGroup());
                                }
                                else {
                                    GameState.selectPlayer(GameState.playerIndex);
                                }
                            }
                        }
                        else {
                            this.screenState = 0;
                        }
                        this.showScore = 0;
                        break;
                    }
                }
                break;
            }
            // Name entry. Confirm adds the letter under the cursor or, on '<', erases the last
            // one. Codes 52 and 54 move the cursor and wrap around the alphabet.
            case 12: {
                switch (n) {
                    case 53:
                    case 8: {
                        // Example: "---" with cursor on 'N' and count 0 becomes "N--" with count
                        // 1. The third confirmed letter stores the score instead.
                        final char[] charArray = this.playerName.toCharArray();
                        // '<' with no letters entered does nothing.
                        if (this.nameAlphabet[this.nameCursor] == '<' && this.nameCharCount > 0) {
                            charArray[--this.nameCharCount] = '-';
                            this.playerName = "" + charArray[0] + charArray[1] + charArray[2];
                            break;
                        }
                        if (this.nameAlphabet[this.nameCursor] != '<') {
                            charArray[this.nameCharCount] = this.nameAlphabet[this.nameCursor];
                            // The third letter completes the name. The score goes into the
                            // matching high-score table, that table is shown (16 for survival, 15
                            // for story), and progress is saved.
                            if (this.nameCharCount == 2) {
                                this.playerName = "" + charArray[0] + charArray[1] + charArray[2];
                                if (GameState.endlessMode) {
                                    GameState.insertHighScore(GameState.endlessHighScores, GameState.endlessHighScoreNames, GameState.endlessScore, this.playerName);
                                    this.screenState = 16;
                                    GameState.score = 0;
                                    this.playerName = "";
                                }
                                else {
                                    GameState.insertHighScore(GameState.highScores, GameState.highScoreNames, GameState.score, this.playerName);
                                    this.screenState = 15;
                                    GameState.score = 0;
                                    this.playerName = "";
                                }
                                GameState.saveProgress();
                                break;
                            }
                            charArray[this.nameCharCount] = this.nameAlphabet[this.nameCursor];
                            this.playerName = "" + charArray[0] + charArray[1] + charArray[2];
                            ++this.nameCharCount;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Moving left from 'A' wraps to '<', the last entry. Moving right from '<'
                    // wraps to 'A'.
                    case 52: {
                        if (this.nameCursor > 0) {
                            --this.nameCursor;
                            break;
                        }
                        this.nameCursor = (byte)(this.nameAlphabet.length - 1);
                        break;
                    }
                    case 54: {
                        if (this.nameCursor < this.nameAlphabet.length - 1) {
                            ++this.nameCursor;
                            break;
                        }
                        this.nameCursor = 0;
                        break;
                    }
                }
                break;
            }
            // All list screens share one handler. Confirm acts on the text of the selected entry,
            // not its index, so repeated labels behave alike.
            case stateQuitConfirm:
            case stateOptions:
            case stateModeSelect:
            case 0:
            case stateEraseConfirm: {
                switch (n) {
                    case 8:
                    case 53: {
                        // Nothing happens if no list has been built yet.
                        if (this.menuItems == null || this.menuItems[this.selectedIndex] == null) {
                            return;
                        }
                        // NEW GAME does not reset progress itself. It opens the erase
                        // confirmation, whose YES does the reset.
                        if (this.menuItems[this.selectedIndex].equals("NEW GAME")) {
                            this.background = null;
                            this.selectedIndex = 1;
                            this.stateStartTime = System.currentTimeMillis();
                            GameState.skillLevel = 1;
                            GameState.extraUnlocked = false;
                            this.screenState = this.stateEraseConfirm;
                            this.menuNeedsSetup = true;
                            GameState.endlessMode = false;
                            GameState.score = 0;
                            break;
                        }
                        // Opens the story text for the saved stage and marks a story as started,
                        // which switches the main menu to its longer list.
                        if (this.menuItems[this.selectedIndex].equals("STORY") || this.menuItems[this.selectedIndex].equals("CONTINUE STORY")) {
                            this.selectedIndex = 1;
                            this.stateStartTime = System.currentTimeMillis();
                            this.screenState = 10;
                            this.background = null;
                            this.scrollOffset = -3;
                            GameState.unlocked = true;
                            GameState.endlessMode = false;
                            break;
                        }
                        // Opens the temple demo with character 0. drawPlayerFighter builds that
                        // fighter on the next paint.
                        if (this.menuItems[this.selectedIndex].equals("THE TEMPLE")) {
                            this.background = null;
                            this.releaseImages();
                            this.selectedIndex = 0;
                            this.menuNeedsSetup = true;
                            this.stateStartTime = System.currentTimeMillis();
                            this.screenState = this.stateTemple;
                            this.opponent = null;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("OPTIONS")) {
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = this.stateOptions;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("BACK")) {
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.returnToMenu();
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("HIGH SCORE")) {
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.stateStartTime = System.currentTimeMillis();
                            this.screenState = this.stateModeSelect;
                            break;
                        }
                        // Starts survival from stage 0 with a zero score. The fighter-select
                        // cursor starts at slot 0.
                        if (this.menuItems[this.selectedIndex].equals("SURVIVAL")) {
                            this.background = null;
                            this.releaseImages();
                            this.selectedIndex = 0;
                            GameState.skillLevel = 1;
                            GameState.endlessStage = 0;
                            this.menuNeedsSetup = true;
                            this.stateStartTime = System.currentTimeMillis();
                            this.screenState = this.stateChooseFighter;
                            GameState.endlessMode = true;
                            GameState.endlessScore = 0;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("EXIT")) {
                            this.background = null;
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = this.stateQuitConfirm;
                            break;
                        }
                        // Matches both "SOUND ON" and "SOUND OFF" by their first five letters,
                        // then toggles sound and stops or restarts the music.
                        if (this.menuItems[this.selectedIndex].length() >= "SOUND".length() && this.menuItems[this.selectedIndex].substring(0, "SOUND".length()).equals("SOUND")) {
                            GameState.soundEnabled = !GameState.soundEnabled;
                            if (!GameState.soundEnabled) {
                                GameState.stopMusic();
                            }
                            else {
                                GameState.playMusic(GameCanvas.menuSound);
                            }
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("ABOUT")) {
                            this.scrollPos = 0;
                            this.maxScroll = 0;
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = this.stateAbout;
                            this.scrollReset = true;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("CREDITS")) {
                            this.scrollPos = 0;
                            this.maxScroll = 0;
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = this.stateCredits;
                            this.scrollReset = true;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("STORY MODE")) {
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = 15;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("INSTRUCTIONS")) {
                            this.scrollPos = 0;
                            this.maxScroll = 0;
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = this.stateInstructions;
                            this.scrollReset = true;
                            break;
                        }
                        if (this.menuItems[this.selectedIndex].equals("SURVIVAL MODE")) {
                            this.selectedIndex = 1;
                            this.menuNeedsSetup = true;
                            this.screenState = 16;
                            break;
                        }
                        // YES on the erase screen wipes the story (stage 0, slots -1, saved) and
                        // opens the first story text. YES elsewhere goes through returnToMenu,
                        // which on the quit screen exits.
                        if (this.menuItems[this.selectedIndex].equals("YES")) {
                            if (this.screenState == this.stateEraseConfirm) {
                                GameState.stage = 0;
                                GameState.extraUnlocked = false;
                                GameState.usedSlots = new byte[] { -1, -1, -1 };
                                GameState.saveProgress();
                                GameState.skillLevel = 1;
                                GameState.score = 0;
                                this.selectedIndex = 1;
                                this.stateStartTime = System.currentTimeMillis();
                                this.screenState = 10;
                                this.background = null;
                                GameState.unlocked = true;
                                GameState.endlessMode = false;
                                break;
                            }
                            this.returnToMenu();
                            break;
                        }
                        else {
                            // NO on the erase screen uses returnToMenu. On the quit screen it goes
                            // straight back to the main menu.
                            if (!this.menuItems[this.selectedIndex].equals("NO")) {
                                break;
                            }
                            if (this.screenState == this.stateEraseConfirm) {
                                this.returnToMenu();
                                break;
                            }
                            this.menuNeedsSetup = true;
                            this.screenState = 0;
                            this.selectedIndex = 1;
                            break;
                        }
                    }
                    // After the up/down swap, 56 (raw key 2 or the up arrow) selects the previous
                    // entry and 50 (raw key 8) the next.
                    case 6:
                    case 56: {
                        this.selectPrev();
                        break;
                    }
                    case 1:
                    case 50: {
                        this.selectNext();
                        break;
                    }
                }
                break;
            }
            // Fighter select: codes 2 and 52 move left, 5 and 54 move right, and 8 and 53 confirm.
            // Each move restarts the state timer.
            case stateChooseFighter: {
                switch (n) {
                    // Left from slot 0 wraps to slot 3 only after stage 15 or once the game is
                    // completed.
                    case 2: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                        else if (GameState.stage > 15 || GameState.gameCompleted) {
                            this.selectedIndex = 3;
                        }
                        this.stateStartTime = System.currentTimeMillis();
                        break;
                    }
                    // Moving right past slot k needs the stage beyond 3, 7, 11 or 15 for k = 0 to
                    // 3, or a completed game. Example: at stage 5 only slots 0 and 1 are
                    // reachable. Past 15, slot 3 wraps to 0.
                    case 5: {
                        switch (this.selectedIndex) {
                            case 0: {
                                if (GameState.stage <= 3 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 1: {
                                if (GameState.stage <= 7 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 2: {
                                if (GameState.stage <= 11 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 3: {
                                if (GameState.stage <= 15 && !GameState.gameCompleted) {
                                    break;
                                }
                                if (++this.selectedIndex > 3) {
                                    this.selectedIndex = 0;
                                    break;
                                }
                                break;
                            }
                        }
                        this.stateStartTime = System.currentTimeMillis();
                        break;
                    }
                    case 54: {
                        switch (this.selectedIndex) {
                            case 0: {
                                if (GameState.stage <= 3 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 1: {
                                if (GameState.stage <= 7 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 2: {
                                if (GameState.stage <= 11 && !GameState.gameCompleted) {
                                    break;
                                }
                                ++this.selectedIndex;
                                break;
                            }
                            case 3: {
                                if (GameState.stage <= 15 && !GameState.gameCompleted) {
                                    break;
                                }
                                if (++this.selectedIndex > 3) {
                                    this.selectedIndex = 0;
                                    break;
                                }
                                break;
                            }
                        }
                        this.stateStartTime = System.currentTimeMillis();
                        break;
                    }
                    case 52: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                        else if (GameState.stage > 15 || GameState.gameCompleted) {
                            this.selectedIndex = 3;
                        }
                        this.stateStartTime = System.currentTimeMillis();
                        break;
                    }
                    // Confirms the slot as the player's character and starts the fight intro.
                    // selectDone is cleared so the icons reload on the next visit.
                    case 8:
                    case 53: {
                        this.releaseImages();
                        this.screenState = this.stateFightIntro;
                        this.selectDone = false;
                        GameState.selectPlayer(this.selectedIndex);
                        break;
                    }
                }
                break;
            }
            // Scrolling text and score screens: 50 and 56 move scrollPos within 0 to maxScroll,
            // and confirm returns to the parent screen.
            case stateInstructions:
            case 16:
            case 15:
            case stateAbout:
            case stateCredits: {
                switch (n) {
                    // 50 comes from raw key 8 or the down arrow after the swap, so down scrolls
                    // the text forward.
                    case 50: {
                        if (this.scrollPos < this.maxScroll) {
                            ++this.scrollPos;
                            break;
                        }
                        break;
                    }
                    case 56: {
                        if (this.scrollPos > 0) {
                            --this.scrollPos;
                            break;
                        }
                        break;
                    }
                    case 8:
                    case 53: {
                        this.maxScroll = 0;
                        this.scrollReset = true;
                        this.returnToMenu();
                        break;
                    }
                }
                break;
            }
            // Only key 53 leaves the temple. returnToMenu releases the demo fighter.
            case stateTemple: {
                switch (n) {
                    case 53: {
                        this.returnToMenu();
                        break;
                    }
                }
                break;
            }
        }
    }
}

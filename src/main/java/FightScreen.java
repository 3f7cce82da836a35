/*
 * A full-screen canvas that runs one duel between two fighters, from the intro text through the
 * rounds, the score tally and the hand-off to GameState at the end of the battle. create builds a
 * single shared instance, loads the backdrop and fighters, resets the fight and starts the lead-in
 * sound. run is the Runnable body: each frame it calls updateState to advance the state machine
 * (BEGIN, READY, AI, ROUND_END, then WIN, LOSE or DRAW, with WIN going on to BONUS), ticks the
 * fighters, moves the camera, runs the round clock and repaints. paint draws the backdrop,
 * fighters, HUD, clock and projectiles from the same fields, and the static scrollX links
 * resetPlayers, followCamera and drawBackdrop. Key events are turned into number-key commands for
 * fighters[0], and dispose stops the loop and clears the instance.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightScreen extends FullCanvas implements Runnable {
    /**
     * Set by the first create call and cleared by dispose; several methods reach their fields
     * through it rather than through this.
     */
    public static FightScreen instance = null;

    /**
     * STATE_AI is the live fight: updateState enables input only there, and run forces the
     * fighters to state 0 each frame in every state except this one and STATE_BEGIN.
     */
    static final byte STATE_AI=0;
    static final byte STATE_BEGIN=2;
    static final byte STATE_READY=3;
    static final byte STATE_ROUND_END=5;
    static final byte STATE_WIN =7;
    static final byte STATE_BONUS =8;
    static final byte STATE_LOSE =9;
    static final byte STATE_DRAW =10;
    
    
    public static byte frameRate=10;
    
    public Fighter []fighters=null;
    public PlayerSprite []projectiles=null;
    /**
     * The five most recent key codes, newest at index 0, kept by recordKey.
     */
    private int []keyHistory=new int[5];
    private byte backdropIndex=-1;
    public Image backdrop=null;
    /**
     * frameMillis is the frame period; nextFrameTime is the absolute deadline the run loop sleeps
     * until.
     */
    private long frameMillis=100,nextFrameTime=0;
    static Sound music=null;
    /**
     * Written from key and visibility events and read by the run loop each frame.
     */
    volatile boolean paused=false;
    /**
     * Horizontal camera offset into the doubled backdrop; static, so it is shared through the
     * class rather than the instance.
     */
    public static int scrollX;
    public boolean inputEnabled=false,quitting=false,running=true;
    /**
     * hpFlashColor is flipped by drawHud while a health bar is low; bonus holds the points still
     * waiting to move into the player's score during STATE_BONUS.
     */
    int hpFlashColor=0xFFFFFFF,bonus=0;
    boolean drawHUD=false;
    static Sound leadIn=null;
    /**
     * phase is the sub-step inside the current state, and phaseTime is the
     * System.currentTimeMillis value when that step started; most timed transitions compare
     * against it.
     */
    byte phase = 0;
    /**
     * clockSeconds is the round clock shown at the top, and nextClockTick is the elapsed() value
     * that the next one-second decrement waits for.
     */
    long phaseTime = 0,elapsedTime=0,clockTime=0,nextClockTick = 0,clockSeconds=0;
    boolean clockActive=false;
    /**
     * shaking is the vertical offset added to everything drawn, stepped by updateShake within plus
     * or minus maxShaking.
     */
    byte shaking=0,maxShaking=4,state=STATE_BEGIN;
    int flashColor=0;
    boolean shakeIncrease=true;

    /**
     * Only the first call constructs, so on later calls the names, palettes, characters and stage
     * are ignored and the existing fighters and backdrop are kept. Every call still makes a new
     * music Sound, resets the fight through initFight and plays the lead-in chosen from
     * characters[1].
     */
    public static final FightScreen create(String []names,boolean []secondPalettes,int []characters,byte stage,int playerHealth) {              
        if ( instance == null ) {
            instance = new FightScreen(names,secondPalettes,characters,stage,playerHealth);
        }
        music=new Sound(GameState.toneData,1);
        
        instance.initFight();
        
        leadIn=GameState.loadSound(GameState.remapIndex(characters[ 1 ]));
        GameState.playMusic(leadIn);
        return instance;
    }
    /**
     * Both branches leave paused equal to p.
     */
    public final void setPaused (boolean p) {
        if ( p ) {
            paused = p;
        } else {
            paused = false;
        }
    }

    /**
     * names.length sets how many fighters and projectile slots exist; secondPalettes and
     * characters must be at least that long. energy is cast to byte, so values above 127 wrap, and
     * initFight, which create calls next, sets the health again from GameState.energy.
     */
    private FightScreen(String []names,boolean []secondPalettes,int []characters,int stage,int energy) {
        this.backdropIndex=(byte)stage;
        loadBackdrop();
        System.gc();
        fighters=new Fighter[names.length];
        for ( int i = 0; i < names.length; i++ ) {
            fighters[ i ] = Fighter.create(names[i], secondPalettes[i],characters[i],i);
        }
        fighters[0].health=(byte)energy;
        projectiles=new PlayerSprite[names.length];
    }

    /**
     * The clock starts at 60 but stays stopped until STATE_READY turns it on. scrollX must be set
     * before resetPlayers, because the start positions are offset by it.
     */
    public final void initFight() {
        clockSeconds=60;
        scrollX=backdrop.getWidth()/2;
        clockActive=false;
        resetPlayers();
    }
    public final void loadBackdrop() {
        backdrop=loadImage(backdropIndex);
    }
    
    // backdrop images are stored as chunks in /b.dat
    public static final Image loadImage(int backdrop_index) {
        InputStream is=GameState.getInstance().getClass().getResourceAsStream("/b.dat");
        DataInputStream inp=new DataInputStream(is);
        byte[][] backdrops=GameState.readChunks(inp);
        Image result=Image.createImage( backdrops[ backdrop_index ], 0, backdrops[ backdrop_index ].length );
        try {
            is.close();
            is=null;
            inp=null;
        } catch ( Throwable e ) {}
        return result;
    }

    /**
     * Needs a live instance. Clearing running makes the run loop exit at its next check, and after
     * instance is set to null the next create builds a fresh screen.
     */
    public static final void dispose() {
        instance.running=false;
        for ( int i = 0; i < instance.fighters.length; i++ ) {
            instance.fighters[i].dispose();
        }
        instance.fighters=null;
        instance.backdrop=null;
        instance=null;
        System.gc();
    }
    /**
     * Fighter 0 starts at transform 0 on the left and fighter 1 at FLIP_HORIZONTAL on the right;
     * these are the two values updateState swaps. A projectile still in flight is handed back to its
     * fighter.
     */
    public final void resetPlayers() {
        // Both fighters stand on the line y = 59: each y is 59 minus the frame height, so taller
        // frames start higher.
        fighters[0].reset(0,0+scrollX,59-fighters[0].frameHeight);
        // The player's health comes from GameState.energy, while the CPU always starts a round at
        // 100.
        fighters[0].health=(byte)GameState.energy;
        fighters[1].reset(DirectGraphics.FLIP_HORIZONTAL,getWidth()-fighters[1].frameWidth+scrollX,59-fighters[1].frameHeight);
        fighters[1].cpuControlled=true;
        fighters[1].health=100;
        if (projectiles!=null) {
            int i;
            for (i=0;i<projectiles.length;i++) {
                if (projectiles[i]!=null) {
                    fighters[i].avatar=projectiles[i];
                    fighters[i].avatar.state=0;
                    projectiles[i]=null;
                }
            }
        }
    }
    /**
     * Every state takes the same drawing path, and only drawHUD decides whether the state text
     * appears. Any exception stops the rest of the frame and is swallowed.
     */
    public final void paint(Graphics g) {
        try {
            if (!paused) {
                switch (state) {
                    case STATE_AI:
                    case STATE_BEGIN:
                    case STATE_READY:
                    case STATE_ROUND_END:
                    case STATE_WIN:
                    case STATE_BONUS:
                    case STATE_LOSE:
                    case STATE_DRAW:
                        drawBackdrop(g);
                        // When fighters[0].activeHand is 1 or 2, fighter 0 is drawn second so it
                        // appears on top of fighter 1.
                        if (fighters[0].activeHand==2||fighters[0].activeHand==1) {
                            fighters[1].paint(g);
                            fighters[0].paint(g);
                        } else {
                            fighters[0].paint(g);
                            fighters[1].paint(g);
                        }
                        if (drawHUD) drawStateText(g);
                        drawHud(g);
                        GameState.drawMediumShadowed(g, Long.toString(clockSeconds), getWidth()/2-GameState.mediumFont.stringWidth(Long.toString(clockSeconds))/2, 2, 16752439, 0);
                        drawProjectiles(g);
						g.setColor(0);
                        break;
                }
            } else {
                // The pause screen draws only this text and the footer, with no backdrop or
                // fighters.
                GameState.drawMediumText(g, "PAUSE", getWidth()/2-GameState.mediumFont.stringWidth("PAUSE")/2, getHeight()/2-5);
                GameState.drawFooter(g, "CONTINUE", "QUIT");
            }
        } catch (Throwable t) {}
    }
    /**
     * Before it is painted, each projectile's placement frame is reset from weaponFrame, and it is
     * labelled P1 for slot 0 or CPU for the other slot, shifted down by the current shake.
     */
    public final void drawProjectiles(Graphics g) {
        int i=0;
        for (i=0;i<projectiles.length;i++) {
            if (projectiles[i]!=null) {
                projectiles[i].setPlacement(weaponFrame(projectiles[i]),projectiles[i].x,projectiles[i].y);
                if (i==0) GameState.drawSmallLines(g,0,"P1",projectiles[i].getCenterX()-4,projectiles[i].getY()+instance.shaking,0xFF0403); else GameState.drawSmallLines(g,0,"CPU",projectiles[i].getCenterX()-4,projectiles[i].getY()+instance.shaking,0xFF0403);
                projectiles[i].paint(g);
            }
        }
    }
    /**
     * Picks the placement frame from the owner's character index. Values other than 0, 1 and 2
     * get 4.
     */
    private final int weaponFrame(PlayerSprite sprite) {
        switch (sprite.owner.characterIndex) {
            case (byte)0:return 5;
            case (byte)1:return 4;
            case (byte)2:return 3;
            default: return 4;
        }
    }
    // health bars and round markers at the top, power bars at the bottom
    public final void drawHud(Graphics g) {
        boolean bblink=false;
        int bar1=0,bar2=0;
        if (fighters[0].health>0) {
            bar1=((22*fighters[0].health)/100);
            if (bar1>22) bar1=22;
        }
        if (bar1<10) {
            // The flash colour flips once per paint. bblink stops a second low bar from flipping
            // it again in the same frame, so both low bars show the same colour.
            hpFlashColor=hpFlashColor==0xFFFFFF?0xFF0C05:0xFFFFFF;
            bblink=true;
            g.setColor(0);
            g.drawRect(10,2,23,4);
            g.setColor(hpFlashColor);
            g.fillRect(11,3,bar1,3);
        } else {
            g.setColor(0);
            g.drawRect(10,2,23,4);
            g.setColor(46,195,43);
            g.fillRect(11,3,bar1,3);
        }
        for (int i=0;i<fighters[0].roundsWon;i++) {
            g.setColor(0);
            g.drawArc(10+(i*10),8,5,5,360,360);
            g.setColor(46,195,43);
            g.fillArc(10+(i*10),8,5,5,360,360);
        }
        if (fighters[1].health>0) {
            bar2=((22*fighters[1].health)/100);
            if (bar2>22) bar2=22;
        }
        if (bar2<10) {
            // The CPU bar is mirrored at the right edge and uses the same rules as the player bar.
            if (!bblink) hpFlashColor=hpFlashColor==0xFFFFFF?0xFF0C05:0xFFFFFF;
            g.setColor(0);
            g.drawRect(getWidth()-10-23,2,23,4);
            g.setColor(hpFlashColor);
            g.fillRect(getWidth()-9-23,3,bar2,3);
        } else {
            g.setColor(0);
            g.drawRect(getWidth()-10-23,2,23,4);
            g.setColor(46,195,43);
            g.fillRect(getWidth()-9-23,3,bar2,3);
        }
        int gap1=getWidth()-10-23+2;
        for (int i=0;i<fighters[1].roundsWon;i++) {
            g.setColor(0);
            g.drawArc(gap1+(i*10),8,5,5,360,360);
            g.setColor(46,195,43);
            g.fillArc(gap1+(i*10),8,5,5,360,360);
        }
        
        // Power bars sit at the bottom: 14 pixels for power 0 to 100. For example power 50 gives 7
        // pixels, so barColor receives 7*100/14 = 50.
        g.setColor(0);
        g.drawRect(10,getHeight()-2-2,15,2);
        g.drawRect(getWidth()-10-15,getHeight()-2-2,15,2);
        bar1=0;
        if (fighters[0].power>0) {
            bar1=((14*fighters[0].power)/100);
            if (bar1>14) bar1=14;
        }
        g.setColor(barColor((bar1*100)/14));
        g.fillRect(11,getHeight()-2-1,bar1,1);
        bar2=0;
        if (fighters[1].power>0) {
            bar2=((14*fighters[1].power)/100);
            if (bar2>14) bar2=14;
        }
        g.setColor(barColor((bar2*100)/14));
        g.fillRect(getWidth()-9-15,getHeight()-2-1,bar2,1);
    }
    /**
     * The bands are below 25, below 50 and below 75, then a fixed colour for 75 to 99. At exactly
     * 100 each call flips flashColor and returns the new value, so the result also depends on how
     * many full bars were drawn before it.
     */
    public final int barColor(int percent) {
        return percent<25?0x2EC32B:(percent<50?0xF7FA0B:(percent<75?0xFFBF37:(percent==100?(flashColor==0xFFFFFF?(flashColor=0xFF0C05):(flashColor=0xFFFFFF)):0xFF0C05)));
    }
    /**
     * Aims to centre the screen on the midpoint of the gap between the fighters, adjusted for the
     * difference in frame widths. It moves only when the target lies strictly between 0 and twice
     * the backdrop width minus the screen width. For example, with x0=40, w0=30, x1=120, w1=30 and
     * a screen 128 wide, the gap is 50 and the target is 40+30+25-64 = 31; from scrollX 50 the
     * camera steps to 43.
     */
    public final void followCamera() {
        int targetAxis=0;
        if (fighters[0].getX()<=fighters[1].getX()) {
            targetAxis=(fighters[1].getX()-fighters[0].getX())-fighters[0].frameWidth;
            if (fighters[1].frameWidth>fighters[0].frameWidth) targetAxis-=fighters[1].frameWidth-fighters[0].frameWidth;
            else if (fighters[0].frameWidth>fighters[1].frameWidth) targetAxis-=fighters[0].frameWidth-fighters[1].frameWidth;
            targetAxis=(fighters[0].getX()+fighters[0].frameWidth+targetAxis/2)-getWidth()/2;
            if (targetAxis>0&&targetAxis<backdrop.getWidth()*2-getWidth()) {
                // In this branch scrollX either moves left by 7 or jumps straight to the target,
                // and the jump happens whenever the target is less than 7 to the left or anywhere
                // to the right.
                if ((scrollX-targetAxis)<7) scrollX=targetAxis;
                else scrollX-=7;
            }
        } else {
            targetAxis=(fighters[0].getX()-fighters[1].getX())-fighters[0].frameWidth;
            if (fighters[1].frameWidth>fighters[0].frameWidth) targetAxis+=(fighters[1].frameWidth-fighters[0].frameWidth)/2;
            else if (fighters[0].frameWidth>fighters[1].frameWidth) targetAxis+=(fighters[0].frameWidth-fighters[1].frameWidth)/2;
            targetAxis=(fighters[1].getX()+fighters[1].frameWidth+targetAxis/2)-getWidth()/2;
            if (targetAxis>0&&targetAxis<backdrop.getWidth()*2-getWidth()) {
                // This branch mirrors the first one: scrollX moves right by 7, or jumps to the
                // target when it is less than 7 to the right or anywhere to the left.
                if ((targetAxis-scrollX)<7) scrollX=targetAxis;
                else scrollX+=7;
            }
        }
    }
    /**
     * The backdrop is drawn twice side by side, giving 2 x width of scrollable scenery. It is
     * centred vertically, and colour bands fill the space above and below it. Every vertical
     * position includes the current shake offset.
     */
    private final void drawBackdrop(Graphics g) {
        // Clears the whole canvas and resets the clip before the colour bands and the two copies
        // of the backdrop are drawn.
        g.setColor(0xFFFFFFF);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setClip(0,0,getWidth(),getHeight());
        g.setColor(GameState.primaryColors[backdropIndex]);
        g.fillRect(0,0,getWidth(),(getHeight()/2)-backdrop.getHeight()/2+shaking);
        g.setColor(0);
        g.setColor(GameState.shadowColors[backdropIndex]);
        g.fillRect(0,(getHeight()/2)+backdrop.getHeight()/2+shaking,getWidth(),(getHeight()-((getHeight()/2)+backdrop.getHeight()/2))-shaking);
        g.drawImage(backdrop,-scrollX,(getHeight()/2)-backdrop.getHeight()/2+shaking,Graphics.TOP|Graphics.LEFT);
        g.drawImage(backdrop,-scrollX+backdrop.getWidth(),(getHeight()/2)-backdrop.getHeight()/2+shaking,Graphics.TOP|Graphics.LEFT);
    }
    /**
     * Returns the first fighter that is not the same object as source; with two fighters that is
     * the other one, and it returns null only if every entry is source.
     */
    public final Fighter getOpponent(Fighter source) {
        for (int j = 0; j < fighters.length; j++) {
            if (fighters[j]!=source)return fighters[j];
        }
        return null;
    }
    /**
     * Edges that touch count as overlapping: top 0 with height 10 against top2 10 returns true.
     * Callers pass each sprite's bottom offset as its height.
     */
    static final boolean rangesOverlap(int top,int height,int top2,int height2) {
        if (top>top2+height2) return false;
        if (top+height<top2) return false;
        return true;
    }
    /**
     * Same inclusive test as rangesOverlap, used on the horizontal axis with the right offsets as
     * widths.
     */
    static final boolean boxesOverlap(int left,int width,int left2,int width2) {
        if (left>left2+width2) return false;
        if (left+width<left2) return false;
        return true;
    }
    /**
     * With maxShaking 4, successive calls give 4, 4 (direction flips), 0, -4, -4 (flips), 0, 4 and
     * so on, which repeats every six calls.
     */
    public final void updateShake() {
        if (shakeIncrease) {
            if (shaking<maxShaking) shaking+=4;
            else shakeIncrease=false;
        } else {
            if (shaking>-maxShaking) shaking-=4;
            else shakeIncrease=true;
        }
    }
    protected final void showNotify() {}
    /**
     * Hiding the canvas always pauses, so the fight does not go on while it is not shown.
     */
    protected final void hideNotify() {
        setPaused(true);
    }
    /**
     * Paints once before the loop starts. The loop does no frame work while GameCanvas.instance is
     * set or while paused, and it ends when running is cleared or quitting is set.
     */
    public final void run() {
		repaint ();
		serviceRepaints ();
        while (running) {
            try {
                if (GameCanvas.instance!= null) continue;
                // Pauses when the canvas is not shown, except during the opening STATE_BEGIN.
                if (!isShown()&&state!=STATE_BEGIN) setPaused(true);
                if (paused) continue;
                long currentTime= System.currentTimeMillis();
                // If the deadline has already passed it is moved to 1 ms ahead, so a late frame
                // sleeps briefly instead of trying to catch up on missed frames.
                if ( currentTime > nextFrameTime ) {
                    nextFrameTime = currentTime + 1;
                }
                try {
                    Thread.yield ();
                    Thread.sleep(nextFrameTime- currentTime);
                } catch(Throwable t) {}
                if (!quitting) {
                    nextFrameTime+= frameMillis;
                    // Outside the live fight and the intro, any fighter not in state 11 is forced
                    // back to state 0 every frame.
                    if (state!=STATE_AI&&state!=STATE_BEGIN) {
                        if (fighters[0].state!=11) {
                            fighters[0].setState((byte)0);
                        }
                        if (fighters[1].state!=11) {
                            fighters[1].setState((byte)0);
                        }
                    }
                    // The state machine runs before the fighters tick, and the camera follows
                    // their new positions before the clock and the repaint.
                    updateState();
                    tickFighters();
                    followCamera();
                    if (clockActive)tickTimer();
					System.gc ();
					try {
						Thread.yield ();
					} catch(Throwable t) {}
					repaint ();
					serviceRepaints();
                } else {
                    return;
                }
            } catch(Throwable t) {}
        }
    }
    /**
     * Returns elapsedTime when it is positive, otherwise the milliseconds since clockTime.
     */
    private final synchronized long elapsed() {
        if (elapsedTime>0) return elapsedTime;
        return System.currentTimeMillis()- clockTime;
    }
    /**
     * Takes one second off when elapsed() passes nextClockTick, then sets the next tick 1000 ms
     * later; a clock at 99 never counts down. At 0 during STATE_AI the round goes to
     * STATE_ROUND_END at phase 1.
     */
    public final void tickTimer() {
        if (nextClockTick<elapsed()) {
            if (clockSeconds!=99) clockSeconds--;
            nextClockTick=elapsed()+1000;
        }
        if ((clockSeconds<=0)&&state==STATE_AI) {
            phase=1;
            phaseTime = System.currentTimeMillis();
            state=STATE_ROUND_END;
        }
    }
    public final void tickFighters() {
        for ( int j = 0; j < fighters.length; j++ ) {
            fighters[j].tick();
        }
    }
    /**
     * Draws the text for the current state and phase. The round number is the total of rounds won
     * plus 1, so a drawn round, which adds no wins, shows the same number again.
     */
    public final void drawStateText(Graphics g) {
        switch (state) {
            case STATE_LOSE:
                GameState.drawLargeText(g,"YOU LOSE",getWidth()/2-GameState.largeFont.stringWidth("YOU LOSE")/2,(getHeight()/2)-GameState.largeFont.getHeight(),16752439,0);
            break;
            case STATE_BEGIN:
                switch (phase){
                    case 1:GameState.drawLargeText(g,"EN GARDE",getWidth()/2-GameState.largeFont.stringWidth("EN GARDE")/2,(getHeight()/2)-13,16752439,0);break;
                    case 2:
                    if (GameState.endlessMode) {
                        GameState.drawLargeText(g,"DUEL",getWidth()/2-GameState.largeFont.stringWidth("DUEL")/2,(getHeight()/2)-13,16752439,0);
                    } else {
                        int currentRound=(fighters[0].roundsWon+fighters[1].roundsWon)+1;
                        GameState.drawLargeText(g,"DUEL "+currentRound,getWidth()/2-GameState.largeFont.stringWidth("DUEL "+currentRound)/2,(getHeight()/2)-13,16752439,0);
                    }break;
                    case 3:GameState.drawLargeText(g,"BEGIN",getWidth()/2-GameState.largeFont.stringWidth("BEGIN")/2,(getHeight()/2)-13,16752439,0);break;
                }
            break;
            case STATE_WIN:
            GameState.drawLargeText(g,"YOU WIN",getWidth()/2-GameState.largeFont.stringWidth("YOU WIN")/2,(getHeight()/2)-GameState.largeFont.getHeight(),16752439,0);
            break;
            case STATE_BONUS:
                switch (phase) {
                    case 1: GameState.drawMediumText(g,"HEALTH: "+bonus,getWidth()/2-GameState.mediumFont.stringWidth("HEALTH: "+bonus)/2,(getHeight()/2)-10);break;
                    case 2: GameState.drawMediumText(g,"PERFECT: "+bonus,getWidth()/2-GameState.mediumFont.stringWidth("PERFECT: "+bonus)/2,(getHeight()/2)-10);break;
                    case 3: GameState.drawMediumText(g,"HITS: "+bonus,getWidth()/2-GameState.mediumFont.stringWidth("HITS: "+bonus)/2,(getHeight()/2)-10);break;
                    case 4: GameState.drawMediumText(g,"TIME: "+bonus,getWidth()/2-GameState.mediumFont.stringWidth("TIME: "+bonus)/2,(getHeight()/2)-10);break;
                }
                // The running score appears under the label in bonus phases 1 to 5.
                if (phase>0&&phase<6) GameState.drawMediumText(g,"SCORE: "+fighters[0].score,getWidth()/2-GameState.mediumFont.stringWidth("SCORE: "+fighters[0].score)/2,(getHeight()/2));
            break;
            case STATE_DRAW:
            GameState.drawLargeText(g,"DRAW",getWidth()/2-GameState.largeFont.stringWidth("DRAW")/2,(getHeight()/2)-GameState.largeFont.getHeight(),16752439,0);
            break;
        }
    }
    /**
     * Advances the state machine by one frame and then keeps the fighters facing each other and
     * returns projectiles to their owners. Any exception is swallowed, so a failing frame just
     * skips the rest of this method.
     */
    public final void updateState() {
        try {
            stateSwitch:
            switch (state) {
                case STATE_AI:
                    // tickTimer makes the same clock check; whichever runs first moves the round
                    // to STATE_ROUND_END.
                    if (clockSeconds<=0&&state==STATE_AI) {
                        state=STATE_ROUND_END;
                        phase=1;
                        phaseTime = System.currentTimeMillis();
                    }
                    inputEnabled=true;
                break;
                case STATE_DRAW:
                case STATE_WIN:
                case STATE_LOSE:
                // These four states share a timed phase sequence. Phase 0 turns the text on and
                // starts the timer. STATE_BEGIN then steps every 2000 ms through phases 1, 2 and 3
                // (EN GARDE, DUEL, BEGIN), and phase 4 hands over to STATE_READY. STATE_WIN steps
                // 1, 2, 3 and then goes to STATE_BONUS. STATE_LOSE jumps from 1 to 3 at once, and
                // STATE_DRAW stays at 1 until the round ends.
                case STATE_BEGIN:
                    inputEnabled=false;
                    switch (phase) {
                        case 0:
                            drawHUD=true;
                            phase=1;
                            phaseTime = System.currentTimeMillis();
                        break stateSwitch;
                        case 1:
                            if (state==STATE_LOSE) {
                                phase=0;
                                phaseTime = System.currentTimeMillis();
                                phase=3;
                            }break;
                        case 2:break;
                        case 3:break;
                        case 4:
                            if (state==STATE_BEGIN) {
                                state=STATE_READY;
                                phase=0;
                                drawHUD=false;
                            }
                        break stateSwitch;
                        default:
                        break stateSwitch;
                    }
                    if ((phase==3)&&(state==STATE_WIN)) {
                        state=STATE_BONUS;
                        drawHUD=true;
                        phase=1;
                        phaseTime = System.currentTimeMillis();
                        // The tally starts from the health left, for example health 73 gives 7300.
                        bonus=fighters[0].health*100;
                    } else if (System.currentTimeMillis()-phaseTime>2000) {
                        // For LOSE and DRAW, once the wait has passed, the round ends. In endless
                        // mode the battle ends with the CPU as winner. Otherwise a new round
                        // starts while neither side has 2 wins and fewer than maxRounds rounds
                        // have been won in total; for example a 1-1 score with maxRounds 3 starts
                        // round 3, while 2-0 ends the battle.
                        if (state!=STATE_LOSE&&state!=STATE_DRAW) phase++;
                        else if (System.currentTimeMillis()-phaseTime>1500) {
                            if (GameState.endlessMode) GameState.onBattleEnd(fighters[1],false,true);
                            else if ((fighters[0].roundsWon<2&&fighters[1].roundsWon<2)&&((fighters[0].roundsWon+fighters[1].roundsWon)<GameState.maxRounds)) {
                                initFight();
                                instance.state=STATE_BEGIN;
                                phase=0;
                                phaseTime = System.currentTimeMillis();
                            } else if (fighters[0].roundsWon>fighters[1].roundsWon)GameState.onBattleEnd(fighters[0],true,true);
                            else GameState.onBattleEnd(fighters[1],false,true);
                        }
                        phaseTime = System.currentTimeMillis();
                    }
                break;
                // This state settles every round end, a KO or the clock running out. Phase 1 shakes
                // the screen for up to 1000 ms while either fighter is in state 11. Phase 2 then
                // picks WIN, DRAW or LOSE.
                case STATE_ROUND_END:
                    // Fighters with jumpPower 0 are put back to state 0 on every frame of this
                    // state.
                    if (fighters[0].jumpPower==0) fighters[0].setState((byte)0);
                    if (fighters[1].jumpPower==0) fighters[1].setState((byte)0);
                    clockActive=false;
                    switch (phase) {
                        case 1:
                        drawHUD=true;
                        if ((System.currentTimeMillis()-phaseTime<1000)&&(fighters[0].state==11||fighters[1].state==11)){
                            instance.updateShake();
                        } else {
                            shaking=0;
                            phase=2;
                            phaseTime = System.currentTimeMillis();
                        }
                        break;
                        case 2:
                        // A CPU in state 11 or a healthier player wins the round; equal health is
                        // a draw, for example 40 against 40 after the clock runs out. Round wins
                        // are counted only outside endless mode.
                        if (instance.fighters[1].state==11||(instance.fighters[0].health>instance.fighters[1].health)){
                            state=STATE_WIN;
                            if (!GameState.endlessMode) {
                                fighters[0].roundsWon++;
                            }
                            phase=1;
                        } else if (instance.fighters[1].health==instance.fighters[0].health) {
                            state=STATE_DRAW;
                            phase=1;
                        } else {
                            state=STATE_LOSE;
                            if (!GameState.endlessMode) {
                                fighters[1].roundsWon++;
                            }
                            phase=1;
                        }
                        break;
                    }
                break;
                case STATE_READY:
					// The clock starts here and the fight goes live on the same frame.
					clockActive=true;
                    state=STATE_AI;
                break;
                // Score tally in five phases: health, perfect (health exactly 100, worth 5000),
                // hits at 100 each, and seconds left at 100 each. Each amount drains into
                // fighters[0].score before the next phase starts. Phase 5 waits 1500 ms and then
                // ends the round like the branch above.
                case STATE_BONUS:
                    drawHUD=true;
                    switch (phase) {
                        case 1:
                        // Phase 2 reads the perfect-round marker and then clears it.
                        if (fighters[0].health==100) fighters[0].perfectRound=true;
                        if (bonus>0){
                            convertBonus();
                        } else {
                            // The perfect bonus is loaded only after the health points have been
                            // fully moved, so phase 2 starts with it.
                            if (fighters[0].perfectRound) bonus=5000;
                            phase++;
                            phaseTime = System.currentTimeMillis();
                        }
                        break;
                        case 2:
                        if (fighters[0].perfectRound){
                            if (bonus>0){
                                convertBonus();
                            } else {
                                phase++;
                                fighters[0].perfectRound=false;
                                // Hits are worth 100 each, taken from fighters[0].attackCount.
                                bonus=fighters[0].attackCount*100;
                                phaseTime = System.currentTimeMillis();
                            }
                        } else {
                                phase++;
                                fighters[0].perfectRound=false;
                                bonus=fighters[0].attackCount*100;
                                phaseTime = System.currentTimeMillis();
                        }
                        break;
                        case 3:
                        phase=3;
                        if (bonus>0){
                            convertBonus();
                        } else {
                            // Seconds left are worth 100 each, for example 42 seconds gives 4200.
                            bonus=(int)clockSeconds*100;
                            phase++;
                            phaseTime = System.currentTimeMillis();
                        }
                        break;
                        case 4:
                        if (bonus>0){
                            convertBonus();
                        } else {
                            phase++;
                            phaseTime = System.currentTimeMillis();
                        }
                        break;
                        case 5:
                        if (System.currentTimeMillis()-phaseTime>1500){
                            // Same end-of-round decision as in the shared branch, except that in
                            // endless mode the battle ends with the player as winner.
                            if (GameState.endlessMode) GameState.onBattleEnd(fighters[0],true,true);
                            else if ((fighters[0].roundsWon<2&&fighters[1].roundsWon<2)&&((fighters[0].roundsWon+fighters[1].roundsWon)<GameState.maxRounds)) {
                                initFight();
                                instance.state=STATE_BEGIN;
                                phase=0;
                                phaseTime = System.currentTimeMillis();
                            } else if (fighters[0].roundsWon>fighters[1].roundsWon)GameState.onBattleEnd(fighters[0],true,true);
                            else GameState.onBattleEnd(fighters[1],false,true);
                        }
                        break;
                    }
                break;
            }
            // keep the fighters facing each other
            if ( (fighters[ 0 ].getTransform() == DirectGraphics.FLIP_HORIZONTAL) && (fighters[ 0 ].getX() < fighters[ 1 ].getX()) ) {
                fighters[ 0 ].setTransform( 0 );
                fighters[ 1 ].setTransform( DirectGraphics.FLIP_HORIZONTAL );
            } else if ( (fighters[ 0 ].getTransform() == 0) && (fighters[ 1 ].getX() < fighters[ 0 ].getX ()) ) {
                fighters[ 1 ].setTransform( 0 );
                fighters[ 0 ].setTransform( DirectGraphics.FLIP_HORIZONTAL );
            }
            // Projectile i belongs to fighter i. It goes back to its owner as the avatar once the
            // two overlap on both axes; until then it keeps moving.
            for (int i=0; i<projectiles.length; i++) {
                if (projectiles[ i ] != null) {
                     // Overlap is tested on the fighter's own box against the projectile's box.
                     if ( boxesOverlap (fighters [ i ].getLeftX (),fighters [ i ].getRightOffset(), projectiles[ i ].getLeftX (), projectiles[ i ].getRightOffset()) && rangesOverlap (fighters [ i ].getTopY(), fighters [ i ].getBottomOffset(), projectiles [ i ].getTopY(), projectiles[ i ].getBottomOffset()) ) {
                        fighters[ i ].avatar = projectiles[i];
                        projectiles [ i ] = null;
						fighters[i].avatar.state = 0;
                    } else {
                        projectiles[i].update();
                    }
                }
            }
        } catch(Throwable t) {}
    }
    /**
     * Waits until 1500 ms after the phase started, then moves at most 600 points a frame, 100 at a
     * time. A bonus of 5000 therefore takes 9 frames: eight of 600, then 200. Every amount set in
     * STATE_BONUS is a multiple of 100, so bonus lands on exactly 0.
     */
    private final void convertBonus() {
        if (System.currentTimeMillis()-phaseTime>1500){
            for (int i=0; bonus>0&&i<6; i++) {
                bonus-=100;
                fighters[0].score+=100;
            }
        }
    }
    /**
     * Keys are ignored only when the game is neither paused nor taking input. KEY_POUND pauses.
     * While paused, -7 ends the battle with the CPU as winner and -6 resumes. KEY_NUM7 sets the
     * player's health to 0.
     */
    public final void keyPressed(int keyCode) {
        if (!paused&&!inputEnabled) return;
        if (keyCode==KEY_POUND) setPaused(true);
        if (keyCode==-7) {
            if (paused)  {
                inputEnabled=false;
                GameState.onBattleEnd(fighters[1],false,false);
                return;
            }
        } else if (keyCode==-6) {
            if (paused) setPaused(false);
        } else if (keyCode==KEY_NUM7) {
            fighters[0].health=0;
        }
        // Directional game actions are turned into number-key codes, so fighters[0] receives 4, 6,
        // 2 or 8 whichever key produced the action.
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                keyCode=KEY_NUM4;
            break;
            case Canvas.RIGHT:
                keyCode=KEY_NUM6;
            break;
            case Canvas.UP:
                keyCode=KEY_NUM2;
            break;
            case Canvas.DOWN:
                keyCode=KEY_NUM8;
            break;
        }
        // inputEnabled is false while setCommand runs, so keyReleased ignores events that arrive
        // during the call. Because this check does not look at paused, keys still reach the
        // fighter while the game is paused in the live fight.
        if (inputEnabled) {
            inputEnabled=false;
            recordKey(keyCode);
            fighters[0].setCommand(keyCode);
            inputEnabled=true;
        }
    }
    public final void keyReleased(int keyCode) {
        // A release clears the command with -1 unless the player fighter is in state 3.
        if (inputEnabled&&fighters[0].state!=3) fighters[0].setCommand(-1);
    }

    /**
     * Shifts the history one place toward the end and drops the oldest entry: history [a,b,c,d,e]
     * plus key k becomes [k,a,b,c,d].
     */
    private final void recordKey(int keyCode) {
        for (int i = keyHistory.length-1; i > 0; i--) {
            keyHistory[i]=keyHistory[i-1];
        }
        keyHistory[0]=keyCode;
    }
}

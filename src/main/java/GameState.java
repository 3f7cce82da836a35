/*
 * Holds the game's shared state in static fields: chosen fighters, stage counters, energy, scores
 * and the two high-score tables. It moves play between the menu canvas and the fight screen.
 * selectPlayer chooses an opponent, startBattle hands control to FightScreen, and onBattleEnd
 * updates the counters, saves and restarts the canvas. saveProgress writes the state to a record
 * store, and loadProgress reads it back in the same order. Loaders unpack chunked resource files
 * through readChunks into fighter, weapon, image and sound data. Text helpers draw plain, outlined
 * and wrapped strings, and they share the wrappedLines cache.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState {
   /**
    * Indexed by playerIndex and opponentIndex in startBattle to label the two fighters.
    */
   static String[] characterNames = {"Haohmaru", "Nakoruru", "Gen-An", "Charlotte"};
   public static boolean gameCompleted;
   public static boolean newHighScore;
   /**
    * Created on the first getInstance call; loadSound and loadGraphic call getClass on it, so
    * getInstance must run before them.
    */
   private static GameState instance = null;
   /**
    * Name of the record store whose record 1 holds the whole save written by saveProgress.
    */
   static String saveStoreName = "sa";
   
   /**
    * Names pair with scores by position. Both tables start highest first, and insertHighScore
    * keeps that order. Their lengths fix how many entries saveProgress writes and loadProgress
    * reads.
    */
   static String[] highScoreNames = {"AKS", "HNZ", "UkY", "NCT", "KYO"};
   static String[] endlessHighScoreNames = {"AKS", "HNZ", "UkY", "NCT", "KYO"};
   
   static int[] highScores = {200, 189, 176, 154, 123};
   static int[] endlessHighScores = {200, 189, 176, 154, 123};
   public static byte iconCells = 5;
   /**
    * Shared generator behind randomPercent and so behind every opponent roll.
    */
   public static Random random = new Random();
   /**
    * Set by showGameCanvas from the canvas size; until then it stays 0, so readPart ranges and
    * footer and wrap widths computed earlier use 0.
    */
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   /**
    * Counts fights won in endless mode. Past 9, isFightStage decides by a coin flip.
    */
   static byte endlessStage = 0;
   /**
    * Opponents already beaten in the current stage group; -1 marks a free slot. onBattleEnd fills
    * it, and pickStoryOpponent clears it at each group start, as does completing the game.
    */
   static byte[] usedSlots = {-1, -1, -1};
   public static boolean unlocked = false;
   public static boolean endlessMode = false;
   /**
    * Health the player carries into the next fight. A story win resets it to 100, and an endless
    * win sets it to the fighter's health plus 25, capped at 100.
    */
   static int energy = 100;
   static boolean roundWon = false;
   /**
    * Story progress. Stages 3, 7, 11 and 15 have fixed opponents, stages above 15 make isStoryMode
    * false, and reaching 28 completes the game.
    */
   public static byte stage = 0;
   static byte playerIndex = 0;
   static byte opponentIndex = 0;
   static byte maxRounds = 3;
   static boolean soundEnabled = true;
   static int score = 0;
   static int endlessScore = 0;
   /**
    * Points from the most recent won fight, added to score or endlessScore.
    */
   static int lastBonus = 0;
   /**
    * Ranges 1 to 3. It is raised on reaching story stage 9 or 18, or endless stage 4 or 8.
    */
   static int skillLevel = 1;
   /**
    * Opponent returned by the previous pickOpponent call; the next call never returns it again.
    */
   static int lastPick = 0;
   public final static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public final static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public final static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);	//	0 medium font
   /**
    * Lines produced by the last wrapText call made from drawWrapped. A drawWrapped call with cut
    * false draws these cached lines, so an earlier call with cut true must have filled them for
    * the same text.
    */
   static String[] wrappedLines = null;
   /**
    * Last sound started by playMusic, which stopMusic stops.
    */
   static Sound currentSound = null;
   public final static int[]
	primaryColors = {0xa04306, 0xddddee, 0x333333, 0x847b4a},
	shadowColors = {0xf0d060, 0xaabb99, 0xa07070, 0x660000},
	highlightColors = {0xfffffff, 0x8783fe, 0x74ff74, 0xa9a9a9};
   static byte[] toneData = {2, 74, 58, -128, 64, 64, -45, 13, -82, -110, -80, 0};	//	12
   public static boolean extraUnlocked = false;

	/**
	 * Builds the single instance on the first call; every later call returns that same object.
	 */
	public static final GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private GameState() {
    }

	/**
	 * If either the menu canvas or the fight screen exists, it is put into the paused state. With
	 * neither, the menu is started first, so the screen size is known, and then the saved progress
	 * is loaded.
	 */
	public final void resume() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.paused = true;
        } else if (FightScreen.instance != null) {
            FightScreen.instance.setPaused(true);
        } else {
            showGameCanvas();
            loadProgress();
        }
    }

	/**
	 * Both pickers read stage, so stage must already hold the current value. Endless mode uses the
	 * uniform picker, and story mode uses the weighted, group-aware one.
	 */
	public static final void selectPlayer(byte index) {
        playerIndex = index;
        if (endlessMode) {
            opponentIndex = pickOpponent(playerIndex);
        } else {
            opponentIndex = pickStoryOpponent(playerIndex);
        }
    }

	/**
	 * The screen size is stored before the canvas thread starts, because readPart, the footer and
	 * the wrap widths read it.
	 */
	public final void showGameCanvas() {
        GameCanvas canvas = GameCanvas.getInstance();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        canvas.running = true;
        new Thread(canvas).start();
        Samurai.display.setCurrent(canvas);
    }

    /**
     * With no menu canvas, this pauses the fight screen, so FightScreen.instance must exist in
     * that case.
     */
    public final void requestQuit() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.paused = true;
        } else {
            FightScreen.instance.paused = true;
        }
    }

	/**
	 * Returns false in endless mode when both fighters share an index before stage 16. In story
	 * mode, stages 3, 7, 11, 15 and any stage above 15 give false, and the rest give true. Endless
	 * mode past endlessStage 9, or past stage 15, gives a 50/50 roll. For example, story stage 5
	 * gives true and stage 7 gives false. The result is passed as the second flag to
	 * FightScreen.create.
	 */
	public static final boolean isFightStage() {
        if (endlessMode && playerIndex == opponentIndex && isStoryMode()) {
            return false;
        }
        // The && binds tighter, so this reads as story mode OR (endlessStage at most 9 AND stage
        // at most 15).
        if (!endlessMode || endlessStage <= 9 && stage <= 15) {
            switch (stage) {
                default:
                    if (stage > 15) {
                        return false;
                    }
                    return true;

                case 3:
                case 7:
                case 11:
                case 15:
                    return false;
            }
        } else {
            if (randomPercent() < 50) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static final boolean isStoryMode() {
        if (stage > 15) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * nextInt() % 1000 lies in -999..999, abs maps it to 0..999, and /10 gives 0..99. For example,
     * -12345 gives -345, then 345, then 34. Integer.MIN_VALUE % 1000 is -648, so abs cannot
     * overflow here.
     */
    public static final int randomPercent() {
        return Math.abs(random.nextInt() % 1000) / 10;
    }

    /**
     * Each roll picks 0, 1, 3 or 2 with a 25% chance each. A pick is retried when it equals
     * lastPick, and also, before stage 15, when it equals the player's index. For example, with
     * lastPick 1, player 0 and stage 2, a roll of 30 gives 1 and is rejected; a roll of 80 gives 2
     * and is kept.
     */
    public static final byte pickOpponent(int playerIndex) {
        boolean picked = false;
        int chosen = -1;
        do {
            if (picked) {
                return 0;
            }
            int roll = randomPercent();
            if (roll < 25) {
                chosen = 0;
            } else if (roll < 50) {
                chosen = 1;
            } else if (roll < 75) {
                chosen = 3;
            } else {
                chosen = 2;
            }
        } while (stage < 15 && chosen == playerIndex || chosen == lastPick);
        lastPick = chosen;
        return (byte) chosen;
    }

    /**
     * Stages 3, 7, 11 and 15 return fixed opponents 0 to 3. Group-start stages clear usedSlots,
     * and they and all other stages then roll a random opponent. That opponent must not be the
     * player and must not be in usedSlots.
     */
    public static final byte pickStoryOpponent(int playerIndex) {
        boolean picked = true;
        int chosen = -1;
        switch (stage) {
            case 3:
                chosen = 0;
                break;

            case 4:
            case 8:
            case 12:
            case 16:
            case 19:
            case 22:
            case 25:
            case 28:
                // These are the group boundaries listed in getStageGroup; chosen stays -1, so a
                // random pick follows.
                usedSlots = new byte[]{-1, -1, -1};
                break;

            case 7:
                chosen = 1;
                break;

            case 11:
                chosen = 2;
                break;

            case 15:
                chosen = 3;
                break;
        }
        if (chosen == -1) {
            while (picked) {
                // The weights are 30% for 0, 20% for 1, 30% for 2 and 20% for 3.
                int roll = randomPercent();
                if (roll < 30) {
                    chosen = 0;
                } else if (roll < 50) {
                    chosen = 1;
                } else if (roll < 80) {
                    chosen = 2;
                } else {
                    chosen = 3;
                }
                if (chosen != playerIndex) {
                    // A pick is accepted only when the scan reaches the last slot without a match.
                    // For example, with player 0 and slots {2,-1,-1}, a roll giving 2 matches slot
                    // 0 and is retried. A later roll giving 1 passes all three slots and is kept.
                    for (int i = 0; i < usedSlots.length; i++) {
                        if (chosen != usedSlots[i] && i == usedSlots.length - 1) {
                            picked = false;
                        } else if (chosen == usedSlots[i]) {
                            break;
                        }
                    }
                }
            }

            return (byte) chosen;
        }
        return (byte) chosen;
    }

	/**
	 * The groups follow the usedSlots reset points in pickStoryOpponent. Stages 0-3, 4-7, 8-11 and
	 * 12-15 give 0-3. After that the groups are 16-18, 19-21, 22-24 and 25 and up.
	 */
	public static final byte getStageGroup() {
        if (stage < 4) {
            return 0;
        }
        if (stage < 8) {
            return 1;
        }
        if (stage < 12) {
            return 2;
        }
        if (stage < 16) {
            return 3;
        }
        if (stage < 19) {
            return 0;
        }
        if (stage < 22) {
            return 1;
        }
        if (stage < 25) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * The menu canvas is shut down and the music stopped before the fight is built.
     * FightScreen.create receives the names, the flags {isStoryMode, isFightStage}, both indices,
     * the opponent again and the carried energy. The fight thread starts before
     * GameCanvas.instance is cleared, and after that resume and requestQuit address the fight
     * screen.
     */
    public final void startBattle() {
        GameCanvas.shutdown();
        stopMusic();
        FightScreen fight = FightScreen.create(new String[]{characterNames[playerIndex], characterNames[opponentIndex]}, new boolean[]{isStoryMode(), isFightStage()}, new int[]{playerIndex, opponentIndex}, opponentIndex, energy);
        fight.running = true; fight.paused = false;
        new Thread(fight).start();
        Samurai.display.setCurrent(fight);
        GameCanvas.instance = null;
    }

    /**
     * On a win, the counters advance, the score grows by the fighter's score and progress is
     * saved. On a loss, screenState becomes 12 if the relevant score qualifies for its table, and
     * 0 otherwise. Either way, the menu canvas is restarted and shown.
     */
    public static final void onBattleEnd(Fighter fighter, boolean playerWon, boolean finished) {
        FightScreen.dispose();
        GameCanvas canvas = GameCanvas.getInstance();
        if (playerWon) {
            if (!endlessMode && finished) {
                boolean placed = false;
                // The placed flag limits recording to the first free slot. If all three slots are
                // taken, the opponent is not recorded.
                for (int i = 0; i < usedSlots.length; i++) {
                    if (usedSlots[i] == -1 && !placed) {
                        usedSlots[i] = opponentIndex;
                        placed = true;
                    }
                }
            }
            roundWon = true;
            if (!endlessMode) {
                canvas.screenState = 9;
                stage++;
                // The check runs after the increment, so the level rises when stage becomes 9 or
                // 18, and it never goes past 3.
                if ((stage == 9 || stage == 18) && skillLevel < 3) {
                    skillLevel++;
                }
                energy = 100;
                lastBonus = fighter.score;
                score += lastBonus;
            } else {
                endlessStage++;
                if ((endlessStage == 4 || endlessStage == 8) && skillLevel < 3) {
                    skillLevel++;
                }
                canvas.screenState = 9;
                lastBonus = fighter.score;
                endlessScore += lastBonus;
                // For example, 90 health left gives 115, which is capped to 100.
                energy = fighter.health + 25;
                if (energy > 100) {
                    energy = 100;
                }
            }
            // Only the story branch advances stage, so this completion step follows a story win
            // that reaches stage 28.
            if (stage >= 28) {
                gameCompleted = true;
                canvas.background = null;
                canvas.screenState = 9;
                usedSlots = new byte[]{-1, -1, -1};
                newHighScore = qualifies(highScores, score);
            }
            // Progress is saved only after wins; a loss changes energy and the screen state
            // without saving.
            saveProgress();
        } else {
            if (endlessMode && qualifies(endlessHighScores, endlessScore)) {
                canvas.screenState = 12;
            } else if (!endlessMode && qualifies(highScores, score)) {
                canvas.screenState = 12;
            } else {
                canvas.screenState = 0;
            }
            energy = 100;
        }
        canvas.running = true;
        canvas.paused = false;
        System.gc();
        new Thread(canvas).start();
        Samurai.display.setCurrent(canvas);
    }

	/**
	 * The store is opened without creating it. Record 1 is then read in exactly the order
	 * saveProgress writes it.
	 */
	private static final void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveStoreName, false);
            System.gc();
            if (store != null) {
                byte[] buffer = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                score = dis.readInt();
                soundEnabled = dis.readBoolean();
                unlocked = dis.readBoolean();
                stage = dis.readByte();
                endlessStage = dis.readByte();
                skillLevel = dis.readByte();
                extraUnlocked = dis.readBoolean();
                gameCompleted = dis.readBoolean();
                for (int i = 0; i < usedSlots.length; i++) {
                    usedSlots[i] = dis.readByte();
                }
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = dis.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = dis.readUTF();
                }
                for (int i = 0; i < endlessHighScores.length; i++) {
                    endlessHighScores[i] = dis.readInt();
                }
                for (int i = 0; i < endlessHighScoreNames.length; i++) {
                    endlessHighScoreNames[i] = dis.readUTF();
                }
                dis.close();
                dis = null;
                buffer = null;
            }

        } catch (Throwable ignored) {
		
		} finally {
				
            // When the open failed, store is still null; the resulting exception is caught here.
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) { 
			
			}
		}
		
        
    }

	/**
	 * Layout: int score, 2 booleans, 3 bytes, 2 booleans, 3 usedSlots bytes, 5 high-score ints, 5
	 * UTF names, 5 endless ints and 5 UTF names. loadProgress reads it back in this same order.
	 */
	static final void saveProgress() {
        ByteArrayOutputStream ss = new ByteArrayOutputStream();
        DataOutputStream so = new DataOutputStream(ss);
		try
        {
            so.writeInt(score);
            so.writeBoolean(soundEnabled);
            so.writeBoolean(unlocked);
            so.writeByte(stage);
            so.writeByte(endlessStage);
            so.writeByte(skillLevel);
            so.writeBoolean(extraUnlocked);
            so.writeBoolean(gameCompleted);
            for(int i = 0; i < usedSlots.length; i++)
                so.writeByte(usedSlots[i]);

            for(int i = 0; i < highScores.length; i++)
                so.writeInt(highScores[i]);

            for(int i = 0; i < highScoreNames.length; i++)
                so.writeUTF(highScoreNames[i]);

            for(int i = 0; i < endlessHighScores.length; i++)
                so.writeInt(endlessHighScores[i]);

            for(int i = 0; i < endlessHighScoreNames.length; i++)
                so.writeUTF(endlessHighScoreNames[i]);

            // writeRecord adds the record to an empty store or overwrites record 1. Any exception
            // during writing is ignored, and nothing is stored in that case.
            writeRecord(ss.toByteArray(), saveStoreName);
        }
        catch(Exception ex) { }
		finally {
			try {
				so.close();
				so = null;
				ss = null;
			} catch(Throwable t) {
				
			}
		}        
    }

    /**
     * Returns true when score is strictly greater than some entry, so a tie does not qualify. For
     * example, with {200,189,176,154,123}, 150 beats 123 and gives true, while 123 gives false.
     */
    public static final boolean qualifies(int[] scores, int score) {
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first entry strictly lower than score, shifts it and the entries below it down one
     * place, and drops the last. For example, 180 into {200,189,176,154,123} gives
     * {200,189,180,176,154}. When score beats no entry, both arrays stay unchanged and the result
     * is false.
     */
    public static final boolean insertHighScore(int scores[], String names[], int score, String name) {
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                for (int j = scores.length - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }

                names[i] = name;
                scores[i] = score;
                return true;
            }
        }

        return false;
    }

    /**
     * The store is created if missing. Its first record gets id 1 under the RMS numbering, which
     * is why later writes overwrite record 1. Errors are ignored, and the store is closed whenever
     * it was opened.
     */
    public static final void writeRecord(byte[] record, String storeName) {
        RecordStore recordStore = null;
		try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Throwable ignored) {
                }
                recordStore = null;
                System.gc();
            }
        }
    }

	public static final Fighter loadCharacter(Fighter character, boolean secondPalette, int slot) {
        System.gc();
        InputStream stream = null;
        try {
            // The resource is chosen by the first letter of the fighter's name. Chunk 3 is the
            // base image. Chunk 2 is spliced in for the second palette and chunk 1 otherwise. Chunk 0
            // holds the data parsed below.
            stream = character.getClass().getResourceAsStream("/" + character.name.charAt(0) + "Main.dat");
            // The stream is closed right after reading, so only the chunk arrays remain in memory.
            byte[][] data = readChunks(new DataInputStream(stream));
            try {
                if (stream != null) {
                    stream.close();
                }
                stream = null;
            } catch (Throwable t) {
            }
            if (secondPalette) {
                character.setImage(combineImage(data[3], data[2]));
            } else {
                character.setImage(combineImage(data[3], data[1]));
            }
            // The image chunks are released before parsing; only chunk 0 is needed from here on.
            data[3] = null;
            data[2] = null;
            data[1] = null;
            System.gc();
            ByteArrayInputStream bis = new ByteArrayInputStream(data[0]);
            DataInputStream source = new DataInputStream(bis);
            character.slot = slot;
            // Frame sizes are single unsigned bytes, 0 to 255. The grid comes from the image: a
            // 240-wide image with 48-wide frames gives 5 columns, and a 192-high image with
            // 64-high frames gives lastRow 2.
            character.frameWidth = (short) source.read();
            character.frameHeight = (short) source.read();
            character.columns = character.image.getWidth() / character.frameWidth;
            character.lastRow = character.image.getHeight() / character.frameHeight - 1;
            character.walkStep = source.read();
            character.jumpBoost = source.read();
            // The count byte sizes the frame table; each frame gets four bounds, filled column by
            // column further down.
            character.frames = new short[source.read()][4];

            // The sprite name is stored as a one-byte length followed by that many bytes,
            // converted with the default encoding.
            int nameLen = source.read(), i = 0;
            byte[] bname = new byte[nameLen];
            while (i < nameLen) {
                bname[i++] = (byte) source.read();
			}
            character.setAvatar(PlayerSprite.create(new String(bname), character));

            // Writes into character.animations without allocating it, so Fighter must already
            // provide at least this many rows.
            int nFrameGroups = source.read();
            // When no avatar was created, the per-step id, x and y lists are neither allocated nor
            // read, so the stream is expected to lack them.
            if (character.avatar != null) {
                character.frameIds = new byte[nFrameGroups][];
                character.frameXs = new byte[nFrameGroups][];
                character.frameYs = new byte[nFrameGroups][];
            }
            i = 0;
            while (i < nFrameGroups) {
                int lCount = source.readInt();
                character.animations[i] = new short[lCount];
                if (character.avatar != null) {
                    character.frameIds[i] = new byte[lCount];
                    character.frameXs[i] = new byte[lCount];
                    character.frameYs[i] = new byte[lCount];
                }
                for (int j = 0; j < lCount; j++) {
                    character.animations[i][j] = (short) source.readInt();
                }

                if (character.avatar != null) {
                    // Each list carries its own int count, which is read and discarded; lCount
                    // from the group sets the length.
                    int x = source.readInt();
                    for (int j = 0; j < lCount; j++) {
                        character.frameIds[i][j] = (byte) source.readInt();
                    }

                    x = source.readInt();
                    for (int j = 0; j < lCount; j++) {
                        character.frameXs[i][j] = (byte) source.readInt();
                    }

                    x = source.readInt();
                    for (int j = 0; j < lCount; j++) {
                        character.frameYs[i][j] = (byte) source.readInt();
                    }

                }
                i++;
            }

            // Bounds are stored as four whole lists: all lefts, then all tops, rights and bottoms.
            // Each list's count prefix is skipped, and frames.length is used instead.
            int x = source.readInt();
            for (i = 0; i < character.frames.length; i++) {
                character.frames[i][AnimatedSprite.LEFT_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (i = 0; i < character.frames.length; i++) {
                character.frames[i][AnimatedSprite.TOP_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (i = 0; i < character.frames.length; i++) {
                character.frames[i][AnimatedSprite.RIGHT_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (i = 0; i < character.frames.length; i++) {
                character.frames[i][AnimatedSprite.BOTTOM_INDEX] = (short) source.readInt();
            }

            // One byte is skipped. The two length-prefixed strings that follow fill hints 10 and
            // 11, so hints needs at least 12 slots.
            source.read();
            for (int p = 0; p < 2; p++) {
                nameLen = source.read();
                bname = new byte[nameLen];
                for (i = 0; i < nameLen; i++) {
                    bname[i] = (byte) source.read();
				}
                String name = new String(bname);
                character.hints[10 + p] = name;
            }

            // A nonzero byte means two combo key lists and two part records follow. Each key value
            // goes through digitChar.
            int playerPart = source.read();
            if (playerPart > 0) {
                x = source.readInt();
                character.comboKeysA = new byte[x];
                for (i = 0; i < x; i++) {
                    character.comboKeysA[i] = digitChar(source.readInt());
                }

                x = source.readInt();
                character.comboKeysB = new byte[x];
                for (i = 0; i < x; i++) {
                    character.comboKeysB[i] = digitChar(source.readInt());
                }
				// Part 0 sets the punch range and part 1 the kick range.
				readPart(source, character, 0);
				readPart(source, character, 1);
            }

            // The table sizes come from the arrays Fighter already holds. Damage and cost rows
            // each start with a count that is skipped, but threshold rows have no count.
            for (i = 0; i < character.damageTable.length; i++) {
                x = source.readInt();
                for (int j = 0; j < character.damageTable[i].length; j++) {
                    character.damageTable[i][j] = (byte) source.readInt();
                }

            }
            for (i = 0; i < character.costTable.length; i++) {
                x = source.readInt();
                for (int j = 0; j < character.costTable[i].length; j++) {
                    character.costTable[i][j] = (byte) source.readInt();
                }
            }

            for (i = 0; i < character.thresholdTable.length; i++) {
                for (int j = 0; j < character.thresholdTable[i].length; j++) {
                    character.thresholdTable[i][j] = (byte) source.readInt();
                }

            }
            // The file stores the AI chances in low, evade, attack order.
            character.baseLowChance = (character.lowChance = source.readInt());
            character.baseEvadeChance = (character.evadeChance = source.readInt());
            character.baseAttackChance = (character.attackChance = source.readInt());

            // The labels are optional: a count byte, then each label as a length byte followed by
            // its bytes.
            int txtSize = source.read();
            if (txtSize > 0) {
                character.labels = new String[txtSize];
                for (i = 0; i < character.labels.length; i++) {
                    x = source.read();
                    bname = new byte[x];
                    for (int j = 0; j < bname.length; j++) {
                        bname[j] = (byte) source.read();
					}
                    character.labels[i] = new String(bname);
                }

            }
            System.gc();
        } catch (Throwable t) { 
			
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (Throwable t) { 
				
			} 
		}
		
        return character;
    }

	/**
	 * Reads one move part: a type name, a list of frames, then, when an avatar exists, id, x and y
	 * lists. It ends with type-specific fields. The id list length comes from the count read at
	 * 676, while the x and y lists use their own counts.
	 */
	private static final void readPart(DataInputStream stream, Fighter character, int index) throws IOException {
        int nameLen = stream.read(), i = 0;
        byte[] bname = new byte[nameLen];
        while (i < nameLen) {
            bname[i++] = (byte) stream.read();
		}
        int x, j, mn, mx;
        String type = new String(bname);
        x = stream.readInt();
        mn = 0;
        mx = 0;
        character.handFrames[index] = new short[x];
        for (int k = 0; k < x; k++) {
            character.handFrames[index][k] = (short) stream.readInt();
        }

        // This count is consumed even when avatar is null, but the lists after it are then not
        // read.
        x = stream.readInt();
        if (character.avatar != null) {
            character.handIds[index] = new byte[x];
            character.handXs[index] = new byte[x];
            character.handYs[index] = new byte[x];
            for (j = 0; j < x; j++) {
                character.handIds[index][j] = (byte) stream.readInt();
            }

            int y = stream.readInt();
            for (j = 0; j < y; j++) {
                character.handXs[index][j] = (byte) stream.readInt();
            }

            y = stream.readInt();
            for (j = 0; j < y; j++) {
                character.handYs[index][j] = (byte) stream.readInt();
            }

        }
        // Part types map p=1, a=0, s=2, g=3, f=4 and j=5. With a screen 176 wide, "j" spans
        // 10..352 and "a" spans 0..88. An unknown type leaves min and max at 0 and does not set
        // moveTypes.
        if (type.equals("p")) {
            // The values are read as ints and then cast through byte, so only the low byte counts,
            // with its sign. For example, 255 becomes -1 and -3 stays -3.
            character.moveSpeeds[index] = stream.read();
            character.moveTypes[index] = 1;
            mn = 10;
            mx = screenWidth;
            x = stream.readInt();
            // The two-row path array is allocated by the first "p" part; each part fills its row.
            if (character.offsetTables == null) {
                character.offsetTables = new short[2][];
            }
            character.offsetTables[index] = new short[x];
            for (int k = 0; k < x; k++) {
                character.offsetTables[index][k] = (short) (byte) stream.readInt();
            }

        } else if (type.equals("j")) {
            // A "j" part reads land-limit and drop-speed bytes instead of a move speed; moveSpeeds
            // is left as it was.
            character.landLimits[index] = (byte) stream.read();
            character.moveTypes[index] = 5;
            character.dropSpeeds[index] = (byte) stream.read();
            mn = 10;
            mx = (screenWidth * 2);
        }
        else if (type.equals("a")) {
            character.moveSpeeds[index] = 0;
            character.moveTypes[index] = 0;
            mn = 0;
            mx = (screenWidth / 2);
        } else if (type.equals("s")) {
            character.moveSpeeds[index] = 0;
            character.moveTypes[index] = 2;
            mn = 0;
            mx = screenWidth;
        } else if (type.equals("g")) {
            mn = 0;
            mx = screenWidth;
            character.moveSpeeds[index] = 0;
            character.moveTypes[index] = 3;
        } else if (type.equals("f")) {
            mn = 0;
            mx = screenWidth;
            character.moveSpeeds[index] = 0;
            character.moveTypes[index] = 4;
        }
        // The range just computed goes to the punch fields for index 0 and to the kick fields
        // otherwise.
        if (index == 0) {
            character.punchMinX = mn;
            character.punchMaxX = mx;
        } else {
            character.kickMinX = mn;
            character.kickMaxX = mx;
        }
    }

    /**
     * Reads every chunk of the sound file and builds a Sound from the requested one, passing the
     * same data and type 1 to both the constructor and init. Exceptions from reading or building
     * are not caught here.
     */
    public static final Sound loadSound(int index) {
        InputStream stream = instance.getClass().getResourceAsStream("/s.dat");
        byte[][] data = readChunks(new DataInputStream(stream));
        Sound snd = new Sound(data[index], 1);
        snd.init(data[index], 1);
        try {
            stream.close();
            stream = null;
        } catch (Throwable t) {}
        return snd;
    }

	/**
	 * Maps 0 to 2, 1 to 3 and 2 to 1. Any other value, such as 3 or -1, gives 0.
	 */
	public static final int remapIndex(int i) {
        switch (i) {
			case 0:
				return 2;

			case 1:
				return 3;

			case 2:
				return 1;
		}
        return 0;
    }

	/**
	 * Maps 1 to 9 to the ASCII codes of the characters '1' to '9'. Every other value, including 0,
	 * gives -1.
	 */
	public static final byte digitChar(int value) {
        switch (value) {
			case 1:
				return 49;

            case 2:
				return 50;

            case 3:
				return 51;

            case 4:
				return 52;

            case 5:
				return 53;
				
            case 6:
				return 54;

            case 7:
				return 55;

            case 8:
				return 56;

            case 9:
				return 57;
        }
        return -1;
    }

	/**
	 * Gives the weapon's chunk index in the weapon file: "sword" gives 1, "claws" gives 2, and the
	 * remaining listed name and any unknown name give 0.
	 */
	private static final byte weaponType(String value) {
        if (value.equals("sword")) {
            return 1;
        }
        if (value.equals("charlottesword")) {
            return 0;
        }
        if (value.equals("claws")) {
            return 2;
        }
        return 0;
    }

	/**
	 * The weapon's chunk holds frame width, height and count bytes, then four count-prefixed bound
	 * lists in the same order as a fighter's frames. Any error leaves the weapon partly filled and
	 * returns it anyway.
	 */
	public static final PlayerSprite loadWeapon(PlayerSprite weapon) {
        try {
            InputStream stream = weapon.getClass().getResourceAsStream("/w.dat");
            byte[][] data = readChunks(new DataInputStream(stream));
            stream.close();
            ByteArrayInputStream bis = new ByteArrayInputStream(data[weaponType(weapon.name)]);
            DataInputStream source = new DataInputStream(bis);
            weapon.frameWidth = (short) source.read();
            weapon.frameHeight = (short) source.read();
            weapon.frames = new short[source.read()][4];

            int x = source.readInt();
            for (int i = 0; i < weapon.frames.length; i++) {
                weapon.frames[i][AnimatedSprite.LEFT_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (int i = 0; i < weapon.frames.length; i++) {
                weapon.frames[i][AnimatedSprite.TOP_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (int i = 0; i < weapon.frames.length; i++) {
                weapon.frames[i][AnimatedSprite.RIGHT_INDEX] = (short) source.readInt();
            }

            x = source.readInt();
            for (int i = 0; i < weapon.frames.length; i++) {
                weapon.frames[i][AnimatedSprite.BOTTOM_INDEX] = (short) source.readInt();
            }

        } catch (Throwable t) {}
        return weapon;
    }

	// Reads a short chunk count followed by length-prefixed byte chunks.
	public static final byte[][] readChunks(DataInputStream source) {
        byte[][] data;
        try {
            // Any failure, including a null stream, makes the result null, and callers that index
            // it then throw. For example, count 2, then length 3 with 3 bytes and length 5 with 5
            // bytes, gives two arrays of sizes 3 and 5.
            short count = source.readShort();
            data = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = source.readInt();
                data[i] = new byte[len];
                source.readFully(data[i]);
            }

        } catch (Throwable ex) {
            data = null;
        }
        return data;
    }

	// Splices the bytes of the second chunk into the first one at the offset stored in its header.
	private static Image combineImage(byte[] base, byte[] palette) {
        Image image = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(base);
            DataInputStream tmp = new DataInputStream(bis);
            // The base chunk holds a total size, a splice offset and the bytes; the palette chunk
            // holds a size and its bytes. For example, a 100-byte base, offset 40 and a 30-byte
            // palette give 130 bytes. Base bytes 0-39 come first, the palette fills 40-69, and the
            // rest of the base fills 70-129. Any error returns null.
            byte[] data = new byte[tmp.readInt()];
            int len1 = tmp.readInt();
            tmp.read(data);
            tmp.close();
            tmp = null;
            bis = new ByteArrayInputStream(palette);
            tmp = new DataInputStream(bis);
            byte[] data2 = new byte[tmp.readInt()];
            tmp.read(data2);
            byte[] combined = new byte[data.length + data2.length];
            System.arraycopy(data, 0, combined, 0, len1);
            System.arraycopy(data2, 0, combined, len1, data2.length);
            System.arraycopy(data, len1, combined, len1 + data2.length, data.length - len1);
            image = Image.createImage(combined, 0, combined.length);
            tmp = null;
            data = data2 = null;
        } catch (Throwable t) {}
        return image;
    }

	/**
	 * Draws in the fixed text color, keeping a 1-pixel gap and a 2-pixel margin inside width. It
	 * always rewraps, and it returns the drawn line count.
	 */
	public static final int drawSmallWrapped(Graphics g, String text, int x, int y, int width) {
        g.setFont(smallFont);
        return drawWrapped(g, 1, 0, text, x, y, 0xff9f37, smallFont, width - 2, true);
    }

	public static final void drawSmallPlain(Graphics g, String text, int x, int y, int color) {
        g.setFont(smallFont);
        drawPlain(g, text, x, y, color);
    }

	/**
	 * Wraps to the screen width minus 4. With cut false, the cached wrappedLines are drawn instead
	 * of rewrapping.
	 */
	public static final int drawSmallFit(Graphics g, int lineGap, int firstLine, String text, int x, int y, boolean cut) {
        g.setFont(smallFont);
        return drawWrapped(g, lineGap, firstLine, text, x, y, 0xff9f37, smallFont, screenWidth - 4, cut);
    }

	public static final void drawLargeText(Graphics g, String text, int x, int y, int color, int shadowColor) {
        g.setFont(largeFont);
        drawOutlined(g, text, x, y, color, shadowColor);
    }

	public static final void drawMediumText(Graphics g, String text, int x, int y) {
        g.setFont(mediumFont);
        drawOutlined(g, text, x, y, 0xff9f37, 0);
    }

	public static final void drawSmallText(Graphics g, String text, int x, int y) {
        g.setFont(smallFont);
        drawOutlined(g, text, x, y, 0xff9f37, 0);
    }

	public static final void drawMediumShadowed(Graphics g, String text, int x, int y, int color, int shadowColor) {
        g.setFont(mediumFont);
        drawOutlined(g, text, x, y, color, shadowColor);
    }

	/**
	 * Uses a 2-pixel gap and the full screen width, and always rewraps.
	 */
	public static final int drawSmallLines(Graphics g, int firstLine, String text, int x, int y, int color) {
        g.setFont(smallFont);
        return drawWrapped(g, 2, firstLine, text, x, y, color, smallFont, screenWidth, true);
    }

	/**
	 * The text is measured with g's current font, not with the font argument, so callers set g's
	 * font first, as every wrapper here does. Text that fits is drawn once at startX and startY,
	 * and the result is 1.
	 */
	protected static final int drawWrapped(Graphics g,
											int lineGap, 
											int firstLine, 
											String message, 
											int startX, 
											int startY, 
											int color, 
											Font font, 
											int width, 
											boolean cut) {
        int lineCount = 1;
        if (g.getFont().stringWidth(message) > width) {
            if (cut) {
                wrappedLines = wrapText(message, firstLine, width, font);
            }
            // The result is the number of cached lines from firstLine on, and the loop draws that
            // many.
            lineCount = wrappedLines.length - firstLine;
            int lineHeight = 0;
            // The line step is a fixed height per font, 9, 11 or 13, plus the gap passed in as
            // lineGap. With the small font and a gap of 1, lines fall at y, y+10
            // and y+20.
            if (font == smallFont) {
                lineHeight = 9;
            } else if (font == mediumFont) {
                lineHeight = 11;
            } else {
                lineHeight = 13;
            }
            for (int i = 0; i < wrappedLines.length - firstLine; i++)
            {

                drawPlain(g, wrappedLines[i + firstLine], startX, startY + i * (lineHeight + lineGap), color);
            }

            return lineCount;
        } else {
            drawPlain(g, message, startX, startY, color);
            return lineCount;
        }
    }

	/**
	 * s2 is right-aligned by measuring it. With a screen 176 wide and s2 30 pixels wide, it starts
	 * at x 146. Both strings sit 9 pixels above the bottom edge.
	 */
	public static final void drawFooter(Graphics g, String s1, String s2) {
        drawSmallText(g, s1, 0, screenHeight - 9);
        drawSmallText(g, s2, screenWidth - smallFont.stringWidth(s2), screenHeight - 9);
    }

	/**
	 * Anchored top-left, so y is the top of the text.
	 */
	private static final void drawPlain(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The text is drawn four times, one pixel off in each direction, in the outline color. The
     * foreground then goes on top.
     */
    private static final void drawOutlined(Graphics g, String str, int x, int y, int foreground, int outline) {
        g.setColor(outline);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(foreground);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Returns null for null input and a single empty line for blank input. Tabs split the text
	 * into paragraphs, and each paragraph packs words greedily into lines no wider than width. An
	 * empty paragraph gives an empty line. The first initialLength lines are then dropped, so
	 * initialLength must not exceed the number of lines.
	 */
	protected static final String[] wrapText(String source, int initialLength, int width, Font font) {
        if (source == null) {
            return null;
        }
        Vector text = new Vector();
        if (source.trim().length() == 0) {
            text.addElement("");
            String copy[] = new String[text.size()];
            text.copyInto(copy);
            text.setSize(0);
            System.gc();
            return copy;
        }
        Vector allLines = splitString(source, '\t');
        for (int i = 0; i < allLines.size(); i++) {
            if (((String) allLines.elementAt(i)).length() != 0) {
                Vector toks = splitString((String) allLines.elementAt(i), ' ');
                StringBuffer line = new StringBuffer();
                line.append((String) toks.elementAt(0));
                for (short j = 1; j < toks.size(); j++) {
                    String token = (String) toks.elementAt(j);
                    // A word wider than width ends the current line, even an empty one. The word
                    // is split once, at the first character that would overflow, and both pieces
                    // become lines; the second piece can still be wider than width.
                    if (font.stringWidth(token) > width) {
                        text.addElement(line.toString());
                        line.setLength(0);
                        for (int k = 0; k < token.length(); k++) {
                            if (font.stringWidth(token.substring(0, k)) + font.stringWidth(token.substring(k, k + 1)) > width) {
                                text.addElement(token.substring(0, k));
                                text.addElement(token.substring(k, token.length()));
                                token = "";
                                break;
                            }
                        }

                    } else if (font.stringWidth(line.toString() + " " + token) > width) {
                        if (line.length() > 0) {
                            text.addElement(line.toString());
                        }
                        line.setLength(0);
                    } else {
                        line.append(" ");
                    }
                    line.append(token);
                }

                if (line.length() > 0) {
                    text.addElement(line.toString());
                }
                line.setLength(0);
                toks.setSize(0);
            } else {
                text.addElement("");
            }
            text.trimToSize();
        }
        for (int i = 0; i < initialLength; i++) {
            text.removeElementAt(0);
        }
        text.trimToSize();
        String textArray[] = new String[text.size()];
        text.copyInto(textArray);
        text.setSize(0);
		text = null;
		source = null;
		allLines = null;
        System.gc();
        return textArray;
    }

	/**
	 * Trimming also strips leading and trailing separators such as tabs. A separator is appended
	 * when missing so that the last piece is captured. Adjacent separators give empty pieces:
	 * "a\t\tb" gives "a", "" and "b". Null or empty input gives an empty Vector.
	 */
	static final Vector splitString(String source, char c) {
        Vector phrase = new Vector();
        if ((source == null) || source.length() == 0) {
            return phrase;
        }
        String s = source.trim();
        if (!s.endsWith(String.valueOf(c))) {
            s = s + c;
        }
        for (short i = 0; (i = (short) s.indexOf(c, 0)) >= 0;
                s = s.substring(++i)) {
            phrase.addElement(s.substring(0, i));
        }

        return phrase;
    }

	/**
	 * "/sword.png" picks chunk 0, "/claws.png" chunk 1, and any other name chunk 2. Failures while
	 * reading or creating the image are not caught here.
	 */
	public static final Image loadGraphic(String filename) {
        InputStream stream = instance.getClass().getResourceAsStream("/g.dat");
        byte[][] data = readChunks(new DataInputStream(stream));
        int index = 0;
        if (filename.equals("/sword.png")) {
            index = 0;
        } else if (filename.equals("/claws.png")) {
            index = 1;
        } else {
            index = 2;
        }
        Image image = Image.createImage(data[index], 0, data[index].length);
        try {
            stream.close();
            stream = null;
            data = (byte[][]) null;
        } catch (Throwable t) { 
					
		}
        return image;
    }

	/**
	 * With sound off, nothing plays and currentSound keeps its previous value; otherwise the sound
	 * is remembered for stopMusic and played once.
	 */
	public static final void playMusic(Sound sound) {
        if (!soundEnabled) {
            return;
        } else {
            currentSound = sound;
            sound.play(1);
            return;
        }
    }

	/**
	 * Stops the last sound passed to playMusic but keeps the reference, so a later call stops it
	 * again.
	 */
	public static final void stopMusic() {
        if (currentSound != null)
		{
            currentSound.stop();
		}
    }

}

/*
 * Runs a MIDP arcade game on one full-screen canvas: a game thread loops in run(), handles the
 * current integer state each tick, repaints, and sleeps for the rest of frameDelay. Handlers
 * change screens by setting state, often together with nextState, slideWidth, slideX and
 * frameDelay, and paint() reads the same fields to pick what to draw. During play, tiles, sprites
 * and the jump strip are drawn into the off-screen playfield image and score and life icons into
 * hudBuffer, and paint copies both to the screen at boardX and boardY. Keys only store a game
 * action in pressedKey, and commands call handlers or set state directly.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas of the Gem Hunter MIDlet. It draws the playfield, menus and text
 * screens, handles keys and commands, and runs the game loop on its own thread
 * as a simple state machine.
 */
class JAmidar extends Canvas implements CommandListener, Runnable {
    /**
     * Off-screen image of 43 by 47 tiles of cellSize pixels plus 9 extra rows. Play, menu,
     * highscore table and the game over picture are all drawn into it before paint copies it to
     * the screen.
     */
    public Image playfield;
    private static final int STATE_LEVEL_CLEAR = 17;
    private static final int STATE_GAME_OVER = 19;
    private static final int STATE_TITLE = 1;
    private static final int STATE_SLIDE_IN = 2;
    private static final int STATE_PAUSE_MENU = 12;
    private static final int STATE_OPTIONS = 13;
    private static final int DIR_RIGHT = 4;
    private static final int DIR_NONE = 0;
    private static final int STATE_SCORE_ENTRY = 16;
    private static final int STATE_DEMO = 14;
    private static final int KEY_FIRE = 7;
    private static final int KEY_ACTION = 8;
    private static final int KEY_DOWN = 5;
    /**
     * Frame delay in ms used while a level is being played. It is reloaded from midlet.frameDelay
     * in initLevel and shortened by 10 on repeated level wraps in showLevelBonus.
     */
    private long levelTimeLimit;
    private long startTime;
    private long frameDelayNormal;
    /**
     * Target length of one tick in ms; run sleeps frameDelay minus the time the tick took. Screens
     * other than play use midlet.menuDelay, and play uses levelTimeLimit.
     */
    private long frameDelay;
    private static final int NO_KEY = -1;
    private static final int ACTION_STOP = 9;
    private static final int KEY_UP = 6;
    public Image tileSheet;
    private static final int SPEED_SLOW = 3;
    private static final int SPEED_FAST = 11;
    private static final int STATE_HELP = 15;
    private static final int SCORE_BONUS = 10;
    private static final int STATE_NEXT_LEVEL = 18;
    Bounds[] cells;
    private VolumeControl volumeControl;
    public Image highscoreLetters;
    public Image playerSheet;
    private int boardX;
    private int boardY;
    byte lastMove;
    public Image levelBackground;
    private int backgroundIndex;
    int remainingTicks;
    public Image brickTile;
    /**
     * One table per levelType with one row per bonus. buildBonuses passes the whole row to Bonus,
     * uses entries 0 and 1 as the start tile, and uses entry 2 to pick the bonusSpawnPoints pair
     * passed with it.
     */
    private int[][][] levelLayouts;
    /**
     * Advanced by run only while enemies are not frozen, reset by setupLevel, and handed to every
     * Bonus.updateState on each play tick.
     */
    int frameCounter;
    /**
     * Set to the row count of the level's levelLayouts table, which is six for each table shown.
     */
    private int bonusCount;
    private Bonus[] bonuses;
    private int tileValue;
    private byte[] textBytes;
    public boolean canRun;
    /**
     * Byte arrays read from the header of gh.bin by loadLevelData and turned into strings by
     * decodeTextA and decodeTextB.
     */
    private byte[] textSeedA;
    private byte[] textSeedB;
    /**
     * When true, the next paint first fills the whole screen with black and resets the flag, so a
     * screen change should set it once the new screen is ready.
     */
    public boolean repaintNeeded;
    private Command exitCommand;
    private Command freezeCommand;
    private Command mainMenuCommand;
    private Command nextLevelCommand;
    private Command pauseCommand;
    private Command restoreCommand;
    private Command soundOffCommand;
    private Command soundOnCommand;
    public int backColor;
    /**
     * False after construction. When true, hitCells fills finished cells with backColor instead of
     * copying them from levelBackground, and showLevelBonus goes straight to the next level.
     */
    private boolean useFlatBackground;
    int selectedMode;
    private final int bonusSpacing;
    /**
     * When true, levelIndex wraps after 3 levels and backgroundIndex after 2 pictures; when false,
     * midlet.levelStop sets both limits.
     */
    public boolean loopLevels = true;
    /**
     * Enemies eaten during the current freeze. It picks the next of the six eatSprites and is
     * reset to 0 by freezeEnemies.
     */
    private int killCount;
    private Sprite[] eatSprites;
    public Image eatBonusImage;
    /**
     * 0 on the first pass through the levels and 10 afterwards. It is added to levelType to pick
     * the enemy block read from gh.bin.
     */
    private int difficultyOffset;
    /**
     * Points for the next eaten enemy. It starts at firstKillBonus and doubles after each eat,
     * giving 200, 400, 800 and 1600 within one freeze.
     */
    private int killBonus;
    private int enemyTotal;
    byte[][] enemyPathData;
    /**
     * When true, keyReleased clears pressedKey, so a key acts once per press; text screens set it.
     * During play it stays false, so a held direction keeps acting.
     */
    public boolean inMenu;
    private Enemy[] enemies;
    public Image enemyImage;
    /**
     * Ticks a freeze lasts. runFrame sets the enemies blinking when 18 are left, which is after
     * 132 of the 150.
     */
    public final int freezeLength;
    public final int cellSizePx;
    /**
     * Ticks that enemies stay in mode 4 after a jump. The same amount is added to heroHiddenTicks.
     */
    public final int jumpLength;
    /**
     * Horizontal band of the screen drawn in states that slide. Slide-in grows slideWidth by 10
     * each tick, and slide-out shrinks it while a black band spreads left from slideX.
     */
    private int slideX;
    private int slideWidth;
    /**
     * Chosen in the menu; makes initLevel start at the saved level, difficulty and background.
     */
    private boolean continueGame;
    /**
     * Last MIDP game action stored by keyPressed (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), or 0 for
     * none. Handlers clear it to consume a press.
     */
    private int pressedKey;
    /**
     * Number of ticks the game over picture stays before the highscore check; run draws the
     * picture on the first of them.
     */
    private int gameOverStart;
    public Image menuDiamondImage;
    /**
     * Filled by hitCells with the cellMap rows whose counter reached zero during one call. Empty
     * slots hold -1, and the reading loop stops at the first of them.
     */
    int[] completedRows;
    public Image titleBanner;
    /**
     * Pairs picked by entry 2 of a levelLayouts row and passed to that bonus.
     */
    private int[][] bonusSpawnPoints;
    public Image gemSheet;
    /**
     * Plain bonuses collected in this level. The n-th is parked at tile x 41 minus 3n on row 47,
     * the strip under the board, so they line up from the right.
     */
    private int bonusCollected;
    private int highscoreCursor;
    /**
     * Loop counter kept as a field and shared by most loops here, so a method must not call
     * another method that loops on it from inside its own loop.
     */
    private int loopIndex;
    /**
     * Set by freezeEnemies when gemsLeft reaches zero and cleared by endFreeze. While it is set,
     * touching an enemy eats it instead of ending the life, and frameCounter stops.
     */
    public boolean enemiesFrozen;
    /**
     * True from useJump until resumeEnemies; it blocks a second jump.
     */
    public boolean enemiesBlinking;
    /**
     * Six-pixel strip drawn above the board, with the score in its left 60 pixels and the life
     * icons in its right 60. It is non-null only while a game is loaded, and initMenu uses that as
     * its cue to release level data.
     */
    private Image hudBuffer;
    /**
     * Keeps run looping; paint draws nothing while it is false.
     */
    public boolean isRunning;
    /**
     * Flipped every fourth tick by paint in states 6, 7 and 12 to flash their text.
     */
    public boolean blinkOn;
    private int scrollOffset;
    /**
     * One is spent per use in useJump. drawJumps shows at most five icons.
     */
    private int jumps;
    private int reserveTicks;
    private int tickCounter;
    /**
     * Per levelType, the cellMap rows that count toward gemsLeft once all of their cells are done.
     */
    int[][] platformRows;
    /**
     * Maps levelIndex to levelType, so the first level played uses type 5 and the second uses type
     * 0.
     */
    int[] levelOrder;
    /**
     * Position in levelOrder. It is saved to the midlet after each level so that continue resumes
     * there.
     */
    private int levelIndex;
    /**
     * End-of-level amount shown in state 7, already added to score; a negative value is shown as a
     * penalty.
     */
    private int penalty;
    private int bonusDelay;
    /**
     * Lives left, drawn as up to six gem icons in hudBuffer. runFrame takes one after each death,
     * and the game ends at zero.
     */
    private int gemCount;
    int pendingKill;
    /**
     * MMAPI players. Each stays null when the midlet settings turned its group off or its creation
     * failed.
     */
    public javax.microedition.media.Player bonusSound;
    private javax.microedition.media.Player sfxDot;
    private javax.microedition.media.Player sfxEat;
    private javax.microedition.media.Player highscoreMusic;
    private javax.microedition.media.Player sfxJump;
    private javax.microedition.media.Player sfxKill;
    private javax.microedition.media.Player bgMusic;
    private javax.microedition.media.Player ambientMusic;
    /**
     * 47 rows of 43 tile codes, filled from gh.bin by loadLevelData and drawn by drawTiles.
     */
    public byte[][] tileGrid;
    public static final int SCREEN_COLS = 42;
    public static final int SCREEN_ROWS = 46;
    private static final int TILE_WALL = 21;
    private static final int TILE_LADDER = 23;
    /**
     * Index into levelLayouts, spawnPoints and platformRows, and also the block id looked up in
     * gh.bin.
     */
    private int levelType;
    int levelRowCount;
    public static final int ENEMY_KIND_F = 0;
    public static final int ENEMY_KIND_G = 5;
    /**
     * Animation frame of the menu cursor, cycling from 0 to 14.
     */
    private int cursorFrame;
    private static final int TILE_NONE = 0;
    private static final int TILE_ROPE = 14;
    private Sprite menuCursor;
    public static final int ENEMY_KIND_A = 4;
    public static final int ENEMY_KIND_B = 2;
    /**
     * Index into menuLabels of the highlighted item. Item 0, continue, can be reached only when
     * the saved level index is non-zero.
     */
    private int menuSelectionIdx;
    public static final int ENEMY_KIND_C = 6;
    /**
     * Offset that centres the cursor image vertically on a menu line.
     */
    private int menuItemTop;
    private int menuItemHeight;
    private String[] menuLabels;
    /**
     * Cursor position (x, y) for each of the seven menu items, filled by initMenu.
     */
    private int[][] menuHitBoxes;
    public static final int ENEMY_KIND_D = 3;
    public static final int ENEMY_KIND_E = 1;
    public final int moveUp;
    public final int moveDown;
    public final int moveNone;
    public final int moveLeft;
    public final int moveIdle;
    /**
     * Row of the highscore table being edited, or -1 when the score did not qualify.
     */
    private int highscoreRow;
    private int demoDelay;
    public Image digitFont;
    public Image highscoreDigits;
    /**
     * State entered when a slide-out ends.
     */
    private int nextState;
    private int pauseTicks;
    /**
     * Time in ms the last paint took; drawScoreHud shows it in its fallback mode.
     */
    public long frameTimeMs;
    int lastFrameNum;
    private Player hero;
    /**
     * Visibility the hero gets back when heroHiddenTicks runs out.
     */
    private boolean showHero;
    /**
     * Start tile (x, y) of the hero for each levelType.
     */
    final int[][] spawnPoints;
    TilePos[] spriteFrames;
    private int rowCounter;
    public Random random;
    /**
     * cellMap[row][i] are the board cells. Each one's unitA counts the hits it still needs, and
     * hitCells decrements it.
     */
    Bounds[][] cellMap;
    /**
     * Ticks between the hero's death and the loss of a life.
     */
    private int waitTicks;
    /**
     * Level number shown on the loading screen and saved as midlet.difficulty; it is 1 for a new
     * game.
     */
    private int level;
    /**
     * Set by menu choices so that run skips the repaint and sleep of that tick and handles the new
     * state at once.
     */
    private boolean restartFlag;
    /**
     * Current phase, dispatched in run and paint: 0 play, 1 slide in, 2 slide out, 3 respawn, 4
     * game over, 5 menu, 6 paused, 7 level bonus, 8 load next level, 9 start game, 10 interlude,
     * 11 resume, 12 frozen interlude, 13 options, 14 and 15 highscores, 16, 17 and 19 open text
     * screens, 18 text screen.
     */
    private int state;
    public GemHunter midlet;
    private int score;
    private final int firstKillBonus;
    private final int scorePerBonus;
    private final int scorePerCell;
    public int screenWidth;
    public int screenHeight;
    /**
     * Chooses what drawScoreHud shows: 0 the score, 1 lastFrameMs, and any other value
     * frameTimeMs.
     */
    private byte scoreMode;
    /**
     * Set when a slide-out ends, so run enters the next state without repainting or sleeping that
     * tick.
     */
    private boolean levelEnded;
    public final int SHIFT_LEFT;
    public final int SHIFT_UP_ALT;
    public final int SHIFT_DOWN;
    public final int SHIFT_RIGHT_ALT;
    public final int NO_MOVE_LEFT;
    public final int NO_MOVE_NONE;
    public final int NO_MOVE_UP;
    public final int NO_MOVE_ONE;
    public final int NO_MOVE_TWO;
    private char[] textChars;
    /**
     * First line shown on a text screen; up and down move it by one line within the text.
     */
    private int scrollIndex;
    private boolean moreLines;
    /**
     * Lines that fit on one text page, computed by wrapText.
     */
    private int linesPerPage;
    /**
     * End offset in textChars of each wrapped line, built by wrapText. A line starts one character
     * past the previous end.
     */
    private Vector textLines;
    /**
     * Counts every tick of run in any state; paint uses it to time blinking.
     */
    int tickCount;
    /**
     * Hero moves allowed in a level before the 8000 point bonus starts to shrink.
     */
    private final int penaltyThreshold;
    private int gameOverTicks;
    private int bonusDisplayTicks;
    private int demoTimer;
    /**
     * Tick countdowns decremented by runFrame: freezeTicks ends the freeze, jumpTicks ends a jump,
     * endTicks runs after a death, and heroHiddenTicks shows the hero again.
     */
    private int freezeTicks;
    private int jumpTicks;
    private int endTicks;
    private int heroHiddenTicks;
    private boolean highscoreMusicStarted;
    public Thread gameThread;
    /**
     * Pixels per tile edge; the playfield size and every tile position are multiples of it.
     */
    public int cellSize;
    /**
     * Column numbers in tileSheet. drawTiles uses SPRITE_KEY for tiles with bit 64 set and
     * SPRITE_BRICK for tiles with bit 32 set.
     */
    public byte SPRITE_LADDER_TOP;
    public byte SPRITE_LADDER;
    public byte SPRITE_LADDER_BOTTOM;
    public byte SPRITE_BRICK;
    public byte SPRITE_GEM;
    public byte SPRITE_PLATFORM;
    public byte SPRITE_COIN;
    public byte SPRITE_STAR;
    public byte SPRITE_SPIKE;
    public byte SPRITE_EMPTY;
    public byte SPRITE_KEY;
    public byte SPRITE_DOOR;
    public byte SPRITE_FIRE;
    public byte SPRITE_WALL;
    public byte SPRITE_BLOCK;
    private long lastFrameMs;
    private long sleepMs;
    /**
     * Platform rows of this level still to complete; the freeze starts when this reaches zero.
     */
    int gemsLeft;
    /**
     * Cells still to finish. hitCells takes one per call, and the level ends at zero.
     */
    int cellsLeft;
    private int colIndex;
    int rowCursor;
    int spareIndex;
    private int bgRow;
    int heartsLeft;
    int musicVolume;

    /**
     * Sets up the tables and constants, loads the images and, depending on the midlet settings,
     * the music and sound players, builds the commands and the off-screen playfield, and starts
     * the game thread when running is true.
     */
    public JAmidar(GemHunter midlet, boolean running) throws Exception {
        this.useFlatBackground = false;
        this.showHero = true;
        this.backColor = 10626598;
        this.sleepMs = 0L;
        this.lastFrameMs = 0L;
        this.frameTimeMs = 0L;
        this.moveNone = -1;
        this.moveIdle = 0;
        this.moveDown = 1;
        this.moveUp = 2;
        this.moveLeft = 3;
        this.NO_MOVE_LEFT = -2;
        this.NO_MOVE_UP = -1;
        this.NO_MOVE_NONE = 0;
        this.NO_MOVE_ONE = 1;
        this.NO_MOVE_TWO = 2;
        this.SHIFT_LEFT = 3;
        this.SHIFT_DOWN = 4;
        this.SHIFT_UP_ALT = 5;
        this.SHIFT_RIGHT_ALT = 6;
        // One (x, y) slot per menu label, filled when the menu is drawn.
        this.menuHitBoxes = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.levelOrder = new int[]{5, 0, 1, 2, 6, 8, 9, 7, 3, 4};
        this.bonusSpawnPoints = new int[][]{{0, 11}, {12, 12}, {13, 13}, {14, 14}, {15, 15}, {16, 16}, {17, 17}, {18, 18}, {19, 33},
                {34, 34}};
        this.levelLayouts = new int[][][]{{{21, 11, 9, 430, 670, 650, 0, 0, 1}, {37, 37, 0, 0, 0, 0, 0, 1, 0},
                {21, 37, 7, 220, 310, 320, 100, 0, 0}, {21, 37, 2, 460, 550, 560, 200, 0, 0},
                {21, 37, 6, 690, 780, 790, 400, 0, 0}, {21, 37, 8, 940, 1030, 1040, 800, 0, 0}},
                {{21, 11, 9, 430, 670, 650, 0, 0, 1}, {37, 41, 0, 0, 0, 0, 0, 1, 0},
                {21, 23, 7, 140, 240, 230, 100, 0, 0}, {21, 23, 2, 380, 480, 470, 200, 0, 0},
                {21, 23, 6, 620, 720, 710, 400, 0, 0}, {21, 23, 8, 860, 960, 950, 800, 0, 0}},
                {{21, 41, 9, 430, 670, 650, 0, 0, 1}, {37, 41, 0, 0, 0, 0, 0, 1, 0},
                {21, 11, 7, 140, 240, 230, 100, 0, 0}, {21, 11, 2, 380, 480, 470, 200, 0, 0},
                {21, 11, 6, 620, 720, 710, 400, 0, 0}, {21, 11, 8, 860, 960, 950, 800, 0, 0}},
                {{19, 11, 9, 430, 670, 650, 0, 0, 1}, {19, 35, 0, 0, 0, 0, 0, 1, 0},
                {21, 45, 7, 140, 240, 230, 100, 0, 0}, {21, 45, 2, 380, 480, 470, 200, 0, 0},
                {21, 45, 6, 620, 720, 710, 400, 0, 0}, {21, 45, 8, 860, 960, 950, 800, 0, 0}},
                {{21, 9, 9, 430, 670, 650, 0, 0, 1}, {21, 3, 0, 0, 0, 0, 0, 1, 0},
                {21, 21, 7, 140, 240, 230, 100, 0, 0}, {21, 21, 2, 380, 480, 470, 200, 0, 0},
                {21, 21, 6, 620, 720, 710, 400, 0, 0}, {21, 21, 8, 860, 960, 950, 800, 0, 0}},
                {{21, 13, 9, 430, 670, 650, 0, 0, 1}, {37, 37, 0, 0, 0, 0, 0, 1, 0},
                {21, 37, 7, 170, 240, 230, 100, 0, 0}, {21, 37, 2, 380, 480, 470, 200, 0, 0},
                {21, 37, 6, 720, 820, 810, 400, 0, 0}, {21, 37, 8, 900, 1000, 990, 800, 0, 0}},
                {{21, 45, 9, 430, 670, 650, 0, 0, 1}, {21, 39, 0, 0, 0, 0, 0, 1, 0},
                {21, 31, 7, 140, 240, 230, 100, 0, 0}, {21, 31, 2, 380, 480, 470, 200, 0, 0},
                {21, 31, 6, 620, 720, 710, 400, 0, 0}, {21, 31, 8, 860, 960, 950, 800, 0, 0}},
                {{21, 13, 9, 430, 670, 650, 0, 0, 1}, {39, 37, 0, 0, 0, 0, 0, 1, 0},
                {21, 17, 7, 140, 240, 230, 100, 0, 0}, {21, 17, 2, 380, 480, 470, 200, 0, 0},
                {21, 17, 6, 620, 720, 710, 400, 0, 0}, {21, 17, 8, 860, 960, 950, 800, 0, 0}},
                {{35, 21, 9, 430, 670, 650, 0, 0, 1}, {35, 25, 0, 0, 0, 0, 0, 1, 0},
                {35, 41, 7, 140, 240, 230, 100, 0, 0}, {35, 41, 2, 380, 480, 470, 200, 0, 0},
                {35, 41, 6, 620, 720, 710, 400, 0, 0}, {35, 41, 8, 860, 960, 950, 800, 0, 0}},
                {{21, 7, 9, 430, 670, 650, 0, 0, 1}, {21, 21, 0, 0, 0, 0, 0, 1, 0},
                {21, 35, 7, 140, 240, 230, 100, 0, 0}, {21, 35, 2, 380, 480, 470, 200, 0, 0},
                {21, 35, 6, 620, 720, 710, 400, 0, 0}, {21, 35, 8, 860, 960, 950, 800, 0, 0}}};
        this.spawnPoints = new int[][]{{21, 30}, {21, 34}, {21, 34}, {37, 36}, {21, 38}, {21, 36}, {21, 27}, {21, 37}, {24, 37},
                {21, 41}};
        this.completedRows = new int[4];
        this.cellSize = 3;
        this.SPRITE_EMPTY = -99;
        this.SPRITE_SPIKE = 0;
        this.SPRITE_LADDER_TOP = 1;
        this.SPRITE_LADDER = 2;
        this.SPRITE_LADDER_BOTTOM = 3;
        this.SPRITE_PLATFORM = 4;
        this.SPRITE_COIN = 5;
        this.SPRITE_STAR = 6;
        this.SPRITE_DOOR = 7;
        this.SPRITE_FIRE = 8;
        this.SPRITE_WALL = 9;
        this.SPRITE_BLOCK = 10;
        this.SPRITE_GEM = 11;
        this.SPRITE_KEY = 12;
        this.SPRITE_BRICK = 13;
        this.pressedKey = 0;
        this.scorePerCell = 150;
        this.firstKillBonus = 200;
        this.scorePerBonus = 8000;
        this.penaltyThreshold = 660;
        this.enemiesFrozen = false;
        this.enemiesBlinking = false;
        this.bonusSpacing = 18;
        this.jumpLength = 12;
        this.freezeLength = 150;
        this.cellSizePx = 18;
        this.waitTicks = 8;
        this.bonusDelay = 20;
        this.demoDelay = 30;
        this.gameOverStart = 22;
        this.canRun = false;
        this.restartFlag = false;
        this.platformRows = new int[][]{{0, 5, 26, 31}, {0, 5, 25, 31}, {0, 5, 25, 31}, {0, 4, 28}, {0, 1, 24, 27}, {0, 3, 16, 19},
                {3, 4, 14, 15, 16}, {0, 2, 7, 13, 20, 22, 24}, {0, 4, 24, 26, 28}, {0, 12, 14}};
        this.bgMusic = null;
        this.ambientMusic = null;
        this.highscoreMusic = null;
        this.sfxDot = null;
        this.bonusSound = null;
        this.sfxJump = null;
        this.sfxEat = null;
        this.sfxKill = null;
        this.highscoreMusicStarted = false;
        this.midlet = midlet;
        this.menuLabels = new String[7];
        this.menuLabels[0] = midlet.texts.get("continue");
        this.menuLabels[1] = midlet.texts.get("newgame");
        this.menuLabels[2] = midlet.texts.get("highscores");
        this.menuLabels[3] = midlet.texts.get("options");
        this.menuLabels[4] = midlet.texts.get("help");
        this.menuLabels[5] = midlet.texts.get("credits");
        this.menuLabels[6] = midlet.texts.get("exit");
        // Full screen is set before getWidth and getHeight are read, so the sizes cover the whole
        // display.
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.random = new Random();
        // Tick delays come from the midlet settings: frameDelay is used during play and menuDelay
        // everywhere else.
        this.levelTimeLimit = midlet.frameDelay;
        this.frameDelayNormal = midlet.menuDelay;
        this.startTime = midlet.startTime;
        // An exception from any load below ends the block, and the images and players not yet
        // created stay null.
        try {
            this.tileSheet = Image.createImage("/res/bin/pt.png");
            this.playerSheet = Image.createImage("/res/bin/ja.png");
            this.enemyImage = Image.createImage("/res/bin/en.png");
            this.digitFont = Image.createImage("/res/bin/nm.png");
            this.gemSheet = Image.createImage("/res/bin/gms.png");
            this.brickTile = Image.createImage("/res/bin/bl.png");
            this.titleBanner = Image.createImage("/res/bin/gh.png");
            this.eatBonusImage = Image.createImage("/res/bin/eb.png");
            if (midlet.musicOn != 0) {
                this.bgMusic = Manager.createPlayer(getClass().getResourceAsStream("res/mid/MS.MID"), "audio/midi");
                this.bgMusic.realize();
                this.bgMusic.prefetch();
                // A loop count of -1 repeats the track until it is stopped.
                this.bgMusic.setLoopCount(-1);
                // The control is fetched through a field that is cleared after use. Background
                // music is set 5 below musicVolume, and ambient music at musicVolume.
                this.volumeControl = (VolumeControl) this.bgMusic.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.musicVolume - 5);
                this.volumeControl = null;
                this.ambientMusic = Manager.createPlayer(getClass().getResourceAsStream("res/mid/BT.MID"), "audio/midi");
                this.ambientMusic.realize();
                this.ambientMusic.prefetch();
                this.ambientMusic.setLoopCount(-1);
                this.volumeControl = (VolumeControl) this.ambientMusic.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.musicVolume);
                this.volumeControl = null;
            }
            if (midlet.sfxEnabled == 1) {
                this.sfxDot = Manager.createPlayer(getClass().getResourceAsStream("/res/sng/dot1.wav"), "audio/x-wav");
                this.sfxDot.realize();
                this.sfxDot.prefetch();
                // Effects play once per start.
                this.sfxDot.setLoopCount(1);
                this.volumeControl = (VolumeControl) this.sfxDot.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.sfxVolume);
                this.volumeControl = null;
                this.bonusSound = Manager.createPlayer(getClass().getResourceAsStream("/res/sng/bon.wav"), "audio/x-wav");
                this.bonusSound.realize();
                this.bonusSound.prefetch();
                this.bonusSound.setLoopCount(1);
                this.volumeControl = (VolumeControl) this.bonusSound.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.sfxVolume);
                this.volumeControl = null;
                this.sfxJump = Manager.createPlayer(getClass().getResourceAsStream("/res/sng/jump.wav"), "audio/x-wav");
                this.sfxJump.realize();
                this.sfxJump.prefetch();
                this.sfxJump.setLoopCount(1);
                this.volumeControl = (VolumeControl) this.sfxJump.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.sfxVolume);
                this.volumeControl = null;
                this.sfxKill = Manager.createPlayer(getClass().getResourceAsStream("/res/sng/kill.wav"), "audio/x-wav");
                this.sfxKill.realize();
                this.sfxKill.prefetch();
                this.sfxKill.setLoopCount(1);
                this.volumeControl = (VolumeControl) this.sfxKill.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.sfxVolume);
                this.volumeControl = null;
                this.sfxEat = Manager.createPlayer(getClass().getResourceAsStream("/res/sng/eat.wav"), "audio/x-wav");
                this.sfxEat.realize();
                this.sfxEat.prefetch();
                this.sfxEat.setLoopCount(1);
                this.volumeControl = (VolumeControl) this.sfxEat.getControl("VolumeControl");
                this.volumeControl.setLevel(midlet.sfxVolume);
                this.volumeControl = null;
            }
        } catch (Exception e) {
        }
        this.pauseCommand = new Command(midlet.texts.get("pause"), Command.SCREEN, 10);
        this.restoreCommand = new Command(midlet.texts.get("restore"), Command.SCREEN, 11);
        this.freezeCommand = new Command(midlet.texts.get("freeze"), Command.SCREEN, 20);
        this.nextLevelCommand = new Command(midlet.texts.get("nxtlevel"), Command.SCREEN, 21);
        this.soundOnCommand = new Command(midlet.texts.get("sndon"), Command.SCREEN, 25);
        this.soundOffCommand = new Command(midlet.texts.get("sndoff"), Command.SCREEN, 26);
        this.mainMenuCommand = new Command(midlet.texts.get("mainmenu"), Command.SCREEN, 89);
        // The third argument is the priority, which orders the commands in the menu.
        this.exitCommand = new Command(midlet.texts.get("exit"), Command.EXIT, 99);
        addCommand(this.exitCommand);
        setCommandListener(this);
        // The 9 extra pixel rows under the 47 tile rows hold the jumps strip that drawJumps
        // paints.
        this.playfield = Image.createImage(43 * this.cellSize, 47 * this.cellSize + 9);
        this.frameDelay = midlet.menuDelay;
        // Starts in the menu. The first tick finds menuCursor null and builds the menu.
        this.state = 5;
        this.inMenu = false;
        this.canRun = true;
        this.levelEnded = false;
        this.isRunning = running;
        this.repaintNeeded = true;
        System.gc();
        // Without running, no thread runs the states and paint draws nothing.
        if (running) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Adds to the jump stock and redraws the strip at once; addGems and addScore below do the same
     * for lives and score.
     */
    public void addJumps(int amount) {
        this.jumps += amount;
        drawJumps();
    }

    public void addGems(int amount) {
        this.gemCount += amount;
        drawGemCount();
    }

    public void addScore(int amount) {
        this.score += amount;
        drawScoreHud();
    }

    /**
     * Covers the clip area with brickTile copies starting at (0, 0). One extra column and row
     * cover partial tiles, so a 129-pixel-wide clip with 16-pixel tiles gets 9 columns, reaching
     * 144 pixels.
     */
    public void drawBackdrop(Graphics graphics) {
        for (int col = 0; col < (graphics.getClipWidth() / this.brickTile.getWidth()) + 1; col++) {
            for (int row = 0; row < (graphics.getClipHeight() / this.brickTile.getHeight()) + 1; row++) {
                graphics.drawImage(this.brickTile, col * this.brickTile.getWidth(), row * this.brickTile.getHeight(), 0);
            }
        }
    }

    /**
     * Runs twice per play tick, before and after the hero moves. It first collects the bonuses the
     * hero touches. During a freeze it then eats touched enemies and returns, so no death can
     * happen while frozen; otherwise any touching enemy ends the life.
     */
    private void checkCollisions() {
        boolean hit = false;
        this.loopIndex = 0;
        while (this.loopIndex < this.bonusCount) {
            if (this.bonuses[this.loopIndex].isLive() && this.hero.isAdjacentTo(this.bonuses[this.loopIndex])) {
                try {
                    if (this.sfxDot != null && this.midlet.soundOn) {
                        this.sfxDot.start();
                    }
                } catch (Exception e) {
                }
                addScore(this.bonuses[this.loopIndex].getPoints());
                addGems(this.bonuses[this.loopIndex].getExtraGems());
                addJumps(this.bonuses[this.loopIndex].getExtraLives());
                // A bonus for which hasExtraLives and hasExtraGems are both false is parked in the
                // strip under the board; the others go through collect.
                if (!this.bonuses[this.loopIndex].hasExtraLives() && !this.bonuses[this.loopIndex].hasExtraGems()) {
                    this.bonuses[this.loopIndex].placeAt(41 - (this.bonusCollected * 3), 47);
                    this.bonusCollected++;
                } else {
                    this.bonuses[this.loopIndex].collect();
                }
            }
            this.loopIndex++;
        }
        if (this.enemiesFrozen) {
            this.loopIndex = 0;
            while (this.loopIndex < this.enemyTotal) {
                int enemyFrame = this.enemies[this.loopIndex].frame;
                // Enemies whose frame is 6 are skipped. endFreeze checks the same frame value
                // when the freeze ends.
                if (enemyFrame != 6 && this.hero.isNear(this.enemies[this.loopIndex])) {
                    try {
                        if (this.sfxEat != null && this.midlet.soundOn) {
                            // 400 is Player.STARTED. A sound that is still playing is stopped and
                            // rewound so that each eat starts it from the beginning.
                            if (this.sfxEat.getState() == 400) {
                                this.sfxEat.stop();
                                this.sfxEat.setMediaTime(0L);
                            }
                            this.sfxEat.start();
                        }
                    } catch (Exception e2) {
                    }
                    this.enemies[this.loopIndex].enterPause();
                    // Offsets of 16 and 5, the eat sprite's frame size, are used for enemies in
                    // the right half (tileX over 21) or the lower half (tileY over 23).
                    int offX = this.enemies[this.loopIndex].tileX > 21 ? 16 : 0;
                    int offY = this.enemies[this.loopIndex].tileY > 23 ? 5 : 0;
                    // killCount picks the sprite. buildEnemies set sprite k to frame k, so the
                    // k-th eat shows frame k.
                    this.eatSprites[this.killCount].setHitOffsets(offX, offY);
                    this.eatSprites[this.killCount].setPixelPos(this.enemies[this.loopIndex].pixelX, this.enemies[this.loopIndex].pixelY);
                    this.eatSprites[this.killCount].setActive(true);
                    this.killCount++;
                    this.score += this.killBonus;
                    drawScoreHud();
                    // Doubles after each eat, 200, 400, 800 and so on, until freezeEnemies resets
                    // it.
                    this.killBonus <<= 1;
                }
                this.loopIndex++;
            }
            return;
        }
        this.loopIndex = 0;
        while (true) {
            if (this.loopIndex >= this.enemyTotal) {
                break;
            }
            hit |= this.hero.isNear(this.enemies[this.loopIndex]);
            this.loopIndex++;
        }
        // On a hit, the music stops, live bonuses are removed, every sprite is paused and the hero
        // is hidden. endTicks starts the countdown that runFrame turns into a lost life.
        if (hit) {
            try {
                if (this.midlet.soundOn) {
                    if (this.bgMusic != null && this.bgMusic.getState() == 400) {
                        this.bgMusic.setMediaTime(0L);
                        this.bgMusic.stop();
                    }
                    if (this.sfxKill != null) {
                        this.sfxKill.start();
                    }
                }
            } catch (Exception e3) {
            }
            this.loopIndex = 0;
            while (this.loopIndex < this.bonusCount) {
                if (this.bonuses[this.loopIndex].isLive()) {
                    this.bonuses[this.loopIndex].collect();
                }
                this.loopIndex++;
            }
            this.loopIndex = 0;
            while (this.loopIndex < this.enemyTotal) {
                this.enemies[this.loopIndex].paused = true;
                this.loopIndex++;
            }
            this.hero.frame = 6;
            this.hero.paused = true;
            this.hero.setVisible(false);
            this.endTicks = this.waitTicks;
        }
    }

    /**
     * Drops the level's objects. The build methods reuse an existing array and fill only its null
     * entries, so this makes them allocate fresh ones sized for the next level's data.
     */
    private void resetLevelState() {
        this.enemiesBlinking = false;
        this.enemiesFrozen = false;
        this.hero = null;
        this.enemies = null;
        this.enemyPathData = null;
        this.tileGrid = null;
        this.cellMap = null;
        this.eatSprites = null;
        this.bonuses = null;
    }

    /**
     * A true disable means the player turned sound off: soundOn becomes false and the sound-on
     * command is offered. In both cases every playing player is rewound and stopped.
     */
    private void stopSounds(boolean disable) {
        if (disable) {
            this.midlet.soundOn = false;
            addCommand(this.soundOnCommand);
        }
        // The sound-off command is removed even when disable is false.
        removeCommand(this.soundOffCommand);
        try {
            if (this.bgMusic != null && this.bgMusic.getState() == 400) {
                this.bgMusic.setMediaTime(0L);
                this.bgMusic.stop();
            }
            if (this.ambientMusic != null && this.ambientMusic.getState() == 400) {
                this.ambientMusic.setMediaTime(0L);
                this.ambientMusic.stop();
            }
            if (this.sfxDot != null && this.sfxDot.getState() == 400) {
                this.sfxDot.setMediaTime(0L);
                this.sfxDot.stop();
            }
            if (this.highscoreMusic != null && this.highscoreMusic.getState() == 400) {
                this.highscoreMusic.setMediaTime(0L);
                this.highscoreMusic.stop();
            }
            if (this.bonusSound != null && this.bonusSound.getState() == 400) {
                this.bonusSound.setMediaTime(0L);
                this.bonusSound.stop();
            }
            if (this.sfxJump != null && this.sfxJump.getState() == 400) {
                this.sfxJump.setMediaTime(0L);
                this.sfxJump.stop();
            }
            if (this.sfxEat != null && this.sfxEat.getState() == 400) {
                this.sfxEat.setMediaTime(0L);
                this.sfxEat.stop();
            }
            if (this.sfxKill != null && this.sfxKill.getState() == 400) {
                this.sfxKill.setMediaTime(0L);
                this.sfxKill.stop();
            }
            // On a plain stop, such as a pause or a level release, the highscore player is dropped
            // so that the next highscore screen creates a new one.
            if (!disable && this.highscoreMusic != null) {
                this.highscoreMusic = null;
                this.highscoreMusicStarted = false;
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Runs on the event thread. It sets state or calls handlers, and the game thread picks up the
     * result on its next tick.
     */
    public void commandAction(Command command, Displayable displayable) {
        this.repaintNeeded = true;
        if (command.equals(this.mainMenuCommand)) {
            switch (this.state) {
                // State 15 is name entry. Leaving it copies the edited name into the last slot,
                // which editHighscoreName uses as the default for the next entry, and stores the
                // records.
                case 15:
                    this.midlet.highscoreNames[this.midlet.highscoreNames.length - 1] = this.midlet.highscoreNames[this.highscoreRow];
                    this.midlet.saveRecords();
                    break;
                default:
                    break;
            }
            this.state = 5;
            this.inMenu = false;
        } else if (command.equals(this.soundOnCommand)) {
            startMusic(true);
            this.midlet.saveSettings();
        } else if (command.equals(this.soundOffCommand)) {
            stopSounds(true);
            this.midlet.saveSettings();
        } else if (command.equals(this.pauseCommand)) {
            pauseGame();
        } else if (command.equals(this.restoreCommand)) {
            restoreGame();
        } else if (command.equals(this.freezeCommand)) {
            freezeGame();
        } else if (command.equals(this.nextLevelCommand)) {
            // Next level works only from the frozen interlude of state 12.
            if (this.state == 12) {
                beginPlay();
            }
        } else if (command.equals(this.exitCommand)) {
            // Called from the event thread, this only stops the game thread and shuts down the
            // midlet; the game thread frees the rest.
            releaseResources(true);
        }
    }

    /**
     * Frees the level objects and the HUD strip and stops all sounds, keeping the sound setting.
     */
    private void releaseLevel() {
        resetLevelState();
        this.hudBuffer = null;
        stopSounds(false);
    }

    private void clearImages() {
        this.highscoreLetters = null;
        this.highscoreDigits = null;
    }

    /**
     * With menuCursor null, handleMenuInput rebuilds the menu the next time state 5 runs.
     */
    public void clearSprites() {
        this.menuDiamondImage = null;
        this.menuCursor = null;
    }

    /**
     * Frees state-specific data (level data in play, cursor sprites in the menu), then all images
     * and players. midlet.shutdown() runs only when notifyMidlet is true. From another thread
     * while the game thread runs, it only stops that thread, which frees them after its last tick.
     */
    public void releaseResources(boolean notifyMidlet) {
        this.isRunning = false;
        if (this.gameThread != null && this.gameThread.isAlive() && Thread.currentThread() != this.gameThread) {
            if (notifyMidlet) {
                this.midlet.shutdown();
            }
            return;
        }
        // State 0 means a level is loaded, and state 5 means the menu sprites exist.
        switch (this.state) {
            case 0:
                releaseLevel();
                break;
            case 5:
                clearSprites();
                break;
            default:
                break;
        }
        this.brickTile = null;
        this.gemSheet = null;
        this.digitFont = null;
        this.titleBanner = null;
        this.levelBackground = null;
        this.enemyImage = null;
        this.playerSheet = null;
        this.tileSheet = null;
        this.playfield = null;
        this.random = null;
        // deallocate releases each player's media resources before the references are dropped.
        try {
            if (this.bgMusic != null) {
                this.bgMusic.deallocate();
            }
            if (this.ambientMusic != null) {
                this.ambientMusic.deallocate();
            }
            if (this.sfxDot != null) {
                this.sfxDot.deallocate();
            }
            if (this.highscoreMusic != null) {
                this.highscoreMusic.deallocate();
            }
            if (this.bonusSound != null) {
                this.bonusSound.deallocate();
            }
            if (this.sfxJump != null) {
                this.sfxJump.deallocate();
            }
            if (this.sfxEat != null) {
                this.sfxEat.deallocate();
            }
            if (this.sfxKill != null) {
                this.sfxKill.deallocate();
            }
            this.highscoreMusic = null;
            this.sfxKill = null;
            this.bonusSound = null;
            this.sfxEat = null;
            this.sfxJump = null;
            this.sfxDot = null;
            this.ambientMusic = null;
            this.bgMusic = null;
        } catch (Exception e) {
        }
        if (notifyMidlet) {
            this.midlet.shutdown();
        }
    }

    /**
     * Widens the visible band by 10 pixels per tick, so on a 176-pixel screen it takes 18 ticks
     * from 0. When the band covers the screen, play starts with the level delay and the pause
     * command.
     */
    private void updateSlideIn() {
        this.frameDelay = this.midlet.menuDelay;
        this.slideWidth += 10;
        if (this.slideWidth > this.screenWidth) {
            this.slideWidth = this.screenWidth;
            this.frameDelay = this.levelTimeLimit;
            this.state = 0;
            addCommand(this.pauseCommand);
        }
    }

    /**
     * Each tick the band shrinks by 10 and slideX is set 10 left of the new width, so the black
     * rectangle that paint draws grows leftwards by 10 pixels per tick. At zero width the saved
     * nextState takes over.
     */
    private void updateSlideOut() {
        removeCommand(this.pauseCommand);
        removeCommand(this.freezeCommand);
        this.slideWidth -= 10;
        if (this.slideWidth > 0) {
            this.slideX = this.slideWidth - 10;
        } else {
            this.slideX = 0;
            this.state = this.nextState;
            // levelEnded makes run skip this tick's repaint and sleep.
            this.levelEnded = true;
        }
    }

    /**
     * Pads single digits with a zero: 7 gives 07, and 12 stays 12.
     */
    private static String padTwo(int value) {
        String text = String.valueOf(value);
        return text.length() == 1 ? new StringBuffer().append("0").append(text).toString() : text;
    }

    /**
     * Only the interlude of state 10 can be frozen. It then waits in state 12 with the next level
     * command until beginPlay. The freeze command is removed in any state.
     */
    private void freezeGame() {
        removeCommand(this.freezeCommand);
        if (this.state != 10) {
            return;
        }
        addCommand(this.nextLevelCommand);
        this.frameDelay = this.midlet.menuDelay;
        this.state = 12;
    }

    private void showOptions() {
        this.midlet.showOptions();
    }

    /**
     * Loads go.png on each call and centres it on the playfield; anchor 20 is TOP | LEFT.
     */
    public void drawGameOver(Graphics graphics) {
        removeCommand(this.pauseCommand);
        Image goscreen = null;
        try {
            goscreen = Image.createImage("/res/bin/go.png");
        } catch (Exception e) {
        }
        graphics.drawImage(goscreen, (this.playfield.getWidth() - goscreen.getWidth()) / 2, (this.playfield.getHeight() - goscreen.getHeight()) / 2, 20);
    }

    /**
     * One play tick. It first runs the countdowns for death, hero visibility, freeze and jump. It
     * then paints every sprite, checks collisions, applies the key, moves the hero, checks again,
     * updates bonuses and enemies, and paints every sprite again in the opposite order.
     */
    private void runFrame() {
        // endTicks was set by checkCollisions on a death; reaching 0 costs a life.
        if (this.endTicks > 0) {
            this.endTicks--;
            if (this.endTicks == 0) {
                this.gemCount--;
                // With no lives left, the game over phase runs for gameOverStart ticks. Otherwise
                // a slide-out leads to state 3, which respawns the hero.
                if (this.gemCount == 0) {
                    this.frameDelay = this.midlet.menuDelay;
                    this.state = 4;
                    this.gameOverTicks = this.gameOverStart;
                } else {
                    this.nextState = 3;
                    this.frameDelay = this.midlet.menuDelay;
                    this.state = 2;
                    this.slideWidth = this.screenWidth;
                    this.slideX = this.slideWidth - 10;
                }
            }
            // With 3 ticks left, the enemies are painted one last time and deactivated.
            if (this.endTicks == 3) {
                this.loopIndex = this.enemyTotal - 1;
                while (this.loopIndex >= 0) {
                    this.enemies[this.loopIndex].paint(this.playfield.getGraphics());
                    this.enemies[this.loopIndex].setActive(false);
                    this.loopIndex--;
                }
            }
        }
        // Counts down the time before the hero is shown after a spawn or a jump.
        if (this.heroHiddenTicks > 0) {
            this.heroHiddenTicks--;
            if (this.heroHiddenTicks == 0) {
                this.hero.setVisible(this.showHero);
                this.hero.setBlink(false);
            }
        }
        if (this.freezeTicks > 0) {
            // 18 ticks before the freeze ends, the enemies start blinking as a warning.
            if (this.freezeTicks == 18) {
                this.loopIndex = 0;
                while (this.loopIndex < this.enemyTotal) {
                    this.enemies[this.loopIndex].setBlink(true);
                    this.loopIndex++;
                }
            }
            this.freezeTicks--;
            if (this.freezeTicks == 0) {
                endFreeze();
            }
        }
        // Set to 12 by useJump. When it runs out, the enemies return to state 5.
        if (this.jumpTicks > 0) {
            this.jumpTicks--;
            if (this.jumpTicks == 0) {
                resumeEnemies();
            }
        }
        // The first pass goes from eatSprites down to bonuses; the second pass below goes from
        // bonuses up to eatSprites.
        this.loopIndex = 5;
        while (this.loopIndex >= 0) {
            this.eatSprites[this.loopIndex].paint(this.playfield.getGraphics());
            this.loopIndex--;
        }
        this.loopIndex = this.enemyTotal - 1;
        while (this.loopIndex >= 0) {
            this.enemies[this.loopIndex].paint(this.playfield.getGraphics());
            this.loopIndex--;
        }
        this.hero.paint(this.playfield.getGraphics());
        this.loopIndex = this.bonusCount - 1;
        while (this.loopIndex >= 0) {
            this.bonuses[this.loopIndex].paint(this.playfield.getGraphics());
            this.loopIndex--;
        }
        // Collisions are checked both before and after the hero moves, so touches at the old and
        // at the new hero position are both seen.
        checkCollisions();
        applyKey();
        this.hero.updateMovement();
        checkCollisions();
        this.loopIndex = 0;
        while (this.loopIndex < this.bonusCount) {
            this.bonuses[this.loopIndex].updateState(this.frameCounter);
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.enemyTotal) {
            this.enemies[this.loopIndex].updateMove();
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.bonusCount) {
            this.bonuses[this.loopIndex].paintBuffered(this.playfield.getGraphics());
            this.loopIndex++;
        }
        this.hero.paintBuffered(this.playfield.getGraphics());
        this.loopIndex = 0;
        while (this.loopIndex < this.enemyTotal) {
            this.enemies[this.loopIndex].paintBuffered(this.playfield.getGraphics());
            this.loopIndex++;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 6) {
            this.eatSprites[this.loopIndex].paintBuffered(this.playfield.getGraphics());
            this.loopIndex++;
        }
    }

    // Each byte is XOR-ed with the array length.
    public String decodeTextA() {
        // The length, cast to byte, is both the number of chars and the value each byte is
        // combined with.
        byte len = (byte) this.textSeedA.length;
        char[] chars = new char[len];
        this.loopIndex = 0;
        while (this.loopIndex < len) {
            chars[this.loopIndex] = (char) (this.textSeedA[this.loopIndex] ^ len);
            this.loopIndex++;
        }
        return new String(chars);
    }

    /**
     * Times one play frame. It sets up a whole game, runs one tick with HUD drawing and a repaint,
     * stores and returns the elapsed ms, and frees the level again. The result is what
     * drawScoreHud shows in mode 1.
     */
    public long runFrameTimed() {
        initLevel();
        long currentTimeMillis = System.currentTimeMillis();
        runFrame();
        drawScoreHud();
        repaint();
        serviceRepaints();
        System.gc();
        this.lastFrameMs = System.currentTimeMillis() - currentTimeMillis;
        releaseLevel();
        return this.lastFrameMs;
    }

    public void seedRandom(Random random, TilePos pos) {
    }

    // Each byte is XOR-ed with the array length.
    public String decodeTextB() {
        byte len = (byte) this.textSeedB.length;
        char[] chars = new char[len];
        this.loopIndex = 0;
        while (this.loopIndex < len) {
            chars[this.loopIndex] = (char) (this.textSeedB[this.loopIndex] ^ len);
            this.loopIndex++;
        }
        return new String(chars);
    }

    /**
     * Maps MIDP game actions: UP (1), LEFT (2), RIGHT (5) and DOWN (6) become hero directions 2,
     * 0, 1 and 3, and FIRE (8) uses a jump. During play pressedKey is not cleared on release, so
     * the last direction is applied again every tick.
     */
    private void applyKey() {
        switch (this.pressedKey) {
            case 1:
                this.hero.setDirection(2);
                break;
            case 2:
                this.hero.setDirection(0);
                break;
            case 5:
                this.hero.setDirection(1);
                break;
            case 6:
                this.hero.setDirection(3);
                break;
            case 8:
                useJump();
                break;
            default:
                break;
        }
    }

    /**
     * Takes a pixel point, and every cell whose bounds contain it, with margin, loses one hit; the
     * scan stops after the fourth matching cell. Where a counter reached zero and every cell of
     * that row is done, the row is redrawn from the background and, if it is a platform row,
     * counts down gemsLeft.
     */
    public void hitCells(int x, int y) {
        Graphics graphics = this.playfield.getGraphics();
        // Slots are reset to -1, the end marker for the loop further down.
        for (int k = 0; k < this.completedRows.length; k++) {
            this.completedRows[k] = -1;
        }
        int completedCount = 0;
        int hitCount = 0;
        this.rowCounter = 0;
        while (this.rowCounter < this.levelRowCount) {
            int cellIndex = 0;
            while (cellIndex < this.cellMap[this.rowCounter].length) {
                if (this.cellMap[this.rowCounter][cellIndex].containsWithMargin(x, y)) {
                    // A counter reaching 0 records this row in the current slot. The slot index
                    // moves on only after the row is scanned, so one row fills one slot.
                    if (--this.cellMap[this.rowCounter][cellIndex].unitA == 0) {
                        this.completedRows[completedCount] = this.rowCounter;
                    }
                    if (++hitCount == 4) {
                        break;
                    }
                }
                cellIndex++;
            }
            if (this.completedRows[completedCount] != -1) {
                completedCount++;
            }
            if (hitCount == 4) {
                break;
            }
            this.rowCounter++;
        }
        for (int r = 0; r < this.completedRows.length && this.completedRows[r] != -1; r++) {
            this.rowCounter = this.completedRows[r];
            int c = 0;
            // Counts leading finished cells; the count equals the row length only when every cell
            // is done.
            while (c < this.cellMap[this.rowCounter].length && this.cellMap[this.rowCounter][c].unitA == 0) {
                c++;
            }
            if (c == this.cellMap[this.rowCounter].length) {
                for (int p = 0; p < this.platformRows[this.levelType].length; p++) {
                    if (this.rowCounter == this.platformRows[this.levelType][p]) {
                        this.gemsLeft--;
                        if (this.gemsLeft == 0) {
                            freezeEnemies();
                        }
                        break;
                    }
                }
                for (int cell = 0; cell < this.cellMap[this.rowCounter].length; cell++) {
                    // The +1 and -1 keep the cell's outline and redraw only its inside.
                    if (this.useFlatBackground) {
                        graphics.setColor(this.backColor);
                        graphics.fillRect(this.cellMap[this.rowCounter][cell].originX + 1, this.cellMap[this.rowCounter][cell].originY + 1, this.cellMap[this.rowCounter][cell].sizeW - 1, this.cellMap[this.rowCounter][cell].sizeH - 1);
                    } else {
                        graphics.drawRegion(this.levelBackground, this.cellMap[this.rowCounter][cell].originX + 1, this.cellMap[this.rowCounter][cell].originY + 1, this.cellMap[this.rowCounter][cell].sizeW - 1, this.cellMap[this.rowCounter][cell].sizeH - 1, 0, this.cellMap[this.rowCounter][cell].originX + 1, this.cellMap[this.rowCounter][cell].originY + 1, 0);
                    }
                }
            }
        }
        // Every call counts one cell and 150 points, whatever the number of hits. When this makes
        // cellsLeft 0, the level ends after the score is drawn.
        this.cellsLeft--;
        this.score += this.scorePerCell;
        drawScoreHud();
        if (this.cellsLeft == 0) {
            finishLevel();
        }
    }

    /**
     * Creates any missing Bonus objects and resets every one to its layout tile, paused, inactive
     * and not blinking.
     */
    private void buildBonuses() {
        this.bonusCount = this.levelLayouts[this.levelType].length;
        if (this.bonuses == null) {
            this.bonuses = new Bonus[this.bonusCount];
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.bonusCount) {
            if (this.bonuses[this.loopIndex] == null) {
                this.bonuses[this.loopIndex] = new Bonus(new StringBuffer().append("bonus_").append(this.loopIndex).toString(), this.gemSheet, 9, 9, this.levelLayouts[this.levelType][this.loopIndex], this.bonusSpawnPoints[this.levelLayouts[this.levelType][this.loopIndex][2]], this);
            }
            this.bonuses[this.loopIndex].setStep(3);
            this.bonuses[this.loopIndex].setHitOffsets(3, 3);
            this.bonuses[this.loopIndex].setTileX(this.levelLayouts[this.levelType][this.loopIndex][0]);
            this.bonuses[this.loopIndex].setTileY(this.levelLayouts[this.levelType][this.loopIndex][1]);
            this.bonuses[this.loopIndex].paused = true;
            this.bonuses[this.loopIndex].setActive(false);
            this.bonuses[this.loopIndex].setBlink(false);
            // With fewer than three lives, bonus 1 gets random timing. nextInt >>> 1 is never
            // negative, so spawn is 200 to 899; spawn 500 gives 500, 740 and 720.
            if (this.gemCount < 3 && this.loopIndex == 1) {
                int spawn = ((this.random.nextInt() >>> 1) % 700) + 200;
                this.bonuses[this.loopIndex].setTiming(spawn, spawn + 240, spawn + 220);
            }
            this.loopIndex++;
        }
    }

    /**
     * Each enemyPathData row needs at least 9 bytes: start tile x and y, kind, frozen kind, then
     * the five path values.
     */
    private void buildEnemies() {
        this.enemyTotal = this.enemyPathData.length;
        if (this.enemies == null) {
            this.enemies = new Enemy[this.enemyTotal];
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.enemyTotal) {
            if (this.enemies[this.loopIndex] == null) {
                this.enemies[this.loopIndex] = new Enemy(new StringBuffer().append("enemy_").append(this.loopIndex).toString(), this.enemyImage, 9, 9, this);
            }
            this.enemies[this.loopIndex].setStep(3);
            this.enemies[this.loopIndex].setHitOffsets(3, 3);
            this.enemies[this.loopIndex].setTileX(this.enemyPathData[this.loopIndex][0]);
            this.enemies[this.loopIndex].setTileY(this.enemyPathData[this.loopIndex][1]);
            this.enemies[this.loopIndex].setKind(this.enemyPathData[this.loopIndex][2]);
            this.enemies[this.loopIndex].setFrozenKind(this.enemyPathData[this.loopIndex][3]);
            this.enemies[this.loopIndex].setState(this.enemyPathData[this.loopIndex][4], this.enemyPathData[this.loopIndex][5], this.enemyPathData[this.loopIndex][6], this.enemyPathData[this.loopIndex][7], this.enemyPathData[this.loopIndex][8]);
            this.enemies[this.loopIndex].paused = false;
            this.enemies[this.loopIndex].setActive(true);
            this.loopIndex++;
        }
        // Six eat sprites, with sprite i on frame i, parked at (20, 10i) until an eat places one.
        if (this.eatSprites == null) {
            this.eatSprites = new Sprite[6];
        }
        this.loopIndex = 0;
        while (this.loopIndex < 6) {
            if (this.eatSprites[this.loopIndex] == null) {
                this.eatSprites[this.loopIndex] = new Sprite("eatBon", this.eatBonusImage, 16, 5, this);
            }
            this.eatSprites[this.loopIndex].setHitOffsets(0, 0);
            this.eatSprites[this.loopIndex].setFrameIndex(this.loopIndex);
            this.eatSprites[this.loopIndex].setActive(false);
            this.eatSprites[this.loopIndex].paused = true;
            this.eatSprites[this.loopIndex].setBlink(false);
            this.eatSprites[this.loopIndex].setPixelPos(20, this.loopIndex * 10);
            this.loopIndex++;
        }
    }

    /**
     * Starts a game: commands, score, gemCount and jumps from the midlet settings, HUD strip,
     * board placement and the first level. With continueGame set, the saved level, difficulty and
     * background are used.
     */
    private void initLevel() {
        this.inMenu = false;
        this.pressedKey = 0;
        if (this.midlet.soundOn) {
            addCommand(this.soundOffCommand);
        } else {
            addCommand(this.soundOnCommand);
        }
        addCommand(this.mainMenuCommand);
        this.levelTimeLimit = this.midlet.frameDelay;
        this.frameDelay = this.levelTimeLimit;
        this.scoreMode = this.midlet.displayMode;
        // 43 tiles of 3 pixels give a 129 by 6 strip, as wide as the playfield.
        this.hudBuffer = Image.createImage(43 * this.cellSize, 6);
        Graphics graphics = this.hudBuffer.getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
        // Example: a 176 by 208 screen with the 129 by 150 playfield gives boardX 23 and boardY 6
        // + (208 - 150 - 6) / 2 = 32, which leaves the HUD directly above the board.
        this.boardX = (this.screenWidth - this.playfield.getWidth()) / 2;
        this.boardY = this.hudBuffer.getHeight();
        if (this.screenHeight > this.playfield.getHeight() + this.hudBuffer.getHeight()) {
            this.boardY += (this.screenHeight - this.playfield.getHeight() - this.hudBuffer.getHeight()) / 2;
        }
        this.blinkOn = true;
        this.score = 0;
        // Lives and jumps start from the midlet's settings.
        this.gemCount = this.midlet.lifes;
        drawGemCount();
        this.jumps = this.midlet.jumps;
        drawJumps();
        if (this.continueGame) {
            this.difficultyOffset = this.midlet.savedDifficulty;
            this.backgroundIndex = this.midlet.savedBackground;
            // load the saved level instead of restarting from the beginning
            setupLevel(this.midlet.savedLevelIndex);
        } else {
            this.difficultyOffset = 0;
            this.backgroundIndex = 0;
            setupLevel(0);
        }
        drawScoreHud();
        try {
            if (this.bgMusic != null && this.midlet.soundOn) {
                this.bgMusic.start();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Clears the menu commands and sprites, then draws the table into the playfield: the title
     * from the letter sheet, then one row per entry except the last slot, which holds the default
     * name.
     */
    private void showHighscores() {
        try {
            this.frameDelay = this.midlet.menuDelay;
            if (this.menuCursor != null) {
                clearSprites();
            }
            this.pressedKey = 0;
            removeAllCommands();
            addCommand(this.mainMenuCommand);
            this.highscoreLetters = Image.createImage("/res/bin/hsa.png");
            this.highscoreDigits = Image.createImage("/res/bin/hsn.png");
            this.boardX = (this.screenWidth - this.playfield.getWidth()) / 2;
            Graphics graphics = this.playfield.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.playfield.getWidth(), this.playfield.getHeight());
            int y = 0;
            int x = (this.playfield.getWidth() - 88) / 2;
            // Letter glyphs are 8 pixels wide at (byte - 64) * 8, so @ is glyph 0 and A is glyph
            // 1. 11 letters make 88 pixels, which x centres.
            this.textBytes = "HIGH@SCORES".getBytes();
            for (int k = 0; k < this.textBytes.length; k++) {
                graphics.drawRegion(this.highscoreLetters, (this.textBytes[k] - 64) * 8, 0, 8, 10, 0, x, y, 0);
                x += 8;
            }
            this.textBytes = null;
            y += 20;
            for (int row = 0; row < this.midlet.highscoreNames.length - 1; row++) {
                // A row is 3 letters, a 24-pixel gap and 7 digits: 24 + 24 + 56 = 104 pixels.
                // handleHighscoreInput relies on the same layout.
                int nx = (this.playfield.getWidth() - 104) / 2;
                this.textBytes = this.midlet.highscoreNames[row].getBytes();
                for (int k = 0; k < this.textBytes.length; k++) {
                    graphics.drawRegion(this.highscoreLetters, (this.textBytes[k] - 64) * 8, 0, 8, 10, 0, nx, y, 0);
                    nx += 8;
                }
                nx += 24;
                this.textBytes = null;
                // Left-pads to 7 digits, so 1234 becomes 0001234.
                String s = new StringBuffer().append("0000000").append(Integer.toString(this.midlet.highscores[row])).toString();
                this.textBytes = s.substring(s.length() - 7).getBytes();
                for (int k = 0; k < this.textBytes.length; k++) {
                    graphics.drawRegion(this.highscoreDigits, (this.textBytes[k] - 48) * 8, 0, 8, 10, 0, nx, y, 0);
                    nx += 8;
                }
                this.textBytes = null;
                y += 15;
            }
            return;
        } catch (Exception e2) {
        }
    }

    /**
     * Builds the menu screen. It clears commands, releases game or highscore images if present,
     * creates the cursor sprite, and draws the labels into the playfield while storing each cursor
     * position.
     */
    private void initMenu() {
        this.inMenu = false;
        this.pressedKey = 0;
        removeAllCommands();
        this.frameDelay = this.midlet.menuDelay;
        if (this.hudBuffer != null) {
            releaseLevel();
        }
        if (this.highscoreLetters != null) {
            clearImages();
        }
        try {
            this.menuDiamondImage = Image.createImage("/res/bin/gm.png");
        } catch (Exception e) {
        }
        // The list is drawn from this index, so without a saved level continue is not drawn at all
        // and the other items move up.
        this.menuSelectionIdx = this.midlet.savedLevelIndex == 0 ? 1 : 0;
        this.cursorFrame = 0;
        this.menuCursor = new Sprite("menuDiamond", this.menuDiamondImage, 9, 9, this);
        this.menuCursor.setHitOffsets(0, 0);
        this.menuCursor.paused = true;
        this.menuCursor.setActive(true);
        this.menuCursor.setBlink(false);
        this.boardX = (this.screenWidth - this.playfield.getWidth()) / 2;
        Graphics graphics = this.playfield.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.playfield.getWidth(), this.playfield.getHeight());
        graphics.setColor(255, 255, 255);
        // Proportional, bold, medium font.
        Font font = Font.getFont(64, 1, 0);
        graphics.setFont(font);
        this.menuItemHeight = font.getHeight();
        int width = this.playfield.getWidth();
        this.menuItemTop = (this.menuItemHeight - this.menuDiamondImage.getHeight()) / 2;
        // Top margin of 4 on screens 160 pixels high or less, 10 otherwise.
        int y = this.screenHeight <= 160 ? 4 : 10;
        this.loopIndex = this.menuSelectionIdx;
        while (this.loopIndex < this.menuLabels.length) {
            int x = (width - font.stringWidth(this.menuLabels[this.loopIndex])) / 2;
            graphics.drawString(this.menuLabels[this.loopIndex], x, y, 0);
            // The cursor sits 15 pixels left of each label, centred on its line.
            this.menuHitBoxes[this.loopIndex][0] = x - 15;
            this.menuHitBoxes[this.loopIndex][1] = y + this.menuItemTop;
            y += this.menuItemHeight;
            this.loopIndex++;
        }
        // Set once the menu is drawn, so a paint that runs while it is built cannot use up the
        // clearing of the screen.
        this.repaintNeeded = true;
        System.gc();
    }

    /**
     * The hero is placed hidden and blinking. runFrame shows it when heroHiddenTicks runs out.
     */
    private void spawnPlayer() {
        if (this.hero == null) {
            this.hero = new Player("player", this.playerSheet, 9, 9, this);
        }
        this.hero.setStep(3);
        this.hero.setTilePosXY(this.spawnPoints[this.levelType][0], this.spawnPoints[this.levelType][1]);
        this.hero.setHitOffsets(3, 3);
        this.hero.setVisible(false);
        this.hero.setBlink(true);
        this.hero.setActive(true);
        this.hero.paused = false;
        this.hero.reset();
    }

    /**
     * The text is wrapped to the screen width less 24 and the height below the banner less 10, and
     * moreLines records whether it needs scrolling. inMenu makes each key act once.
     */
    private void showTextScreen(String key) {
        this.frameDelay = this.midlet.menuDelay;
        this.pressedKey = 0;
        this.inMenu = true;
        addCommand(this.mainMenuCommand);
        wrapText(this.midlet.texts.get(key), this.screenWidth - 24, (this.screenHeight - this.titleBanner.getHeight()) - 10);
        this.moreLines = this.textLines.size() > this.linesPerPage;
        this.scrollIndex = 0;
        this.state = 18;
    }

    /**
     * Finds the first row the score reaches, shifts the lower rows down so the last shown row
     * drops out, and writes the score with the default name from the last slot. A tie goes above
     * the older equal score. If no row qualifies, it slides back to the menu.
     */
    private void editHighscoreName() {
        this.highscoreRow = -1;
        this.highscoreCursor = 0;
        // A zero score becomes -1 so that it cannot tie with zero entries.
        if (this.score == 0) {
            this.score = -1;
        }
        for (int i = 0; i < this.midlet.highscoreNames.length - 1; i++) {
            if (this.score >= this.midlet.highscores[i]) {
                this.highscoreRow = i;
                break;
            }
        }
        if (this.highscoreRow != -1) {
            try {
                if (this.midlet.musicOn != 0) {
                    this.highscoreMusicStarted = true;
                    // HS1 plays once; handleHighscoreInput switches to HS2 after it ends.
                    this.highscoreMusic = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/HS1.MID"), "audio/midi");
                    this.highscoreMusic.realize();
                    this.highscoreMusic.prefetch();
                    this.highscoreMusic.setLoopCount(1);
                    this.volumeControl = (VolumeControl) this.highscoreMusic.getControl("VolumeControl");
                    this.volumeControl.setLevel(this.midlet.musicVolume);
                    this.volumeControl = null;
                    this.highscoreMusic.start();
                }
            } catch (Exception e) {
            }
            this.loopIndex = this.midlet.highscoreNames.length - 2;
            while (this.loopIndex > this.highscoreRow) {
                this.midlet.highscores[this.loopIndex] = this.midlet.highscores[this.loopIndex - 1];
                this.midlet.highscoreNames[this.loopIndex] = this.midlet.highscoreNames[this.loopIndex - 1];
                this.loopIndex--;
            }
            this.midlet.highscores[this.highscoreRow] = this.score;
            this.midlet.highscoreNames[this.highscoreRow] = this.midlet.highscoreNames[this.midlet.highscoreNames.length - 1];
            showHighscores();
            this.state = 15;
            // Set last, so a paint of the game over screen cannot use up the clearing.
            this.repaintNeeded = true;
            return;
        }
        this.nextState = 5;
        this.frameDelay = this.midlet.menuDelay;
        this.state = 2;
        this.slideWidth = this.screenWidth;
        this.slideX = this.slideWidth - 10;
    }

    /**
     * Stores the game action. A key without one gives 0, which no handler acts on.
     */
    protected void keyPressed(int keyCode) {
        this.pressedKey = getGameAction(keyCode);
    }

    /**
     * Only menus and text screens clear the key on release; in play the last direction stays.
     */
    protected void keyReleased(int keyCode) {
        if (this.inMenu) {
            this.pressedKey = 0;
        }
    }

    /**
     * Adds the end-of-level bonus: 8000 for at most 660 hero moves, otherwise reduced by the
     * percentage over the limit. Example: 990 moves is 50% over and gives 4000, while 1980 moves
     * is 200% over and gives -8000, which is shown as a penalty, with score floored at 0.
     */
    private void finishLevel() {
        if (this.hero.moveCount <= this.penaltyThreshold) {
            this.score += this.scorePerBonus;
            this.penalty = this.scorePerBonus;
        } else {
            this.penalty = ((100 - (((this.hero.moveCount - this.penaltyThreshold) * 100) / this.penaltyThreshold)) * this.scorePerBonus) / 100;
            this.score += this.penalty;
            if (this.score < 0) {
                this.score = 0;
            }
        }
        drawScoreHud();
        // The brick backdrop covers the board behind the bonus text for bonusDelay ticks in state
        // 7.
        drawBackdrop(this.playfield.getGraphics());
        this.bonusDisplayTicks = this.bonusDelay;
        removeCommand(this.pauseCommand);
        this.frameDelay = this.midlet.menuDelay;
        this.state = 7;
    }

    /**
     * Reads gh.bin three times from the start. The first pass reads two header ints, then two
     * arrays whose lengths are a byte less 32 and a byte less 48. The second skips by the first
     * header int to enemy blocks of id byte, row count byte, row length int and rows, until the id
     * is levelType + difficultyOffset. The third skips by the second header int to tile blocks of
     * id byte and size int, until the id is levelType.
     */
    private void loadLevelData() {
        byte[] boundsBuf = new byte[14];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/bin/gh.bin"));
            stream.readInt();
            stream.readInt();
            int read = stream.read();
            read -= 32;
            if (this.textSeedB != null) {
                this.textSeedB = null;
            }
            this.textSeedB = new byte[read];
            stream.read(this.textSeedB, 0, read);
            int read2 = stream.read();
            read2 -= 48;
            if (this.textSeedA != null) {
                this.textSeedA = null;
            }
            this.textSeedA = new byte[read2];
            stream.read(this.textSeedA, 0, read2);
            stream.close();
            DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("/res/bin/gh.bin"));
            stream1.skip(stream1.readInt());
            byte readByte = stream1.readByte();
            while (readByte != this.levelType + this.difficultyOffset) {
                // A block that does not match is skipped as row count times row length bytes.
                stream1.skip(stream1.readByte() * stream1.readInt());
                readByte = stream1.readByte();
            }
            byte readByte1 = stream1.readByte();
            int readInt = stream1.readInt();
            this.enemyPathData = new byte[readByte1][];
            this.loopIndex = 0;
            while (this.loopIndex < readByte1) {
                this.enemyPathData[this.loopIndex] = new byte[readInt];
                stream1.read(this.enemyPathData[this.loopIndex], 0, readInt);
                this.loopIndex++;
            }
            stream1.close();
            DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream("/res/bin/gh.bin"));
            stream2.readInt();
            stream2.skip(stream2.readInt());
            byte readByte2 = stream2.readByte();
            while (readByte2 != this.levelType) {
                stream2.skip(stream2.readInt());
                readByte2 = stream2.readByte();
            }
            // The block size is read and ignored. tileGrid must already be allocated as 47 rows of
            // 43 bytes.
            stream2.readInt();
            for (int r = 0; r < this.tileGrid.length; r++) {
                stream2.read(this.tileGrid[r]);
            }
            // After the grid come the cellMap row count, gemsLeft and cellsLeft, then for each row
            // a cell count byte followed by one 14-byte record per Bounds.
            this.levelRowCount = stream2.readInt();
            this.gemsLeft = stream2.readInt();
            this.cellsLeft = stream2.readInt();
            this.cellMap = new Bounds[this.levelRowCount][];
            for (int r = 0; r < this.levelRowCount; r++) {
                int read4 = stream2.read();
                this.cellMap[r] = new Bounds[read4];
                for (int c = 0; c < read4; c++) {
                    this.cellMap[r][c] = new Bounds();
                    stream2.read(boundsBuf);
                    this.cellMap[r][c].readBounds(boundsBuf);
                }
            }
            stream2.close();
            return;
        } catch (Exception e) {
        }
    }

    /**
     * State 8 handler: sets up the level at levelIndex and slides it in.
     */
    private void loadLevel() {
        setupLevel(this.levelIndex);
        this.slideWidth = 0;
        this.slideX = 0;
        this.frameDelay = this.midlet.menuDelay;
        this.repaintNeeded = true;
        this.state = 1;
    }

    /**
     * Menu tick on the game thread. It builds the menu if needed, moves the selection on up and
     * down with wrap-around, acts on fire, then draws the cursor at the selected item with the
     * next of its 15 frames.
     */
    public void handleMenuInput() {
        if (this.menuCursor == null) {
            initMenu();
        }
        switch (this.pressedKey) {
            case 1:
                this.menuSelectionIdx--;
                // Up from the first selectable item wraps to exit, the last item.
                if (this.menuSelectionIdx < (this.midlet.savedLevelIndex == 0 ? 1 : 0)) {
                    this.menuSelectionIdx = this.menuLabels.length - 1;
                }
                break;
            case 6:
                this.menuSelectionIdx++;
                if (this.menuSelectionIdx >= this.menuLabels.length) {
                    this.menuSelectionIdx = this.midlet.savedLevelIndex == 0 ? 1 : 0;
                }
                break;
            case 8:
                switch (this.menuSelectionIdx) {
                    case 0:
                        this.continueGame = true;
                        // Continue restarts at the level number saved in midlet.difficulty.
                        this.level = this.midlet.difficulty;
                        this.repaintNeeded = true;
                        // State 9 shows the loading screen while startGame prepares the game.
                        this.state = 9;
                        break;
                    case 1:
                        this.continueGame = false;
                        this.level = 1;
                        this.repaintNeeded = true;
                        this.state = 9;
                        break;
                    case 2:
                        this.repaintNeeded = true;
                        showHighscores();
                        this.state = 14;
                        this.pressedKey = 0;
                        // Returns at once because showHighscores has set menuCursor to null.
                        return;
                    case 3:
                        this.frameDelay = this.midlet.menuDelay;
                        this.repaintNeeded = true;
                        this.state = 13;
                        break;
                    case 4:
                        this.repaintNeeded = true;
                        this.state = 16;
                        this.restartFlag = true;
                        break;
                    case 5:
                        this.repaintNeeded = true;
                        this.state = 17;
                        this.restartFlag = true;
                        break;
                    case 6:
                        this.isRunning = false;
                        this.restartFlag = true;
                        releaseResources(true);
                        // releaseResources has freed the playfield, so nothing below may run.
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // inMenu is false here, so every press is consumed after one tick.
        if (!this.inMenu) {
            this.pressedKey = 0;
        }
        Graphics graphics = this.playfield.getGraphics();
        this.menuCursor.paint(graphics);
        this.menuCursor.setFrameIndex(this.cursorFrame);
        this.cursorFrame++;
        if (this.cursorFrame > 14) {
            this.cursorFrame = 0;
        }
        this.menuCursor.setPixelPos(this.menuHitBoxes[this.menuSelectionIdx][0], this.menuHitBoxes[this.menuSelectionIdx][1]);
        this.menuCursor.paintBuffered(graphics);
    }

    /**
     * Leaves the frozen interlude by sliding out to state 8, which loads the next level.
     */
    private void beginPlay() {
        removeCommand(this.nextLevelCommand);
        removeCommand(this.freezeCommand);
        addCommand(this.pauseCommand);
        this.nextState = 8;
        this.slideWidth = this.screenWidth;
        this.slideX = this.slideWidth - 10;
        this.frameDelay = this.midlet.menuDelay;
        this.state = 2;
        this.pressedKey = 0;
    }

    /**
     * Loads the background picture, resets the per-level counters, reads the level data, draws the
     * tiles and the jump strip, creates the hero, enemies and bonuses, and slides the level in.
     * loadLevelData must run after tileGrid is allocated and before the drawing and build calls,
     * which read what it loads.
     */
    private void setupLevel(int index) {
        if (!this.useFlatBackground) {
            try {
                // A missing picture leaves levelBackground null.
                this.levelBackground = null;
                this.levelBackground = Image.createImage(new StringBuffer().append("/res/bgs/bg").append(Integer.toString(this.backgroundIndex)).append(".png").toString());
            } catch (Exception e) {
            }
        }
        Graphics graphics = this.playfield.getGraphics();
        this.pressedKey = 0;
        this.levelIndex = index;
        this.tickCount = 0;
        this.frameCounter = 0;
        this.bonusCollected = 0;
        this.frameDelay = this.midlet.menuDelay;
        this.repaintNeeded = true;
        this.state = 1;
        this.slideWidth = 0;
        this.slideX = 0;
        this.levelType = this.levelOrder[this.levelIndex];
        this.freezeTicks = 0;
        this.heroHiddenTicks = 18;
        this.tileGrid = new byte[47][43];
        loadLevelData();
        drawTiles(graphics);
        // drawTiles cleared the whole playfield, strip included, so the jumps are drawn again.
        drawJumps();
        spawnPlayer();
        buildEnemies();
        buildBonuses();
    }

    /**
     * State 9 handler: frees the menu sprites, starts the game and slides the first level in.
     */
    private void startGame() {
        clearSprites();
        initLevel();
        this.slideWidth = 0;
        this.slideX = 0;
        this.frameDelay = this.midlet.menuDelay;
        this.repaintNeeded = true;
        this.state = 1;
    }

    /**
     * A true enable means the player turned sound on. During a freeze the ambient track resumes,
     * otherwise the background track.
     */
    private void startMusic(boolean enable) {
        if (enable) {
            this.midlet.soundOn = true;
            addCommand(this.soundOffCommand);
        }
        removeCommand(this.soundOnCommand);
        try {
            if (this.enemiesFrozen && this.ambientMusic != null && this.midlet.soundOn) {
                this.ambientMusic.start();
            } else if (this.bgMusic != null && this.midlet.soundOn) {
                this.bgMusic.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the prepared images to the screen according to state; most drawing work is done by
     * the game thread into playfield and hudBuffer.
     */
    protected void paint(Graphics graphics) {
        if (!this.isRunning) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (this.repaintNeeded) {
            this.repaintNeeded = false;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        switch (this.state) {
            // Slide-out: only the black band is drawn, over what is already on screen.
            case 2:
                graphics.setColor(0);
                graphics.fillRect(this.slideX, 0, this.slideWidth, this.screenHeight);
                break;
            case 3:
            case 13:
            case 19:
                break;
            // Menu: the banner at y 10 and the playfield with the labels just below it.
            case 5:
                graphics.drawRegion(this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 0, (this.screenWidth - this.titleBanner.getWidth()) / 2, 10, 0);
                graphics.drawRegion(this.playfield, 0, 0, this.playfield.getWidth(), this.playfield.getHeight(), 0, this.boardX, this.titleBanner.getHeight() + 10, 0);
                break;
            // Loading screen for states 8 and 9, with the level number under the text.
            case 8:
            case 9: {
                graphics.drawRegion(this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 0, (this.screenWidth - this.titleBanner.getWidth()) / 2, 10, 0);
                Font font = Font.getFont(64, 1, 0);
                graphics.setFont(font);
                graphics.setColor(255, 255, 255);
                int y = (this.screenHeight / 2) - font.getHeight();
                int x = (this.screenWidth - font.stringWidth(this.midlet.texts.get("loading"))) / 2;
                graphics.drawString(this.midlet.texts.get("loading"), x, y, 0);
                int y2 = y + font.getHeight();
                Font font1 = Font.getFont(64, 1, 8);
                graphics.setFont(font1);
                int x2 = (this.screenWidth - font1.stringWidth(new StringBuffer().append(this.midlet.texts.get("level")).append(Integer.toString(this.level)).toString())) / 2;
                graphics.drawString(new StringBuffer().append(this.midlet.texts.get("level")).append(Integer.toString(this.level)).toString(), x2, y2, 0);
                break;
            }
            // Interlude: the playfield clipped to the slide band, without the HUD.
            case 10:
                graphics.setClip(this.slideX, 0, this.slideWidth, this.screenHeight);
                graphics.drawRegion(this.playfield, 0, 0, this.playfield.getWidth(), this.playfield.getHeight(), 0, this.boardX, this.boardY, 0);
                break;
            // Frozen interlude: the playfield with a flashing notice at the bottom of the board.
            case 12:
                graphics.drawRegion(this.playfield, 0, 0, this.playfield.getWidth(), this.playfield.getHeight(), 0, this.boardX, this.boardY, 0);
                if (this.blinkOn) {
                    Font font2 = Font.getFont(64, 1, 8);
                    graphics.setFont(font2);
                    graphics.setColor(255, 255, 255);
                    int y3 = (this.playfield.getHeight() + this.boardY) - font2.getHeight();
                    int x3 = (this.screenWidth - font2.stringWidth(this.midlet.texts.get("freezed"))) / 2;
                    graphics.drawString(this.midlet.texts.get("freezed"), x3, y3, 0);
                }
                if (this.tickCount % 4 == 0) {
                    this.blinkOn = !this.blinkOn;
                }
                break;
            // Highscores: the playfield 25 pixels below the banner.
            case 14:
            case 15:
                graphics.drawRegion(this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 0, (this.screenWidth - this.titleBanner.getWidth()) / 2, 10, 0);
                graphics.drawRegion(this.playfield, 0, 0, this.playfield.getWidth(), this.playfield.getHeight(), 0, this.boardX, this.titleBanner.getHeight() + 25, 0);
                break;
            // Text page: linesPerPage lines from scrollIndex, each centred. A line starts one past
            // the previous end, which skips the break character.
            case 18: {
                graphics.drawRegion(this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 0, (this.screenWidth - this.titleBanner.getWidth()) / 2, 10, 0);
                int start = 0;
                int spacing = 0;
                int margin = 6;
                int lineY = this.titleBanner.getHeight() + 10;
                Font font3 = Font.getFont(64, 0, 8);
                graphics.setFont(font3);
                graphics.setColor(255, 255, 255);
                if (this.scrollIndex > 0) {
                    start = ((Integer) this.textLines.elementAt(this.scrollIndex - 1)).intValue() + 1;
                }
                // A text shorter than one page is shown in full.
                for (int line = this.scrollIndex; line < this.scrollIndex + (this.textLines.size() < this.linesPerPage ? this.textLines.size() : this.linesPerPage); line++) {
                    int end = ((Integer) this.textLines.elementAt(line)).intValue();
                    int lineX = (this.screenWidth - font3.charsWidth(this.textChars, start, end - start)) / 2;
                    graphics.drawChars(this.textChars, start, end - start, lineX, lineY, 0);
                    lineY += font3.getHeight() + 2;
                    start = end + 1;
                }
                break;
            }
            // Play and its sub-states: board and HUD clipped to the slide band, with a flashing
            // notice in state 6 and the bonus or penalty in state 7.
            default:
                if (this.playfield != null) {
                    graphics.setClip(this.slideX, 0, this.slideWidth, this.screenHeight);
                    graphics.drawRegion(this.playfield, 0, 0, this.playfield.getWidth(), this.playfield.getHeight(), 0, this.boardX, this.boardY, 0);
                    graphics.drawRegion(this.hudBuffer, 0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight(), 0, this.boardX, this.boardY - this.hudBuffer.getHeight(), 0);
                    switch (this.state) {
                        case 6:
                            if (this.blinkOn) {
                                Font font4 = Font.getFont(64, 1, 8);
                                graphics.setFont(font4);
                                graphics.setColor(255, 255, 255);
                                int y4 = (this.playfield.getHeight() + this.boardY) - font4.getHeight();
                                int x4 = (this.screenWidth - font4.stringWidth(this.midlet.texts.get("paused"))) / 2;
                                graphics.drawString(this.midlet.texts.get("paused"), x4, y4, 0);
                            }
                            if (this.tickCount % 4 == 0) {
                                this.blinkOn = !this.blinkOn;
                            }
                            break;
                        case 7:
                            if (this.blinkOn) {
                                Font font5 = Font.getFont(64, 1, 16);
                                graphics.setFont(font5);
                                // Centres two lines plus half a line: a 20-pixel font gives a
                                // 50-pixel block that starts 25 pixels above the middle.
                                int y5 = (this.screenHeight / 2) - (((font5.getHeight() * 2) + (font5.getHeight() / 2)) / 2);
                                int amount = this.penalty;
                                if (amount >= 0) {
                                    graphics.setColor(255, 255, 255);
                                    int x5 = (this.screenWidth - font5.stringWidth(this.midlet.texts.get("bonus"))) / 2;
                                    graphics.drawString(this.midlet.texts.get("bonus"), x5, y5, 0);
                                } else {
                                    graphics.setColor(255, 0, 0);
                                    int x6 = (this.screenWidth - font5.stringWidth(this.midlet.texts.get("penalty"))) / 2;
                                    graphics.drawString(this.midlet.texts.get("penalty"), x6, y5, 0);
                                    // The amount is drawn without its sign.
                                    amount *= -1;
                                }
                                int x7 = (this.screenWidth - font5.stringWidth(Integer.toString(amount))) / 2;
                                int y6 = y5 + font5.getHeight();
                                graphics.drawString(Integer.toString(amount), x7, y6, 0);
                            }
                            if (this.tickCount % 4 == 0) {
                                this.blinkOn = !this.blinkOn;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        this.frameTimeMs = System.currentTimeMillis() - currentTimeMillis;
    }

    /**
     * Clears the playfield and draws every tile with a positive code. Bit 64 draws SPRITE_KEY,
     * otherwise bit 32 draws SPRITE_BRICK, otherwise the code is the tileSheet column. Zero and
     * negative codes stay black. Example: code 65 has bit 64 set and draws the key column, and
     * code 5 draws the column starting at x 15.
     */
    private void drawTiles(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.playfield.getWidth(), this.playfield.getHeight());
        this.bgRow = 0;
        while (this.bgRow <= 46) {
            this.colIndex = 0;
            while (this.colIndex <= 42) {
                if (this.tileGrid[this.bgRow][this.colIndex] > 0) {
                    this.tileValue = this.tileGrid[this.bgRow][this.colIndex];
                    this.tileValue &= 64;
                    if (this.tileValue == 64) {
                        graphics.drawRegion(this.tileSheet, this.SPRITE_KEY * this.cellSize, 0, this.cellSize, this.cellSize, 0, this.colIndex * this.cellSize, this.bgRow * this.cellSize, 0);
                    } else {
                        this.tileValue = this.tileGrid[this.bgRow][this.colIndex];
                        this.tileValue &= 32;
                        if (this.tileValue == 32) {
                            graphics.drawRegion(this.tileSheet, this.SPRITE_BRICK * this.cellSize, 0, this.cellSize, this.cellSize, 0, this.colIndex * this.cellSize, this.bgRow * this.cellSize, 0);
                        } else {
                            graphics.drawRegion(this.tileSheet, this.tileGrid[this.bgRow][this.colIndex] * this.cellSize, 0, this.cellSize, this.cellSize, 0, this.colIndex * this.cellSize, this.bgRow * this.cellSize, 0);
                        }
                    }
                }
                this.colIndex++;
            }
            this.bgRow++;
        }
    }

    /**
     * Clears a 45 by 9 area at the bottom left, room for five 9-pixel icons, and draws one icon
     * per jump, up to five.
     */
    public void drawJumps() {
        Graphics graphics = this.playfield.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(3, this.playfield.getHeight() - 10, 45, 9);
        for (int i = 0; i < (this.jumps < 5 ? this.jumps : 5); i++) {
            graphics.drawRegion(this.gemSheet, 306, 0, 9, 9, 0, 3 + (i * 9), this.playfield.getHeight() - 10, 0);
        }
    }

    /**
     * Clears the right 60 pixels of hudBuffer and draws up to six icons from the right edge
     * leftwards. The y of -2 in the 6-pixel strip crops the icons.
     */
    public void drawGemCount() {
        Graphics graphics = this.hudBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(this.hudBuffer.getWidth() - 60, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
        for (int i = 0; i < (this.gemCount < 6 ? this.gemCount : 6); i++) {
            graphics.drawRegion(this.gemSheet, 18, 0, 9, 9, 0, (this.hudBuffer.getWidth() - 9) - (i * 9), -2, 0);
        }
    }

    /**
     * Pause: state 6 keeps drawing the frozen board. run has no handler for it, so nothing moves
     * until restoreGame.
     */
    public void pauseGame() {
        this.frameDelay = this.midlet.menuDelay;
        this.repaintNeeded = true;
        this.state = 6;
        removeCommand(this.pauseCommand);
        addCommand(this.restoreCommand);
        if (this.midlet.soundOn) {
            stopSounds(false);
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth and records each line's end offset in
     * textLines. Words are split at spaces and tabs, a tab always ends a line, and a word too wide
     * on its own is cut where it fits.
     */
    public void wrapText(String text, int maxWidth, int maxHeight) {
        if (this.textLines == null) {
            System.gc();
            this.textLines = new Vector(20, 10);
        } else {
            this.textLines.removeAllElements();
        }
        this.textChars = text.toCharArray();
        if (text.length() <= 0) {
            return;
        }
        Font font = Font.getFont(64, 0, 8);
        // Each line takes the font height plus 2 pixels, the same spacing paint uses.
        this.linesPerPage = maxHeight / (font.getHeight() + 2);
        int start = 0;
        int more = 1;
        while (more != 0) {
            boolean wrapped = false;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
            if (start >= text.length()) {
                break;
            }
            int indexOf = text.indexOf(" ", start);
            int indexOf2 = text.indexOf("\t", start);
            int min = Math.min(indexOf, indexOf2);
            if (min < 0) {
                min = Math.max(indexOf, indexOf2);
            }
            if (min < 0) {
                min = text.length();
            }
            // The first word alone is too wide, so it is shortened one character at a time;
            // wrapped keeps the next line from skipping a character.
            if (font.substringWidth(text, start, min - start) > maxWidth) {
                wrapped = true;
                min--;
                while (font.substringWidth(text, start, min - start) > maxWidth) {
                    min--;
                }
            } else if (min < text.length() && text.charAt(min) != '\t') {
                int lastMin = min;
                while (font.substringWidth(text, start, min - start) < maxWidth && min < text.length() && text.charAt(min) != '\t') {
                    lastMin = min;
                    int indexOf3 = text.indexOf(" ", min + 1);
                    int indexOf4 = text.indexOf("\t", min + 1);
                    min = Math.min(indexOf3, indexOf4);
                    if (min < 0) {
                        min = Math.max(indexOf3, indexOf4);
                    }
                    if (min < 0) {
                        min = text.length();
                    }
                }
                // The last word overflowed, so the line ends at the previous break.
                if (font.substringWidth(text, start, min - start) > maxWidth) {
                    min = lastMin;
                }
            }
            this.textLines.addElement(new Integer(min));
            // After a normal break the separator character is skipped.
            if (!wrapped) {
                min++;
            }
            start = min;
            if (min >= text.length()) {
                more = 0;
            }
        }
    }

    /**
     * Ends a freeze. The music goes back to the background track, each enemy gets onAnimationEnd
     * and stops blinking, and the eat sprites are erased. If any enemy is on frame 6, the hero is
     * hidden and blinks for 18 ticks as after a spawn.
     */
    void endFreeze() {
        try {
            if (this.midlet.soundOn) {
                if (this.ambientMusic != null && this.ambientMusic.getState() == 400) {
                    this.ambientMusic.setMediaTime(0L);
                    this.ambientMusic.stop();
                }
                if (this.bgMusic != null) {
                    this.bgMusic.start();
                }
            }
        } catch (Exception e) {
        }
        TilePos pos = new TilePos();
        boolean stop = false;
        this.loopIndex = 0;
        while (this.loopIndex < this.enemyTotal) {
            int enemyFrame = this.enemies[this.loopIndex].frame;
            stop |= enemyFrame == 6;
            this.enemies[this.loopIndex].onAnimationEnd(pos);
            this.enemies[this.loopIndex].setBlink(false);
            this.loopIndex++;
        }
        this.loopIndex = 5;
        while (this.loopIndex >= 0) {
            this.eatSprites[this.loopIndex].paint(this.playfield.getGraphics());
            this.eatSprites[this.loopIndex].setActive(false);
            this.loopIndex--;
        }
        if (stop) {
            this.heroHiddenTicks = 18;
            this.hero.setVisible(false);
            this.hero.setBlink(true);
        }
        this.enemiesFrozen = false;
    }

    /**
     * Ends a jump: the enemies go back to mode 5 and jumps are allowed again.
     */
    void resumeEnemies() {
        this.loopIndex = 0;
        while (this.loopIndex < this.enemyTotal) {
            this.enemies[this.loopIndex].changeMode(5);
            this.loopIndex++;
        }
        this.enemiesBlinking = false;
    }

    /**
     * Path after a lost life: resumes the music, redraws the lives, and rebuilds the hero and
     * enemies at their start. Tiles, cellMap and bonuses are kept, so the level's progress stays.
     */
    public void respawn() {
        this.pressedKey = 0;
        try {
            if (this.bgMusic != null && this.midlet.soundOn) {
                this.bgMusic.start();
            }
        } catch (Exception e) {
        }
        this.frameDelay = this.midlet.menuDelay;
        this.repaintNeeded = true;
        this.state = 1;
        this.slideWidth = 0;
        this.slideX = 0;
        drawGemCount();
        this.heroHiddenTicks = 18;
        spawnPlayer();
        buildEnemies();
    }

    /**
     * State 11 lets returnToPlay restore the play delay on the next tick.
     */
    public void restoreGame() {
        this.state = 11;
        this.repaintNeeded = true;
        removeCommand(this.restoreCommand);
        addCommand(this.pauseCommand);
        if (this.midlet.soundOn) {
            startMusic(true);
        }
    }

    public void returnToPlay() {
        this.frameDelay = this.levelTimeLimit;
        this.state = 0;
    }

    /**
     * Game loop. Each tick counts tickCount, and frameCounter when not frozen, runs the handler
     * for state, then repaints and sleeps for the rest of frameDelay; a continue skips the repaint
     * and sleep. Example: with frameDelay 80 and a 30 ms tick the thread sleeps 50 ms, and a tick
     * over 80 ms does not sleep.
     */
    public void run() {
        while (this.isRunning) {
            this.tickCount++;
            if (!this.enemiesFrozen) {
                this.frameCounter++;
            }
            long currentTimeMillis = System.currentTimeMillis();
            switch (this.state) {
                case 0:
                    runFrame();
                    break;
                case 1:
                    updateSlideIn();
                    break;
                case 2:
                    updateSlideOut();
                    if (this.levelEnded) {
                        this.levelEnded = false;
                        continue;
                    }
                    break;
                // Erases the hero and respawns, then starts the band at -1 so that slide-in widths
                // go 9, 19, 29.
                case 3:
                    this.hero.paint(this.playfield.getGraphics());
                    this.hero.setActive(false);
                    respawn();
                    this.slideWidth = -1;
                    this.slideX = -1;
                    break;
                case 4:
                    // The first tick draws the game over picture; the countdown then runs to 0 and
                    // checks the highscores.
                    if (this.gameOverStart == this.gameOverTicks--) {
                        drawGameOver(this.playfield.getGraphics());
                        break;
                    }
                    if (this.gameOverTicks == 0) {
                        editHighscoreName();
                    }
                    break;
                case 5:
                    handleMenuInput();
                    if (this.restartFlag) {
                        this.restartFlag = false;
                        continue;
                    }
                    break;
                case 7:
                    showLevelBonus();
                    break;
                case 8:
                    repaint();
                    serviceRepaints();
                    System.gc();
                    loadLevel();
                    break;
                case 9:
                    startGame();
                    break;
                case 10:
                    demoTick();
                    break;
                case 11:
                    returnToPlay();
                    break;
                case 13:
                    showOptions();
                    break;
                case 14:
                    // Fire leaves the highscore view. The menu is rebuilt because showHighscores
                    // dropped the cursor.
                    if (this.pressedKey == 8) {
                        this.repaintNeeded = true;
                        this.state = 5;
                        continue;
                    }
                    break;
                case 15:
                    handleHighscoreInput();
                    break;
                case 16:
                    // States 16, 17 and 19 prepare a text screen and go straight on to state 18.
                    showTextScreen("helptext");
                    continue;
                case 17:
                    showTextScreen("credtext");
                    continue;
                case 18:
                    // On text screens, up and down scroll and fire returns to the menu.
                    switch (this.pressedKey) {
                        case 1:
                            this.repaintNeeded = true;
                            this.scrollIndex--;
                            if (this.scrollIndex < 0) {
                                this.scrollIndex++;
                            }
                            break;
                        case 6:
                            this.repaintNeeded = true;
                            this.scrollIndex++;
                            // Down stops when the page would run past the last line.
                            if (this.scrollIndex + this.linesPerPage > this.textLines.size()) {
                                this.scrollIndex--;
                            }
                            break;
                        case 8:
                            this.repaintNeeded = true;
                            this.state = 5;
                            this.inMenu = false;
                            this.pressedKey = 0;
                            break;
                        default:
                            break;
                    }
                    if (!this.inMenu) {
                        this.pressedKey = 0;
                    }
                    break;
                case 19:
                    this.repaintNeeded = true;
                    showTextScreen("demotext");
                    continue;
                default:
                    break;
            }
            // After a release on the game thread, isRunning is false and the playfield is gone, so
            // repaint and sleep are skipped.
            if (this.isRunning) {
                repaint();
                serviceRepaints();
                System.gc();
                this.lastFrameMs = System.currentTimeMillis() - currentTimeMillis;
                if (this.lastFrameMs < this.frameDelay) {
                    this.sleepMs = this.frameDelay - this.lastFrameMs;
                    synchronized (this) {
                        try {
                            Thread.sleep(this.sleepMs);
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }
        }
        // Only a release asked for by another thread leaves the playfield at this point.
        if (this.playfield != null) {
            releaseResources(false);
        }
    }

    /**
     * Starts a freeze once the last platform row is done. It swaps to the ambient track, resets
     * killBonus and killCount, freezes each enemy and sets freezeTicks. A second call during a
     * freeze does nothing.
     */
    public void freezeEnemies() {
        if (!this.enemiesFrozen) {
            try {
                if (this.midlet.soundOn) {
                    if (this.bgMusic != null && this.bgMusic.getState() == 400) {
                        this.bgMusic.stop();
                    }
                    if (this.ambientMusic != null) {
                        this.ambientMusic.start();
                    }
                }
            } catch (Exception e) {
            }
            this.killBonus = this.firstKillBonus;
            this.killCount = 0;
            this.loopIndex = 0;
            while (this.loopIndex < this.enemyTotal) {
                this.enemies[this.loopIndex].freeze();
                this.loopIndex++;
            }
            this.enemiesFrozen = true;
            this.freezeTicks = this.freezeLength;
        }
    }

    /**
     * A jump costs one of jumps and needs no jump or freeze already in effect. Enemies go to state
     * 4 for 12 ticks, then back to state 5.
     */
    public void useJump() {
        if (this.jumps > 0 && !this.enemiesBlinking && !this.enemiesFrozen) {
            try {
                // 300 is Player.PREFETCHED, so the sound starts only when it is not already
                // playing.
                if (this.sfxJump != null && this.midlet.soundOn && this.sfxJump.getState() == 300) {
                    this.sfxJump.start();
                }
            } catch (Exception e) {
            }
            this.jumps--;
            drawJumps();
            this.enemiesBlinking = true;
            this.loopIndex = 0;
            while (this.loopIndex < this.enemyTotal) {
                this.enemies[this.loopIndex].changeMode(4);
                this.loopIndex++;
            }
            this.hero.setVisible(false);
            // Added rather than set, so the hero reappears after the jump plus any hide time still
            // left.
            this.heroHiddenTicks += this.jumpLength;
            this.jumpTicks = this.jumpLength;
        }
        // Cleared even when no jump was made, so a held fire key does not retry.
        this.pressedKey = 0;
    }

    /**
     * Removes every command except exit.
     */
    private void removeAllCommands() {
        removeCommand(this.mainMenuCommand);
        removeCommand(this.freezeCommand);
        removeCommand(this.nextLevelCommand);
        removeCommand(this.pauseCommand);
        removeCommand(this.restoreCommand);
        removeCommand(this.soundOnCommand);
        removeCommand(this.soundOffCommand);
    }

    /**
     * Name entry tick. It swaps HS1 for the looping HS2 once HS1 has ended, applies the key to the
     * three-letter name, and redraws the edited letter with red lines above and below it.
     */
    public void handleHighscoreInput() {
        if (this.highscoreMusicStarted && this.midlet.musicOn != 0) {
            try {
                // 300 is Player.PREFETCHED, the state a player returns to after its media ends.
                if (this.highscoreMusic.getState() == 300) {
                    this.highscoreMusicStarted = false;
                    this.highscoreMusic.close();
                    this.highscoreMusic = null;
                    this.highscoreMusic = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/HS2.MID"), "audio/midi");
                    this.highscoreMusic.realize();
                    this.highscoreMusic.prefetch();
                    this.highscoreMusic.setLoopCount(-1);
                    this.volumeControl = (VolumeControl) this.highscoreMusic.getControl("VolumeControl");
                    this.volumeControl.setLevel(this.midlet.musicVolume);
                    this.volumeControl = null;
                    this.highscoreMusic.start();
                }
            } catch (Exception e) {
            }
        }
        this.textBytes = this.midlet.highscoreNames[this.highscoreRow].getBytes();
        int previous = this.highscoreCursor;
        switch (this.pressedKey) {
            case 1:
                this.textBytes[this.highscoreCursor] = (byte) (this.textBytes[this.highscoreCursor] - 1);
                // Letters cycle through bytes 64 to 90: up from 64 gives 90, and down from 90
                // gives 64.
                if (this.textBytes[this.highscoreCursor] < 64) {
                    this.textBytes[this.highscoreCursor] = 90;
                }
                break;
            case 2:
                // The cursor wraps over positions 0 to 2.
                this.highscoreCursor--;
                if (this.highscoreCursor < 0) {
                    this.highscoreCursor = 2;
                }
                break;
            case 5:
                this.highscoreCursor++;
                if (this.highscoreCursor > 2) {
                    this.highscoreCursor = 0;
                }
                break;
            case 6:
                this.textBytes[this.highscoreCursor] = (byte) (this.textBytes[this.highscoreCursor] + 1);
                if (this.textBytes[this.highscoreCursor] > 90) {
                    this.textBytes[this.highscoreCursor] = 64;
                }
                break;
            case 8:
                this.repaintNeeded = true;
                // Fire stores the name as the next default, saves the records and returns to the
                // menu.
                this.midlet.highscoreNames[this.midlet.highscoreNames.length - 1] = this.midlet.highscoreNames[this.highscoreRow];
                this.midlet.saveRecords();
                this.state = 5;
                break;
            default:
                break;
        }
        this.pressedKey = 0;
        this.midlet.highscoreNames[this.highscoreRow] = new String(this.textBytes);
        Graphics graphics = this.playfield.getGraphics();
        // Row y matches showHighscores at 20 plus 15 per row; letter x is the row start plus 8 per
        // position.
        int i = 20 + (this.highscoreRow * 15);
        int x1 = ((this.playfield.getWidth() - 104) / 2) + (previous * 8);
        // The lines around the old cursor position are erased in black before the new ones are
        // drawn.
        graphics.setColor(0);
        graphics.drawLine(x1, i, x1 + 8, i);
        graphics.drawLine(x1, i + 11, x1 + 8, i + 11);
        int x2 = ((this.playfield.getWidth() - 104) / 2) + (this.highscoreCursor * 8);
        graphics.drawRegion(this.highscoreLetters, (this.textBytes[this.highscoreCursor] - 64) * 8, 0, 8, 10, 0, x2, i, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawLine(x2, i, x2 + 8, i);
        graphics.drawLine(x2, i + 11, x2 + 8, i + 11);
    }

    /**
     * Draws the HUD's left 60 pixels with 6-pixel digits taken from digitFont at (byte - 48) * 6.
     * In mode 0 the score is padded to 7 digits, so 8150 shows as 0008150.
     */
    public void drawScoreHud() {
        String text;
        switch (this.scoreMode) {
            case 0: {
                String s = new StringBuffer().append("0000000").append(Integer.toString(this.score)).toString();
                text = s.substring(s.length() - 7);
                break;
            }
            case 1:
                text = Long.toString(this.lastFrameMs);
                break;
            case 2:
                Long.toString(this.cellsLeft);
            case 3:
                Long.toString(this.tickCount);
            case 4:
                Long.toString(this.frameCounter);
            default:
                text = Long.toString(this.frameTimeMs);
                break;
        }
        byte[] bytes = text.getBytes();
        Graphics graphics = this.hudBuffer.getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 60, this.hudBuffer.getHeight());
        for (int i = 0; i < bytes.length; i++) {
            graphics.drawRegion(this.digitFont, (bytes[i] - 48) * 6, 0, 6, 6, 0, i * 6, 0, 0);
        }
    }

    /**
     * Interlude after a level. It ends after demoDelay ticks or on any key. In loop mode, the wrap
     * to levelIndex 0 after the third level leads to the end text; otherwise the screen slides out
     * to load the next level.
     */
    private void demoTick() {
        if (this.demoTimer > 0) {
            this.demoTimer--;
            // A key ends the wait early, but only while the timer is still running.
            if (this.demoTimer == 0 || this.pressedKey != 0) {
                if (this.loopLevels && this.levelIndex == 0) {
                    this.state = 19;
                } else {
                    this.nextState = 8;
                    this.slideWidth = this.screenWidth;
                    this.slideX = this.slideWidth - 10;
                    this.frameDelay = this.midlet.menuDelay;
                    this.state = 2;
                    this.pressedKey = 0;
                }
            }
        }
    }

    /**
     * State 7 tick. It restores the background music, then after bonusDelay ticks advances level,
     * levelIndex and backgroundIndex, saves progress, and moves on to the interlude or straight to
     * the next level.
     */
    private void showLevelBonus() {
        try {
            if (this.midlet.soundOn) {
                if (this.ambientMusic != null && this.ambientMusic.getState() == 400) {
                    this.ambientMusic.setMediaTime(0L);
                    this.ambientMusic.stop();
                }
                if (this.bgMusic != null && this.bgMusic.getState() == 300) {
                    this.bgMusic.start();
                }
            }
        } catch (Exception e) {
        }
        if (this.bonusDisplayTicks > 0) {
            this.bonusDisplayTicks--;
            if (this.bonusDisplayTicks == 0) {
                resetLevelState();
                this.level++;
                this.levelIndex++;
                // On a wrap, at 3 levels in loop mode and otherwise at midlet.levelStop, the index
                // goes back to 0 and difficultyOffset becomes 10, while the level number keeps
                // growing.
                if (this.levelIndex == (this.loopLevels ? 3 : this.midlet.levelStop)) {
                    if (this.difficultyOffset == 10) {
                        this.levelTimeLimit -= 10L;
                    }
                    this.levelIndex = 0;
                    this.difficultyOffset = 10;
                }
                this.backgroundIndex++;
                if (this.backgroundIndex > (this.loopLevels ? 1 : this.midlet.levelStop - 1)) {
                    this.backgroundIndex = 0;
                }
                // Progress is saved after every level, so continue resumes at the next one.
                this.midlet.savedLevelIndex = this.levelIndex;
                this.midlet.savedBackground = this.backgroundIndex;
                this.midlet.savedDifficulty = this.difficultyOffset;
                this.midlet.difficulty = this.level;
                this.midlet.saveSettings();
                if (this.useFlatBackground) {
                    this.nextState = 8;
                    this.slideWidth = this.screenWidth;
                    this.slideX = this.slideWidth - 10;
                    this.state = 2;
                } else {
                    // Shows the whole background of the level just finished, the picture that
                    // hitCells uncovered cell by cell.
                    Graphics graphics = this.playfield.getGraphics();
                    graphics.fillRect(0, 0, this.playfield.getWidth(), this.playfield.getHeight());
                    graphics.drawRegion(this.levelBackground, 0, 0, this.levelBackground.getWidth(), this.levelBackground.getHeight(), 0, 0, 0, 0);
                    this.pressedKey = 0;
                    removeCommand(this.pauseCommand);
                    addCommand(this.freezeCommand);
                    this.frameDelay = this.midlet.menuDelay;
                    this.state = 10;
                    // The interlude waits demoDelay ticks in state 10.
                    this.demoTimer = this.demoDelay;
                }
            }
        }
    }
}

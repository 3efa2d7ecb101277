/*
 * Checks the game's rules one class or method at a time, without playing through the game thread.
 * One MIDlet, started once with wiped stores in @BeforeClass, is shared by every test and stopped
 * in @AfterClass; tests read its texts and write its settings and score stores. Most boards are
 * JAmidar canvases built with false, some loaded with level 1 through the private initLevel,
 * others given a hand-made grid; the tests call updateMove or other private methods directly,
 * driving each tick themselves.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game rests on: texts, the records in RMS, the boxes, the enemy and bonus state
 * machines, painting, the level bonus and the score entry. Boards come from a canvas built the way
 * GemHunter.resetSettings builds its timing canvas, with no game thread.
 */
public class GameRulesTest {
    private static GameDriver d;

    @BeforeClass
    public static void start() throws Exception {
        // One MIDlet for the whole class, so tests that change its fields or stores share them.
        d = GameDriver.start(true);
    }

    @AfterClass
    public static void stop() {
        d.stop();
    }

    /** A canvas with level 1 set up and no thread running it. */
    private static JAmidar board() throws Exception {
        // The canvas built with false has no game thread; initLevel, called reflectively, loads
        // level 1 onto it.
        JAmidar game = new JAmidar(d.midlet, false);
        GameDriver.call(game, "initLevel");
        return game;
    }

    private static int intField(Object target, String name) {
        return (Integer) GameDriver.get(target, name);
    }

    @Test
    public void shippedTextsHoldEveryKeyTheScreensReadInEachLanguage() {
        // en, de and el are among the keys, so each language also must name every other language.
        String[] keys = ("advctrl back bonus cheatfl cheatok continue credits credtext demotext exit freeze freezed getcheat"
                + " help helptext highscores level lng loading mainmenu modexpert modnormal modnovice modus music mvol"
                + " newgame no nxtlevel options pause paused penalty restore save sfx sndoff sndon svol yes en de el").split(" ");
        Locale texts = new Locale();
        for (int i = 0; i < texts.supportedLanguages.length; i++) {
            // Each supported language must load, and its index must come back from its own code.
            assertTrue(texts.setLanguageByIndex(i));
            assertEquals(i, texts.findLanguageIndex());
            for (int k = 0; k < keys.length; k++) {
                assertNotNull(texts.languageCode + ": " + keys[k], texts.get(keys[k]));
            }
        }
        // Loading a missing language fails and empties the table, so every get returns null
        // afterwards.
        assertFalse("no such file", texts.setLanguage("xx"));
        assertNull("a failed load leaves the table empty", texts.get("yes"));
        assertEquals("an unlisted code gives 0", 0, texts.findLanguageIndex());
        // fr-FR names no supported language, while a bare el matches Greek at index 2.
        assertFalse(texts.applySystemLocale("fr-FR"));
        assertTrue("a bare language code, as MicroEmulator gives it", texts.applySystemLocale("el"));
        assertEquals(2, texts.findLanguageIndex());
    }

    @Test
    public void settingsRoundTripAndALoopingGameResetsTheProgress() throws Exception {
        GemHunter m = d.midlet;
        JAmidar menu = m.game;
        // With no canvas set, saveSettings keeps the progress values as given, so they can be
        // checked after loading.
        m.game = null;
        m.frameDelay = 124;
        m.lifes = 5;
        m.jumps = 4;
        m.levelStop = 7;
        m.savedLevelIndex = 2;
        m.savedBackground = 1;
        m.savedDifficulty = 10;
        m.difficulty = 3;
        m.languageIndex = 2;
        m.advancedControls = true;
        m.musicVolume = 40;
        m.soundOn = false;
        m.saveSettings();
        RecordStore rs = RecordStore.openRecordStore("sgh1.0", false);
        // The settings record has a fixed length of 52 bytes.
        assertEquals(52, rs.getRecordSize(1));
        rs.closeRecordStore();
        // Everything is zeroed and the two flags are set against their saved values, so each
        // assert below can only pass by loading.
        m.frameDelay = m.lifes = m.jumps = m.levelStop = m.savedLevelIndex = m.savedBackground = m.savedDifficulty = m.difficulty = 0;
        m.advancedControls = true;
        m.soundOn = true;
        assertTrue(m.loadSettings());
        assertEquals(124, m.frameDelay);
        assertEquals(5, m.lifes);
        assertEquals(4, m.jumps);
        assertEquals(7, m.levelStop);
        assertEquals(2, m.savedLevelIndex);
        assertEquals(1, m.savedBackground);
        assertEquals(10, m.savedDifficulty);
        assertEquals(3, m.difficulty);
        assertEquals(2, m.languageIndex);
        assertEquals(40, m.musicVolume);
        assertFalse(m.soundOn);
        // Saving again with the menu canvas in place clears the saved level, background and
        // difficulty and sets difficulty to 1.
        m.game = menu;
        m.saveSettings();
        assertEquals(0, m.savedLevelIndex);
        assertEquals(0, m.savedBackground);
        assertEquals(0, m.savedDifficulty);
        assertEquals(1, m.difficulty);
    }

    @Test
    public void aShortScoreRecordKeepsTheEntriesReadAndReportsFailure() throws Exception {
        GemHunter m = d.midlet;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two entries are written in the record's format, an int score then a UTF name, leaving
        // the rest of the table absent.
        out.writeInt(900);
        out.writeUTF("ABC");
        out.writeInt(800);
        out.writeUTF("XYZ");
        RecordStore.deleteRecordStore("hgh1.0");
        RecordStore rs = RecordStore.openRecordStore("hgh1.0", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        m.highscores[2] = 5;
        // loadRecords reports failure but keeps the two entries it could read and leaves entry 2
        // untouched at 5.
        assertFalse(m.loadRecords());
        assertEquals(900, m.highscores[0]);
        assertEquals("XYZ", m.highscoreNames[1]);
        assertEquals(5, m.highscores[2]);
        // Saving writes the whole table, so the next load succeeds.
        m.saveRecords();
        assertTrue(m.loadRecords());
    }

    @Test
    public void boundsEdgesAreInclusiveAndStoredBytesAreUnsigned() {
        Bounds b = new Bounds();
        // For these bounds, the margin test takes 1,2 and 5,6 but not 0,4 or 3,7, and contains
        // rejects 1,3.
        b.setBounds(2, 3, 4, 5);
        assertTrue(b.containsWithMargin(1, 2));
        assertTrue(b.containsWithMargin(5, 6));
        assertFalse(b.containsWithMargin(0, 4));
        assertFalse(b.containsWithMargin(3, 7));
        assertFalse(b.contains(1, 3));
        // With scale 3 the origin becomes 5,8 and the size 10 by 10.
        b.setScale(3);
        assertEquals(5, b.originX);
        assertEquals(8, b.originY);
        assertEquals(10, b.sizeW);
        assertEquals(10, b.sizeH);
        // (byte) 200 and (byte) -56 are the same bit pattern; read as unsigned it is -56 + 256 =
        // 200, as unitA and sizeW show.
        b.readBounds(new byte[]{2, 3, 4, 5, 1, 2, 5, 6, (byte) 200, 1, 5, 8, (byte) -56, 10});
        assertEquals(200, b.unitA);
        assertEquals(200, b.sizeW);
        assertTrue(b.flag);
        assertEquals(1, b.leftEdge);
    }

    @Test
    public void everyEnemySetPatrolsOnTheTrackWithoutStopping() throws Exception {
        // Each pair is a levelType and a difficultyOffset; the label below adds them, giving 5, 0,
        // 1, 15, 10 and 11, one for each set.
        int[][] sets = {{5, 0}, {0, 0}, {1, 0}, {5, 10}, {0, 10}, {1, 10}};
        for (int[] set : sets) {
            JAmidar game = new JAmidar(d.midlet, false);
            GameDriver.set(game, "levelType", set[0]);
            GameDriver.set(game, "difficultyOffset", set[1]);
            // An empty grid of 47 rows by 43 columns, which loadLevelData fills in, so only loaded
            // track counts as track.
            game.tileGrid = new byte[47][43];
            GameDriver.call(game, "loadLevelData");
            GameDriver.call(game, "buildEnemies");
            Enemy[] enemies = (Enemy[]) GameDriver.get(game, "enemies");
            assertTrue(enemies.length >= 4);
            int[] still = new int[enemies.length];
            for (int t = 0; t < 3000; t++) {
                for (int i = 0; i < enemies.length; i++) {
                    Enemy e = enemies[i];
                    int x = e.tileX;
                    int y = e.tileY;
                    e.updateMove();
                    String where = "set " + (set[0] + set[1]) + " tick " + t;
                    assertTrue(where, e.frame >= 0 && e.frame < 4);
                    // Each step must keep the enemy on a track cell (value above 0), move it one
                    // cell at most and keep the frame in 0..3.
                    assertTrue(where, game.tileGrid[e.tileY][e.tileX] > 0);
                    assertTrue(where, Math.abs(e.tileX - x) + Math.abs(e.tileY - y) <= 1);
                    // still counts standing ticks in a row and resets on any move; one standing
                    // tick is allowed, two in a row fail.
                    still[i] = e.tileX == x && e.tileY == y ? still[i] + 1 : 0;
                    assertTrue(where + " enemy " + i + " stopped", still[i] < 2);
                }
            }
        }
    }

    @Test
    public void aTurningEnemyThatPrefersRightLeavesTheBottomRowAndKeepsGoing() throws Exception {
        JAmidar game = new JAmidar(d.midlet, false);
        game.tileGrid = new byte[47][43];
        // The track is the outline of a rectangle: columns 2 and 40, rows 1 and 45, with nothing
        // inside.
        for (int i = 1; i <= 45; i++) {
            game.tileGrid[i][2] = game.tileGrid[i][40] = 1;
        }
        for (int i = 2; i <= 40; i++) {
            game.tileGrid[1][i] = game.tileGrid[45][i] = 1;
        }
        Enemy e = new Enemy("e", null, 9, 9, game);
        e.setStep(3);
        // The enemy starts on the bottom row, one cell from the left corner, turning with its
        // preference set through setState.
        e.setTilePosXY(3, 45);
        e.setState(1, 1, 2, 1, 1);
        int top = 0;
        for (int t = 0; t < 200; t++) {
            e.updateMove();
            assertTrue("tick " + t, e.frame >= 0 && e.frame < 4);
            top += e.tileY == 1 ? 1 : 0;
        }
        // More than 30 of the 200 ticks on row 1 shows it climbed a side and ran along the top,
        // not turning back and forth at the bottom.
        assertTrue("along the top row", top > 30);
    }

    @Test
    public void aJumpOrAMealReturnsTheEnemyToItsTileAndHeading() throws Exception {
        JAmidar game = board();
        Enemy e = new Enemy("e", null, 9, 9, game);
        e.setStep(3);
        e.setTilePosXY(15, 36);
        e.setState(0, 1, 3, 1, 1);
        e.setKind(2);
        e.setFrozenKind(5);
        // Mode 4 for five ticks moves the enemy from 15,36 to 14,35; mode 5 for three ticks brings
        // it back to 15,36 with frame 1 again.
        e.changeMode(4);
        for (int i = 0; i < 5; i++) {
            e.updateMove();
        }
        assertEquals(14, e.tileX);
        assertEquals(35, e.tileY);
        e.changeMode(5);
        for (int i = 0; i < 3; i++) {
            e.updateMove();
        }
        assertEquals(15, e.tileX);
        assertEquals(36, e.tileY);
        assertEquals(1, e.frame);
        e.freeze();
        // offsetX is 126 times the kind in use: 5 when frozen, 2 after the animation ends.
        assertEquals(5 * 126, e.offsetX);
        e.enterPause();
        // A paused enemy holds its tile on update.
        e.updateMove();
        assertEquals(15, e.tileX);
        e.onAnimationEnd(new TilePos());
        assertEquals(1, e.frame);
        assertEquals(2 * 126, e.offsetX);
    }

    @Test
    public void aBonusFollowsItsTimeWindow() {
        // The fourth to sixth values are the start, end and falling ticks and the seventh the
        // points; the window is 220 to 310, so tick 219 is too early and tick 311 too late.
        Bonus points = new Bonus("b", null, 9, 9, new int[]{21, 37, 7, 220, 310, 320, 100, 0, 0}, new int[]{12, 12}, null);
        points.updateState(219);
        assertFalse(points.isLive());
        points.updateState(220);
        assertTrue(points.isLive());
        assertTrue(points.active);
        points.updateState(311);
        assertFalse("gone after its end time", points.isLive());
        assertFalse(points.active);

        Bonus jump = new Bonus("b", null, 9, 9, new int[]{21, 11, 9, 430, 670, 650, 0, 0, 1}, new int[]{34, 34}, null);
        jump.updateState(430);
        // Past tick 650 the jump bonus falls and blinks, and it is still live until its end at
        // 670.
        jump.updateState(651);
        assertTrue("falling after its limit", jump.isLive());
        assertTrue(jump.blink);
        jump.updateState(671);
        assertFalse(jump.isLive());

        Bonus tryBonus = new Bonus("b", null, 9, 9, new int[]{37, 37, 0, 0, 0, 0, 0, 1, 0}, new int[]{11, 11}, null);
        tryBonus.updateState(0);
        // A start of 0 never opens a window.
        assertFalse("a delay of 0 never shows", tryBonus.isLive());
        tryBonus.setTiming(500, 740, 720);
        tryBonus.updateState(500);
        assertTrue(tryBonus.isLive());
        tryBonus.placeAt(41, 47);
        // Placed on row 47, the HUD row, the bonus stays active but is no longer live, so it
        // cannot be picked again.
        assertFalse("a bonus in the HUD row is not picked again", tryBonus.isLive());
        assertTrue(tryBonus.active);
    }

    @Test
    public void aCellOnFourBoxesCountsForEachAndEveryCellScores() throws Exception {
        JAmidar game = board();
        Bounds[][] boxes = game.cellMap;
        int cells = game.cellsLeft;
        int[] rings = {boxes[1][0].unitA, boxes[2][0].unitA, boxes[5][0].unitA, boxes[6][0].unitA, boxes[0][0].unitA};
        // Cell 21,10 lies on the rings of boxes 1, 2, 5 and 6; each ring count drops by one, box 0
        // is unchanged, and the cell counts once for cellsLeft and 150 points.
        game.hitCells(21, 10);
        assertEquals(rings[0] - 1, boxes[1][0].unitA);
        assertEquals(rings[1] - 1, boxes[2][0].unitA);
        assertEquals(rings[2] - 1, boxes[5][0].unitA);
        assertEquals(rings[3] - 1, boxes[6][0].unitA);
        assertEquals(rings[4], boxes[0][0].unitA);
        assertEquals(cells - 1, game.cellsLeft);
        assertEquals(150, intField(game, "score"));
    }

    @Test
    public void theHeroNeverLeavesTheTrackAtItsEdge() throws Exception {
        JAmidar game = board();
        Player hero = (Player) GameDriver.get(game, "hero");
        // The hero stands on column 1, the track's edge; direction 0 leaves it at column 1, and
        // direction 3 moves it down one row along that column.
        hero.setTilePosXY(1, 36);
        hero.frame = 0;
        hero.setDirection(0);
        hero.updateMovement();
        assertEquals(1, hero.tileX);
        hero.setDirection(3);
        hero.updateMovement();
        assertEquals(37, hero.tileY);
        assertEquals(1, hero.tileX);
    }

    @Test
    public void theLevelBonusFallsWithTheStepsAndTheScoreStaysAtLeastZero() throws Exception {
        JAmidar game = board();
        Player hero = (Player) GameDriver.get(game, "hero");
        // 990 steps give a level bonus of 4000, added to the score of 0.
        hero.moveCount = 990;
        GameDriver.call(game, "finishLevel");
        assertEquals(4000, intField(game, "penalty"));
        assertEquals(4000, intField(game, "score"));
        GameDriver.set(game, "score", 1000);
        // 1650 steps give -4000; 1000 - 4000 would be -3000, and the score is held at 0.
        hero.moveCount = 1650;
        GameDriver.call(game, "finishLevel");
        assertEquals(-4000, intField(game, "penalty"));
        assertEquals(0, intField(game, "score"));
    }

    @Test
    public void aScoreOfZeroIsNotEnteredAndNameLettersAndCursorWrap() throws Exception {
        JAmidar game = board();
        // With a score of 0 no name is entered; state 2 slides back and nextState 5 is the menu.
        GameDriver.call(game, "editHighscoreName");
        assertEquals("slides back to the menu", 2, intField(game, "state"));
        assertEquals(5, intField(game, "nextState"));

        GameDriver.set(game, "score", 100);
        // Slot 5 holds the last name entered, and the new row starts from it.
        d.midlet.highscoreNames[5] = "ZZZ";
        GameDriver.call(game, "editHighscoreName");
        assertEquals(15, intField(game, "state"));
        int row = intField(game, "highscoreRow");
        // Key 6 steps the letter under the cursor from Z round to @; key 1 later steps it back to
        // Z.
        GameDriver.set(game, "pressedKey", 6);
        game.handleHighscoreInput();
        assertEquals("@ZZ", d.midlet.highscoreNames[row]);
        // The cursor wraps over the three letters: key 2 takes it from 0 to 2, and key 5 from 2 to
        // 0.
        GameDriver.set(game, "pressedKey", 2);
        game.handleHighscoreInput();
        assertEquals(2, intField(game, "highscoreCursor"));
        GameDriver.set(game, "pressedKey", 5);
        game.handleHighscoreInput();
        assertEquals(0, intField(game, "highscoreCursor"));
        GameDriver.set(game, "pressedKey", 1);
        game.handleHighscoreInput();
        assertEquals("ZZZ", d.midlet.highscoreNames[row]);
    }
}

/*
 * Each test starts GemHunter through GameDriver, mostly with wiped stores, and plays it with key
 * presses and commands, reading and setting the canvas's private fields by reflection. Screens are
 * told apart by the canvas's state number, and each wait names the screen it expects. Tests that
 * move the hero or an enemy pause first, edit the board, then resume, so the game thread cannot
 * overwrite the edit halfway. The @After method ends whatever MIDlet the test left running and
 * clears the locale property that one test sets.
 */
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test for each thing the game offers a player, each run from the start as a player runs it.
 */
public class GamePlayTest {
    private GameDriver d;

    @After
    public void stop() {
        // d stays null when start itself failed, and there is nothing to stop then.
        if (d != null) {
            d.stop();
        }
        // Clearing the property keeps the German locale of the language test from leaking into
        // later starts.
        System.clearProperty("microedition.locale");
    }

    private static int records(String store) throws Exception {
        // With create set to false, a store that was never written throws here instead of being
        // made empty, so a count of 0 cannot hide a missing store.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    private String[] menuLabels() {
        return (String[]) GameDriver.get(d.game(), "menuLabels");
    }

    private int gameInt(String field) {
        return (Integer) GameDriver.get(d.game(), field);
    }

    /** Paints every unpainted track cell of a box's ring, as walking round it does. */
    private void paintRing(Bounds box) {
        // The loops visit the box's whole rectangle, edges included, and skip every cell that
        // contains reports as inside; what is left is the ring of track round the box.
        for (int y = box.topEdge; y <= box.bottomEdge; y++) {
            for (int x = box.leftEdge; x <= box.rightEdge; x++) {
                if (!box.contains(x, y)) {
                    d.paintAt(x, y);
                }
            }
        }
    }

    /** Paints the whole track of the level; the last cell ends it. */
    private void paintLevel() {
        // Pausing first stops the game thread from moving the hero while cells are painted
        // directly.
        d.pause();
        byte[][] grid = d.game().tileGrid;
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                // Only cells with the 64 bit set are painted; painting the last of them ends the
                // level, which the callers then wait for.
                if ((grid[y][x] & 64) != 0) {
                    d.paintAt(x, y);
                }
            }
        }
    }

    private optionsForm openOptions() {
        d.choose(3);
        // Opening options replaces the canvas with the form, so the wait lasts until that form is
        // the current displayable.
        d.waitFor("the options form", () -> d.midlet.settings != null
                && Display.getDisplay(d.midlet).getCurrent() == d.midlet.settings);
        return d.midlet.settings;
    }

    private void formCommand(optionsForm form, String field) {
        form.commandAction((Command) GameDriver.get(form, field), form);
    }

    private void waitForMenu() {
        d.waitForMenu();
    }

    /** Stands in for a media player MicroEmulator cannot open: start and stop set state[0], getState reads it. */
    private static javax.microedition.media.Player player(int[] state) {
        // A dynamic proxy implements the media Player interface. start records 400 and stop
        // records 300 (STARTED and PREFETCHED in MMAPI), getState returns the recorded value,
        // long-returning methods give 0 and all others give null.
        return (javax.microedition.media.Player) Proxy.newProxyInstance(GamePlayTest.class.getClassLoader(),
                new Class[]{javax.microedition.media.Player.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("start") || name.equals("stop")) {
                        state[0] = name.equals("start") ? 400 : 300;
                    }
                    return name.equals("getState") ? (Object) state[0]
                            : method.getReturnType() == long.class ? (Object) 0L : null;
                });
    }

    private void assertClosed(GemHunter midlet) {
        // Closing is seen from two sides: the MIDlet drops its canvas, and the bridge no longer
        // reports it as the current MIDlet.
        d.waitFor("the MIDlet to close", () -> midlet.game == null && MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void startShowsTheMenuAndSeedsTheStoresThatLaterStartsReadBack() throws Exception {
        d = GameDriver.start(true);
        assertEquals("New game", menuLabels()[1]);
        assertEquals("Exit", menuLabels()[6]);
        assertNull("the splash is gone", d.midlet.splash);
        // A fresh start writes one record into each store, so later starts have something to read.
        assertEquals(1, records("hgh1.0"));
        assertEquals(1, records("sgh1.0"));
        assertEquals(95, d.midlet.frameDelay);
        // Values unlike the defaults (95 and an empty table) show that the second start really
        // read them from the stores.
        d.midlet.frameDelay = 124;
        d.midlet.highscores[0] = 700;
        d.midlet.saveSettings();
        d.midlet.saveRecords();
        d.stop();
        // false keeps the in-memory stores between the two starts.
        d = GameDriver.start(false);
        assertEquals(124, d.midlet.frameDelay);
        assertEquals(700, d.midlet.highscores[0]);
    }

    @Test
    public void menuCursorWrapsAndExitClosesTheMidlet() throws Exception {
        d = GameDriver.start(true);
        // Index 0 is Continue, hidden with no game to continue, so the cursor starts at 1. UP from
        // 1 wraps to 6, and DOWN from 6 wraps back to 1.
        assertEquals("Continue is hidden", 1, gameInt("menuSelectionIdx"));
        d.press(Canvas.UP);
        assertEquals(6, gameInt("menuSelectionIdx"));
        d.press(Canvas.DOWN);
        assertEquals(1, gameInt("menuSelectionIdx"));
        d.press(Canvas.DOWN);
        assertEquals(2, gameInt("menuSelectionIdx"));
        d.choose(6);
        assertClosed(d.midlet);
        // Each way out, the Exit item and exitCommand, needs a running MIDlet of its own, hence
        // the second start.
        d = GameDriver.start(false);
        d.command("exitCommand");
        assertClosed(d.midlet);
    }

    @Test
    public void newGameLoadsLevelOneAndTheHeroPaintsTheTrack() throws Exception {
        d = GameDriver.start(true);
        // A raw key press without a release or a wait lets the test see the loading screen (state
        // 9) and the slide-in (state 1) before newGame's own FIRE takes it into play.
        d.game().keyPressed(d.game().getKeyCode(Canvas.FIRE));
        d.waitFor("the loading screen", () -> d.state() == 9);
        assertEquals(1, gameInt("level"));
        d.waitFor("the slide-in", () -> d.state() == 1);
        Player hero = d.newGame();
        int cells = d.game().cellsLeft;
        assertEquals(21, hero.tileX);
        assertEquals(36, hero.tileY);
        // Below the start there is no track: the hero keeps to the row.
        d.hold(Canvas.DOWN);
        d.tick(3);
        d.hold(Canvas.LEFT);
        // From column 21 to at most 15 is six cells or more; at least five of them must be newly
        // painted, each worth 150 points, e.g. 6 cells give 900.
        d.waitFor("the hero to walk left", () -> hero.tileX <= 15);
        d.pause();
        assertEquals(36, hero.tileY);
        int painted = cells - d.game().cellsLeft;
        assertTrue(painted >= 5);
        assertEquals(150 * painted, gameInt("score"));
        // The grid is indexed [row][column]; the painted cell at column 18 on row 36 holds 1.
        assertEquals(1, d.game().tileGrid[36][18]);
        // A box whose ring is painted fills from the background.
        Bounds box = d.game().cellMap[16][0];
        Image field = d.game().playfield;
        int[] before = new int[1];
        // One pixel three pixels in from the box's origin is sampled before painting; it must
        // differ from the background then and match it afterwards, which shows that the fill
        // copies from levelBackground.
        field.getRGB(before, 0, 1, box.originX + 3, box.originY + 3, 1, 1);
        paintRing(box);
        // unitA counts the ring cells still unpainted and reaches 0 once the ring is done.
        assertEquals(0, box.unitA);
        int[] after = new int[1];
        int[] background = new int[1];
        field.getRGB(after, 0, 1, box.originX + 3, box.originY + 3, 1, 1);
        d.game().levelBackground.getRGB(background, 0, 1, box.originX + 3, box.originY + 3, 1, 1);
        assertTrue(before[0] != background[0]);
        assertEquals(background[0], after[0]);
    }

    @Test
    public void advancedControlsTakeATurnPressedOneCellFromTheCorner() throws Exception {
        d = GameDriver.start(true);
        // Set before newGame so that the hero of the new game is run with advanced controls.
        d.midlet.advancedControls = true;
        Player hero = d.newGame();
        d.pause();
        // The track up from row 36 is at column 20; the hero stands one cell right of it.
        hero.setTilePosXY(21, 36);
        // Column 21 is one cell past the turn at column 20; the hero must still turn up and end on
        // column 20.
        hero.frame = 0;
        d.hold(Canvas.UP);
        d.resume();
        d.waitFor("the turn", () -> hero.tileY < 36);
        assertEquals(20, hero.tileX);
    }

    @Test
    public void touchingAnEnemyCostsATryAndTheLastTryEndsInTheScoreEntry() throws Exception {
        d = GameDriver.start(true);
        Player hero = d.newGame();
        d.hold(Canvas.LEFT);
        d.waitFor("some painting", () -> gameInt("score") > 0);
        // gemCount counts tries here: each touch takes it from 3 to 2, 1 and 0. left is copied
        // into its own variable because the lambda needs an effectively final value.
        for (int tries = 3; tries > 0; tries--) {
            d.pause();
            d.enemies()[0].setTilePosXY(hero.tileX, hero.tileY);
            d.resume();
            int left = tries - 1;
            d.waitFor("the try to be lost", () -> gameInt("gemCount") == left);
            if (left > 0) {
                // After a lost try, other than the last, the hero comes back at the start cell
                // 21,36.
                d.waitFor("the hero to come back", () -> d.state() == 0 && d.hero().visible);
                assertEquals(21, hero.tileX);
                assertEquals(36, hero.tileY);
            }
        }
        d.waitFor("the game over picture", () -> d.state() == 4);
        d.waitFor("the score entry", () -> d.state() == 15);
        // The fresh table is beaten by this game's score, which takes the top row.
        assertEquals(gameInt("score"), d.midlet.highscores[0]);
    }

    @Test
    public void fireJumpsAndTheHeroPassesUnderAnEnemy() throws Exception {
        d = GameDriver.start(true);
        Player hero = d.newGame();
        d.hold(Canvas.LEFT);
        d.waitFor("the hero to walk", () -> hero.tileX <= 19);
        d.pause();
        Enemy enemy = d.enemies()[0];
        // The enemy is placed four cells ahead on the hero's row, so walking left runs into it
        // unless the jump carries the hero over.
        enemy.setTilePosXY(hero.tileX - 4, 36);
        enemy.frame = 1;
        d.hold(Canvas.FIRE);
        d.resume();
        // useJump counts the jump first and hides the hero last, in the same tick.
        d.waitFor("the jump to hide the hero", () -> gameInt("jumps") == 2 && !hero.visible);
        d.waitFor("the landing", () -> enemy.frame < 4 && hero.visible);
        assertTrue("the hero is past the enemy", hero.tileX < enemy.tileX - 1);
        // endTicks at 0 and three tries left mean that passing under the enemy cost nothing.
        assertEquals(0, gameInt("endTicks"));
        assertEquals(3, gameInt("gemCount"));
    }

    @Test
    public void bonusesShowInTheirWindowAndGivePointsOrAJump() throws Exception {
        d = GameDriver.start(true);
        Player hero = d.newGame();
        Bonus[] bonuses = (Bonus[]) GameDriver.get(d.game(), "bonuses");
        d.pause();
        assertFalse(bonuses[2].isLive());
        // Bonus 2 is worth 100 and shows from tick 220 beside the start.
        d.game().frameCounter = 219;
        d.resume();
        // A pickup adds its value first and moves or collects the bonus last, in the same tick.
        d.waitFor("the points and the move to the HUD row", () -> gameInt("score") == 100 && bonuses[2].tileY == 47);
        assertFalse(bonuses[2].isLive());
        d.pause();
        // Bonus 0 gives a jump from tick 430 on the track at column 21, row 13.
        hero.setTilePosXY(21, 12);
        d.game().frameCounter = 429;
        d.resume();
        d.waitFor("the extra jump and the bonus collected", () -> gameInt("jumps") == 4 && !bonuses[0].active);
        d.pause();
        // Bonus 1 gives a try; a level built with fewer than three tries times it as here.
        hero.setTilePosXY(37, 36);
        // The arguments are start, end and the tick from which it falls: start on the next tick,
        // end 240 ticks later, falling from 220.
        bonuses[1].setTiming(d.game().frameCounter + 1, d.game().frameCounter + 241, d.game().frameCounter + 221);
        d.resume();
        d.waitFor("the extra try and the bonus collected", () -> gameInt("gemCount") == 4 && !bonuses[1].active);
    }

    @Test
    public void paintingTheCornerBoxesMakesTheEnemiesEdibleForAWhile() throws Exception {
        d = GameDriver.start(true);
        Player hero = d.newGame();
        d.pause();
        // Boxes 0, 3, 16 and 19 are the corner boxes; painting their four rings freezes the
        // enemies at once.
        for (int box : new int[]{0, 3, 16, 19}) {
            paintRing(d.game().cellMap[box][0]);
        }
        assertTrue(d.game().enemiesFrozen);
        Enemy[] enemies = d.enemies();
        // A frozen enemy's offsetX is 126 times the frozen kind 5.
        assertEquals(5 * 126, enemies[0].offsetX);
        int score = gameInt("score");
        hero.setTilePosXY(21, 36);
        enemies[0].setTilePosXY(21, 36);
        enemies[1].setTilePosXY(21, 36);
        d.resume();
        // Two enemies on the hero's cell are eaten in turn: the first scores 200, the second 400,
        // and killBonus is left at 800.
        d.waitFor("two eaten", () -> gameInt("killBonus") == 800);
        assertEquals(score + 200 + 400, gameInt("score"));
        assertEquals(6, enemies[0].frame);
        d.pause();
        // Cutting the freeze to 20 ticks lets the test see its end, with the enemies blinking
        // first and offsetX back to 126 times the enemy's kind from enemyPathData.
        GameDriver.set(d.game(), "freezeTicks", 20);
        d.resume();
        d.waitFor("the blinking", () -> enemies[2].blink);
        d.waitFor("the end of the freeze", () -> !d.game().enemiesFrozen);
        assertTrue(enemies[0].frame < 4);
        assertEquals(126 * d.game().enemyPathData[0][2], enemies[0].offsetX);
        assertFalse(enemies[2].blink);
    }

    @Test
    public void clearingLevelsGivesTheBonusTheInterludeAndAfterTheThirdTheEndText() throws Exception {
        d = GameDriver.start(true);
        d.newGame();
        paintLevel();
        d.waitFor("the level bonus", () -> d.state() == 7);
        // The level was painted with paintAt rather than walked, and gives a level bonus of 8000.
        assertEquals(8000, gameInt("penalty"));
        d.waitFor("the interlude", () -> d.state() == 10);
        assertTrue(d.offers("freezeCommand"));
        d.command("freezeCommand");
        // freezeCommand answers at once, within commandAction, so no wait is needed before
        // checking state 12.
        assertEquals(12, d.state());
        d.command("nextLevelCommand");
        d.waitFor("level 2", () -> d.state() == 0 && d.hero() != null && d.hero().visible);
        assertEquals(2, gameInt("level"));
        // Levels 2 and 3 use the level types 0 and 1, and the third cleared level shows demotext
        // as the end text.
        assertEquals(0, gameInt("levelType"));
        paintLevel();
        d.waitFor("level 3", () -> d.state() == 0 && d.hero() != null && gameInt("level") == 3);
        assertEquals(1, gameInt("levelType"));
        paintLevel();
        d.waitFor("the end text", () -> d.state() == 18);
        assertEquals(d.midlet.texts.get("demotext"), new String((char[]) GameDriver.get(d.game(), "textChars")));
        d.press(Canvas.FIRE);
        waitForMenu();
        // Finishing the game leaves nothing to continue, so the menu cursor starts on New game
        // again.
        assertEquals("Continue stays hidden", 1, gameInt("menuSelectionIdx"));
    }

    @Test
    public void pauseSoundAndMainMenuCommandsWorkInPlay() throws Exception {
        d = GameDriver.start(true);
        d.newGame();
        int[] music = {400};
        // The proxy replaces the canvas's music player, so its recorded state shows each start and
        // stop the commands make.
        GameDriver.set(d.game(), "bgMusic", player(music));
        d.command("pauseCommand");
        assertEquals(6, d.state());
        assertEquals(300, music[0]);
        assertTrue(d.offers("restoreCommand"));
        d.command("restoreCommand");
        assertEquals("the music plays again", 400, music[0]);
        d.waitFor("play again", () -> d.state() == 0);
        d.command("soundOffCommand");
        assertFalse(d.midlet.soundOn);
        assertEquals(300, music[0]);
        assertTrue(d.offers("soundOnCommand"));
        // Flipping the field and loading the settings again shows that soundOffCommand also saved
        // the setting.
        d.midlet.soundOn = true;
        d.midlet.loadSettings();
        assertFalse("saved", d.midlet.soundOn);
        d.command("soundOnCommand");
        assertEquals(400, music[0]);
        d.midlet.soundOn = false;
        d.midlet.loadSettings();
        assertTrue(d.midlet.soundOn);
        // pauseApp, as the phone calls it, puts a running game into the pause screen, state 6.
        d.midlet.pauseApp();
        assertEquals(6, d.state());
        d.command("mainMenuCommand");
        waitForMenu();
        d.newGame();
        d.midlet.pauseApp();
        JAmidar paused = d.game();
        // The phone resumes the MIDlet: startApp runs again and shows a new game.
        MIDletBridge.getMIDletAccess(d.midlet).startApp();
        waitForMenu();
        d.waitFor("the paused game's thread to end", () -> !paused.gameThread.isAlive());
    }

    @Test
    public void highScoreTableAndNameEntryAreKeptOverARestart() throws Exception {
        d = GameDriver.start(true);
        d.choose(2);
        // State 14 is the score table; FIRE leaves it back to the menu.
        d.waitFor("the table", () -> d.state() == 14);
        d.press(Canvas.FIRE);
        waitForMenu();
        Player hero = d.newGame();
        d.hold(Canvas.LEFT);
        // 450 points means at least three painted cells at 150 each.
        d.waitFor("some painting", () -> gameInt("score") >= 450);
        d.pause();
        // One try left makes the next touch end the game.
        GameDriver.set(d.game(), "gemCount", 1);
        d.enemies()[0].setTilePosXY(hero.tileX, hero.tileY);
        d.resume();
        d.waitFor("the score entry", () -> d.state() == 15);
        int score = gameInt("score");
        // The name entry starts from @@@ on a fresh table.
        assertEquals("@@@", d.midlet.highscoreNames[0]);
        // DOWN steps the first letter from @ to A, RIGHT moves the cursor, and UP steps the second
        // letter back from @ round to Z, giving AZ@.
        d.press(Canvas.DOWN);
        d.press(Canvas.RIGHT);
        d.press(Canvas.UP);
        d.press(Canvas.FIRE);
        waitForMenu();
        assertEquals("AZ@", d.midlet.highscoreNames[0]);
        d.stop();
        d = GameDriver.start(false);
        assertEquals("AZ@", d.midlet.highscoreNames[0]);
        assertEquals(score, d.midlet.highscores[0]);
        // Slot 5 keeps the last name entered, past the table's score rows.
        assertEquals("the last name entered", "AZ@", d.midlet.highscoreNames[5]);
    }

    @Test
    public void helpAndCreditsScrollWithinTheirLength() throws Exception {
        d = GameDriver.start(true);
        d.choose(4);
        d.waitFor("the help text", () -> d.state() == 18);
        int lines = ((java.util.Vector) GameDriver.get(d.game(), "textLines")).size();
        int page = gameInt("linesPerPage");
        assertTrue(lines > page);
        // Pressing DOWN once for each line is more than enough to reach the end, so the index must
        // stop at lines minus one page; the UP presses must stop at 0.
        for (int i = 0; i < lines; i++) {
            d.press(Canvas.DOWN);
        }
        assertEquals(lines - page, gameInt("scrollIndex"));
        for (int i = 0; i < lines; i++) {
            d.press(Canvas.UP);
        }
        assertEquals(0, gameInt("scrollIndex"));
        d.press(Canvas.FIRE);
        waitForMenu();
        d.choose(5);
        d.waitFor("the credits", () -> d.state() == 18);
        assertEquals(d.midlet.texts.get("credtext"), new String((char[]) GameDriver.get(d.game(), "textChars")));
        d.press(Canvas.FIRE);
        waitForMenu();
    }

    @Test
    public void optionsSaveBackRestoreAndExit() throws Exception {
        d = GameDriver.start(true);
        optionsForm form = openOptions();
        // Opening options drops the game canvas, so the menu is built anew when the form closes.
        assertNull("the game canvas is released", d.midlet.game);
        assertTrue(((StringItem) GameDriver.get(form, "infoItem")).getText().contains("Game Loop=95"));
        // MicroEmulator does not list audio/x-wav, so the form leaves out its sound effects
        // choice.
        assertNull("no audio/x-wav here", GameDriver.get(form, "sfxChoice"));
        ((ChoiceGroup) GameDriver.get(form, "modeChoice")).setSelectedIndex(2, true);
        formCommand(form, "saveCmd");
        waitForMenu();
        assertEquals(66, d.midlet.frameDelay);
        d.midlet.frameDelay = 0;
        d.midlet.loadSettings();
        assertEquals("saved", 66, d.midlet.frameDelay);

        form = openOptions();
        ((ChoiceGroup) GameDriver.get(form, "modeChoice")).setSelectedIndex(0, true);
        // Back closes the form without saving, so the mode change to index 0 is dropped and 66
        // stays.
        formCommand(form, "backCmd");
        waitForMenu();
        assertEquals(66, d.midlet.frameDelay);

        form = openOptions();
        // Restore puts back the default delay of 95 and saves it as well, as the reload shows.
        formCommand(form, "restoreCmd");
        waitForMenu();
        assertEquals(95, d.midlet.frameDelay);
        d.midlet.frameDelay = 0;
        d.midlet.loadSettings();
        assertEquals(95, d.midlet.frameDelay);

        // With sfxEnabled set, the form adds the sound effects choice that the platform check left
        // out above.
        d.midlet.sfxEnabled = 1;
        form = openOptions();
        assertNotNull("shown where the platform lists audio/x-wav", GameDriver.get(form, "sfxChoice"));
        GemHunter midlet = d.midlet;
        formCommand(form, "exitCmd");
        assertClosed(midlet);
    }

    @Test
    public void thePlatformLocalePicksTheLanguageAndTheOptionsChangeIt() throws Exception {
        System.setProperty("microedition.locale", "de-DE");
        d = GameDriver.start(true);
        // The platform locale de-DE selects language index 1.
        assertEquals(1, d.midlet.languageIndex);
        assertEquals("Neues Spiel", menuLabels()[1]);
        optionsForm form = openOptions();
        ((ChoiceGroup) GameDriver.get(form, "langChoice")).setSelectedIndex(2, true);
        formCommand(form, "saveCmd");
        waitForMenu();
        assertEquals("Νέο παιχνίδι", menuLabels()[1]);
        d.stop();
        System.clearProperty("microedition.locale");
        // The fresh start wipes the saved Greek choice, so English comes from no locale being set.
        d = GameDriver.start(true);
        assertEquals("English when the platform names none", "New game", menuLabels()[1]);
    }

    @Test
    public void aCheatCodeThatIsNotAcceptedShowsTheFailure() throws Exception {
        d = GameDriver.start(true);
        optionsForm form = openOptions();
        // An empty cheat field saves like a normal save and returns to the menu.
        assertEquals("", ((TextField) GameDriver.get(form, "cheatField")).getString());
        formCommand(form, "saveCmd");
        waitForMenu();

        form = openOptions();
        ((TextField) GameDriver.get(form, "cheatField")).setString("gems");
        // A rejected code leaves the form showing the failure text, so no wait for the menu
        // follows.
        formCommand(form, "saveCmd");
        StringItem status = (StringItem) GameDriver.get(form, "cheatStatus");
        assertNotNull(status);
        assertEquals(d.midlet.texts.get("cheatfl"), status.getText());
        assertEquals(0, d.midlet.cheatState);
        // After the failure the form drops Save and Exit and keeps Back and Restore.
        assertFalse(GameDriver.offers(form, GameDriver.get(form, "saveCmd")));
        assertFalse(GameDriver.offers(form, GameDriver.get(form, "exitCmd")));
        assertTrue(GameDriver.offers(form, GameDriver.get(form, "backCmd")));
        assertTrue(GameDriver.offers(form, GameDriver.get(form, "restoreCmd")));
        formCommand(form, "backCmd");
        waitForMenu();
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the GemHunter MIDlet in MicroEmulator's headless host (record stores in memory, kept
 * for the whole test run) and drives it as a player does: keys, commands, the options form.
 */
class GameDriver {
    private static boolean hostStarted;
    final GemHunter midlet;

    private GameDriver(GemHunter midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet as the phone does; with fresh true the score table and settings are gone. */
    static GameDriver start(boolean fresh) throws Exception {
        if (fresh) {
            deleteStore("hgh1.0");
            deleteStore("sgh1.0");
        }
        GemHunter midlet;
        if (!hostStarted) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GemHunter"});
            hostStarted = true;
            midlet = (GemHunter) MIDletBridge.getCurrentMIDlet();
        } else {
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = new GemHunter();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            MIDletBridge.setThreadMIDletContext(null);
        }
        GameDriver driver = new GameDriver(midlet);
        driver.waitForMenu();
        return driver;
    }

    /** Waits until a game canvas shows the main menu with its cursor. */
    void waitForMenu() {
        waitFor("the main menu", () -> midlet.game != null && state() == 5 && get(midlet.game, "menuCursor") != null);
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there yet
        }
    }

    /** Ends the MIDlet as the host does when the user leaves it. */
    void stop() {
        if (midlet.game != null || midlet.settings != null) {
            midlet.shutdown();
        }
    }

    JAmidar game() {
        return midlet.game;
    }

    int state() {
        return (Integer) get(game(), "state");
    }

    int ticks() {
        return game().tickCount;
    }

    /** Presses and releases a game action (Canvas.UP, FIRE, ...) and waits until a tick took it. */
    void press(int action) {
        JAmidar game = game();
        int code = game.getKeyCode(action);
        int tick = game.tickCount;
        game.keyPressed(code);
        waitFor("a tick to take the key", () -> game.tickCount >= tick + 2 || !game.isRunning);
        game.keyReleased(code);
    }

    /** Holds a key: during play the last key stays in effect until another one is pressed. */
    void hold(int action) {
        game().keyPressed(game().getKeyCode(action));
    }

    void command(String field) {
        game().commandAction((Command) get(game(), field), game());
    }

    /** True when the command is offered on the given screen. */
    static boolean offers(Displayable screen, Object command) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return ((java.util.Vector) m.invoke(screen)).contains(command);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    boolean offers(String field) {
        return offers(game(), get(game(), field));
    }

    /** Waits for n game ticks. */
    void tick(int n) {
        int target = ticks() + n;
        waitFor(n + " ticks", () -> ticks() >= target);
    }

    /** From the main menu: moves the cursor to item index (1 New game .. 6 Exit) and runs it. */
    void choose(int index) {
        while ((Integer) get(game(), "menuSelectionIdx") != index) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** Starts a new game and waits until the hero is shown on the board. */
    Player newGame() {
        choose(1);
        waitFor("play with the hero shown", () -> state() == 0 && hero() != null && hero().visible);
        return hero();
    }

    Player hero() {
        return (Player) get(game(), "hero");
    }

    Enemy[] enemies() {
        return (Enemy[]) get(game(), "enemies");
    }

    /** Pauses play so the test can set up the board without racing the game thread. */
    void pause() {
        command("pauseCommand");
        waitFor("the pause", () -> state() == 6);
        tick(2);
    }

    void resume() {
        command("restoreCommand");
    }

    /** Puts the hero on a cell and paints it there, as walking onto it does. */
    void paintAt(int x, int y) {
        hero().setTilePosXY(x, y);
        hero().collectAt();
    }

    void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    interface Check {
        boolean ok();
    }
}

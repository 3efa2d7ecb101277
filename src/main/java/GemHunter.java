/*
 * Runs the application lifecycle: startApp shows a splash, loads or seeds the high-score table and
 * the settings in two record stores, picks the text language and opens the game screen. Settings
 * and scores sit in public fields that other screens read and change, and each save writes a
 * single record that the matching load reads back in the same field order. showOptions releases
 * the game before opening the options form, and an exception while building a screen ends the app
 * through shutdown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GemHunter extends MIDlet {
    public optionsForm settings;
    public int levelStop;
    public int lifes;
    public int jumps;
    public int musicOn;
    public byte displayMode;
    public byte sfxVolume;
    public byte volume;
    public byte musicVolume;
    public byte sfxEnabled;
    /**
     * Reset to 0, 0, 0 and difficulty to 1 both by resetSettings and by saveSettings when the game
     * loops its levels.
     */
    public int savedLevelIndex;
    public int savedBackground;
    public int savedDifficulty;
    public int difficulty;
    public boolean advancedControls;
    public byte cheatState;
    /**
     * resetSettings starts it at DELAY_NORMAL (95 ms); it is the first value in the settings
     * record.
     */
    public long frameDelay;
    /**
     * Record store names for scores and settings; each store holds a single record, read back as
     * record 1.
     */
    private String recordsStoreName = "hgh1.0";
    private String settingsStoreName = "sgh1.0";
    /**
     * Store names removed on every start; deleteStores swallows the exception for a name that does
     * not exist.
     */
    private String[] storeNamesToDelete = {"dummy"};
    public String version = "v1.0dr2510";
    public Display display;
    public rcg splash;
    public JAmidar game;
    public String cheatCodeOne;
    public String cheatCodeTwo;
    public Locale texts;
    public String[] musicNames;
    /**
     * Frame delays in ms that the novice, normal and expert modes set.
     */
    public static final int DELAY_NOVICE = 124;
    public static final int DELAY_EXPERT = 66;
    public static final int DELAY_NORMAL = 95;
    /**
     * sample holds the first frame timed by resetSettings, timingAverage the mean of ten, and
     * paintTime copies the game's frameTimeMs.
     */
    public long sample = 0;
    public long paintTime;
    public long menuDelay;
    public long timingAverage;
    /**
     * Index into Locale.supportedLanguages, or -1 until startApp resolves it.
     */
    public int languageIndex;
    public boolean soundOn;
    /**
     * Six entries. loadRecords and saveRecords loop over highscoreNames.length, so both arrays must
     * stay the same length. A stored record with fewer entries fails mid-read, returns false, and
     * leaves the entries already read in place.
     */
    public String[] highscoreNames = {"AAA", "AAA", "AAA", "AAA", "AAA", "@@@"};
    public int[] highscores = {0, 0, 0, 0, 0, 0};
    public int resWidth;
    public int resHeight;
    public long startTime;
    public int levelStop2;

    private void deleteStores() {
        for (int i = 0; i < this.storeNamesToDelete.length; i++) {
            try {
                RecordStore.deleteRecordStore(this.storeNamesToDelete[i]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the current displayable before notifyDestroyed tells the platform the MIDlet has
     * finished.
     */
    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Drops the options form and releases the game before destroyApp runs.
     */
    public void shutdown() {
        if (this.settings != null) {
            this.settings = null;
        }
        if (this.game != null) {
            this.game.releaseResources(false);
            this.game = null;
        }
        destroyApp(true);
    }

    /**
     * Reads six int and UTF pairs from record 1. Returns false for an empty store or on any read
     * error.
     */
    public boolean loadRecords() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            if (rs.getNumRecords() != 0) {
                ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dataInput = new DataInputStream(byteArrayInput);
                for (int i = 0; i < this.highscoreNames.length; i++) {
                    this.highscores[i] = dataInput.readInt();
                    this.highscoreNames[i] = dataInput.readUTF();
                }
                result = true;
            }
            rs.closeRecordStore();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public void saveRecords() {
        try {
            // Deleting and recreating the store makes the new record get ID 1 again, since RMS
            // does not reuse record IDs, and loadRecords reads only record 1.
            RecordStore rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            if (rs.getNumRecords() != 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(this.recordsStoreName);
                rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            }
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            for (int i = 0; i < this.highscoreNames.length; i++) {
                dataOutput.writeInt(this.highscores[i]);
                dataOutput.writeUTF(this.highscoreNames[i]);
            }
            byte[] buffer = byteArrayOutput.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Passes a platform pause on to a running game; without one nothing happens.
     */
    protected void pauseApp() {
        if (this.game != null) {
            this.game.pauseGame();
        }
    }

    /**
     * Field order and types must match saveSettings: one long, nine ints, a byte, a boolean, five
     * bytes and a boolean, 52 bytes in all. menuDelay is not stored and keeps its value from
     * resetSettings. A short record throws, returns false and leaves the fields already read in
     * place.
     */
    public boolean loadSettings() {
        boolean result = false;
        byte[] buffer = new byte[4];
        try {
            RecordStore rs = RecordStore.openRecordStore(this.settingsStoreName, true);
            if (rs.getNumRecords() != 0) {
                ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dataInput = new DataInputStream(byteArrayInput);
                this.frameDelay = dataInput.readLong();
                this.lifes = dataInput.readInt();
                this.jumps = dataInput.readInt();
                this.levelStop = dataInput.readInt();
                this.savedLevelIndex = dataInput.readInt();
                this.savedBackground = dataInput.readInt();
                this.savedDifficulty = dataInput.readInt();
                this.difficulty = dataInput.readInt();
                this.musicOn = dataInput.readInt();
                this.languageIndex = dataInput.readInt();
                this.displayMode = dataInput.readByte();
                this.advancedControls = dataInput.readBoolean();
                this.cheatState = dataInput.readByte();
                this.musicVolume = dataInput.readByte();
                this.volume = dataInput.readByte();
                this.sfxVolume = dataInput.readByte();
                this.sfxEnabled = dataInput.readByte();
                this.soundOn = dataInput.readBoolean();
                result = true;
            }
            rs.closeRecordStore();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public void resetSettings() {
        try {
            // On a resume the platform calls startApp again, so a running game is released first.
            if (this.game != null) {
                this.game.releaseResources(false);
            }
            this.game = new JAmidar(this, false);
            // Times ten frames of a throwaway game: sample is the first, and timingAverage is the
            // sum of all ten divided by 10, so one frame of 30 ms and nine of 20 ms give 21.
            this.sample = this.game.runFrameTimed();
            this.timingAverage = this.sample;
            for (int i = 1; i < 10; i++) {
                this.timingAverage += this.game.runFrameTimed();
            }
            this.timingAverage /= 10;
            this.paintTime = this.game.frameTimeMs;
            this.resWidth = this.game.screenWidth;
            this.resHeight = this.game.screenHeight;
            // Screen size and the two decoded strings are copied out before the game is released
            // and set to null.
            this.cheatCodeOne = this.game.decodeTextB();
            this.cheatCodeTwo = this.game.decodeTextA();
            this.game.releaseResources(false);
            this.game = null;
            this.musicOn = 1;
            this.frameDelay = DELAY_NORMAL;
            this.menuDelay = 66;
            this.displayMode = 0;
            this.lifes = 3;
            this.jumps = 3;
            this.levelStop = 10;
            this.savedLevelIndex = 0;
            this.savedBackground = 0;
            this.savedDifficulty = 0;
            this.difficulty = 1;
            this.languageIndex = -1;
            this.advancedControls = false;
            this.cheatState = 0;
            this.musicVolume = 0;
            this.volume = 10;
            this.sfxVolume = 10;
            this.soundOn = true;
            // Stays 3 unless the platform lists audio/x-wav among its supported content types, in
            // which case it becomes 1.
            this.sfxEnabled = 3;
            String[] formats = Manager.getSupportedContentTypes(null);
            for (int i2 = 0; i2 < formats.length; i2++) {
                if (formats[i2].equals("audio/x-wav")) {
                    this.sfxEnabled = 1;
                }
            }
        } catch (Exception ex) {
            // Any failure while timing frames or querying the platform ends the app.
            shutdown();
        }
    }

    /**
     * Uses the same delete-and-recreate step as saveRecords so the single record is ID 1; the
     * write order must match loadSettings.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(this.settingsStoreName, true);
            if (rs.getNumRecords() != 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(this.settingsStoreName);
                rs = RecordStore.openRecordStore(this.settingsStoreName, true);
            }
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            dataOutput.writeLong(this.frameDelay);
            dataOutput.writeInt(this.lifes);
            dataOutput.writeInt(this.jumps);
            dataOutput.writeInt(this.levelStop);
            // Level looping resets the saved progress before it is written, and the fields in
            // memory change too, not only the stored copy.
            if (this.game != null && this.game.loopLevels) {
                this.savedLevelIndex = 0;
                this.savedBackground = 0;
                this.savedDifficulty = 0;
                this.difficulty = 1;
            }
            dataOutput.writeInt(this.savedLevelIndex);
            dataOutput.writeInt(this.savedBackground);
            dataOutput.writeInt(this.savedDifficulty);
            dataOutput.writeInt(this.difficulty);
            dataOutput.writeInt(this.musicOn);
            dataOutput.writeInt(this.languageIndex);
            dataOutput.writeByte(this.displayMode);
            dataOutput.writeBoolean(this.advancedControls);
            dataOutput.writeByte(this.cheatState);
            dataOutput.writeByte(this.musicVolume);
            dataOutput.writeByte(this.volume);
            dataOutput.writeByte(this.sfxVolume);
            dataOutput.writeByte(this.sfxEnabled);
            dataOutput.writeBoolean(this.soundOn);
            byte[] buffer = byteArrayOutput.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The true flag builds the playable game; if canRun is false the splash stays on screen and
     * splash is kept.
     */
    public void showGame() {
        try {
            if (this.settings != null) {
                this.settings = null;
            }
            this.game = new JAmidar(this, true);
            if (this.game.canRun) {
                this.splash = null;
                this.display.setCurrent(this.game);
            }
        } catch (Exception ex) {
            shutdown();
        }
    }

    public void showOptions() {
        if (this.game != null) {
            this.game.releaseResources(false);
            this.game = null;
        }
        try {
            this.settings = new optionsForm(this);
            this.display.setCurrent(this.settings);
        } catch (Exception ex) {
            shutdown();
        }
    }

    protected void startApp() {
        this.display = Display.getDisplay(this);
        this.splash = new rcg();
        this.display.setCurrent(this.splash);
        this.texts = new Locale();
        // Order matters. The score table is loaded or seeded first. resetSettings sets the defaults
        // before loadSettings, so stored values win and a first run saves the defaults.
        deleteStores();
        // A missing or unreadable score table is replaced with the defaults held in highscores and
        // highscoreNames.
        if (!loadRecords()) {
            saveRecords();
        }
        resetSettings();
        if (!loadSettings()) {
            saveSettings();
        }
        // -1, the default from resetSettings, means no language chosen yet; the detected locale's
        // index is used, which is 0 (English) when that language is not supported.
        if (this.languageIndex == -1) {
            this.languageIndex = this.texts.findLanguageIndex();
        }
        this.texts.setLanguageByIndex(this.languageIndex);
        // Entry 0 reads the "no" text and entry 1 the "yes" text in the chosen language.
        this.musicNames = new String[2];
        this.musicNames[0] = this.texts.get("no");
        this.musicNames[1] = this.texts.get("yes");
        showGame();
    }
}

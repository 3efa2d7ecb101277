import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the score table and the settings each as one record in its own RecordStore, rewritten
 * whole on every save.
 */
public class GemHunter extends MIDlet {
    public optionsForm settings;
    public int credits;
    public int lives;
    public int maxLives;
    public int musicOn;
    public byte soundOn;
    public byte sfxVolume;
    public byte volume;
    public byte musicVolume;
    public byte audioFormat;
    public int stage;
    public int subStage;
    public int progress;
    public int difficulty;
    public boolean vibrate;
    public byte controlMode;
    public long seedValue;
    /**
     * Changing these store names leaves earlier saved data unread.
     */
    private String recordsStoreName = "hgh1.0";
    private String settingsStoreName = "sgh1.0";
    private String[] storeNamesToDelete = {"dummy"};
    public String version = "v1.0dr2510";
    public Display display;
    public SplashCanvas menuCanvas;
    public JAmidar game;
    public String title;
    public String subtitle;
    public Locale locale;
    public String[] menuLabels;
    public static final int BOARD_OFFSET = 124;
    public static final int MAX_SCORE_LEVEL = 66;
    public static final int MAX_LEVEL = 95;
    public long sample = 0;
    public long highScore;
    public long keyValue;
    public long timingAverage;
    public int languageIndex;
    public boolean soundEnabled;
    /**
     * Six entries. loadRecords and saveRecords loop over recordNames.length, so both arrays must
     * stay the same length. A stored record with fewer entries fails mid-read, returns false, and
     * leaves the entries already read in place.
     */
    public String[] recordNames = {"AAA", "AAA", "AAA", "AAA", "AAA", "@@@"};
    public int[] recordValues = {0, 0, 0, 0, 0, 0};
    public int worldIndex;
    public int worldCount;

    /**
     * Runs at every start. Errors, such as a store that does not exist, are ignored.
     */
    private void deleteStores() {
        for (int i = 0; i < this.storeNamesToDelete.length; i++) {
            try {
                RecordStore.deleteRecordStore(this.storeNamesToDelete[i]);
            } catch (Exception e) {
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void shutdown() {
        if (this.settings != null) {
            this.settings = null;
        }
        if (this.game != null) {
            // The game's resources are released before the MIDlet is destroyed.
            this.game.releaseResources(false);
            this.game = null;
        }
        destroyApp(true);
    }

    /**
     * Record 1 holds, per entry, an int score followed by a UTF name. Returns true only when a
     * record existed and all entries were read.
     */
    public boolean loadRecords() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            if (rs.getNumRecords() != 0) {
                ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dataInput = new DataInputStream(byteArrayInput);
                for (int i = 0; i < this.recordNames.length; i++) {
                    this.recordValues[i] = dataInput.readInt();
                    this.recordNames[i] = dataInput.readUTF();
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
            RecordStore rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            // Deleting and recreating the store keeps the single record at id 1, which is the id
            // both loaders read.
            if (rs.getNumRecords() != 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(this.recordsStoreName);
                rs = RecordStore.openRecordStore(this.recordsStoreName, true);
            }
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteArrayOutput);
            for (int i = 0; i < this.recordNames.length; i++) {
                dataOutput.writeInt(this.recordValues[i]);
                dataOutput.writeUTF(this.recordNames[i]);
            }
            byte[] buffer = byteArrayOutput.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
        if (this.game != null) {
            this.game.pauseGame();
        }
    }

    /**
     * Field order and types must match saveSettings exactly. That is a long, nine ints, a byte, a
     * boolean, five bytes and a boolean: 8+36+1+1+5+1 = 52 bytes.
     */
    public boolean loadSettings() {
        boolean result = false;
        byte[] buffer = new byte[4];
        try {
            RecordStore rs = RecordStore.openRecordStore(this.settingsStoreName, true);
            if (rs.getNumRecords() != 0) {
                ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dataInput = new DataInputStream(byteArrayInput);
                this.seedValue = dataInput.readLong();
                this.lives = dataInput.readInt();
                this.maxLives = dataInput.readInt();
                this.credits = dataInput.readInt();
                this.stage = dataInput.readInt();
                this.subStage = dataInput.readInt();
                this.progress = dataInput.readInt();
                this.difficulty = dataInput.readInt();
                this.musicOn = dataInput.readInt();
                this.languageIndex = dataInput.readInt();
                this.soundOn = dataInput.readByte();
                this.vibrate = dataInput.readBoolean();
                this.controlMode = dataInput.readByte();
                this.musicVolume = dataInput.readByte();
                this.volume = dataInput.readByte();
                this.sfxVolume = dataInput.readByte();
                this.audioFormat = dataInput.readByte();
                this.soundEnabled = dataInput.readBoolean();
                result = true;
            }
            rs.closeRecordStore();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Builds a throwaway game only to time it. The first sample plus nine more are averaged, so
     * samples summing to 250 give 25. The defaults set afterwards are replaced by loadSettings
     * when a record exists.
     */
    public void initGame() {
        try {
            this.game = new JAmidar(this, false);
            this.sample = this.game.runFrame();
            this.timingAverage = this.sample;
            for (int i = 1; i < 10; i++) {
                this.timingAverage += this.game.runFrame();
            }
            this.timingAverage /= 10;
            this.highScore = this.game.frameTimeMs;
            this.worldIndex = this.game.screenWidth;
            this.worldCount = this.game.screenHeight;
            this.title = this.game.decodeTextB();
            this.subtitle = this.game.decodeTextA();
            this.game.releaseResources(false);
            this.game = null;
            this.musicOn = 1;
            this.seedValue = 95;
            this.keyValue = 66;
            this.soundOn = 0;
            this.lives = 3;
            this.maxLives = 3;
            this.credits = 10;
            this.stage = 0;
            this.subStage = 0;
            this.progress = 0;
            this.difficulty = 1;
            this.languageIndex = -1;
            this.vibrate = false;
            this.controlMode = 0;
            this.musicVolume = (byte) 0;
            this.volume = (byte) 10;
            this.sfxVolume = (byte) 10;
            this.soundEnabled = true;
            // Stays 3 unless the platform lists "audio/x-wav" among all its supported types, in
            // which case it becomes 1.
            this.audioFormat = (byte) 3;
            String[] formats = Manager.getSupportedContentTypes(null);
            for (int i2 = 0; i2 < formats.length; i2++) {
                if (formats[i2].equals("audio/x-wav")) {
                    this.audioFormat = (byte) 1;
                }
            }
        } catch (Exception ex) {
            // Any failure here closes the application.
            shutdown();
        }
    }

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
            dataOutput.writeLong(this.seedValue);
            dataOutput.writeInt(this.lives);
            dataOutput.writeInt(this.maxLives);
            dataOutput.writeInt(this.credits);
            // A looping game resets its progress in memory and in the saved record before writing.
            if (this.game != null && this.game.loopLevels) {
                this.stage = 0;
                this.subStage = 0;
                this.progress = 0;
                this.difficulty = 1;
            }
            dataOutput.writeInt(this.stage);
            dataOutput.writeInt(this.subStage);
            dataOutput.writeInt(this.progress);
            dataOutput.writeInt(this.difficulty);
            dataOutput.writeInt(this.musicOn);
            dataOutput.writeInt(this.languageIndex);
            dataOutput.writeByte(this.soundOn);
            dataOutput.writeBoolean(this.vibrate);
            dataOutput.writeByte(this.controlMode);
            dataOutput.writeByte(this.musicVolume);
            dataOutput.writeByte(this.volume);
            dataOutput.writeByte(this.sfxVolume);
            dataOutput.writeByte(this.audioFormat);
            dataOutput.writeBoolean(this.soundEnabled);
            byte[] buffer = byteArrayOutput.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void showGame() {
        try {
            if (this.settings != null) {
                this.settings = null;
            }
            this.game = new JAmidar(this, true);
            // If the game cannot run, the splash screen stays current.
            if (this.game.canRun) {
                this.menuCanvas = null;
                this.display.setCurrent(this.game);
            }
        } catch (Exception ex) {
            shutdown();
        }
    }

    public void showOptions() {
        // The running game is released before the options form is built.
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
        this.menuCanvas = new SplashCanvas();
        this.display.setCurrent(this.menuCanvas);
        this.locale = new Locale();
        // Order matters. The score table is loaded or seeded first. initGame sets the defaults
        // before loadSettings, so stored values win and a first run saves the defaults.
        deleteStores();
        if (!loadRecords()) {
            saveRecords();
        }
        initGame();
        if (!loadSettings()) {
            saveSettings();
        }
        // -1 means no language chosen yet, so one is taken from the system locale.
        // setLanguageByIndex needs a value from 0 to 2.
        if (this.languageIndex == -1) {
            this.languageIndex = this.locale.findLanguageIndex();
        }
        this.locale.setLanguageByIndex(this.languageIndex);
        this.menuLabels = new String[2];
        this.menuLabels[0] = this.locale.getString("no");
        this.menuLabels[1] = this.locale.getString("yes");
        showGame();
    }
}

/*
 * Builds the options screen from the live settings of a GemHunter instance and writes changes back
 * when the user chooses save. The constructor fills localized controls for music, sound effects,
 * difficulty, controls and language, plus, depending on game.cheatState, either a cheat code entry
 * or extra gauges for frame delay, lives, jumps and level stops. commandAction routes the four
 * commands: save and back both go through applySettings, restore resets and saves settings, exit
 * shuts the game down. Each path that returns to the game or exits calls clearItems first to drop
 * the form's references.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class optionsForm extends Form implements CommandListener {
    private GemHunter game;
    private ChoiceGroup musicChoice;
    private ChoiceGroup sfxChoice;
    private ChoiceGroup modeChoice;
    private ChoiceGroup advCtrlChoice;
    private ChoiceGroup displayChoice;
    private ChoiceGroup langChoice;


    private Command backCmd;
    private Command exitCmd;
    private Command restoreCmd;
    private Command saveCmd;


    private String infoString;

    private Gauge difficultyGauge;
    private Gauge jumpsGauge;
    private Gauge lifesGauge;
    private Gauge levelStopGauge;
    private Gauge levelStop2Gauge;
    private Gauge musicVolGauge;
    private Gauge sfxVolGauge;

    private StringItem infoItem;
    private StringItem cheatStatus;
    private StringItem spareItem;
    private Image logo = null;
    private TextField cheatField;
    private StringItem placeholderItem;

    public optionsForm(GemHunter game) {
        super(game.texts.get("options"));
        this.game = game;
        // Requests a garbage collection before and after building the many items.
        System.gc();
        // Priorities 80, 90, 95 and 99 order save, back, restore and exit, lower values being more
        // important for the device's menu layout.
        this.saveCmd = new Command(game.texts.get("save"), Command.SCREEN, 80);
        this.backCmd = new Command(game.texts.get("back"), Command.SCREEN, 90);
        this.exitCmd = new Command(game.texts.get("exit"), Command.SCREEN, 99);
        this.addCommand(this.saveCmd);
        this.addCommand(this.backCmd);
        this.addCommand(this.exitCmd);
        this.setCommandListener(this);



        // logo is null in every new instance, so the load is always attempted; a failed load is
        // ignored and logo stays null, leaving the ImageItem without an image.
        if (this.logo == null) {
            try {
                this.logo = Image.createImage("/gemhunter.png");
            } catch (Exception e) {
            }
        }
        this.append(new ImageItem("", this.logo, Item.LAYOUT_CENTER, ""));
        this.append(new Spacer(0, 10));
        this.restoreCmd = new Command(game.texts.get("restore"), Command.SCREEN, 95);
        this.addCommand(this.restoreCmd);

        // Diagnostic text built from the screen size, language index and timing values held by the
        // game, shown as an info item.
        infoString = "Please register you as a Beta Tester, after a while of playing give us the following information and get the whole game for FREE.";
        infoString += " Game Information: resXY=" + game.resWidth + "x" + game.resHeight;
        infoString += ", langID=" + game.languageIndex;
        infoString += ", Game Loop=" + game.frameDelay;
        infoString += ", Time Loop:" + game.sample;
        infoString += ", Time Avg:" + game.timingAverage;
        infoString += ", Paint Time:" + game.paintTime;
        this.infoItem = new StringItem("Info:", infoString);
        this.append(this.infoItem);


        this.musicChoice = new ChoiceGroup(game.texts.get("music"), Choice.POPUP);

        // One entry per name in game.musicNames, so the selected index maps straight back to
        // game.musicOn on save.
        for (int i = 0; i < game.musicNames.length; ++i) {
            this.musicChoice.append(game.musicNames[i], null);
        }

        // musicOn must be below musicNames.length or setSelectedIndex throws.
        this.musicChoice.setSelectedIndex(game.musicOn, true);
        this.append(this.musicChoice);
        this.musicVolGauge = new Gauge(game.texts.get("mvol"), true, 100, game.musicVolume);
        this.append(this.musicVolGauge);
        // Sound-effect controls exist only when sfxEnabled is 0 or 1; applySettings checks the
        // same condition before reading them, so a larger value hides them and leaves the sfx
        // settings untouched.
        if (game.sfxEnabled <= 1) {
            this.sfxChoice = new ChoiceGroup(game.texts.get("sfx"), Choice.POPUP);
            this.sfxChoice.append(game.texts.get("no"), null);
            this.sfxChoice.append(game.texts.get("yes"), null);
            this.sfxChoice.setSelectedIndex(game.sfxEnabled, true);
            this.append(this.sfxChoice);
            this.sfxVolGauge = new Gauge(game.texts.get("svol"), true, 100, game.sfxVolume);
            this.append(this.sfxVolGauge);
            this.append(new Spacer(0, 20));
        }


        this.modeChoice = new ChoiceGroup(game.texts.get("modus"), Choice.POPUP);
        this.modeChoice.append(game.texts.get("modnovice"), null);
        this.modeChoice.append(game.texts.get("modnormal"), null);
        this.modeChoice.append(game.texts.get("modexpert"), null);
        // game.difficulty indexes the three modes: 0 novice, 1 normal, 2 expert.
        this.modeChoice.setSelectedIndex(game.difficulty, true);
        this.append(this.modeChoice);
        this.append(new Spacer(0, 20));

        this.advCtrlChoice = new ChoiceGroup(game.texts.get("advctrl"), Choice.POPUP);
        this.advCtrlChoice.append(game.texts.get("no"), null);
        this.advCtrlChoice.append(game.texts.get("yes"), null);
        // The no/yes order maps index 1 to true, matching the test in applySettings.
        this.advCtrlChoice.setSelectedIndex(game.advancedControls ? 1 : 0, true);
        this.append(this.advCtrlChoice);
        this.append(new Spacer(0, 20));
        this.langChoice = new ChoiceGroup(game.texts.get("lng"), Choice.POPUP);

        for (int i = 0; i < game.texts.supportedLanguages.length; ++i) {
            this.langChoice.append(game.texts.get(game.texts.supportedLanguages[i]), null);
        }
        // Lists languages in supportedLanguages order, each label looked up through texts, and
        // preselects the current one.
        this.langChoice.setSelectedIndex(game.texts.findLanguageIndex(), true);
        this.append(this.langChoice);
        this.append(new Spacer(0, 20));

        // Cheat entry appears only while no cheat is active (state 0); if cheatCodeTwo is missing,
        // a fixed status line without an input field is shown instead.
        if (game.cheatState == 0) {

            if (game.cheatCodeTwo != null) {
                this.append(new Spacer(0, 20));

                this.cheatField = new TextField("Cheat Code:", "", 15, TextField.ANY);
                this.append(this.cheatField);

                this.append(new Spacer(0, 10));
                this.cheatStatus = new StringItem(game.texts.get("getcheat"), "");
                this.append(this.cheatStatus);


            } else {
                this.cheatStatus =
                        new StringItem("Daniel check the midlet can't recognixe cheatCode, possible error uncomment settingsResetToDefaults", "");
                this.append(this.cheatStatus);
            }

        }

        // State 2 adds extra controls: the display choice and gauges for frame delay, lives, jumps
        // and both level stops.
        if (game.cheatState == 2) {
            this.displayChoice = new ChoiceGroup("display", Choice.POPUP);
            this.displayChoice.append("score", null);
            this.displayChoice.append("time", null);
            this.displayChoice.append("gems", null);
            this.displayChoice.append("steps", null);
            this.displayChoice.append("bnsteps", null);
            this.displayChoice.append("painttime", null);
            this.displayChoice.setSelectedIndex(game.displayMode, true);
            this.append(this.displayChoice);
            this.append(new Spacer(0, 20));
            // The gauge holds frameDelay minus 50 on a 0 to 120 scale, so a delay of 80 shows as
            // 30; saving adds the 50 back, giving delays from 50 to 170, lower values toward the
            // hard end of the label.
            this.difficultyGauge = new Gauge("hard ------ easy", true, 120, (int) (game.frameDelay - 50));
            this.append(this.difficultyGauge);

            this.lifesGauge = new Gauge("lifes", true, 9, game.lifes);
            this.append(this.lifesGauge);
            this.jumpsGauge = new Gauge("jumps", true, 9, game.jumps);
            this.append(this.jumpsGauge);
            this.levelStopGauge = new Gauge("Level Stops At", true, 10, game.levelStop);
            this.append(this.levelStopGauge);
            this.levelStop2Gauge = new Gauge("Level Stops At", true, 9, game.levelStop2);
            this.append(this.levelStop2Gauge);
        }

        System.gc();
    }

    /**
     * With save false nothing is written or persisted; only the navigation at the end runs,
     * returning to the game because cheatResult stays 0.
     */
    private void applySettings(boolean save) {
        int cheatResult = 0;
        if (save) {
            // A changed mode picks the matching GemHunter delay constant and the frameDelay gauge
            // is then ignored; the gauge is read only when the mode is unchanged and cheat state
            // is 2.
            if (this.game.difficulty != this.modeChoice.getSelectedIndex()) {
                this.game.difficulty = this.modeChoice.getSelectedIndex();
                if (this.game.difficulty == 0) {
                    this.game.frameDelay = GemHunter.DELAY_NOVICE;
                } else if (this.game.difficulty == 1) {
                    this.game.frameDelay = GemHunter.DELAY_NORMAL;
                } else if (this.game.difficulty == 2) {
                    this.game.frameDelay = GemHunter.DELAY_EXPERT;
                }
            } else if (this.game.cheatState == 2) {
                this.game.frameDelay = this.difficultyGauge.getValue() + 50;
            }

            this.game.advancedControls = this.advCtrlChoice.getSelectedIndex() == 1;
            this.game.musicOn = this.musicChoice.getSelectedIndex();
            // Volumes are stored as bytes; the gauges' 0 to 100 range fits without wrapping.
            this.game.musicVolume = (byte) this.musicVolGauge.getValue();
            if (this.game.sfxEnabled <= 1) {
                this.game.sfxVolume = (byte) this.sfxVolGauge.getValue();
                this.game.sfxEnabled = (byte) this.sfxChoice.getSelectedIndex();
            }

            // The language is switched in texts only when the index actually changes.
            if (this.game.languageIndex != this.langChoice.getSelectedIndex()) {
                this.game.languageIndex = this.langChoice.getSelectedIndex();
                this.game.texts.setLanguageByIndex(this.game.languageIndex);
            }

            if (this.game.cheatState == 2) {

                this.game.displayMode = (byte) this.displayChoice.getSelectedIndex();
                this.game.lifes = this.lifesGauge.getValue();
                // Zero from a gauge is raised to 1 for lives, jumps and the first level stop; the
                // second level stop may stay 0.
                if (this.game.lifes == 0) {
                    this.game.lifes = 1;
                }

                this.game.jumps = this.jumpsGauge.getValue();
                if (this.game.jumps == 0) {
                    this.game.jumps = 1;
                }

                this.game.levelStop = this.levelStopGauge.getValue();
                this.game.levelStop2 = this.levelStop2Gauge.getValue();
                if (this.game.levelStop == 0) {
                    this.game.levelStop = 1;
                }
            }

            // Cheat input is read only in state 0 with a non-empty field and is upper-cased before
            // the compare, so stored codes match only in upper case. cheatResult becomes 1 for
            // unmatched text and 2 on a match; the first code sets state 1 with 6 jumps, 6 lives
            // and level stop 10, the second sets state 2.
            if (this.game.cheatCodeTwo != null) {

                if (this.game.cheatState == 0 && this.cheatField.getString().length() != 0) {
                    cheatResult = 1;
                    if (this.game.cheatCodeOne.equals(this.cheatField.getString().toUpperCase())) {
                        this.game.cheatState = 1;
                        cheatResult = 2;
                        this.game.jumps = 6;
                        this.game.lifes = 6;
                        this.game.levelStop = 10;
                    } else if (this.game.cheatCodeTwo.equals(this.cheatField.getString().toUpperCase())) {
                        this.game.cheatState = 2;
                        cheatResult = 2;
                    }
                }
            }

            // Persists everything above, including a newly entered cheat state.
            this.game.saveSettings();
        }

        // Any cheat attempt keeps the form open to show the result; otherwise the form is cleared
        // and the game shown.
        if (cheatResult != 0) {
            this.showCheatResult(cheatResult);
        } else {
            this.clearItems();
            this.game.showGame();
        }

    }

    /**
     * Rebuilds the form as a message screen with only back and restore left; logo may be null here
     * if it failed to load. Back then calls applySettings(false), which returns to the game.
     */
    private void showCheatResult(int result) {
        this.removeCommand(this.saveCmd);
        this.removeCommand(this.exitCmd);
        this.deleteAll();

        this.append(new ImageItem("", this.logo, Item.LAYOUT_CENTER, ""));
        this.append(new Spacer(0, 10));

        this.cheatStatus = null;
        // Result 1 shows the failure text, any other value the success text.
        this.cheatStatus = new StringItem("", result == 1 ? this.game.texts.get("cheatfl") : this.game.texts.get("cheatok"));

        this.append(this.cheatStatus);

    }

    /**
     * Commands are matched by equals against the stored fields; any other command is ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.backCmd)) {
            this.applySettings(false);
        } else if (command.equals(this.saveCmd)) {
            this.applySettings(true);
        } else if (command.equals(this.restoreCmd)) {
            this.backToGame();
        } else if (command.equals(this.exitCmd)) {
            this.exitOptions();
        }

    }

    /**
     * Nulls every field except game, so the form must not be used for settings afterwards; each
     * caller leaves the form right after this call.
     */
    private void clearItems() {
        this.logo = null;
        this.cheatField = null;
        this.placeholderItem = null;
        this.infoItem = null;
        this.spareItem = null;
        this.cheatStatus = null;
        this.levelStop2Gauge = null;
        this.sfxVolGauge = null;
        this.musicVolGauge = null;
        this.levelStopGauge = null;
        this.jumpsGauge = null;
        this.lifesGauge = null;
        this.difficultyGauge = null;
        this.sfxChoice = null;
        this.musicChoice = null;
        this.displayChoice = null;
        this.advCtrlChoice = null;
        this.langChoice = null;
        this.modeChoice = null;
        this.infoString = null;
        this.exitCmd = null;
        this.backCmd = null;
        this.saveCmd = null;
        this.restoreCmd = null;
    }

    private void exitOptions() {
        this.clearItems();
        this.game.shutdown();
    }

    /**
     * Calls resetSettings and saves its result before returning to the game, unlike back, which
     * saves nothing.
     */
    private void backToGame() {
        this.game.resetSettings();
        this.game.saveSettings();
        this.clearItems();
        this.game.showGame();
    }
}

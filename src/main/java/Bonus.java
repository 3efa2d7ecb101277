/*
 * Tracks a timed pickup through a small state machine that updateState drives with the current
 * time. It waits until its delay, plays a sound and becomes active, may switch to a blinking
 * falling state after its limit, and ends after endTime or when collect is called. While active,
 * falling or placed by placeAt, each update steps its frame through the animation range. Its
 * point, gem and life rewards are fixed at construction and read back through the getters.
 */
import javax.microedition.lcdui.Image;

public class Bonus extends Sprite {
    /**
     * State codes; besides the constructor, only updateState, placeAt, setTiming and collect
     * change state, and isLive counts only ACTIVE and FALLING as live.
     */
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_FALLING = 4;
    private static final int STATE_RESPAWNING = 6;
    private static final int STATE_DONE = 5;
    private static final int STATE_WAITING = 1;
    private int points;
    private int counter;
    private int period;
    private int extraLives;
    private int extraGems;
    private int limit;
    private int animationStart;
    private int spawnX;
    private int spawnY;
    private int delay;
    private int state;
    private int animationEnd;
    private int endTime;

    /**
     * Reads bonusConfig in fixed order: spawnX, spawnY, period, delay, endTime, limit, points,
     * extraGems, extraLives. It needs at least nine entries, and animConfig needs at least two.
     */
    Bonus(String sheetName, Image sheetImage, int frameWidth, int frameHeight, int[] bonusConfig, int[] animConfig, JAmidar game) {
        super(sheetName, sheetImage, frameWidth, frameHeight, game);
        int idx = 0;
        this.spawnX = bonusConfig[idx++];
        this.spawnY = bonusConfig[idx++];
        this.period = bonusConfig[idx++];
        this.delay = bonusConfig[idx++];
        this.endTime = bonusConfig[idx++];
        this.limit = bonusConfig[idx++];
        this.points = bonusConfig[idx++];
        this.extraGems = bonusConfig[idx++];
        this.extraLives = bonusConfig[idx++];
        int animIdx = 0;
        this.animationStart = animConfig[animIdx++];
        this.animationEnd = animConfig[animIdx];
        this.frameIndex = this.animationStart;
        if (this.animationStart == this.animationEnd) {
            // A single-frame bonus blinks for the first half of its active window instead: with
            // delay 200 and limit 600 the counter is 200, counted down once per active update.
            this.counter = (this.limit - this.delay) / 2;
            this.blink = true;
        }
        // A delay of 0 starts the bonus DONE, so updateState ignores it until placeAt or setTiming
        // changes the state.
        this.state = this.delay == 0 ? STATE_DONE : STATE_WAITING;
    }

    public int getPoints() {
        return this.points;
    }

    public void updateState(int currentTime) {
        // The blink countdown runs before the DONE check, one step per call while ACTIVE; blink
        // turns false on the call that brings counter to 0.
        if (this.state == STATE_ACTIVE) {
            if (this.counter > 0) {
                this.blink = --this.counter != 0;
            }
        }
        if (this.state == STATE_DONE) {
            return;
        }
        // Only one branch runs per call, so the update that activates the bonus does not also
        // advance its frame.
        if (this.state == STATE_WAITING && currentTime >= this.delay && currentTime <= this.endTime) {
            try {
                // 300 is the MMAPI Player.PREFETCHED state, so the sound starts only when it is
                // loaded and not already playing; audio exceptions are swallowed so activation
                // still happens.
                if (this.game.bonusSound != null && this.game.midlet.soundOn && this.game.bonusSound.getState() == 300) {
                    this.game.bonusSound.start();
                }
            } catch (Exception e) {
            }
            this.state = STATE_ACTIVE;
            this.active = true;
        } else if (this.state == STATE_ACTIVE && this.limit != 0 && currentTime > this.limit) {
            // Only reached when limit is non-zero, so a limit of 0 skips the falling phase.
            this.state = STATE_FALLING;
            this.blink = true;
        } else if (this.state != STATE_WAITING && currentTime > this.endTime) {
            // Applies to ACTIVE, FALLING and RESPAWNING alike once endTime has passed.
            this.state = STATE_DONE;
            this.active = false;
        } else if (this.state != STATE_WAITING) {
            // Cycles frameIndex from animationStart to animationEnd inclusive, then wraps back to
            // the start.
            if (this.frameIndex < this.animationEnd) {
                this.frameIndex++;
            } else {
                this.frameIndex = this.animationStart;
            }
        }
    }

    public boolean hasExtraLives() {
        return this.extraLives != 0;
    }

    public boolean hasExtraGems() {
        return this.extraGems != 0;
    }

    public boolean isLive() {
        return this.state == STATE_ACTIVE || this.state == STATE_FALLING;
    }

    public int getExtraLives() {
        return this.extraLives;
    }

    public int getExtraGems() {
        return this.extraGems;
    }

    /**
     * Puts the bonus on a tile in RESPAWNING state, which animates but is not counted by isLive;
     * the large endTime keeps it out of the DONE branch of updateState until collect or setTiming.
     */
    public void placeAt(int gridX, int gridY) {
        this.state = STATE_RESPAWNING;
        this.blink = false;
        this.endTime = 999999999;
        setTileX(gridX);
        setTileY(gridY);
    }

    /**
     * Re-arms the bonus with new timing, using the constructor's rule that a zero delay means
     * DONE.
     */
    public void setTiming(int delay, int endTime, int limit) {
        this.delay = delay;
        this.endTime = endTime;
        this.limit = limit;
        this.state = this.delay == 0 ? STATE_DONE : STATE_WAITING;
    }

    public void collect() {
        this.state = STATE_DONE;
        this.active = false;
    }
}

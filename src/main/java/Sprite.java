/*
 * Base sprite that keeps a tile position and its pixel equivalent, a facing frame and animation
 * index, and draws itself from a sheet over the shared game.playfield image. Position setters and
 * moveX/moveY compute pixels as tile times tileSize, so setStep must come first. paintBuffered
 * copies the playfield area under the sprite into buffer and then draws the current frame; paint
 * puts that copy back at the saved prevX/prevY, erasing the sprite. isNear and isAdjacentTo test
 * whether another sprite lies within one tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {


    /**
     * Created lazily at width by frameHeight on the first paintBuffered; holds the playfield
     * pixels under the sprite.
     */
    public Image buffer;
    /**
     * Pixel position at which buffer was last copied; paint restores the buffer there.
     */
    public int prevX;
    public int prevY;
    public String name;
    public int frame;
    public int frameIndex;
    public int frameHeight;
    /**
     * Horizontal distance in the sheet between the first frames of consecutive facing frames.
     */
    public int frameStep = 0;
    public int offsetX = 0;
    public boolean active = false;
    public boolean flipped = false;
    public boolean visible = false;
    public boolean blink = false;
    public boolean paused = false;
    public int[][] frameTable;
    public int tileSize;
    public int tileX;
    public int tileY;
    public int typeId;
    public int layer;
    public int width;
    public int pixelX;
    public int pixelY;
    /**
     * Requested direction, NO_DIR or one of DIR_LEFT to DIR_DOWN; frame holds the direction
     * actually faced.
     */
    public int direction;
    public int pending;
    public int moveCount = 0;
    public final int NO_DIR = -1;

    public final int DIR_LEFT = 0;
    public final int DIR_RIGHT = 1;
    public final int DIR_UP = 2;
    public final int DIR_DOWN = 3;
    public int moveSpeed;
    public Image sheet;
    public JAmidar game;
    public int mode;
    /**
     * Subtracted from the pixel position when drawing, so the sprite image can start left of and
     * above its tile.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int spare;
    private boolean ready = true;


    public Sprite(String name, Image sheet, int width, int frameHeight, JAmidar game) {
        // tileSize stays 0 until setStep, so every pixel position computes to 0 before that call.
        this.name = name;
        this.sheet = sheet;
        this.width = width;
        // mode -1 still lets Player move, since it skips only mode 0.
        this.frameHeight = frameHeight;
        this.game = game;
        this.mode = -1;
        this.reset();
    }

    /**
     * True only when this sprite is visible, the other is active, and the tile positions differ by
     * at most one on each axis, diagonals and the same tile included: (5, 5) against (6, 4) is
     * near, against (7, 5) is not.
     */
    public boolean isNear(Sprite sp) {
        return !this.visible || !sp.active || this.tileX < sp.tileX - 1 || this.tileX > sp.tileX + 1 || this.tileY < sp.tileY - 1 || this.tileY > sp.tileY + 1 ? false : true;
    }

    public int getFrameIndex() {
        return this.frameIndex;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    public Image getSheet() {
        return this.sheet;
    }

    public int getTileSize() {
        return this.tileSize;
    }

    public int getTileX() {
        return this.tileX;
    }

    public int getTileY() {
        return this.tileY;
    }

    public int getType() {
        return this.typeId;
    }

    public int getLayer() {
        return this.layer;
    }

    public int getWidth() {
        return this.width;
    }

    public int getPixelX() {
        return this.pixelX;
    }

    public int getPixelY() {
        return this.pixelY;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Overwrites pixelX with tile times tileSize, discarding any offset set through setPixelX.
     */
    public void moveX(int step) {
        this.tileX += step;
        this.pixelX = this.tileSize * this.tileX;
    }

    public void moveY(int step) {
        this.tileY += step;
        this.pixelY = this.tileSize * this.tileY;
    }

    /**
     * Draws nothing while inactive.
     */
    public void paintBuffered(Graphics graphics) {
        if (active) {
            if (buffer == null) {
                buffer = Image.createImage(width, frameHeight);
            }
            Graphics g = buffer.getGraphics();

            // On an axis at pixel 0 the hit offset is not subtracted from the copy, so the copied
            // area never starts at a negative coordinate; paint mirrors the same four cases so the
            // buffer returns to the spot it came from.
            if (pixelY == 0 && pixelX != 0) {
                g.drawRegion(game.playfield, pixelX - hitOffsetX, pixelY, width, frameHeight, 0, 0, 0, 0);
            } else if (pixelX == 0 && pixelY != 0) {
                g.drawRegion(game.playfield, pixelX, pixelY - hitOffsetY, width, frameHeight, 0, 0, 0, 0);
            } else if (pixelX == 0 && pixelY == 0) {
                g.drawRegion(game.playfield, pixelX, pixelY, width, frameHeight, 0, 0, 0, 0);
            } else {
                g.drawRegion(game.playfield, pixelX - hitOffsetX, pixelY - hitOffsetY, width, frameHeight, 0, 0, 0, 0);
            }
            // Records where this copy came from for the next paint.
            prevX = pixelX;
            prevY = pixelY;

            // flipped toggles on every call; with blink set the frame is drawn only on alternate
            // calls, while the background copy above happens each time.
            flipped = !flipped;
            if (!blink || !flipped) {
                graphics.setClip(pixelX - hitOffsetX, pixelY - hitOffsetY, width, frameHeight);
                // The clip limits drawing to the sprite's rectangle and the whole sheet is shifted
                // left so the wanted frame lands in it: width 16, frameStep 18, frame 2,
                // frameIndex 1 and offsetX 0 shift it by 52 pixels. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                graphics.drawImage(sheet, pixelX - hitOffsetX - frameIndex * width - frame * frameStep - offsetX, pixelY - hitOffsetY, 20);

            }
        }
    }

    /**
     * Restores the saved background; does nothing before the first paintBuffered, while buffer is
     * still null.
     */
    public void paint(Graphics graphics) {
        if (buffer != null && active) {
            if (prevY == 0 && prevX != 0) {
                graphics.drawImage(buffer, prevX - hitOffsetX, prevY, 20);
            } else if (prevX == 0 && prevY != 0) {
                graphics.drawImage(buffer, prevX, prevY - hitOffsetY, 20);
            } else if (prevX == 0 && prevY == 0) {
                graphics.drawImage(buffer, prevX, prevY, 20);
            } else {
                graphics.drawImage(buffer, prevX - hitOffsetX, prevY - hitOffsetY, 20);
            }
        }
    }

    /**
     * Faces frame 0 and clears any pending request; frameIndex and position are left as they are.
     */
    public void reset() {
        this.frame = 0;
        this.direction = NO_DIR;
    }

    /**
     * Same one-tile test as isNear but without requiring this sprite to be visible; the
     * non-short-circuit & evaluates every comparison.
     */
    public boolean isAdjacentTo(Sprite other) {
        return other.active & this.tileX >= other.tileX - 1 & this.tileX <= other.tileX + 1 & this.tileY >= other.tileY - 1 & this.tileY <= other.tileY + 1;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFrameStep(int frameStep) {
        this.frameStep = frameStep;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setFrameTable(int[][] frameTable) {
        this.frameTable = frameTable;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setHitOffsets(int hitOffsetX, int hitOffsetY) {
        this.hitOffsetX = hitOffsetX;
        this.hitOffsetY = hitOffsetY;
    }

    public void setTilePos(TilePos pos) {
        this.tileX = pos.x;
        this.pixelX = this.tileSize * pos.x;
        this.tileY = pos.y;
        this.pixelY = this.tileSize * pos.y;
    }

    public void setStep(int tileSize) {
        this.tileSize = tileSize;
    }

    /**
     * Also recomputes pixelY from the current tileY, which setTileY does not do for pixelX.
     */
    public void setTileX(int x) {
        this.tileX = x;
        this.pixelX = this.tileSize * x;
        this.pixelY = this.tileSize * this.tileY;
    }

    public void setTileY(int y) {
        this.tileY = y;
        this.pixelY = this.tileSize * y;
    }

    public void setTilePosXY(int x, int y) {
        this.tileX = x;
        this.pixelX = this.tileSize * x;
        this.tileY = y;
        this.pixelY = this.tileSize * y;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setType(int typeId) {
        this.typeId = typeId;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setPixelX(int pixelX) {
        this.pixelX = pixelX;
    }

    /**
     * Sets pixels only; tileX and tileY are unchanged, so the next move or tile setter overwrites
     * these values.
     */
    public void setPixelPos(int pixelX, int pixelY) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public void setPixelY(int pixelY) {
        this.pixelY = pixelY;
    }


}

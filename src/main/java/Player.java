/*
 * Drives the player sprite across the tile grid one tile per call of updateMovement, collecting
 * items on the tiles it touches. A requested direction is tried first; if its target tile is
 * blocked, the sprite keeps going the way it currently faces, which is held in frame. With corner
 * assist on, a turn into a blocked tile may first slide the sprite one tile sideways toward an
 * open diagonal. collectAt clears collectible bits in the shared game.tileGrid, redraws that cell
 * onto game.playfield and reports it through game.hitCells.
 */
import javax.microedition.lcdui.Image;

public class Player extends Sprite {
    /**
     * One row per direction index (left, right, up, down); updateMovement reads only each row's
     * length, two, so walking frames alternate 0, 1, 0.
     */
    public int[][] dirTable = new int[][]{
            {0, 1},
            {2, 3},
            {4, 5},
            {6, 7}
    };
    public boolean cornerAssist;
    /**
     * Passed to setFrameStep: each direction's frames start 18 pixels further along the sheet than
     * the previous direction's.
     */
    public int directionStep = 18;

    Player(String name, Image sheet, int width, int frameHeight, JAmidar game) {
        super(name, sheet, width, frameHeight, game);
        this.setFrameTable(this.dirTable);
        this.setFrameStep(this.directionStep);

        // Starts with a left request pending; reset in the Sprite constructor already set the
        // facing frame to 0, also left.
        this.setDirection(0);
        this.cornerAssist = game.midlet.advancedControls;
    }

    /**
     * A tile counts as passable when its grid value differs from game.SPRITE_EMPTY. xp and yp hold
     * the position the target is computed from, which corner assist may shift.
     */
    public void updateMovement() {
        int xp = this.tileX;
        int yp = this.tileY;
        int dx = 0; //delta x
        int dy = 0; //delta y

        // Does nothing while no direction is requested, while paused, or in mode 0; the current
        // tile is collected before any move.
        if (direction != NO_DIR && !paused && mode != 0) {

            collectAt();
            // Corner assist applies only to a turn, when the request differs from the facing
            // frame. Example: facing right, asking up, tile above blocked and tile up-left open:
            // tileX drops by one, that tile is collected, and the target becomes the open tile
            // above it. The left diagonal is tried before the right one.
            if (cornerAssist && direction == DIR_UP && direction != frame) {
                if (game.tileGrid[yp - 1][xp] == game.SPRITE_EMPTY) {
                    if (game.tileGrid[yp - 1][xp - 1] != game.SPRITE_EMPTY) {
                        xp = --this.tileX;
                        collectAt();
                    } else if (game.tileGrid[yp - 1][xp + 1] != game.SPRITE_EMPTY) {
                        xp = ++this.tileX;
                        collectAt();
                    }
                }
                dy = -1;
            } else if (cornerAssist && direction == DIR_DOWN && direction != frame) {
                if (game.tileGrid[yp + 1][xp] == game.SPRITE_EMPTY) {
                    if (game.tileGrid[yp + 1][xp - 1] != game.SPRITE_EMPTY) {
                        xp = --this.tileX;
                        collectAt();
                    } else if (game.tileGrid[yp + 1][xp + 1] != game.SPRITE_EMPTY) {
                        xp = ++this.tileX;
                        collectAt();
                    }
                }
                dy = 1;
            } else if (cornerAssist && direction == DIR_LEFT && direction != frame) {
                if (game.tileGrid[yp][xp - 1] == game.SPRITE_EMPTY) {
                    if (game.tileGrid[yp - 1][xp - 1] != game.SPRITE_EMPTY) {
                        yp = --this.tileY;
                        collectAt();
                    } else if (game.tileGrid[yp + 1][xp - 1] != game.SPRITE_EMPTY) {
                        yp = ++this.tileY;
                        collectAt();
                    }
                }
                dx = -1;
            } else if (cornerAssist && direction == DIR_RIGHT && direction != frame) {
                if (game.tileGrid[yp][xp + 1] == game.SPRITE_EMPTY) {
                    if (game.tileGrid[yp - 1][xp + 1] != game.SPRITE_EMPTY) {
                        yp = --this.tileY;
                        collectAt();
                    } else if (game.tileGrid[yp + 1][xp + 1] != game.SPRITE_EMPTY) {
                        yp = ++this.tileY;
                        collectAt();
                    }
                }
                dx = 1;
            } else if (direction == DIR_UP) {
                dy = -1;
            } else if (direction == DIR_DOWN) {
                dy = 1;
            } else if (direction == DIR_LEFT) {
                dx = -1;
            } else if (direction == DIR_RIGHT) {
                dx = 1;
            }

            int targetX = xp + dx;
            int targetY = yp + dy;
            if (targetY != this.tileY || targetX != this.tileX) { // need change position
                if (game.tileGrid[targetY][targetX] != game.SPRITE_EMPTY) { // can move
                    // Already facing this way: advance the walk frame, wrapping to 0 after the
                    // last entry of frameTable[frame].
                    if (frame == direction) { // continue move, need update frame animation
                        if (frameIndex < frameTable[frame].length - 1) {
                            frameIndex++;
                        } else {
                            frameIndex = 0;
                        }
                    } else { // starts move, change to appropriate animation
                        // A turn switches the facing frame and clears the request, so one turn
                        // consumes one request while straight movement keeps it.
                        frame = direction;
                        direction = NO_DIR;
                        frameIndex = 0;
                    }
                    this.moveX(dx);
                    this.moveY(dy);
                    this.moveCount++;
                } else {
                    // Target blocked: fall back to one step in the facing direction if that tile
                    // is open, still advancing the walk frame; otherwise the sprite stays put.
                    int px = this.tileX;
                    int py = this.tileY;
                    dx = 0;
                    dy = 0;
                    if (frame == DIR_UP) {
                        dy = -1;
                    } else if (frame == DIR_DOWN) {
                        dy = 1;
                    } else if (frame == DIR_LEFT) {
                        dx = -1;
                    } else if (frame == DIR_RIGHT) {
                        dx = 1;
                    }
                    px = px + dx;
                    py = py + dy;
                    if (py != this.tileY || px != this.tileX) {
                        if (game.tileGrid[py][px] != game.SPRITE_EMPTY) {
                            if (frameIndex < frameTable[frame].length - 1)
                                frameIndex++;
                            else
                                frameIndex = 0;
                            moveX(dx);
                            moveY(dy);
                            this.moveCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Bits 64 and 32 of a cell mark something to collect; either one triggers the pickup.
     */
    public void collectAt() {
        if ((game.tileGrid[this.tileY][this.tileX] & 64) == 64 ||
                (game.tileGrid[this.tileY][this.tileX] & 32) == 32) {
            // Mask 159 clears bits 32 and 64 while keeping bits 0 to 4 and 7, so a second call on
            // the same cell does nothing.
            game.tileGrid[this.tileY][this.tileX] &= 159;
            // Redraws the cell from game.tileSheet using the cleared value as the column index:
            // with cellSize 8 and value 3 the source x is 24, drawn at the cell's pixel position.
            game.playfield.getGraphics().drawRegion(
                    game.tileSheet,
                    game.tileGrid[this.tileY][this.tileX] * game.cellSize,
                    0, game.cellSize, game.cellSize, 0,
                    this.tileX * game.cellSize, this.tileY * game.cellSize, 0
            );
            // Reported only after the grid and playfield already show the cell as collected.
            game.hitCells(this.tileX, this.tileY);
        }

    }
}

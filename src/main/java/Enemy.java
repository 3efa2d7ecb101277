/*
 * Moves a maze enemy one tile per updateMove call over game.tileGrid, where a value above 0 marks
 * an open tile and 0 a wall. The frame field holds the direction (0 left, 1 right, 2 up, 3 down)
 * plus three special frames: 4 and 5 run advance and retreat, which step the sprite by -1 and then
 * +1 on both axes, and 6 plays a two-frame pause. After each step the mode picks the next
 * direction: 1 uses chooseTurn, 2 chooseDirection and 3 chooseRandomDirection, each steering
 * vertically between rows 1 and 45 through axis. enterPause, changeMode and onAnimationEnd save
 * and restore the walking direction in pending.
 */
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite {
    /**
     * Two frame indices per row, handed to setFrameTable; updateMove wraps frameIndex at the row
     * length, so a walking enemy alternates between two frames.
     */
    public int[][] routeTable;
    public int stripWidth;
    private boolean openRight;
    private boolean openLeft;
    private boolean openAbove;
    private boolean openBelow;
    /**
     * Horizontal preference for the steering methods: 0 left, 1 right, -1 when no side is chosen.
     */
    private int turnDir;
    /**
     * Vertical heading: 2 up, 3 down, and -1 while chooseDirection picks a new side on an edge
     * row.
     */
    private int axis;
    private int kindOffset;
    private int frozenOffset;
    private int preferredDir;
    public int directionStep;
    /**
     * Number of consecutive chooseDirection calls made on row 1 or row 45; any row between resets
     * it to 0.
     */
    private int turnCount;

    Enemy(String name, Image sheet, int width, int frameHeight, JAmidar game) {
        super(name, sheet, width, frameHeight, game);
        this.routeTable = new int[][]{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}};
        this.stripWidth = 126;
        this.directionStep = 18;
        this.turnCount = 0;
        this.preferredDir = 0;
        setFrameTable(this.routeTable);
        setFrameStep(this.directionStep);
        // Starts heading down (3) with no side chosen.
        this.frame = 3;
        this.axis = 3;
        this.turnDir = -1;
    }

    /**
     * Turns a blocked enemy clockwise: left becomes up, right becomes down, up becomes right, down
     * becomes left. The second check sees the result of the first, so an enemy moving left with
     * walls to the left and above ends up going right.
     */
    public void checkTurn() {
        if (this.frame == 0 && this.game.tileGrid[this.tileY][this.tileX - 1] == 0) {
            this.frame = 2;
        } else if (this.frame == 1 && this.game.tileGrid[this.tileY][this.tileX + 1] == 0) {
            this.frame = 3;
        }
        if (this.frame == 2 && this.game.tileGrid[this.tileY - 1][this.tileX] == 0) {
            this.frame = 1;
        } else if (this.frame == 3 && this.game.tileGrid[this.tileY + 1][this.tileX] == 0) {
            this.frame = 0;
        }
    }

    /**
     * Pause animation: enterPause sets frameIndex to -1, so successive calls give 0, 1, 0, 1.
     */
    public void nextFrame() {
        this.frameIndex++;
        this.frameIndex = this.frameIndex == 2 ? 0 : this.frameIndex;
    }

    /**
     * Undoes advance: from frameIndex 2, set by changeMode(5), the calls give 1, then 0 with a +1
     * step on both axes, then -1, which resets the index to 0 and restores the pending direction.
     */
    public void retreat() {
        int idx = this.frameIndex;
        if (idx >= 0) {
            this.frameIndex = idx - 1;
        }
        if (this.frameIndex == 0) {
            moveX(1);
            moveY(1);
        }
        if (this.frameIndex < 0) {
            this.frameIndex = 0;
            this.frame = this.pending;
        }
    }

    /**
     * From frameIndex -1, set by changeMode(4), the first call only raises it to 0, the second
     * steps -1 on both axes and raises it to 1, and later calls hold it at 1.
     */
    public void advance() {
        int idx = this.frameIndex;
        if (idx == 0) {
            moveX(-1);
            moveY(-1);
        }
        if (idx < 1) {
            this.frameIndex = idx + 1;
        }
    }

    public void updateMove() {
        int dy = 0;
        // Mode 0 or a pause leaves the enemy still; the special frames are handled before any tile
        // is read.
        if (this.paused || this.mode == 0) {
            return;
        }
        int dx = 0;
        if (this.frame == 4) {
            advance();
            return;
        }
        if (this.frame == 5) {
            retreat();
            return;
        }
        if (this.frame == 6) {
            nextFrame();
            return;
        }
        // Moves one tile only when the neighbour in the current direction is open; otherwise dx
        // and dy stay 0 and only the animation and the next-direction choice run.
        if (this.frame == 0 && this.game.tileGrid[this.tileY][this.tileX - 1] > 0) {
            dx = -1;
        } else if (this.frame == 1 && this.game.tileGrid[this.tileY][this.tileX + 1] > 0) {
            dx = 1;
        }
        if (this.frame == 2 && this.game.tileGrid[this.tileY - 1][this.tileX] > 0) {
            dy = -1;
        } else if (this.frame == 3 && this.game.tileGrid[this.tileY + 1][this.tileX] > 0) {
            dy = 1;
        }
        moveX(dx);
        moveY(dy);
        this.moveCount++;
        if (this.frameIndex < this.frameTable[this.frame].length - 1) {
            this.frameIndex++;
        } else {
            this.frameIndex = 0;
        }
        // The chooser runs after the move, so the direction it picks takes effect on the next
        // call.
        if (this.mode == 2) {
            chooseDirection();
        } else if (this.mode == 3) {
            chooseRandomDirection();
        } else if (this.mode == 1) {
            chooseTurn();
        }
    }

    /**
     * Zigzag steering. On the first call on an edge row with no side chosen, a side is picked
     * (preferredDir if open, else left, else right) and axis becomes down on row 1 or up on row
     * 45. Example: arriving on row 1 gives turnCount 1 and axis 3; on the next call turnCount is
     * 2, so any open tile above or below overrides the sideways move.
     */
    public void chooseDirection() {
        // row 1 is the top edge of the maze, row 46 - 1 the bottom edge
        if (this.tileY == 1 || this.tileY == 46 - 1) {
            if (this.turnCount == 0) {
                this.axis = -1;
            }
        }
        if (this.tileY > 1 && this.tileY < 46 - 1) {
            this.turnCount = 0;
        } else {
            this.turnCount++;
        }
        if (this.axis == -1 && this.turnDir == -1) {
            if (this.preferredDir == 0 && this.game.tileGrid[this.tileY][this.tileX - 1] > 0) {
                this.turnDir = 0;
            } else if (this.preferredDir == 1 && this.game.tileGrid[this.tileY][this.tileX + 1] > 0) {
                this.turnDir = 1;
            }
            if (this.turnDir == -1) {
                if (this.game.tileGrid[this.tileY][this.tileX - 1] > 0) {
                    this.turnDir = 0;
                } else if (this.game.tileGrid[this.tileY][this.tileX + 1] > 0) {
                    this.turnDir = 1;
                }
            }
            this.axis = this.tileY == 1 ? 3 : 2;
        }
        if (this.turnDir == -1) {
            if (this.game.tileGrid[this.tileY][this.tileX - 1] > 0) {
                this.turnDir = 0;
            } else if (this.game.tileGrid[this.tileY][this.tileX + 1] > 0) {
                this.turnDir = 1;
            }
        }
        // -1 marks no move chosen yet; a side move is taken only when turnDir points to an open
        // tile.
        this.frame = -1;
        if (this.turnDir == 0 && this.game.tileGrid[this.tileY][this.tileX - 1] > 0) {
            this.frame = 0;
        }
        if (this.turnDir == 1 && this.game.tileGrid[this.tileY][this.tileX + 1] > 0) {
            this.frame = 1;
        }
        if (this.turnCount > 1 && (this.game.tileGrid[this.tileY + 1][this.tileX] > 0 || this.game.tileGrid[this.tileY - 1][this.tileX] > 0)) {
            this.frame = -1;
        }
        // With no side move, turnDir is cleared so the next call picks a side again, and the enemy
        // follows axis if that tile is open; otherwise frame stays -1.
        if (this.frame == -1) {
            this.turnDir = -1;
            if (this.axis == 2 && this.game.tileGrid[this.tileY - 1][this.tileX] > 0) {
                this.frame = 2;
            }
            if (this.axis == 3 && this.game.tileGrid[this.tileY + 1][this.tileX] > 0) {
                this.frame = 3;
            }
        }
    }

    /**
     * Wall-following steering with fixed priority lists: turnDir 0 tries left first, 1 tries right
     * first. Each list skips the direction opposite to the current frame (left against right, up
     * against down), so only the final upward fallback can reverse the enemy.
     */
    public void chooseTurn() {
        this.openRight = this.game.tileGrid[this.tileY][this.tileX + 1] > 0;
        this.openLeft = this.game.tileGrid[this.tileY][this.tileX - 1] > 0;
        this.openAbove = this.game.tileGrid[this.tileY - 1][this.tileX] > 0;
        this.openBelow = this.game.tileGrid[this.tileY + 1][this.tileX] > 0;
        // Edge rows reset the sweep: row 45 heads up with turnDir equal to preferredDir, row 1
        // heads down with turnDir 0 when preferredDir is 1 and 1 otherwise.
        if (this.tileY == 46 - 1) {
            this.axis = 2;
            this.turnDir = this.preferredDir;
        } else if (this.tileY == 1) {
            this.axis = 3;
            this.turnDir = this.preferredDir == 1 ? 0 : 1;
        }
        int next = -1;
        if (this.turnDir == 0 && this.axis == 3) {
            if (this.openLeft && this.frame != 1) {
                next = 0;
            } else if (this.openBelow && this.frame != 2) {
                next = 3;
            } else if (this.openAbove && this.frame != 3) {
                next = 2;
            } else if (this.openRight && this.frame != 0) {
                next = 1;
            }
        } else if (this.turnDir == 0 && this.axis == 2) {
            if (this.openLeft && this.frame != 1) {
                next = 0;
            } else if (this.openAbove && this.frame != 3 && this.frame != 0) {
                next = 2;
            } else if (this.openRight && this.frame != 0) {
                next = 1;
            } else if (this.openBelow && this.frame != 2) {
                next = 3;
            }
        }
        if (this.turnDir == 1 && this.axis == 3) {
            if (this.openRight && this.frame != 0) {
                next = 1;
            } else if (this.openAbove && this.frame != 3 && this.frame != 0) {
                next = 2;
            } else if (this.openBelow && this.frame != 2) {
                next = 3;
            } else if (this.openLeft && this.frame != 1) {
                next = 0;
            }
        } else if (this.turnDir == 1 && this.axis == 2) {
            if (this.openRight && this.frame != 0) {
                next = 1;
            } else if (this.openAbove && this.frame != 3 && this.frame != 1) {
                next = 2;
            } else if (this.openLeft && this.frame != 1) {
                next = 0;
            } else if (this.openBelow && this.frame != 2) {
                next = 3;
            }
        }
        if (next == -1 && this.openAbove && this.axis == 2) {
            next = 2;
        }
        // next stays -1 when no list matches, for example with turnDir -1, and frame is then -1.
        this.frame = next;
    }

    /**
     * Random steering. A horizontal mover that can go along axis flips a coin between continuing
     * sideways and turning, or turns if the side ahead is blocked; a vertical mover takes an open
     * side, at random if both are open, and otherwise keeps its vertical direction.
     */
    public void chooseRandomDirection() {
        this.openRight = this.game.tileGrid[this.tileY][this.tileX + 1] > 0;
        this.openLeft = this.game.tileGrid[this.tileY][this.tileX - 1] > 0;
        this.openAbove = this.game.tileGrid[this.tileY - 1][this.tileX] > 0;
        this.openBelow = this.game.tileGrid[this.tileY + 1][this.tileX] > 0;
        int direction = -1;
        int firstChoice = 0;
        if (this.tileY == 46 - 1) {
            this.axis = 2;
        } else if (this.tileY == 1) {
            this.axis = 3;
        }
        if (this.frame == 0 && this.axis == 3 && this.openBelow) {
            // The unsigned shift drops the sign bit, so % 2 yields 0 or 1 and never -1; with the
            // side ahead blocked flip is 1, which forces the vertical turn.
            int flip = this.openLeft ? (this.game.random.nextInt() >>> 1) % 2 : 1;
            if (flip == 0) {
                firstChoice = 0;
            } else {
                firstChoice = 3;
            }
            direction = firstChoice;
        } else if (this.frame == 0 && this.axis == 2 && this.openAbove) {
            int flip = this.openLeft ? (this.game.random.nextInt() >>> 1) % 2 : 1;
            if (flip == 0) {
                firstChoice = 0;
            } else {
                firstChoice = 2;
            }
            direction = firstChoice;
        } else if (this.frame == 0 && this.openLeft) {
            direction = 0;
        } else if (this.frame == 1 && this.axis == 3 && this.openBelow) {
            int flip = this.openRight ? (this.game.random.nextInt() >>> 1) % 2 : 1;
            if (flip == 0) {
                firstChoice = 1;
            } else {
                firstChoice = 3;
            }
            direction = firstChoice;
        } else if (this.frame == 1 && this.axis == 2 && this.openAbove) {
            int flip = this.openRight ? (this.game.random.nextInt() >>> 1) % 2 : 1;
            if (flip == 0) {
                firstChoice = 1;
            } else {
                firstChoice = 2;
            }
            direction = firstChoice;
        } else if (this.frame == 0 && this.openLeft) {
            direction = 0;
        } else if (this.frame == 1 && this.openRight) {
            direction = 1;
        } else if ((this.frame == 3 || this.frame == 2) && (this.openRight || this.openLeft)) {
            if (!this.openRight || !this.openLeft) {
                // With one side open, openRight gives firstChoice 0 and direction 1 (right), and
                // openLeft gives direction 0 (left).
                firstChoice = this.openRight ? 0 : 1;
            } else {
                firstChoice = (this.game.random.nextInt() >>> 1) % 2;
            }
            direction = firstChoice == 0 ? 1 : 0;
        } else if (this.frame == 3 && this.openBelow) {
            direction = 3;
        } else if (this.frame == 2 && this.openAbove) {
            direction = 2;
        }
        // No move found: the vertical axis turns toward an open tile. The second check follows the
        // first, so with axis 2 and both above and below open the result is up again; with neither
        // open the frame is left unchanged.
        if (direction == -1) {
            if (this.axis == 2 && this.openBelow) {
                this.frame = 3;
                this.axis = 3;
            }
            if (this.axis == 3 && this.openAbove) {
                this.frame = 2;
                this.axis = 2;
                return;
            }
            return;
        }
        this.frame = direction;
    }

    /**
     * Ends the pause frame (6) by restoring the saved direction from its first frame, and brings
     * back the normal strip that freeze replaced.
     */
    public void onAnimationEnd(TilePos tilePos) {
        if (this.frame == 6) {
            this.frame = this.pending;
            this.frameIndex = 0;
        }
        unfreeze();
    }

    /**
     * -2 starts a leftward run with axis -1 and turnDir 0; any other value becomes the side
     * preference and is used at once.
     */
    public void setPreferredDir(int direction) {
        this.preferredDir = direction;
        if (direction == -2) {
            this.frame = 0;
            this.axis = -1;
            this.turnDir = 0;
            return;
        }
        this.turnDir = direction;
    }

    public void setKind(int kind) {
        // The sheet holds one 126 px strip per kind; kind 3 starts at 378.
        this.kindOffset = stripWidth * kind;
        setOffsetX(this.kindOffset);
    }

    /**
     * Offset of the frozen strip, applied by freeze and replaced by the kind strip in unfreeze.
     */
    public void setFrozenKind(int kind) {
        this.frozenOffset = stripWidth * kind;
    }

    /**
     * Overwrites the steering state in one call; frameIndex and pending are left as they are.
     */
    public void setState(int preferredDir, int frame, int axis, int turnDir, int mode) {
        this.preferredDir = preferredDir;
        this.frame = frame;
        this.axis = axis;
        this.turnDir = turnDir;
        this.mode = mode;
    }

    /**
     * Saves the direction in pending only when it is 0 to 3, so pausing during advance, retreat or
     * an earlier pause keeps the walking direction.
     */
    public void enterPause() {
        if (this.frame < 4) {
            this.pending = this.frame;
        }
        this.frame = 6;
        this.frameIndex = -1;
    }

    public void unfreeze() {
        setOffsetX(this.kindOffset);
    }

    public void freeze() {
        setOffsetX(this.frozenOffset);
    }

    /**
     * Mode 4 starts advance unless advance or the pause is already running; mode 5 starts retreat
     * only from advance, raising frameIndex so retreat counts down from it. Any other value does
     * nothing.
     */
    public void changeMode(int mode) {
        if (mode == 4 && this.frame != 4 && this.frame != 6) {
            this.pending = this.frame;
            this.frame = mode;
            this.frameIndex = -1;
        } else if (mode == 5 && this.frame == 4) {
            this.frame = mode;
            this.frameIndex++;
        }
    }
}

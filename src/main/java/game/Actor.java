/*
 * Actor is a sprite on a tile grid that walks one tile at a time, a few pixels per call, and marks
 * the tiles it holds in the level's occupancy grid (1 = taken, 0 = free). Each tick, update()
 * either carries on a step already under way or, after an idle delay, picks a new action from the
 * actor's mode: random wandering, chasing the player, or the next entry of a command script. A
 * step starts in a tryMove method, which checks and reserves the target tile. It then runs through
 * the matching step method until its pixel budget is spent, and only then do col and row change.
 * moveBy, flash and decodeGrayImage are separate effects: a blocking hop animation, a blink, and a
 * rewrite of colour entries in raw image bytes.
 */
package game;

import current.RPGMIDlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor extends Sprite {
    /**
     * Seeded from the clock and shared by every actor, so all random wandering draws from one
     * sequence.
     */
    static Random random = new Random(System.currentTimeMillis());
    int layer = 2;
    /**
     * Hop progress for moveBy, counted from 0 to 10 and divided by 10 to get the curve parameter;
     * it is reset to 0 after each hop.
     */
    double arcStep = 0.0;
    /**
     * Pixel position produced by computeArc and applied to the sprite on each hop frame.
     */
    int arcX;
    int arcY;
    /**
     * Tile coordinates. They change only when a step finishes, so during a walk they still name
     * the tile being left.
     */
    byte col;
    byte row;
    static final int FRAME_COLS = 3;
    static final int FRAME_ROWS = 4;

    Level level;

    /**
     * Each facing value is the index of the first frame in that direction's sheet row (row times 3
     * columns), so it can be passed straight to setFrame.
     */
    static final byte FACING_UP = 3;
    static final byte FACING_DOWN = 0;
    static final byte FACING_LEFT = 6;
    static final byte FACING_RIGHT = 9;

    /**
     * Each table lists one sheet row with its middle frame repeated, giving a four-entry
     * back-and-forth cycle such as 3, 4, 5, 4.
     */
    static final byte[] WALK_UP = {3, 4, 5, 4};
    static final byte[] WALK_DOWN = {0, 1, 2, 1};
    static final byte[] WALK_LEFT = {6, 7, 8, 7};
    static final byte[] WALK_RIGHT = {9, 10, 11, 10};

    /**
     * Index 0 to 3 into whichever walk table matches the current facing. It is shared by all four
     * tables, which all have length 4.
     */
    byte walkStep;

    static final int ARC_STEPS = 10;

    public static final byte MODE_NONE = 0;
    public static final byte MODE_RANDOM = 1;
    public static final byte MODE_CHASE = 2;
    public static final byte MODE_SCRIPT = 3;

    byte mode;
    byte facing = FACING_DOWN;
    /**
     * Pixels moved per call during a step. It is copied from speed only when a step starts, so a
     * speed change mid-step applies from the next tile.
     */
    byte step = 1;
    byte speed = 1;
    /**
     * Counts update calls made while standing still; a new action is taken only once it exceeds
     * idleLimit.
     */
    byte idleCounter;
    byte idleLimit = 4;
    /**
     * Target tile chosen by the tryMove methods and copied into col or row when the step
     * completes.
     */
    byte nextCol;
    byte nextRow;
    boolean movingUp;
    boolean movingDown;
    boolean movingLeft;
    boolean movingRight;
    /**
     * Pixels left in the current step. It starts at Level.TILE and falls by step on each call.
     */
    int stepsLeft;

    Image image;
    String imagePath;
    /**
     * Number of frame columns and rows in the sheet; loadImage divides the image size by these to
     * get one frame's size.
     */
    int frameCols;
    int frameRows;
    boolean animate = true;
    boolean animateOnUpdate;
    boolean blank;
    /**
     * While true, the face methods do nothing, so the actor can move without turning.
     */
    boolean facingLocked;
    byte levelId;
    /**
     * Script command codes, compared with the type of each header in runCommand. CMD_COUNT is one
     * past the last code, 16.
     */
    static final byte CMD_UP = 0;
    static final byte CMD_DOWN = 1;
    static final byte CMD_LEFT = 2;
    static final byte CMD_RIGHT = 3;
    static final byte CMD_RANDOM = 4;
    static final byte CMD_CHASE = 5;
    static final byte CMD_FLEE = 6;
    static final byte CMD_FORWARD = 7;
    static final byte CMD_STEP_BACKWARD = 8;
    static final byte CMD_MOVE_BY = 9;
    static final byte CMD_STALL = 10;
    static final byte CMD_FACE_UP = 11;
    static final byte CMD_FACE_DOWN = 12;
    static final byte CMD_FACE_LEFT = 13;
    static final byte CMD_FACE_RIGHT = 14;
    static final byte CMD_SPEED = 15;
    static final byte CMD_IDLE_LIMIT = 16;
    static final byte CMD_COUNT = 17;

    /**
     * Number of idle turns a script waits before running its next command; set by CMD_STALL.
     */
    int stallCount = 0;
    /**
     * Position of the next script command in commands.
     */
    int commandIndex = 0;
    Vector commands;

    boolean loop;

    /**
     * When true, tryMove skips the free-tile check and reserves no target tile.
     */
    boolean passThrough;
    /**
     * Set by stepBackward so that the locked facing is released when that backward step reaches
     * its tile.
     */
    boolean forced = false;

    /**
     * Must be assigned before any Actor is built, because both constructors hand it to the Sprite
     * constructor.
     */
    static Image blankImage;

    boolean pushable;

    /**
     * Builds an actor with no picture: the empty name makes loadImage mark it blank. col and row
     * are still 0 here, so the sprite starts over the top-left tile until it is placed. The
     * level's id is copied and the actor is registered with the level.
     */
    Actor(Trigger trigger, Level level) {
        super(Actor.blankImage, FRAME_COLS, FRAME_ROWS);
        this.frameCols = FRAME_COLS;
        this.frameRows = FRAME_ROWS;
        this.level = level;
        loadImage("", this.frameCols, this.frameRows);
        levelId = this.level.id;
        this.level.addActor(this);
    }

    /**
     * Builds an actor whose sprite sheet is loaded from /images/ under the given name, then
     * registers it with the level.
     */
    Actor(Level level, String str) {
        super(blankImage, FRAME_COLS, FRAME_ROWS);
        this.frameCols = FRAME_COLS;
        this.frameRows = FRAME_ROWS;
        this.level = level;
        loadImage(str, this.frameCols, this.frameRows);
        levelId = this.level.id;
        this.level.addActor(this);
    }

    /**
     * Swaps the sprite sheet and re-slices it into frames. An empty name gives the shared blank
     * image and frees the actor's tile in the engine's current level. Any other name loads the
     * file and reserves the tile, unless no level is active yet.
     */
    public void loadImage(String name, int frameW, int frameH) {
        if (name.equals("")) {
            this.image = blankImage;
            this.blank = true;
            if (GameEngine.instance.level != null) {
                GameEngine.instance.level.occupancy[this.row][this.col] = 0;
            }
        } else {
            this.image = GameEngine.instance.loadImage(new StringBuffer().append("/images/").append(name).toString());
            this.blank = false;
            if (GameEngine.instance.level != null) {
                occupyTile(this.col, this.row);
            }
        }
        this.imagePath = name;
        // With 3 columns and 4 rows, a 48 by 64 image yields 16 by 16 frames.
        setImage(this.image, this.image.getWidth() / frameW, this.image.getHeight() / frameH);
        placeAt(this.col, this.row);
        // The reference pixel is the frame centre, which syncTileFromPixel later uses to work out
        // the tile.
        defineReferencePixel(super.getWidth() / 2, super.getHeight() / 2);
    }

    /**
     * Snaps the actor onto a tile and cancels any step in progress. The sprite is centred across
     * the tile and its bottom edge is aligned with the tile's bottom edge. For example, a sprite 4
     * pixels wider than a tile starts 2 pixels left of the tile.
     */
    public void placeAt(byte c, byte r) {
        this.col = c;
        this.row = r;
        movingUp = false;
        movingDown = false;
        movingLeft = false;
        movingRight = false;
        stepsLeft = 0;
        super.setPosition((c * Level.TILE) - ((super.getWidth() - Level.TILE) / 2), (r * Level.TILE) - (super.getHeight() - Level.TILE));
    }

    /**
     * Maps a frame index to the facing of its sheet row: 9 and above is right, 6 to 8 left, 3 to 5
     * up, 0 to 2 down. A negative index leaves the facing unchanged. Frame 7, for example, gives
     * FACING_LEFT.
     */
    public void chooseFacing(int byFrame) {
        if (byFrame >= 9) {
            this.facing = FACING_RIGHT;
        } else if (byFrame >= 6) {
            this.facing = FACING_LEFT;
        } else if (byFrame >= 3) {
            this.facing = FACING_UP;
        } else if (byFrame >= FACING_DOWN) {
            this.facing = FACING_DOWN;
        }
    }

    /**
     * Starts a one-tile step upward if the row above is inside the map and, unless passThrough is
     * set, free. The target is reserved at once so no other actor can claim it mid-step. An actor
     * with no image path never moves. The other three tryMove methods work the same way on their
     * own axis and edge.
     */
    public boolean tryMoveUp(boolean passThrough) {
        if (this.imagePath != null) {
            this.nextRow = (byte) (this.row - 1);
            if (this.nextRow >= 0 && (passThrough || isFree(this.col, this.nextRow))) {
                if (!passThrough) {
                    occupyTile(this.col, this.nextRow);
                }
                this.step = this.speed;
                this.movingUp = true;
                this.stepsLeft = Level.TILE;
                return true;
            }
        }
        return false;
    }

    public boolean tryMoveDown(boolean passThrough) {
        if (this.imagePath != null) {
            this.nextRow = (byte) (this.row + 1);
            // The lower edge of the map is level.rows; the left and upper edges are 0.
            if (this.nextRow < this.level.rows && (passThrough || isFree(this.col, this.nextRow))) {
                if (!passThrough) {
                    occupyTile(this.col, this.nextRow);
                }
                this.step = this.speed;
                this.movingDown = true;
                this.stepsLeft = Level.TILE;
                return true;
            }
        }
        return false;
    }

    public boolean tryMoveLeft(boolean passThrough) {
        if (this.imagePath != null) {
            this.nextCol = (byte) (this.col - 1);
            if (this.nextCol >= 0 && (passThrough || isFree(this.nextCol, this.row))) {
                if (!passThrough) {
                    occupyTile(this.nextCol, this.row);
                }
                this.step = this.speed;
                this.movingLeft = true;
                this.stepsLeft = Level.TILE;
                return true;
            }
        }
        return false;
    }

    public boolean tryMoveRight(boolean passThrough) {
        if (this.imagePath != null) {
            this.nextCol = (byte) (this.col + 1);
            if (this.nextCol < this.level.cols && (passThrough || isFree(this.nextCol, this.row))) {
                if (!passThrough) {
                    occupyTile(this.nextCol, this.row);
                }
                this.step = this.speed;
                this.movingRight = true;
                this.stepsLeft = Level.TILE;
                return true;
            }
        }
        return false;
    }

    /**
     * Blank actors never mark a tile as taken.
     */
    public void occupyTile(int col, int row) {
        if (!this.blank) {
            this.level.occupancy[row][col] = 1;
        }
    }

    /**
     * Changes the shown frame only when the facing actually changes, so repeated calls don't reset
     * the walk animation.
     */
    public void faceUp() {
        if (!this.facingLocked && this.facing != FACING_UP) {
            this.facing = FACING_UP;
            super.setFrame(this.facing);
        }
    }

    public void faceDown() {
        if (!this.facingLocked && this.facing != FACING_DOWN) {
            this.facing = FACING_DOWN;
            super.setFrame(this.facing);
        }
    }

    public void faceLeft() {
        if (!this.facingLocked && this.facing != FACING_LEFT) {
            this.facing = FACING_LEFT;
            super.setFrame(this.facing);
        }
    }

    public void faceRight() {
        if (!this.facingLocked && this.facing != FACING_RIGHT) {
            this.facing = FACING_RIGHT;
            super.setFrame(this.facing);
        }
    }

    /**
     * Only when facing matches the given direction, the frame is reduced to its column within the
     * first sheet row; frame 7 becomes 1.
     */
    public void refreshFrame(int direction) {
        if (this.facing == direction) {
            super.setFrame(super.getFrame() % FRAME_COLS);
        }
    }

    /**
     * Recomputes the tile from the frame-centre reference pixel by whole-tile division.
     */
    public void syncTileFromPixel() {
        this.col = (byte) (super.getRefPixelX() / Level.TILE);
        this.row = (byte) (super.getRefPixelY() / Level.TILE);
    }

    /**
     * Called once per tick. A step in progress always continues, checked in the order up, down,
     * left, right, before any new decision is made.
     */
    public void update() {
        if (this.movingUp) {
            stepUp();
        } else if (movingDown) {
            stepDown();
        } else if (movingLeft) {
            stepLeft();
        } else if (movingRight) {
            stepRight();
        } else if (this.idleCounter > this.idleLimit) {
            switch (this.mode) {
                case MODE_RANDOM:
                    randomAction();
                    break;
                case MODE_CHASE:
                    chasePlayer();
                    break;
                case MODE_SCRIPT:
                    // A stalled script uses up one action turn per count without running a
                    // command.
                    if (this.stallCount > 0) {
                        this.stallCount--;
                        break;
                    } else {
                        runCommand(this.commands);
                        break;
                    }
            }
            // The counter is reset after an action turn even in MODE_NONE, where nothing else
            // happens.
            this.idleCounter = (byte) 0;
            if (this.animateOnUpdate) {
                nextFrame();
            }
        } else {
            this.idleCounter = (byte) (this.idleCounter + 1);
        }
    }

    /**
     * Math.abs of the remainder gives 0 to 9. Only 0 to 3 start a move, so the actor tries to walk
     * on 4 of 10 turns and stands still on the rest.
     */
    public void randomAction() {
        switch (Math.abs(random.nextInt() % 10)) {
            case 0:
                stepUp();
                return;
            case 1:
                stepDown();
                return;
            case 2:
                stepLeft();
                return;
            case 3:
                stepRight();
                return;
        }
    }

    /**
     * Closes the row gap before the column gap. If the preferred direction is blocked, the next
     * test is tried. tryMove in the condition sets the moving flag, so the step call that follows
     * moves the first pixels at once.
     */
    public void chasePlayer() {
        if (GameEngine.instance.player.row < this.row && tryMoveUp(this.passThrough)) {
            stepUp();
        } else if (GameEngine.instance.player.row > this.row && tryMoveDown(this.passThrough)) {
            stepDown();
        } else if (GameEngine.instance.player.col < this.col && tryMoveLeft(this.passThrough)) {
            stepLeft();
        } else if (GameEngine.instance.player.col > this.col && tryMoveRight(this.passThrough)) {
            stepRight();
        }
    }

    /**
     * Moves away from the player, going up when both share a row and left when both share a
     * column. Columns are tried only if neither vertical move can start.
     */
    public void fleePlayer() {
        if (GameEngine.instance.player.row < this.row && tryMoveDown(this.passThrough)) {
            stepDown();
        } else if (GameEngine.instance.player.row >= this.row && tryMoveUp(this.passThrough)) {
            stepUp();
        } else if (GameEngine.instance.player.col < this.col && tryMoveRight(this.passThrough)) {
            stepRight();
        } else if (GameEngine.instance.player.col >= this.col && tryMoveLeft(this.passThrough)) {
            stepLeft();
        }
    }

    /**
     * Runs one command per call and then advances the index, even if the command could not move. A
     * move command only starts a step; later update calls finish it. Once the list is used up, a
     * looping script resets to the start on that call without running anything; otherwise it stays
     * idle.
     */
    public void runCommand(Vector scriptCommands) {
        if (this.commandIndex < scriptCommands.size()) {
            PacketHeader header = (PacketHeader) scriptCommands.elementAt(this.commandIndex);
            switch (header.type) {
                case CMD_UP:
                    // With passThrough, the step is started with the occupancy check skipped; the
                    // step call then sees the moving flag and goes on.
                    if (this.passThrough) {
                        tryMoveUp(true);
                        stepUp();
                        break;
                    } else {
                        stepUp();
                        break;
                    }
                case CMD_DOWN:
                    if (this.passThrough) {
                        tryMoveDown(true);
                        stepDown();
                        break;
                    } else {
                        stepDown();
                        break;
                    }
                case CMD_LEFT:
                    if (this.passThrough) {
                        tryMoveLeft(true);
                        stepLeft();
                        break;
                    } else {
                        stepLeft();
                        break;
                    }
                case CMD_RIGHT:
                    if (this.passThrough) {
                        tryMoveRight(true);
                        stepRight();
                        break;
                    } else {
                        stepRight();
                        break;
                    }
                case CMD_RANDOM:
                    randomAction();
                    break;
                case CMD_CHASE:
                    chasePlayer();
                    break;
                case CMD_FLEE:
                    fleePlayer();
                    break;
                case CMD_FORWARD:
                    moveForward();
                    break;
                case CMD_STEP_BACKWARD:
                    stepBackward();
                    break;
                case CMD_MOVE_BY:
                    moveBy(header.sizeA, header.sizeB, false);
                    break;
                case CMD_STALL:
                    setStallCount(header.sizeA);
                    break;
                case CMD_FACE_UP:
                    faceUp();
                    break;
                case CMD_FACE_DOWN:
                    faceDown();
                    break;
                case CMD_FACE_LEFT:
                    faceLeft();
                    break;
                case CMD_FACE_RIGHT:
                    faceRight();
                    break;
                case CMD_SPEED:
                    setSpeed(header.sizeA);
                    break;
                case CMD_IDLE_LIMIT:
                    setIdleLimit((byte) header.sizeA);
                    break;
            }
            this.commandIndex++;
        } else if (this.loop) {
            this.commandIndex = 0;
        }
    }

    /**
     * Shows the current walk frame for the facing, then moves walkStep on, wrapping from 3 back to
     * 0.
     */
    public void nextFrame() {
        switch (this.facing) {
            case FACING_DOWN:
                super.setFrame(WALK_DOWN[this.walkStep]);
                if (this.walkStep < WALK_DOWN.length - 1) {
                    this.walkStep++;
                    return;
                } else {
                    this.walkStep = 0;
                    return;
                }
            case FACING_UP:
                super.setFrame(WALK_UP[this.walkStep]);
                if (this.walkStep < WALK_UP.length - 1) {
                    this.walkStep++;
                    return;
                } else {
                    this.walkStep = 0;
                    return;
                }
            case FACING_LEFT:
                super.setFrame(WALK_LEFT[this.walkStep]);
                if (this.walkStep < WALK_LEFT.length - 1) {
                    this.walkStep++;
                    return;
                } else {
                    this.walkStep = 0;
                    return;
                }
            case FACING_RIGHT:
                super.setFrame(WALK_RIGHT[this.walkStep]);
                if (this.walkStep < WALK_RIGHT.length - 1) {
                    this.walkStep++;
                    return;
                } else {
                    this.walkStep = 0;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Turns up and, if no upward step is running, tries to start one. It then moves step pixels.
     * stepDown, stepLeft and stepRight follow the same pattern on their own axis.
     */
    public boolean stepUp() {
        faceUp();
        if (this.movingUp || tryMoveUp(this.passThrough)) {
            super.move(0, -this.step);
            // The frame changes whenever the remaining count is a multiple of 8 before
            // subtracting. At speed 1 over a 16-pixel tile, that happens at 16 and 8.
            if (this.stepsLeft % 8 == 0 && this.animate) {
                nextFrame();
            }
            this.stepsLeft -= this.step;
            // The sprite lands exactly on the tile only when speed divides the tile size, because
            // it always moves whole steps.
            if (this.stepsLeft <= 0) {
                // Frees the tile being left; the target tile stays marked from when the step
                // began.
                this.level.occupancy[this.row][this.col] = 0;
                this.row = this.nextRow;
                // Ends a stepBackward: facing is unlocked once the tile is reached.
                if (this.forced) {
                    this.forced = false;
                    this.facingLocked = false;
                }
                this.movingUp = false;
            }
            return true;
        }
        return false;
    }

    public boolean stepDown() {
        faceDown();
        if (this.movingDown || tryMoveDown(this.passThrough)) {
            super.move(0, this.step);
            if (this.stepsLeft % 8 == 0 && this.animate) {
                nextFrame();
            }
            this.stepsLeft -= this.step;
            if (this.stepsLeft <= 0) {
                this.level.occupancy[this.row][this.col] = 0;
                this.row = this.nextRow;
                if (this.forced) {
                    this.forced = false;
                    this.facingLocked = false;
                }
                this.movingDown = false;
            }
            return true;
        }
        return false;
    }

    public boolean stepLeft() {
        faceLeft();
        if (this.movingLeft || tryMoveLeft(this.passThrough)) {
            super.move(-this.step, 0);
            if (this.stepsLeft % 8 == 0 && this.animate) {
                nextFrame();
            }
            this.stepsLeft -= this.step;
            if (this.stepsLeft <= 0) {
                this.level.occupancy[this.row][this.col] = 0;
                this.col = this.nextCol;
                if (this.forced) {
                    this.forced = false;
                    this.facingLocked = false;
                }
                this.movingLeft = false;
            }
            return true;
        }
        return false;
    }

    public boolean stepRight() {
        faceRight();
        if (this.movingRight || tryMoveRight(this.passThrough)) {
            super.move(this.step, 0);
            if (this.stepsLeft % 8 == 0 && this.animate) {
                nextFrame();
            }
            this.stepsLeft -= this.step;
            if (this.stepsLeft <= 0) {
                this.level.occupancy[this.row][this.col] = 0;
                this.col = this.nextCol;
                if (this.forced) {
                    this.forced = false;
                    this.facingLocked = false;
                }
                this.movingRight = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps in the direction already faced. The lock stops the step call from turning the actor,
     * and it is released straight after the first call.
     */
    public void moveForward() {
        this.facingLocked = true;
        switch (this.facing) {
            case FACING_UP:
                stepUp();
                break;
            case FACING_DOWN:
                stepDown();
                break;
            case FACING_LEFT:
                stepLeft();
                break;
            case FACING_RIGHT:
                stepRight();
                break;
        }
        this.facingLocked = false;
    }

    /**
     * Steps the opposite way to the facing while keeping the facing. The lock stays on through
     * later update calls until the step completes and forced releases it.
     */
    public void stepBackward() {
        this.forced = true;
        this.facingLocked = true;
        switch (this.facing) {
            case FACING_DOWN:
                stepUp();
                return;
            case FACING_UP:
                stepDown();
                return;
            case FACING_LEFT:
                stepRight();
                return;
            case FACING_RIGHT:
                stepLeft();
                return;
            default:
                return;
        }
    }

    /**
     * Hops to the tile offset by byX and byY along a curve, blocking for 10 frames of 50 ms each
     * while redrawing the screen. Only the occupancy grid is checked for the target, not the
     * blocked grid. With finalFrame set, the camera follows the hop.
     */
    public void moveBy(int byX, int byY, boolean finalFrame) {
        byte newCol = (byte) (this.col + byX);
        byte newRow = (byte) (this.row + byY);
        if (newCol >= 0 && newCol < this.level.cols && newRow >= 0 && newRow < this.level.rows && this.level.occupancy[newRow][newCol] == 0) {
            int startX = super.getX();
            int startY = super.getY();
            int endX = newCol * Level.TILE;
            // The end point puts the sprite's top-left at the tile's left edge, raised by half the
            // sprite height.
            int endY = (newRow * Level.TILE) - (super.getHeight() / 2);
            int controlX = startX + endX;
            // On the curve in computeArc, these give a midpoint x halfway between start and end.
            // The midpoint y is the halfway value minus endY/16, so the hop rises above a straight
            // line. With both y values at 160, the midpoint y is 150.
            int controlY = (startY + endY) - (endY / 4);
            // animate a hop along a curve in ten steps
            while (this.arcStep < 10.0d) {
                // While a key is awaited, the press-key screen is shown and the hop does not
                // advance until the flag clears.
                if (RPGMIDlet.waitingForKey) {
                    RPGMIDlet.showPressKeyScreen(2);
                } else {
                    this.arcStep += 1.0d;
                    computeArc(this.arcStep / 10.0d, endX, endY, startX, startY, controlX, controlY);
                    super.setPosition(this.arcX, this.arcY);
                    if (finalFrame) {
                        GameEngine.instance.centerCamera();
                    }
                    GameEngine.instance.renderFrame();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                }
            }
            // A zero offset leaves the occupancy grid and tile unchanged.
            if (byY != 0 || byX != 0) {
                occupyTile(newCol, newRow);
                this.level.occupancy[this.row][this.col] = 0;
                this.col = newCol;
                this.row = newRow;
            }
            // Resetting progress lets the next moveBy animate again from the start.
            this.arcStep = 0.0d;
        }
    }

    /**
     * Curve point for t from 0 to 1: start weighted by (1-t)², end by t², and the control point by
     * t(1-t). At t = 1 the result is exactly the end point, so a hop finishes where it was aimed.
     */
    public void computeArc(double t, int endX, int endY, int startX, int startY, int controlX, int controlY) {
        this.arcX = (int) ((((1.0d - t) * (1.0d - t)) * startX) + (t * t * endX) + (t * (1.0d - t) * controlX));
        this.arcY = (int) ((((1.0d - t) * (1.0d - t)) * startY) + (t * t * endY) + (t * (1.0d - t) * controlY));
    }

    public void setStallCount(int count) {
        this.stallCount = count;
    }

    public void setSpeed(byte speed) {
        this.speed = speed;
    }

    public void setIdleLimit(byte limit) {
        this.idleLimit = limit;
    }

    /**
     * A tile is free only if no actor holds it and the map does not block it.
     */
    public boolean isFree(int col, int row) {
        return this.level.occupancy[row][col] == 0 && this.level.blocked[row][col] == 0;
    }

    /**
     * Blinks the actor times times by swapping in a same-size image made of zero ARGB pixels,
     * which are fully transparent. The screen is redrawn every 20 ms.
     */
    public void flash(int times) {
        Image clearImage = Image.createRGBImage(new int[image.getWidth() * image.getHeight()], image.getWidth(), image.getHeight(), true);
        boolean invisible = true;
        // The loop runs an even number of times and the last pass shows the real image, so the
        // actor ends visible; a count of 0 does nothing.
        for (int i2 = 0; i2 < times * 2; i2++) {
            if (invisible) {
                super.setImage(clearImage, super.getWidth(), super.getHeight());
            } else {
                super.setImage(image, super.getWidth(), super.getHeight());
            }
            invisible = !invisible;
            GameEngine.instance.renderWorld();
            GameEngine.instance.flushScreen();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Finds the chunk whose four type bytes match the search values, turns every entry after the
     * first into grey, and rebuilds the image from the same array. The input bytes are overwritten
     * in place. It returns null when the data is too short or no match lies at offset 4 or later.
     */
    public Image decodeGrayImage(byte[] data) {
        if (data != null && data.length > 1) {
            String[] search = {"50", "4c", "54", "45"};
            int pos = 0;
            // find the chunk whose type bytes match the search values
            for (int i = 0; i < data.length - 3; i++) {
                if (Integer.toHexString(data[i]).equals(search[0]) && Integer.toHexString(data[i + 1]).equals(search[1])
                        && Integer.toHexString(data[i + 2]).equals(search[2])
                        && Integer.toHexString(data[i + 3]).equals(search[3])) {
                    pos = i;
                    break;
                }
            }
            // pos stays 0 when nothing matches, so this test also covers the not-found case.
            if (pos < 4) {
                return null;
            }
            // step back to the chunk's length field
            pos -= 4;
            int chunkStart = pos;
            // The four bytes before the type form a big-endian length. Dividing by 3 gives the
            // number of 3-byte colour entries; for example, a length of 48 gives 16 entries.
            int count = ((data[pos] << 24) & ~0xffffff | (data[pos + 1] << 16) & 0xff0000 | (data[pos + 2] << 8) & 0xff00
                    | data[pos + 3] & 0xff) / 3;
            int[] pixels = new int[count];
            // Skips the 4-byte length and 4-byte type to reach the first entry.
            pos += 8;
            if (pixels == null) {
                return null;
            }
            for (int i = 0; i < count; i++) {
                pixels[i] = ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
                pos += 3;
            }
            // turn every entry after the first into gray
            for (int i = 1; i < count; i++) {
                int color = pixels[i];
                int gray = ((color & 0xff) + ((color & 0xff00) >> 8) * 6 + ((color & 0xff0000) >> 16) * 3) / 16;
                pixels[i] = (gray << 16) | (gray << 8) | gray;
            }
            // Writes the grey entries back over the original colour bytes, in the same order.
            int out = chunkStart + 8;
            for (int i = 0; i < count; i++) {
                data[out] = (byte) (pixels[i] >> 16);
                data[out + 1] = (byte) (pixels[i] >> 8);
                data[out + 2] = (byte) pixels[i];
                out += 3;
            }
            return Image.createImage(data, 0, data.length);
        }
        return null;
    }

    /**
     * Shows the middle frame of the walk cycle for the current facing; any other facing leaves the
     * frame as it is.
     */
    public void setIdleFrame() {
        switch (this.facing) {
            case FACING_DOWN:
                super.setFrame(1);
                return;
            case FACING_UP:
                super.setFrame(4);
                return;
            case FACING_LEFT:
                super.setFrame(7);
                return;
            case FACING_RIGHT:
                super.setFrame(10);
                return;
            default:
                return;
        }
    }
}

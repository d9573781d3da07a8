/*
 * Drives the player across the level grid one tile at a time, optionally dragging or pushing an
 * adjacent pushable trigger actor (the box) with it. Each per-frame stepX call starts a tile move
 * through tryMoveX, which checks and reserves target cells in level.occupancy. stepX then slides
 * the sprite and the box by step pixels until stepsLeft runs out and the grid position is
 * committed. updateLoop grabs or releases the box through findBox, whose goingX flags record which
 * side of the player the box is on. moveCount counts finished tiles, and checkEncounter compares
 * it with encounterSteps to launch a random battle.
 */
package game;

import battle.BattleScreen;
import current.RPGMIDlet;

public class Player2 extends Actor {
    /**
     * Set to true whenever updateLoop releases a box or finds none to grab; nothing here sets it
     * back.
     */
    boolean done = false;
    /**
     * Trigger whose actor moves along with the player; null while nothing is held.
     */
    Trigger box;
    /**
     * Which side of the player the held box is on; findBox sets them and the release branch of
     * updateLoop clears them all together.
     */
    public boolean goingUp, goingDown, goingLeft, goingRight;
    int encounterSteps; //steps to take before a random battle can start
    /**
     * Tiles completed since the last reset; checkEncounter compares it against encounterSteps.
     */
    int moveCount;

    public Player2(Level lev, String spriteFile) {
        super(lev, spriteFile);
        reset();
    }

    /**
     * Zeroes the tile count and re-rolls the encounter threshold. Java's % keeps the sign of
     * nextInt, so the offset lies strictly between -jitter and +jitter: base 20 with jitter 5
     * gives 16 to 24.
     */
    void reset() {
        moveCount = 0;
        if (super.level.encounterStepJitter != 0) {
            encounterSteps = super.level.baseEncounterSteps + Actor.random.nextInt() % super.level.encounterStepJitter;
        } else
            encounterSteps = super.level.baseEncounterSteps;
    }

    /**
     * Starts a one-tile move up and returns false, without setting movingUp, when the move is
     * blocked. level.occupancy is indexed [row][col], while isFree and occupyTile take the column
     * first. passThrough is the player's flag and box.actor.passThrough is the box's; either lets
     * its owner skip a free check.
     */
    public boolean tryMoveUp(boolean passThrough) {
        super.step = super.speed;
        super.nextRow = (byte) (super.row - 1);
        int nx;
        // Box above is pushed: the player walks into the box's cell, so only the cell two rows up
        // is checked for the box. From row 5 the box goes from 4 to 3.
        if (goingUp) {
            nx = super.nextRow - 1;
            if (nx < 0 || !(box.actor.passThrough || isFree(super.col, nx)))
                return false;
            occupyTile(super.col, nx);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
        } else if (goingDown) {
            nx = super.row + 1;
            if (super.nextRow < 0 || !(passThrough || isFree(super.col, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            if (!box.actor.passThrough)
                super.level.occupancy[nx][super.col] = 0;
        } else if (goingLeft) {
            nx = super.col - 1;
            if (!(passThrough || isFree(super.col, super.nextRow)) ||
                    !(box.actor.passThrough || isFree(nx, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            occupyTile(nx, super.nextRow);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][nx] = 0;
        } else if (goingRight) {
            nx = super.col + 1;
            if (!(passThrough || isFree(super.col, super.nextRow)) ||
                    !(box.actor.passThrough || isFree(nx, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            occupyTile(nx, super.nextRow);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][nx] = 0;
        } else {
            // No box: the target cell is reserved only for a solid player, and the old cell is
            // cleared by stepUp when the tile finishes.
            if (super.nextRow < 0 || !(passThrough || isFree(super.col, super.nextRow)))
                return false;
            if (!passThrough)
                occupyTile(super.col, super.nextRow);
        }
        super.movingUp = true;
        // stepsLeft counts the pixels still to travel in this tile; stepUp uses it up.
        super.stepsLeft = Level.TILE;
        return true;
    }

    /**
     * Mirror of tryMoveUp for a move down. goingDown pushes the box to row+2, goingUp pulls it
     * into the player's old cell, and the sideways branches move both one row down.
     */
    public boolean tryMoveDown(boolean passThrough) {
        super.step = super.speed;
        super.nextRow = (byte) (super.row + 1);
        int nx;
        if (goingUp) {
            nx = super.row - 1;
            if (super.nextRow >= super.level.rows || !(passThrough || isFree(super.col, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            if (!box.actor.passThrough)
                super.level.occupancy[nx][super.col] = 0;
        } else if (goingDown) {
            nx = super.nextRow + 1;
            if (nx >= super.level.rows || !(box.actor.passThrough || isFree(super.col, nx)))
                return false;
            occupyTile(super.col, nx);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
        } else if (goingLeft) {
            if (super.nextRow >= super.level.rows)
                return false;
            nx = super.col - 1;
            if (!(passThrough || isFree(super.col, super.nextRow)) ||
                    !(box.actor.passThrough || isFree(nx, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            occupyTile(nx, super.nextRow);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][nx] = 0;
        } else if (goingRight) {
            if (super.nextRow >= super.level.rows)
                return false;
            nx = super.col + 1;
            if (!(passThrough || isFree(super.col, super.nextRow)) ||
                    !(box.actor.passThrough || isFree(nx, super.nextRow)))
                return false;
            occupyTile(super.col, super.nextRow);
            occupyTile(nx, super.nextRow);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][nx] = 0;
        } else {
            if (super.nextRow >= super.level.rows ||
                    !(passThrough || isFree(super.col, super.nextRow)))
                return false;
            if (!passThrough)
                occupyTile(super.col, super.nextRow);
        }
        super.movingDown = true;
        super.stepsLeft = Level.TILE;
        return true;
    }

    /**
     * Horizontal counterpart of tryMoveUp. ny holds a row in the goingUp and goingDown branches
     * but a column in goingLeft and goingRight. Pushing left from column 6 sends the box from 5 to
     * 4; a box on the right is pulled into column 6.
     */
    public boolean tryMoveLeft(boolean passThrough) {
        super.step = super.speed;
        super.nextCol = (byte) (super.col - 1);
        int ny;
        if (goingUp) {
            if (super.nextCol < 0)
                return false;
            ny = super.row - 1;
            if (!(passThrough || isFree(super.nextCol, super.row)) ||
                    !(box.actor.passThrough || isFree(super.nextCol, ny)))
                return false;
            occupyTile(super.nextCol, super.row);
            occupyTile(super.nextCol, ny);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[ny][super.col] = 0;
        } else if (goingDown) {
            ny = super.row + 1;
            if (super.nextCol < 0 || !(passThrough || isFree(super.nextCol, super.row)) ||
                    !(box.actor.passThrough || isFree(super.nextCol, ny)))
                return false;
            occupyTile(super.nextCol, super.row);
            occupyTile(super.nextCol, ny);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[ny][super.col] = 0;
        } else if (goingLeft) {
            ny = super.nextCol - 1;
            if (ny < 0 || !(box.actor.passThrough || isFree(ny, super.row)))
                return false;
            occupyTile(ny, super.row);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
        } else if (goingRight) {
            if (super.nextCol < 0)
                return false;
            ny = super.col + 1;
            if (!(passThrough || isFree(super.nextCol, super.row)))
                return false;
            occupyTile(super.nextCol, super.row);
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][ny] = 0;
        } else {
            if (super.nextCol < 0 || !(passThrough || isFree(super.nextCol, super.row)))
                return false;
            if (!passThrough)
                occupyTile(super.nextCol, super.row);
        }
        super.movingLeft = true;
        super.stepsLeft = Level.TILE;
        return true;
    }

    /**
     * Mirror of tryMoveLeft. Pushing right from column 6 moves the box from 7 to 8, and a box on
     * the left is pulled into the player's old column.
     */
    public boolean tryMoveRight(boolean passThrough) {
        super.step = super.speed;
        super.nextCol = (byte) (super.col + 1);
        int ny;
        if (goingUp) {
            if (super.nextCol >= super.level.cols)
                return false;
            ny = super.row - 1;
            if (!(passThrough || isFree(super.nextCol, super.row)) ||
                    !(box.actor.passThrough || isFree(super.nextCol, ny)))
                return false;
            occupyTile(super.nextCol, super.row);
            occupyTile(super.nextCol, ny);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[ny][super.col] = 0;
        } else if (goingDown) {
            if (super.nextCol >= super.level.cols)
                return false;
            ny = super.row + 1;
            if (!(passThrough || isFree(super.nextCol, super.row)) ||
                    !(box.actor.passThrough || isFree(super.nextCol, ny)))
                return false;
            occupyTile(super.nextCol, super.row);
            occupyTile(super.nextCol, ny);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
            if (!box.actor.passThrough)
                super.level.occupancy[ny][super.col] = 0;
        } else if (goingLeft) {
            ny = super.col - 1;
            if (super.nextCol >= super.level.cols || !(passThrough || isFree(super.nextCol, super.row)))
                return false;
            occupyTile(super.nextCol, super.row);
            if (!box.actor.passThrough)
                super.level.occupancy[super.row][ny] = 0;
        } else if (goingRight) {
            ny = super.nextCol + 1;
            if (ny >= super.level.cols || !(box.actor.passThrough || isFree(ny, super.row)))
                return false;
            occupyTile(ny, super.row);
            if (!passThrough)
                super.level.occupancy[super.row][super.col] = 0;
        } else {
            if (super.nextCol >= super.level.cols || !(passThrough || isFree(super.nextCol, super.row)))
                return false;
            if (!passThrough)
                occupyTile(super.nextCol, super.row);
        }
        super.movingRight = true;
        super.stepsLeft = Level.TILE;
        return true;
    }

    /**
     * Thin wrapper that drops the boolean result of stepUp; the three below do the same for the
     * other directions.
     */
    public void moveUp() {
        stepUp();
    }

    public void moveDown() {
        stepDown();
    }

    public void moveLeft() {
        stepLeft();
    }

    public void moveRight() {
        stepRight();
    }

    /**
     * Toggles holding. With nothing held, an adjacent pushable box on the facing side is grabbed;
     * otherwise, including when none is found, the box and all flags are cleared and done is set.
     * It then spins until getKeyStates returns 0, so the triggering key is released before play
     * continues.
     */
    public void updateLoop() {
        // findBox runs even while a box is held; any flag it sets is then wiped by the release
        // branch.
        Trigger trigger = findBox();
        if (box == null && trigger != null)
            box = trigger;
        else {
            box = null;
            goingUp = false;
            goingDown = false;
            goingLeft = false;
            goingRight = false;
            done = true;
        }

        //wait until the key state is back to zero
        while (GameEngine.instance.getKeyStates() != 0) {
        }
    }

    /**
     * Scans level.triggers in order and returns the first pushable one whose actor sits in the
     * cell next to the player on the facing side, setting the matching goingX flag. It returns
     * null and sets no flag when none matches.
     */
    public Trigger findBox() {
        for (int i = 0; i < super.level.triggers.size(); i++) {
            Trigger trigger;
            trigger = (Trigger) super.level.triggers.elementAt(i);
            if (trigger.actor.pushable) {
                switch (super.facing) {
                    case FACING_DOWN:
                        if (trigger.actor.row == super.row + 1 && trigger.actor.col == super.col) {
                            goingDown = true;
                            return trigger;
                        }
                        break;
                    case FACING_UP:
                        if (trigger.actor.row == super.row - 1 && trigger.actor.col == super.col) {
                            goingUp = true;
                            return trigger;
                        }
                        break;
                    case FACING_LEFT:
                        if (trigger.actor.col == super.col - 1 && trigger.actor.row == super.row) {
                            goingLeft = true;
                            return trigger;
                        }
                        break;
                    case FACING_RIGHT:
                        if (trigger.actor.col == super.col + 1 && trigger.actor.row == super.row) {
                            goingRight = true;
                            return trigger;
                        }
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Called once per frame while moving up. A new tile move is tried only when none is in
     * progress; false means that attempt was blocked and nothing moved.
     */
    public boolean stepUp() {
        faceUp();
        if (!super.movingUp && !tryMoveUp(super.passThrough))
            return false;
        move(0, -super.step);
        // The box sprite moves by the same number of pixels, so the pair stays aligned during the
        // slide.
        if (box != null)
            box.actor.move(0, -super.step);
        // Tested before subtracting: if a tile were 16 pixels and step 4, stepsLeft would read 16,
        // 12, 8 and 4 here, so the frame advances at 16 and 8.
        if (super.stepsLeft % 8 == 0 && super.animate)
            nextFrame();
        super.stepsLeft -= super.step;

        // Commits the tile. The old cell is cleared before row changes, so the new cell reserved
        // by tryMoveUp stays marked.
        if (super.stepsLeft <= 0) {
            moveCount++;
            super.level.occupancy[super.row][super.col] = 0;
            super.row = super.nextRow;
            // Snaps the box's grid coordinates to its side of the player; its pixels were already
            // moved frame by frame.
            if (box != null)
                moveBox();
            // A forced move releases the facing lock once its tile is done.
            if (super.forced) {
                super.forced = false;
                super.facingLocked = false;
            }
            super.movingUp = false;
        }
        GameEngine.instance.clampCameraY();
        return true;
    }

    /**
     * Same as stepUp with the sign of step reversed and movingDown as the in-progress flag.
     */
    public boolean stepDown() {
        faceDown();
        if (!super.movingDown && !tryMoveDown(super.passThrough))
            return false;
        move(0, super.step);
        if (box != null)
            box.actor.move(0, super.step);
        if (super.stepsLeft % 8 == 0 && super.animate)
            nextFrame();
        super.stepsLeft -= super.step;

        if (super.stepsLeft <= 0) {
            moveCount++;
            super.level.occupancy[super.row][super.col] = 0;
            super.row = super.nextRow;
            if (box != null)
                moveBox();
            if (super.forced) {
                super.forced = false;
                super.facingLocked = false;
            }
            super.movingDown = false;
        }
        GameEngine.instance.clampCameraY();
        return true;
    }

    /**
     * Horizontal twin of stepUp: commits col instead of row and clamps the camera on x.
     */
    public boolean stepLeft() {
        faceLeft();
        if (!super.movingLeft && !tryMoveLeft(super.passThrough))
            return false;
        move(-super.step, 0);
        if (box != null)
            box.actor.move(-super.step, 0);
        if (super.stepsLeft % 8 == 0 && super.animate)
            nextFrame();
        super.stepsLeft -= super.step;

        if (super.stepsLeft <= 0) {
            moveCount++;
            super.level.occupancy[super.row][super.col] = 0;
            super.col = super.nextCol;
            if (box != null)
                moveBox();
            if (super.forced) {
                super.forced = false;
                super.facingLocked = false;
            }
            super.movingLeft = false;
        }
        GameEngine.instance.clampCameraX();
        return true;
    }

    /**
     * Like stepLeft in the positive x direction.
     */
    public boolean stepRight() {
        faceRight();
        if (!super.movingRight && !tryMoveRight(super.passThrough))
            return false;
        move(super.step, 0);
        if (box != null)
            box.actor.move(super.step, 0);
        if (super.stepsLeft % 8 == 0 && super.animate)
            nextFrame();
        super.stepsLeft -= super.step;

        if (super.stepsLeft <= 0) {
            moveCount++;
            super.level.occupancy[super.row][super.col] = 0;
            super.col = super.nextCol;
            if (box != null)
                moveBox();
            if (super.forced) {
                super.forced = false;
                super.facingLocked = false;
            }
            super.movingRight = false;
        }
        GameEngine.instance.clampCameraX();
        return true;
    }

    /**
     * Places the box one cell from the player's committed position, on the side recorded in the
     * goingX flags; it does nothing when no flag is set.
     */
    public void moveBox() {
        if (goingUp) {
            box.actor.col = super.col;
            box.actor.row = (byte) (super.row - 1);
        } else if (goingDown) {
            box.actor.col = super.col;
            box.actor.row = (byte) (super.row + 1);
        } else if (goingLeft) {
            box.actor.col = (byte) (super.col - 1);
            box.actor.row = super.row;
        } else if (goingRight) {
            box.actor.col = (byte) (super.col + 1);
            box.actor.row = super.row;
        }
    }

    /**
     * Runs a random battle once more than encounterSteps tiles are done on a level with troops. It
     * returns early mid-tile (stepsLeft > 0), when EffectTable.enabled is false, or when troopIds
     * is null or empty.
     */
    public void checkEncounter() {
        if (!EffectTable.enabled || super.stepsLeft > 0 || super.level.troopIds == null || super.level.troopIds.length <= 0)
            return;
        boolean found = false;
        // Encounters are allowed if any switch id is -1 or has its config flag set; an empty
        // switch list blocks them.
        for (int i = 0; i < super.level.encounterSwitchIds.length; i++)
            if (super.level.encounterSwitchIds[i] == -1 || GameEngine.instance.config.flags[super.level.encounterSwitchIds[i]]) {
                found = true;
                break;
            }
        if (found &&
                moveCount > encounterSteps) {
            // Re-rolls the threshold and zeroes moveCount before the fight, so the next encounter
            // needs a fresh count.
            reset();
            Level.prepareBattle();
            BattleScreen battle = new BattleScreen(GameEngine.instance.canvas, GameEngine.instance.graphics, super.level.troopIds, super.level.encounterWeights, super.level.encounterSwitchIds);
            battle.run();
            // finished is read after run returns. If it is false the game-over screen is shown; if
            // it is true the level's default track restarts.
            boolean finished = battle.finished;
            // Both references are dropped before System.gc, so the battle screen can be collected.
            BattleScreen.instance = null;
            battle = null;
            System.gc();
            if (!finished)
                GameEngine.instance.showGameOver();
            else
                Level.playSound("/sound/", Level.defaultTrack, -1);
            // The inventory caches are cleared after every battle, as they are after a level load.
            RPGMIDlet.instance.inventory.itemCache.clear();
            RPGMIDlet.instance.inventory.infoCache.clear();
        }
    }
}

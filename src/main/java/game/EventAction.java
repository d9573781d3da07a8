/*
 * Runs a scripted movement sequence for one actor: the constructor reads a target event id and two
 * flags from a data stream, runEvent picks the actor, and runCommands walks a vector of
 * PacketHeader commands in order. Each move command tries a single step and, if it starts, a drain
 * method steps and redraws until the actor's moving flag clears, so every move finishes its
 * animation before the next command begins. The actor's cell in the level occupancy grid is zeroed
 * for the run and re-occupied at the end, and each command is followed by a frame render and a
 * pause of the actor's idleLimit.
 */
package game;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class EventAction extends ScreenUtil {
    int eventId;
    boolean blocking;
    boolean forced;
    Vector commands;

    /**
     * Reads eventId as an int, then blocking and forced as booleans, in that order; an IOException
     * leaves any unread field at 0 or false.
     */
    EventAction(Vector commands, DataInputStream stream) {
        this.mode = 9;
        this.commands = commands;

        try {
            this.eventId = stream.readInt();
            this.blocking = stream.readBoolean();
            this.forced = stream.readBoolean();
        } catch (IOException e) {
        }

    }

    /**
     * An eventId of -1 targets the player, any other value the actor of the first trigger whose
     * eventIndex matches. Both choices are made inside the trigger loop, so when the level has no
     * triggers nothing runs, even for -1.
     */
    void runEvent() {
        int eventId = this.eventId;
        Vector commands = this.commands;

        for(int i = 0; i < GameEngine.instance.level.triggers.size(); ++i) {
            Trigger trigger = (Trigger)GameEngine.instance.level.triggers.elementAt(i);
            if (eventId == -1) {
                this.runCommands(GameEngine.instance.player, commands);
                break;
            }

            if (trigger.eventIndex == eventId) {
                // A matching trigger whose actor has no image path still ends the search, without
                // running any command.
                if (trigger.actor.imagePath != null) {
                    this.runCommands(trigger.actor, commands);
                }
                break;
            }
        }

    }

    /**
     * Zeroes the actor's starting occupancy cell before any move; occupyTile after the loop marks
     * the cell at its final column and row.
     */
    void runCommands(Actor actor, Vector commands) {
        boolean forced = this.forced;
        actor.level.occupancy[actor.row][actor.col] = 0;

        for(int i = 0; i < commands.size(); ++i) {
            PacketHeader packetHeader = (PacketHeader)commands.elementAt(i);
            switch (packetHeader.type) {
                case 0:
                    if (actor.tryMoveUp(forced)) {
                        this.drainNewEntries(actor);
                    }
                    break;
                case 1:
                    if (actor.tryMoveDown(forced)) {
                        this.drainPendingMoves(actor);
                    }
                    break;
                case 2:
                    if (actor.tryMoveLeft(forced)) {
                        this.drainQueuedActions(actor);
                    }
                    break;
                case 3:
                    if (actor.tryMoveRight(forced)) {
                        this.drainRightMoves(actor);
                    }
                    break;
                case 4:
                    // nextInt() % 10 ranges from -9 to 9, and runWithFacing reacts only to 0, 3, 6
                    // and 9, so most draws leave the actor in place for this command.
                    this.runWithFacing(actor, Actor.random.nextInt() % 10);
                    break;
                case 5:
                    // Steps one tile toward the player, closing the row gap before the column gap;
                    // only Player2 actors take part, others skip the command.
                    if (actor instanceof Player2) {
                        if (GameEngine.instance.player.row < actor.row) {
                            if (actor.tryMoveUp(forced)) {
                                this.drainNewEntries(actor);
                            }
                        } else if (GameEngine.instance.player.row > actor.row) {
                            if (actor.tryMoveDown(forced)) {
                                this.drainPendingMoves(actor);
                            }
                        } else if (GameEngine.instance.player.col < actor.col) {
                            if (actor.tryMoveLeft(forced)) {
                                this.drainQueuedActions(actor);
                            }
                        } else if (GameEngine.instance.player.col > actor.col && actor.tryMoveRight(forced)) {
                            this.drainRightMoves(actor);
                        }
                    }
                    break;
                case 6:
                    // Mirror of case 5: each comparison picks the opposite move. When rows match,
                    // an equal column still takes the tryMoveLeft branch, so an actor on the
                    // player's own cell tries to move left.
                    if (actor instanceof Player2) {
                        if (GameEngine.instance.player.row > actor.row) {
                            if (actor.tryMoveUp(forced)) {
                                this.drainNewEntries(actor);
                            }
                        } else if (GameEngine.instance.player.row < actor.row) {
                            if (actor.tryMoveDown(forced)) {
                                this.drainPendingMoves(actor);
                            }
                        } else if (GameEngine.instance.player.col >= actor.col) {
                            if (actor.tryMoveLeft(forced)) {
                                this.drainQueuedActions(actor);
                            }
                        } else if (GameEngine.instance.player.col <= actor.col && actor.tryMoveRight(forced)) {
                            this.drainRightMoves(actor);
                        }
                    }
                    break;
                case 7:
                    this.runWithFacing(actor, actor.facing);
                    break;
                case 8:
                    this.runWithFacingAlt(actor, actor.facing);
                    break;
                default:
                    break;
                case 9:
                    // eventId here is the field, so the player sequence (-1) passes true to moveBy
                    // and any other event passes false.
                    if (eventId == -1) {
                        actor.moveBy(packetHeader.sizeA, packetHeader.sizeB, true);
                    } else {
                        actor.moveBy(packetHeader.sizeA, packetHeader.sizeB, false);
                    }
                    break;
                case 10:
                    try {
                        // Blocks the calling thread for intValue milliseconds; an interrupt only
                        // ends the wait early.
                        Thread.sleep((long)packetHeader.intValue);
                    } catch (Exception e) {
                    }
                    break;
                case 11:
                    actor.faceUp();
                    break;
                case 12:
                    actor.faceDown();
                    break;
                case 13:
                    actor.faceLeft();
                    break;
                case 14:
                    actor.faceRight();
                    break;
                case 15:
                    // Cases 15 and 16 take their argument from sizeA; a new idleLimit already
                    // applies to the pause that follows this same command.
                    actor.setStallCount(packetHeader.sizeA);
                    break;
                case 16:
                    actor.setIdleLimit(packetHeader.sizeA);
            }

            // Every command, unknown types included, costs one render and an idleLimit-long sleep.
            GameEngine.instance.renderFrame();
            TitleScreen.sleepMillis(actor.idleLimit);
        }

        actor.occupyTile(actor.col, actor.row);
    }

    /**
     * Steps and redraws until movingUp clears; unlike the other three drain loops it has no
     * waitingForKey check.
     */
    void drainNewEntries(Actor actor) {
        while(actor.movingUp) {
            actor.stepUp();
            GameEngine.instance.renderFrame();
        }

    }

    /**
     * While RPGMIDlet.waitingForKey is set, the loop shows the press-key screen with code 14
     * instead of stepping and keeps looping; stepping resumes once the flag clears. Codes 15 and
     * 16 play the same role in the two drains below.
     */
    void drainPendingMoves(Actor actor) {
        while(actor.movingDown) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(14);
            } else {
                actor.stepDown();
                GameEngine.instance.renderFrame();
            }
        }

    }

    void drainQueuedActions(Actor actor) {
        while(actor.movingLeft) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(15);
            } else {
                actor.stepLeft();
                GameEngine.instance.renderFrame();
            }
        }

    }

    void drainRightMoves(Actor actor) {
        while(actor.movingRight) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(16);
            } else {
                actor.stepRight();
                GameEngine.instance.renderFrame();
            }
        }

    }

    /**
     * Maps facing values to moves: 0 down, 3 up, 6 left, 9 right; any other value moves nothing.
     * facingLocked stays true only while that move and its drain run.
     */
    void runWithFacing(Actor actor, int facing) {
        boolean forced = this.forced;
        actor.facingLocked = true;
        switch (facing) {
            case 0:
                if (actor.tryMoveDown(forced)) {
                    this.drainPendingMoves(actor);
                }
                break;
            case 3:
                if (actor.tryMoveUp(forced)) {
                    this.drainNewEntries(actor);
                }
                break;
            case 6:
                if (actor.tryMoveLeft(forced)) {
                    this.drainQueuedActions(actor);
                }
                break;
            case 9:
                if (actor.tryMoveRight(forced)) {
                    this.drainRightMoves(actor);
                }
        }

        actor.facingLocked = false;
    }

    /**
     * Reverse mapping of runWithFacing: 0 up, 3 down, 6 right, 9 left, so for the same facing the
     * actor goes the opposite way.
     */
    void runWithFacingAlt(Actor actor, int facing) {
        boolean forced = this.forced;
        actor.facingLocked = true;
        switch (facing) {
            case 0:
                if (actor.tryMoveUp(forced)) {
                    this.drainNewEntries(actor);
                }
                break;
            case 3:
                if (actor.tryMoveDown(forced)) {
                    this.drainPendingMoves(actor);
                }
                break;
            case 6:
                if (actor.tryMoveRight(forced)) {
                    this.drainRightMoves(actor);
                }
                break;
            case 9:
                if (actor.tryMoveLeft(forced)) {
                    this.drainQueuedActions(actor);
                }
        }

        actor.facingLocked = false;
    }
}

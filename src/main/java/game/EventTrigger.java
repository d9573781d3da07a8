/*
 * Holds one conditional page of a map trigger: the switches, variable threshold and flag bit that
 * must hold, the look and movement to give the owner's actor when the page becomes active, and the
 * script actions to run. check tests the conditions, reapplies the actor's settings when this page
 * differs from the owner's last active one, fires actions by triggerType and the player's
 * position, then updates the actor. processEvents runs an action list in order, dispatching on
 * each entry's mode. The static blocked flag is shared by all triggers and stops dispatch while it
 * is set.
 */
package game;

import java.io.IOException;
import java.util.Vector;


public class EventTrigger {
	byte sceneIndex;
	short switchId;
	short switchId2;
	short variableId;
	short variableValue;
	byte eventFlagBit;

	/**
	 * -1 means no type; check acts on types 1 to 4 and activate on types 0 and 3.
	 */
	byte triggerType = -1;
	boolean enabled = true;
	boolean loop;
	boolean passThrough;
	public boolean autoAnim;
	public boolean removeOnFinish;
	/**
	 * Shared by every trigger: while true, processEvents skips every entry of every list; it is
	 * set after a mode 40 entry.
	 */
	public static boolean blocked = false;
	/**
	 * Set when a level load runs from this page; check then stops updating the actor.
	 */
	public boolean stopped = false;
	public boolean pushable;
	public boolean animate;
	public boolean facingLocked;

	Trigger owner;
	Vector actions = new Vector();
	String imagePath = "";
	byte spriteFrame = 0;
	byte moveMode;
	byte speed = 4;
	byte idleLimit = 4;

	int waitCounter = 0;
	Vector pending;
	public byte layer;

	static final int TYPE_NONE = -1;
	static final int TYPE_ONCE = 0;
	static final int TYPE_REPEAT = 1;
	static final int TYPE_STEP = 2;
	static final int TYPE_TIMED = 3;
	static final int TYPE_AUTO = 4;

	public EventTrigger(Trigger owner, Vector pending) {
			try {
				this.owner=owner;
				this.pending=pending;
				// Read order is fixed: presence flag, type, two switch ids, variable id,
				// threshold, flag bit, then the optional actor block; a negative id or bit
				// disables that condition in check.
				boolean hasActorState = GameEngine.instance.dataStream.readBoolean();
				triggerType = GameEngine.instance.dataStream.readByte();
				switchId = GameEngine.instance.dataStream.readShort();
				switchId2 = GameEngine.instance.dataStream.readShort();
				variableId = GameEngine.instance.dataStream.readShort();
				variableValue = GameEngine.instance.dataStream.readShort();
				eventFlagBit = GameEngine.instance.dataStream.readByte();
				// Stores how many listeners the owner had when this page was read; check compares
				// it with owner.lastIndex to spot a page change.
				sceneIndex=(byte)owner.listeners.size();
				// optional actor state block
				if (hasActorState) {
					speed = GameEngine.instance.dataStream.readByte();
					idleLimit = GameEngine.instance.dataStream.readByte();
					moveMode = GameEngine.instance.dataStream
							.readByte();

					loop = GameEngine.instance.dataStream.readBoolean();
					passThrough = GameEngine.instance.dataStream.readBoolean();
					imagePath = GameEngine.instance.dataStream.readUTF();
					spriteFrame = GameEngine.instance.dataStream
							.readByte();
					animate = GameEngine.instance.dataStream
							.readBoolean();
					autoAnim = GameEngine.instance.dataStream.readBoolean();
					removeOnFinish = GameEngine.instance.dataStream
							.readBoolean();
					facingLocked = GameEngine.instance.dataStream
							.readBoolean();
					layer = GameEngine.instance.dataStream.readByte();
					pushable = GameEngine.instance.dataStream
							.readBoolean();
				}
			} catch (IOException e) {
				// After a read error, fields not yet read keep their defaults.
				e.printStackTrace();
			}
	}

	/**
	 * Condition fields keep their default 0, so check tests flags[0], flag bit 0 and counters[0]
	 * >= 0.
	 */
	public EventTrigger(byte b) {
		this.triggerType = b;
	}

	public EventTrigger(byte b, short s) {
		this.triggerType = b;
		this.switchId = s;
	}

	/**
	 * The image is always reloaded, but movement settings are applied only when the page names an
	 * image.
	 */
	public void applyVisual() {
		owner.actor.imagePath = this.imagePath;
		owner.actor.loadImage(owner.actor.imagePath, 3, 4);
		if(!imagePath.equals("")){
			this.applyAction();
		}
		owner.actor.setFrame(this.spriteFrame);
		owner.actor.chooseFacing(this.spriteFrame);
	}
	
	public void applyAction(){
		owner.actor.commands = this.pending;
		owner.actor.setSpeed(this.speed);
		owner.actor.loop = this.loop;
		owner.actor.passThrough = this.passThrough;
		owner.actor.idleLimit = this.idleLimit;
		owner.actor.mode = this.moveMode;
		owner.actor.commands = this.pending;
		owner.actor.animate = this.animate;
		owner.actor.animateOnUpdate = this.autoAnim;
		owner.actor.blank = this.removeOnFinish;
		owner.actor.facingLocked = this.facingLocked;
		owner.actor.pushable = this.pushable;
		// move the actor into the list matching its new layer
		if (this.layer!=0){
			switch (owner.actor.layer) {
			case 1:
				owner.actor.level.typeOneActors.removeElement(owner.actor);
				owner.actor.layer = this.layer;
				owner.actor.level.addActor(owner.actor);
				break;
			case 2:
				owner.actor.level.typeTwoActors.removeElement(owner.actor);
				owner.actor.layer = this.layer;
				owner.actor.level.addActor(owner.actor);
				break;
			case 3:
				owner.actor.level.typeThreeActors.removeElement(owner.actor);
				owner.actor.layer = this.layer;
				owner.actor.level.addActor(owner.actor);
				break;
			}
		}
		// Clears the actor's cell in level.occupancy.
		if (removeOnFinish) {
			owner.actor.level.occupancy[owner.actor.row][owner.actor.col] = 0;
		}
	}

	/**
	 * Conditions are ANDed in order and the later ones are skipped once one fails; close decides
	 * whether trigger-type actions may fire, and the result tells whether all conditions held.
	 */
	public boolean check(boolean close) {
		boolean b = true;

		if (switchId >= 0) {
			b = GameEngine.instance.config.flags[switchId];
		}

		if (b) {
			if (eventFlagBit >= 0) {
				b &= owner.checkFlag(eventFlagBit);
			}
		}
		
		if (b) {
			if (switchId2 >= 0) {
				b &= GameEngine.instance.config.flags[switchId2];
			}
		}

		if (b) {
			if (variableId >= 0) {
				// For example counters[variableId] = 5 passes a threshold of 5 and fails a
				// threshold of 6.
				b &= GameEngine.instance.config.counters[variableId] >= variableValue;
			}
		}

		if (b) {
			// Reapplying only on a page change keeps the actor from reloading its image on every
			// call.
			if (this.owner.lastIndex != this.sceneIndex) {
				this.applyVisual();
			}

			owner.lastIndex = sceneIndex;

			if (close) {
				switch (triggerType) {
				// Fires when the player stands on the actor's tile with no steps left.
				case TYPE_REPEAT:
					if (GameEngine.instance.player.stepsLeft == 0
							&& GameEngine.instance.player.col == owner.actor.col
							&& GameEngine.instance.player.row == owner.actor.row) {
						GameEngine.instance.player.setIdleFrame();
						processEvents(actions);
					}
					break;
				// Fires after the player's move is done, only if the player faces the actor from
				// the next tile; for example facing down at row 3 matches an actor at row 4 in the
				// same column.
				case TYPE_STEP:
					if (GameEngine.instance.player.done) {
						GameEngine.instance.player.setIdleFrame();
						// fire only when the player faces this actor from the neighbouring tile
						switch (GameEngine.instance.player.facing) {
						case Actor.FACING_DOWN:
							if (GameEngine.instance.player.row + 1 == owner.actor.row
									&& GameEngine.instance.player.col == owner.actor.col) {
								processEvents(this.actions);
							}
							break;
						case Actor.FACING_UP:
							if (GameEngine.instance.player.row - 1 == owner.actor.row
									&& GameEngine.instance.player.col == owner.actor.col) {
								processEvents(actions);
							}
							break;
						case Actor.FACING_LEFT:
							if (GameEngine.instance.player.col - 1 == owner.actor.col
									&& GameEngine.instance.player.row == owner.actor.row) {
								processEvents(actions);
							}
							break;
						case Actor.FACING_RIGHT:
							if (GameEngine.instance.player.col + 1 == owner.actor.col
									&& GameEngine.instance.player.row == owner.actor.row) {
								processEvents(actions);
							}
							break;
						}
					}
					break;
				// Fires on every call made with close set.
				case TYPE_TIMED:
					GameEngine.instance.player.setIdleFrame();
					processEvents(actions);
					break;
				// Fires when the player's move is done on the actor's own tile.
				case TYPE_AUTO:
					if (GameEngine.instance.player.done
							&& GameEngine.instance.player.col == owner.actor.col
							&& GameEngine.instance.player.row == owner.actor.row) {
						GameEngine.instance.player.setIdleFrame();
						processEvents(actions);
					}
					break;
				}
			}

			if (owner.actor.imagePath!=null&&(!stopped)) {
				owner.actor.update();
			}
		}
		return b;
	}

	/**
	 * Type 0 runs its actions unconditionally; type 3 runs them only if flag switchId is set;
	 * other types do nothing.
	 */
	public void activate() {
		switch (triggerType) {
		case TYPE_ONCE:
			processEvents(actions);
			break;
		case TYPE_TIMED:
			if(switchId>=0){if(GameEngine.instance.config.flags[switchId])
                                this.processEvents(this.actions);}
			break;
		}
	}

	/**
	 * The actor's facing is saved before the list runs and restored after it, so turns made for
	 * dialog do not last; a null list does nothing.
	 */
	public void processEvents(Vector events) {
		
		if(events!=null){
			byte savedFacing = -1;
			if(this.owner!=null&&this.owner.actor!=null){
				savedFacing = this.owner.actor.facing;
			}
			EventTypes: for (int i = 0; i < events.size(); i++) {
				ScreenUtil se = (ScreenUtil) events.elementAt(i);
				if(!blocked){
					// Modes with no case, such as 38 and 43, are skipped.
					switch (se.mode) {
					case 0:
						((LevelLoader) se).load();
						// Ends this list and stops check from updating the actor afterwards.
						this.stopped=true;
						break EventTypes;
					case 1:
						// face to player when trigger by contact
						if(this.owner!=null&&this.owner.actor!=null&&triggerType==2){
							switch(GameEngine.instance.player.facing){
							case Actor.FACING_DOWN:
								this.owner.actor.faceUp();
								break;
							case Actor.FACING_UP:
								this.owner.actor.faceDown();
								break;
							case Actor.FACING_LEFT:
								this.owner.actor.faceRight();
								break;
							case Actor.FACING_RIGHT:
								this.owner.actor.faceLeft();
							}
						}
						
						((DialogText) se).playText();
						break;
					case 2:
						if (EffectTable.enabled) {
							// When runLoad returns true the rest of the list is skipped; when
							// EffectTable.enabled is false the entry is ignored.
							if (((LoadTask) se).runLoad(this))
								break EventTypes;
						}
						break;
					case 3:
						((QuitEvent) se).returnToTitle();
						break;
					case 4:
						((ScriptAction) se).playSound();
						break;
					case 5:
						((ScriptAction) se).playSoundEffect();
						break;
					case 6:
						((ScriptAction) se).setSwitch();
						break;
					case 7:
						((ScriptAction) se).modifyVariable();
						break;
					case 8:
						((ScriptAction) se).setSpriteFlag(this.owner);
						break;
					case 9:
						((EventAction) se).runEvent();
						if(this.owner!=null&&this.owner.actor!=null){
							// Saving the facing again keeps whatever facing runEvent left.
							savedFacing = this.owner.actor.facing;
						}
						break;
					case 10:
						((ScriptAction) se).render(GameEngine.instance.canvas,
								GameEngine.instance.graphics);
						break;
					case 11:
						((ItemNameSetter) se).updateMemberLabels();
						break;
					case 12:
						((ScriptAction) se).playMusic();
						break;
					case 13:
						((AnimationEffect) se).playAnimation();
						break;
					case 14:
						((ScriptAction) se).setSpriteText();
						break;
					case 15:
						((ScriptAction) se).setVariableValue();
						break;
					case 16:
						((ScriptAction) se).setItemValue();
						break;
					case 17:
						((ScriptAction) se).loadSprite();
						break;
					case 18:
						((ScriptAction) se).playFrames(this.owner.actor);
						break;
					case 19:
						((OptionMenu) se).showMenu(this.owner, this);
						break;
					case 20:
						((ScriptAction) se).setShowHud();
						break;
					case 21:
						((ScriptAction) se).vibrate2();
						break;
					case 22:
						((ScriptAction) se).runEffect();
						break;
					case 23:
						((ScriptAction) se).shakeScreen();
						break;
					case 24:

						((ScriptAction) se).initWeather();
						break;
					case 25:
						((ScriptAction) se).fadeOutColors();
						break;
					case 26:
						((ScriptAction) se).fillGradient();
						break;
					case 27:
						((ScriptAction) se).scrollImage();
						break;
					case 28:
						((ScriptAction) se).clearLayers();
						break;
					case 29:
						((ScriptAction) se).clearSprite();
						break;
					case 30:
						((ScriptAction) se).setTransform();
						break;
					case 31:
						((ScriptAction) se).clearPixels();
						break;
					case 32:
						((ScriptAction) se).resetState();
						break;
					case 33:
						((ScriptAction) se).refreshAll();
						break;
					case 34:
						((ScriptAction) se).applyFlag();
						break;
					case 35:
						((ScriptAction) se).showDialog();
						break;
					case 36:
						// Mode 36 ends the list at once.
						break EventTypes;
					case 37:
						((Condition) se).evaluate(this);
						break;
					case 39:
						((ScriptAction) se).setLocked();
						break;
					case 40:
						((ScriptAction) se).showCenteredText();
						// After the text is shown, blocked halts this list and all later dispatch.
						blocked = true;
						break EventTypes;
					case 41:
						((ScriptAction) se).setSkipInput();
						break;
					case 42:
						((ScriptAction) se).flashScreen();
						break;
					case 44:
						((ScriptAction) se).sleep();
						break;
					case 45:
						((ScriptAction) se).playSpriteEvent();
						break;
					case 46:
						((ScriptAction) se).showMessage();
						break;
					case 47:
						((ItemUseTask) se).applyMemberLevel();
						break;
					case 48:
						((ToggleFlags) se).applyMask();
						break;
					case 49:
						((ScriptAction) se).collectGarbage();
						break;
					}
				}
			}
			
			// restore the actor's facing
			if(this.owner!=null&&this.owner.actor!=null&&savedFacing!=-1){
				// savedFacing stays -1 when there is no actor, so nothing is restored.
				switch(savedFacing){
				case Actor.FACING_DOWN:
					owner.actor .faceDown();
					break;
				case Actor.FACING_UP:
					owner.actor .faceUp();
					break;
				case Actor.FACING_LEFT:
					owner.actor .faceLeft();
					break;
				case Actor.FACING_RIGHT:
					owner.actor .faceRight();
					break;
				}
			}
			
		}
	}

}

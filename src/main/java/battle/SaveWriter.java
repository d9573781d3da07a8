/*
 * Runs scripted battle commands: each instance holds the parameters for one command (target ids,
 * amounts, flags, resource names, animation settings), and each public method applies that command
 * to the battle screen that was current when the instance was built. HP, MP, state, stat and item
 * commands change the unit views in game.allies and game.monsters or the characters in the stage.
 * The animated commands (transform, revive, sprite, shake, dialog, music fades and forced action)
 * block the calling thread in their own loops, drawing and flushing the canvas with short sleeps
 * between frames. Four of these loops hand control to RPGMIDlet.showPressKeyScreen while
 * RPGMIDlet.waitingForKey is set. The static helpers work on BattleScreen.instance directly and
 * need no instance.
 */
package battle;

import game.OptionsMenu;

import current.Character;
import current.Formulas;
import current.RPGMIDlet;
import current.SkillData;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SaveWriter {

	public static final byte ACTION_0 = 0;
	public static final byte ACTION_1 = 1;
	public static final byte ACTION_2 = 2;
	public static final byte ACTION_3 = 3;
	public static final byte ACTION_4 = 4;
	public static final byte ACTION_5 = 5;
	public static final byte ACTION_6 = 6;
	public static final byte ACTION_7 = 7;
	public static final byte ACTION_8 = 8;
	public static final byte ACTION_9 = 9;
	public static final int MAX_VALUE_9999 = 9999;
	public static final int MAX_VALUE_9999_ALT = 9999;
	public static final int MAX_BYTE_VALUE = 255;
	public static final int FLAG_ONE = 1;
	public static final byte ARG_0 = 0;
	public static final byte ARG_1 = 1;
	public static final byte ARG_2 = 2;
	public static final byte ARG_3 = 3;
	public static final byte ARG_4 = 4;
	public static final byte ARG_5 = 5;

	/**
	 * Selects which stat adjustMemberStat and adjustMonsterStat change: 0 max HP, 1 max MP, 2
	 * attack, 3 defense, 4 magic, 5 spirit, 6 agility, 7 luck, and for monsters only 8 exp and 9
	 * gold; any other value changes nothing.
	 */
	byte mode;
	int commandType;
	int intValue;

	boolean visible = true;

	// ============================================================
	// 命令： 更换背景
	// ============================================================
	String imagePath;

	// ============================================================
	// 命令：播放音乐
	// ============================================================
	String musicName;
	boolean silent; // 只停止当前音乐，不播放新音乐
	boolean useVolumeFade; // 就是要音量渐小的命令
	boolean fadeIn; // 新音乐开始时的音量渐大

	// 选中的怪物变成的角色ID
	int newMonsterId;

	// ============================================================
	// 命令：修改队伍道具
	// ============================================================
	String itemName;

	// ============================================================
	// 命令：显示文字
	// ============================================================
	String text;

	int targetId; // 目标角色ID
	int newTargetId; // 新角色ID

	// 选中的怪物索引
	int selectedIndex;

	// 数值变化量
	int amount = 0;

	// 是否作用于所有成员
	boolean applyToAll = true;

	// 增加还是减少
	boolean increase = true;

	// 为 false 时 HP 至少保留为 1
	boolean minOneFloor = false;

	// 状态效果ID
	int stateId;

	public long timeout = 1200;

	// ====================================================================
	// 显示帧精灵 play sprite
	// ====================================================================
	public String spriteName;
	/**
	 * When non-null, replaces the sprite's default frame order; null keeps the frames in image
	 * order.
	 */
	public int[] frameSequence;
	/**
	 * Number of steps playSprite paints before it returns; with loop set, playSprite adds one to
	 * this field itself, so the value grows on each such call.
	 */
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	/**
	 * Milliseconds slept after each sprite step; 33 gives about 30 steps per second.
	 */
	public long frameInterval = 33;
	public int spriteX = 0;
	public int spriteY = BattleConstants.BASE_Y;
	/**
	 * When true, playSprite runs one extra step and redraws the scene over the sprite before the
	 * last flush, so the sprite is gone from the screen when it returns.
	 */
	public boolean loop = false;

	private boolean enabled = true;
	BattleScreen game;
	/**
	 * Index into the array returned by getEquipment, used by changeEquipment; value is the id
	 * written to that slot.
	 */
	public int slot; // 第几格
	public int value; // 值

	// ====================================================================
	// 震动背景
	// ====================================================================
	public int shakeRange = 5;
	/**
	 * Milliseconds between shake steps; each step moves the banner shakeRange pixels, alternately
	 * right and left.
	 */
	public long shakeInterval = 33;
	public int shakeCount = 5;
	public int stepIndex;

	// ============================================================
	// Character state
	// ============================================================
	public int targetType; // 目标类的类型
	public int resolvedIndex; // target的索引，根据targetId查出来的，当targetType为0、1的时候
	public int targetParam; // 行动目标索引，-1 为随机
	public int skillId; // 技能ID
	public boolean actNow; // 是否立即执行该行动
	/**
	 * Copied into the target's state by forceAction; ACTION_0 and ACTION_1 also set actionId and
	 * target, while other values change the state alone.
	 */
	public byte actionType;

	public boolean pending = false;

	static final int CODE_0 = 0;
	static final int CODE_1 = 1;
	static final int CODE_2 = 2;
	static final int CODE_3 = 3;
	static final int CODE_4 = 4;
	static final int CODE_5 = 5;
	static final int CODE_6 = 6;
	static final int CODE_7 = 7;
	static final int CODE_8 = 8;
	static final int CODE_9 = 9;
	static final int CODE_10 = 10;
	static final int CODE_11 = 11;
	static final int CODE_12 = 12;
	static final int CODE_13 = 13;
	static final int CODE_14 = 14;
	static final int CODE_15 = 15;
	static final int CODE_16 = 16;
	static final int CODE_17 = 17;
	static final int CODE_18 = 18;
	static final int CODE_19 = 19;
	static final int CODE_20 = 20;
	static final int CODE_21 = 21;
	static final int CODE_22 = 22;
	static final int CODE_23 = 23;
	static final int CODE_24 = 24;

    /**
     * Binds the command to BattleScreen.instance as it is at construction time, so later calls act
     * on that screen.
     */
    public SaveWriter(int commandType) {
		this.commandType = commandType;
		this.game = BattleScreen.instance;
	}

	public static void blockFlee() {
		BattleScreen.instance.fleeBlocked = true;
	}

	/**
	 * Indexes at or above monsterCount are ignored, and callers must pass a non-negative index;
	 * the unit is flagged hidden and its animation stops being shown.
	 */
	public static void hideMonster(int index) {
		if (index < BattleScreen.instance.monsterCount) {
			BattleScreen.instance.monsters[index].hidden = true;
			BattleScreen.instance.monsters[index].animation.setShown(false);
		}

	}

	public static void makeMonsterImmortal(int index) {
		if (index < BattleScreen.instance.monsterCount) {
			BattleScreen.instance.monsters[index].immortal = true;
		}

	}

	/**
	 * Same bound rule as hideMonster, but checked against allyCount; clearAllyImmortal undoes it.
	 */
	public static void makeAllyImmortal(int index) {
		if (index < BattleScreen.instance.allyCount) {
			BattleScreen.instance.allies[index].immortal = true;
		}

	}

	public static void clearAllyImmortal(int index) {
		if (index < BattleScreen.instance.allyCount) {
			BattleScreen.instance.allies[index].immortal = false;
		}

	}

	// Change hp command, for the whole party or the ally with targetId
	public void changeAllyHp() {
		// amount is a magnitude and increase its sign: amount 20 with increase false gives delta
		// -20.
		int delta = increase ? amount : -1 * amount;
		PartyView[] allies = game.allies;
		if (applyToAll) {
			for (int i = 0; i < allies.length; i++) {
				applyHpDelta(allies[i], delta);
				allies[i].update();
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].engine.id == this.targetId) {
					applyHpDelta(allies[i], delta);
					allies[i].update();
				}
			}
		}
		// Repaints and flushes right away, so the changed values are on screen before the method
		// returns.
		game.drawFrame();
		game.canvas.flushGraphics();
	}

	/**
	 * A unit at 0 HP stays at 0, so this never revives. For a living unit at 30 HP taking delta
	 * -50 the sum is -20, which is stored as 1 when minOneFloor is false and as -20 when it is
	 * true.
	 */
	private void applyHpDelta(PartyView unit, int delta) {
		int newValue = unit.engine.getHp() + delta;
		if (unit.engine.getHp() == 0) {
			return;
		}
		unit.engine.setHp(newValue > 0 ? newValue : (minOneFloor ? newValue : 1));
		unit.update();
	}

	// Change hp command, for all monsters or the selected one
	public void changeMonsterHp() {
		// Unlike changeAllyHp this neither draws nor flushes, and the single target is picked by
		// position selectedIndex rather than by character id.
		int delta = increase ? amount : -1 * amount;
		PartyView[] monsters = game.monsters;
		if (applyToAll) {
			for (int i = 0; i < monsters.length; i++) {
				applyHpDelta(monsters[i], delta);
			}
		} else {
			for (int i = 0; i < monsters.length; i++) {
				if (i == selectedIndex) {
					applyHpDelta(monsters[i], delta);
				}
			}
		}
	}

	// Change mp command, for the whole party or the ally with targetId
	public void changeAllyMp() {
		int delta = increase ? amount : -1 * amount;
		PartyView[] allies = game.allies;
		if (applyToAll) {
			for (int i = 0; i < allies.length; i++) {
				applyMpDelta(allies[i], delta);
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].engine.id == this.targetId) {
					applyMpDelta(allies[i], delta);
				}
			}
		}
		game.drawFrame();
		game.canvas.flushGraphics();
	}

	/**
	 * Writes the raw sum, which may be negative or above the maximum, then calls clampStats on the
	 * view; there is no 0 HP check as in applyHpDelta.
	 */
	private void applyMpDelta(PartyView unit, int delta) {
		int newValue = unit.engine.getMp() + delta;
		unit.engine.setMp(newValue);
		unit.clampStats();
	}

	// Change mp command, for all monsters or the selected one
	public void changeMonsterMp() {
		int delta = increase ? amount : -1 * amount;
		PartyView[] monsters = game.monsters;
		if (applyToAll) {
			for (int i = 0; i < monsters.length; i++) {
				applyMpDelta(monsters[i], delta);
			}
		} else {
			for (int i = 0; i < monsters.length; i++) {
				if (i == selectedIndex) {
					applyMpDelta(monsters[i], delta);
				}
			}
		}
	}

	// Ally status command, adds or removes status stateId
	public void changeAllyState() {
		PartyView[] allies = game.allies;
		if (applyToAll) {
			for (int i = 0; i < allies.length; i++) {
				// To add, the state id goes in the fourth argument with null in the second; to
				// remove, the reverse. Both chance arrays hold 100.
				Formulas.applyEffects(allies[i], !increase ? new int[] { stateId } : null, new byte[] { 100 },
						increase ? new int[] { stateId } : null, new byte[] { 100 });
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].engine.id == this.targetId) {
					Formulas.applyEffects(allies[i], !increase ? new int[] { stateId } : null, new byte[] { 100 },
							increase ? new int[] { stateId } : null, new byte[] { 100 });
				}
			}
		}
	}

	// Monster status command, adds or removes status stateId
	public void changeMonsterState() {
		PartyView[] monsters = game.monsters;
		if (applyToAll) {
			for (int i = 0; i < monsters.length; i++) {
				Formulas.applyEffects(monsters[i], !increase ? new int[] { stateId } : null, new byte[] { 100 },
						increase ? new int[] { stateId } : null, new byte[] { 100 });
			}
		} else {
			for (int i = 0; i < monsters.length; i++) {
				if (i == selectedIndex) {
					Formulas.applyEffects(monsters[i], !increase ? new int[] { stateId } : null, new byte[] { 100 },
							increase ? new int[] { stateId } : null, new byte[] { 100 });
				}
			}
		}
	}

	// Restores allies: clears their list and refills hp and mp
	public void restoreAllies() {
		PartyView[] allies = game.allies;
		if (applyToAll) {
			for (int i = 0; i < allies.length; i++) {
				allies[i].getItems().removeAllElements();
				// HP and MP come from the view's getMaxHp and getMaxMp, and unlike applyHpDelta
				// this also acts on units at 0 HP.
				allies[i].engine.setHp(allies[i].getMaxHp());
				allies[i].engine.setMp(allies[i].getMaxMp());
				allies[i].update();
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].engine.id == this.targetId) {
					allies[i].getItems().removeAllElements();
					allies[i].engine.setHp(allies[i].getMaxHp());
					allies[i].engine.setMp(allies[i].getMaxMp());
					allies[i].update();
				}
			}
		}
	}

	// Restores monsters and shows them again
	public void restoreMonsters() {
		PartyView[] monsters = game.monsters;
		if (applyToAll) {
			for (int i = 0; i < monsters.length; i++) {
				monsters[i].getItems().removeAllElements();
				monsters[i].engine.setHp(monsters[i].getMaxHp());
				monsters[i].engine.setMp(monsters[i].getMaxMp());
				// Showing the animation again lets a hidden monster reappear; restoreAllies has no
				// such step.
				monsters[i].animation.setShown(true);
				monsters[i].update();
			}
		} else {
			for (int i = 0; i < monsters.length; i++) {
				if (i == selectedIndex) {
					monsters[i].getItems().removeAllElements();
					monsters[i].engine.setHp(monsters[i].getMaxHp());
					monsters[i].engine.setMp(monsters[i].getMaxMp());
					monsters[i].animation.setShown(true);
					monsters[i].update();
				}
			}
		}
	}

    /**
     * Works on the stage's character list rather than the battle views. It stops at the first id
     * match and does nothing when no character matches; HP comes from getFullHp(0).
     */
    public static void restoreUnitById(int unitId) {
        Vector characters = RPGMIDlet.instance.stage.characters;
        for (int i = 0; i < characters.size(); i++) {
            Character character = (Character) characters.elementAt(i);
            if (character.id == unitId) {
                character.setHp(character.getFullHp(0));
                character.setMp(character.getFullMp());
                break;
            }
        }
    }

	// Adds or removes itemName in the character's list
	public void toggleFlag() {
		Object placeholder = null;
        // Returns without change when the stage has no character for targetId.
        Character character = RPGMIDlet.instance.stage.findCharacter(0, this.targetId);
		if (character == null) {
			return;
		}
		Vector items = character.getItems();
		// Adding keeps names unique, so a name already present is left alone. Removing deletes
		// only the first equal entry, and a name that is not present changes nothing.
		if (increase) {
			boolean exists = false;
			for (int i = 0; i < items.size(); i++) {
                if (((String) items.elementAt(i)).equals(this.itemName)) {
                    exists = true;
					break;
				}
			}
			if (exists) {
				return;
			}
			character.getItems().addElement(this.itemName);
		} else {
			for (int i = 0; i < items.size(); i++) {
                if (((String) items.elementAt(i)).equals(this.itemName)) {
                    items.removeElementAt(i);
					break;
				}
			}
		}
	}

	// 选中的怪物淡出淡入，同时替换为角色 newMonsterId
	public void transformMonster() {
		// Runs ten steps 100 ms apart. Steps 1 to 5 each lower the alpha byte of the tint by 50,
		// step 5 swaps in the new character, and steps 6 to 10 each raise it by 50, so alpha ends
		// where it started before tinting is turned off.
		boolean isRunning = false;
		int stepCount = 0;
		int white = 0xFFFFFF;// //白色这个纯白色
		game.monsters[selectedIndex].animation.setTinted(true);
		while (!isRunning) {
			this.redrawScene();
			game.canvas.flushGraphics();
			int alpha;
			if (++stepCount <= 5) {
				// Only the top byte changes; ORing with 0xFFFFFF keeps the low 24 bits white.
				alpha = white
						| ((((game.monsters[selectedIndex].animation.tint >>> 24) - 50) << 24));
				game.monsters[selectedIndex].animation.setTint(alpha);
			} else {
				alpha = white
						| ((((game.monsters[selectedIndex].animation.tint >>> 24) + 50) << 24));
				game.monsters[selectedIndex].animation.setTint(alpha);
			}
			if (stepCount == 5) {
				// The old bottom edge is kept so the new character stands on the same line. A unit
				// at y 40 with height 60 has its bottom at 100, and a new height of 80 places it
				// at y 20.
				int bottom = game.monsters[selectedIndex].getY()
						+ game.monsters[selectedIndex].animation.getFrameHeight();
				game.monsters[selectedIndex].engine = BattleScreen.loadCharacter(this.newMonsterId,
						game.monsters[selectedIndex]);
				// animation and hitFrames are cleared before update so the view is built for the
				// new engine; the lines after update read animation again, so update must set it.
				game.monsters[selectedIndex].animation = null;
				game.monsters[selectedIndex].hitFrames = null;
				game.monsters[selectedIndex].update();
				final int x = game.monsters[selectedIndex].getX();
				int y = bottom
						- game.monsters[selectedIndex].animation.getFrameHeight();
				game.monsters[selectedIndex].setY(y);
				game.monsters[selectedIndex].animation.placeAt(x, y);
				game.monsters[selectedIndex].animation.setTinted(true);
				game.monsters[selectedIndex].animation.setTint(alpha);
			} else if (stepCount == 10) {
				game.monsters[selectedIndex].animation.setTinted(false);
				game.monsters[selectedIndex].animation.setTint(white);
				this.redrawScene();
				isRunning = true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}

	// 复活选中的怪物并逐行显示其动画
	public void reviveMonster() {
		Graphics graphics = game.graphics;
		// Only a monster within monsterCount whose animation is hidden is revived; a visible one
		// is left alone.
		if (selectedIndex < game.monsterCount
				&& !game.monsters[selectedIndex].animation.isShown()) {
			game.monsters[selectedIndex].engine
					.setHp(game.monsters[selectedIndex].engine.getMaxHp());
			game.monsters[selectedIndex].update();
			game.monsters[selectedIndex].animation.setShown(true);

			// x holds the frame width, and ph and ox hold the frame's position; together they give
			// the screen rectangle flushed below.
			final int x = game.monsters[selectedIndex].animation.getFrameWidth();
			final int rh = game.monsters[selectedIndex].animation.getFrameHeight();
			final int ph = game.monsters[selectedIndex].animation.getFrameX();
			final int ox = game.monsters[selectedIndex].animation.getFrameY();

			// Each pass flushes a strip from the frame top that is 2 pixels taller than the last:
			// a 60-pixel frame takes 30 passes with heights 0, 2, up to 58.
			int yd = rh / 2;
			game.canvas.flushGraphics();
			for (int ot = 0; ot < yd; ot++) {
				long fst = System.currentTimeMillis();
				game.monsters[selectedIndex].animation.paintFrame(graphics);
				game.canvas.flushGraphics(ph, ox, x, ot * 2);

				// Sleeps 33 ms minus the time the paint and flush took, or not at all if they took
				// longer, for about 30 passes per second.
				long st = System.currentTimeMillis();
				try {
					Thread.sleep(((st - fst) < 33 ? 33 - (st - fst) : 0));
				} catch (InterruptedException ie) {
					System.err.println("anime sperit err!!");
				}
			}
		}
	}

	public void endBattle() {
		game.finished = true;
		game.exitBattle();
	}

	// Play music command
	public void playMusic() {
		// With sound off the old music is not stopped and no new music is started.
		if (!OptionsMenu.soundOn) {
			return;
		}
		// Keeps the configured volume as the target level for the new track.
		int oldB = OptionsMenu.getVolume();
		VolumeControl vc = null;
		// stop old music
		if (game.bgMusic != null && game.bgMusic.getState() == Player.STARTED) {
			if (useVolumeFade) {
				vc = (VolumeControl) ((Controllable) game.bgMusic)
						.getControl("VolumeControl");
				// Fades out in steps of 10 every 300 ms, reading the level back after each set so
				// the loop follows the value the player applied. From 50 that gives 40, 30, 20, 10
				// and 0, about 1.5 s.
				int a = OptionsMenu.getVolume();
				for (int i = 0; i < 10; i++) {
					if (a > 0) {
						a -= 10;
						vc.setLevel(a);
						a = vc.getLevel();
					} else {
						break;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException ie) {
					}
				}
			}
			// A MediaException from stop or close is swallowed and the method goes on.
			try {
				game.bgMusic.stop();
				game.bgMusic.close();
			} catch (MediaException me) {
			}
		}

		if (silent) { // Only stop the music
			return;
		}
		// start new music
		try {
			InputStream stream;
			// The resource is read from an absolute path under /sound/ and played as MIDI.
			stream = Runtime.getRuntime().getClass()
					.getResourceAsStream("/sound/" + musicName);
			game.bgMusic = Manager.createPlayer(stream, "audio/midi");
			game.bgMusic.prefetch();
			// A loop count of -1 repeats the track until it is stopped.
			game.bgMusic.setLoopCount(-1);
			vc = (VolumeControl) ((Controllable) game.bgMusic)
					.getControl("VolumeControl");
			// The level is set to 0 before start, so the track does not begin loud ahead of the
			// fade or the final setLevel.
			vc.setLevel(0);
			game.bgMusic.start();// //开始歌曲
		} catch (Exception e) {
			System.err.println("load music No." + musicName + "fail");
			return;
		}
		int a = 0;
		if (fadeIn) {
			// Climbs by 10 every 300 ms while the level is below oldB, for at most ten steps; with
			// oldB 30 it goes 10, 20, 30 and stops.
			for (int i = 0; i < 10; i++) {
				if (a < oldB) {
					a += 10;
					vc.setLevel(a);
					a = vc.getLevel();
				} else {
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException ie) {
				}
			}
		} else {
			vc.setLevel(oldB);
		}
	}

	public void changeBackground() {
		// The old banner's position is read before it is replaced and then applied to the new
		// sprite, so the new image appears at the same place.
		final int x = game.banner.getX();
		final int y = game.banner.getY();
		game.banner = null;
		game.banner = BattleScreen.loadSprite(game.banner, "", imagePath, 0, 0);
		game.banner.setPosition(x, y);
		this.redrawScene();
		game.canvas.flushGraphics();
	}

	public void adjustMemberStat() {
		// Takes the first character in the stage list with targetId; when none has it, the command
		// is ignored.
		Vector characters = RPGMIDlet.instance.stage.characters;
        Character character = null;
        for (int i = 0; i < characters.size(); i++) {
            Character candidate = (Character) characters.elementAt(i);
            if (candidate.id == this.targetId) {
                character = candidate;
                break;
            }
        }

		if (character == null) {
			return;
		}
		// Each stat is clamped to at least 1 and at most 9999 for max HP and MP, or 255 for the
		// rest: attack 250 raised by 10 gives 255, and max HP 100 lowered by 300 gives 1.
		int delta = increase ? amount : -1 * amount;
		switch (mode) {
		case 0:
			character
					.setMaxHp((Math.min(
                    Math.max((delta + character.getMaxHp()), 1), 9999)));
			break;
		case 1:
            delta += character.getMaxMp();
            character.setMaxMp((Math.min(Math.max(delta, 1), 9999)));
			break;
		case 2:
            delta += character.getAttack();
            character.setAttack((Math.min(Math.max(delta, 1), 255)));
			break;
		case 3:
            delta += character.getDefense();
			character.setDefense((Math.min(Math.max(delta, 1), 255)));
			break;
		case 4:
            delta += character.getMagic();
            character.setMagic((Math.min(Math.max((delta), 1), 255)));
			break;
		case 5:
            character.setSpirit((Math.min(Math.max(
                    (delta + character.getSpirit()), 1), 255)));
			break;
		case 6:
            character.setAgility((Math.min(Math.max((delta + character.getAgility()), 1), 255)));
			break;
		case 7:
            character.setLuck((Math.min(Math.max(
                    (delta + character.getLuck()), 1), 255)));
			break;
		}
	}

	public void changeEquipment() {
		// Searches the battle's ally views; the loop does not stop on a match, so with repeated
		// ids the last one wins.
		PartyView[] allies = game.allies;
		Character character = null;
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].engine.id == this.targetId) {
				character = allies[i].engine;
			}
		}

		if (character == null) {
			return;
		}
		int[] wp = character.getEquipment();
		// A non-zero id in the slot is returned to the inventory as one item before the new value
		// overwrites it; 0 counts as empty.
		if ((wp[this.slot]) != 0) {
			game.inventory.addItem(wp[this.slot], 1);
		}
		character.setEquipment(this.slot, value);
	}

	public void splitTextToDialog() {
		// Pages are charsPerLine - 2 characters long, and n is the length divided by that, rounded
		// up: with charsPerLine 12, a 23-character text gives pages [0,10), [10,20) and [20,23).
		int v = game.charsPerLine - 2;
		int n = this.text.length() / v;
		if (this.text.length() % v != 0) {
			n++;
		}
		Vector strings = new Vector();
		int i = 0;
		for (i = 0; i < n; i++) {
			int si = i * v;
			if (i == n - 1) {
				strings.addElement(this.text.substring(si, this.text.length()));
			} else {
				strings.addElement(this.text.substring(si, si + v));
			}
		}
		showDialog(strings);
	}

	/**
	 * Blocks until every page has been confirmed, redrawing the scene, message box, current page
	 * and wait arrow every 33 ms.
	 */
	private void showDialog(Vector dialog) {
		boolean done = false;
		int textindex = 0;
		int message_x = BattleConstants.TEXT_POS[4];
		int message_y = BattleConstants.TEXT_POS[5];
		int arrow_x = BattleConstants.TEXT_POS[6];// ///右下角标志
		int arrow_y = BattleConstants.TEXT_POS[7];// ///右下角标志
		int arrow_flash = 0;
		Image arrow = null; 
		try {
			arrow = Image.createImage("/images/system/speak_wait.png");
		} catch (Exception e) {
			System.err.println("err!!");
		}

		long startTime = System.currentTimeMillis();
		long currentTime;
		while (!done) {
			// 优先处理同步等待（按键）
			if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(55);
				continue;
			}
			// 渲染

			game.drawBanner(game.graphics);
			game.drawAllies();
			game.drawMonsters();
			game.drawMessageBox(game.graphics, game.messageBox);
			// show text
			game.graphics.setColor(0xFFFFFF);
			game.message = (String) dialog.elementAt(textindex);
			// Anchor 20 is TOP | LEFT; the arrow below uses 17, TOP | HCENTER.
			game.graphics.drawString(game.message, message_x, message_y, 20);
			// 画方框右下角的提示小图标
			game.graphics.drawImage(arrow, arrow_x, arrow_y, 17);
			game.canvas.flushGraphics();

			// fire key (256) or key code -6
			int keys = game.canvas.getKeyStates();
			if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
				currentTime = System.currentTimeMillis();
				// A press counts only once 500 ms have passed since the last page turn or the
				// dialog start, so a held key does not skip several pages; confirming the last
				// page ends the loop.
				if (currentTime - startTime > 500) {
					startTime = currentTime;
					textindex++;
					if (textindex == dialog.size()) {
						done = true;
					}
				}
			}
			// The arrow sits 2 pixels lower for frames 11 to 20 of each 21-frame cycle, a bob of
			// about 0.7 s at 33 ms per frame.
			arrow_flash++;
			if (arrow_flash > 10) {
				arrow_y = BattleConstants.TEXT_POS[7]+2;
			}
			if (arrow_flash > 20) {
				arrow_flash = 0;
				arrow_y = BattleConstants.TEXT_POS[7];
			}
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
			}
		}
	}

	// 播放精灵动画
	public void playSprite() {
        // A new sprite is built on each call from spriteName and the frame size, then drawn over a
        // freshly redrawn scene at each step.
        Sprite sprite_test = BattleScreen.loadSprite(null, "",
				this.spriteName, this.frameWidth, this.frameHeight);
		if ((frameSequence != null)) {
			sprite_test.setFrameSequence(frameSequence);
		}
		sprite_test.setPosition(spriteX, spriteY);

		boolean isRunning = false;
		Graphics graphics = game.graphics;
		int fraam = 0;
		if (loop) {
			frameCount++;
		}
		this.redrawScene();
		while (!isRunning) {
			if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(66);
				continue;
			}
			this.redrawScene();
            sprite_test.paint(graphics);
			fraam++;
			sprite_test.nextFrame();
			// With frameCount n the loop paints n times and advances the Sprite each time;
			// nextFrame wraps to the first frame after the last.
			if (fraam == frameCount) {
				if (loop) {
					this.redrawScene();
				}

				isRunning = true;
			}

			game.canvas.flushGraphics();
			try {
				Thread.sleep(frameInterval);
			} catch (InterruptedException ie) {
			}
		}
	}

	// 背景震动
	public void shakeLayer() {
		boolean isShaking = false;
		int shakeStep = 0;
		// The banner's original position and size are saved so the exposed area can be painted
		// black at each step and the banner put back at the end.
		int x = game.banner.getX();
		int y = game.banner.getY();
		int banner_w = game.banner.getWidth();
		int banner_h = game.banner.getHeight();
		while (!isShaking) {
			if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(77);
				continue;
			}
			game.graphics.setColor(0x000000);
			game.graphics.fillRect(x, y, banner_w, banner_h);

			this.shakeStep(shakeStep);
			shakeStep++;

			// With shakeCount 5 the frames show x+5, x, x+5, x and then x again, because the fifth
			// step's move is undone before drawing.
			if (shakeStep == shakeCount) {
				game.banner.setPosition(x, y);
				isShaking = true;
			}
			this.redrawScene();
			game.drawMenuIcons();
			game.canvas.flushGraphics();
			try {
				Thread.sleep(shakeInterval);
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Even steps move right by shakeRange and odd steps move back, so after an even number of
	 * steps the banner is where it started.
	 */
	private void shakeStep(int step) {
		if (step % 2 == 0) {
			game.banner.move(shakeRange, 0);
		} else {
			game.banner.move(-shakeRange, 0);
		}
	}

	// 角色替换
	public void replaceUnit() {
		// The first ally view whose character has targetId is reused; if none matches, nothing
		// changes.
		boolean find = false;
		int unitIndex = 0;
		for (int i = 0; i < game.allies.length; i++) {
			if (game.allies[i].engine.id == this.targetId) {
				unitIndex = i; // 被替换的角色存在
				find = true;
				break;
			}
		}
		if (!find) {
			return;
		}
		game.allies[unitIndex].engine = null;
		game.allies[unitIndex].animation = null;
		// The view keeps its slot in game.allies and takes the stage character for newTargetId;
		// state 5 is set before update is called.
		game.allies[unitIndex].engine = RPGMIDlet.instance.stage
				.findCharacter(0, this.newTargetId); // 新角色ID 获得新的角色模型
		game.allies[unitIndex].state = 5;
		game.allies[unitIndex].update();
	}

	// 设置单位的行动
	public void forceAction() {
		PartyView target = null;
		if (this.targetType == 0) { // target is ally
			// resolvedIndex starts at allyCount as the not-found value; the loop has no break, so
			// the last ally with targetId wins.
			this.resolvedIndex = game.allyCount;
			for (int i = 0; i < game.allyCount; i++) {
				if (game.allies[i].engine.id == this.targetId) {
					this.resolvedIndex = i;
				}
			}
			if (this.resolvedIndex < game.allyCount) {
				target = game.allies[this.resolvedIndex];
			}
		} else if (this.targetType == 1) { 
			// For monsters the index comes straight from selectedIndex and is checked only against
			// monsterCount.
			this.resolvedIndex = this.selectedIndex;
			if (this.resolvedIndex < game.monsterCount) {
				target = game.monsters[this.resolvedIndex];
			}
		}
		if (target == null) {
			return;
		}
		// The target's state, actionId and target are saved so they can be put back after an
		// immediate action; they are restored only on that path.
		byte targetState = target.state;
		int targetA = target.actionId;
		int targetB = target.target;
		target.state = this.actionType;
		switch (this.actionType) {
		case ACTION_0:
			target.actionId = target.engine.getActionId();
			if (this.targetType == 0) {
				if (this.targetParam == -1) {
					// nextInt() >>> 16 gives a value from 0 to 65535, so the remainder is an index
					// from 0 to count - 1. An ally's basic action picks a monster, and a monster's
					// picks an ally.
					target.target = (BattleConstants.random.nextInt() >>> 16)
							% game.monsterCount;
				} else {
					target.target = this.targetParam;
				}
			} else if (this.targetType == 1) {
				if (this.targetParam == -1) {
					target.target = (BattleConstants.random.nextInt() >>> 16)
							% game.allyCount;
				} else {
					target.target = this.targetParam;
				}
			}
			break;
		case ACTION_1:
			target.actionId = this.skillId;
			SkillData skilldata = new SkillData(this.skillId);
			// Skill target types 1 and 3 take a random or given ally index, 5 a random or given
			// monster index, and 8 the unit's own resolvedIndex; 7 and any other type take
			// targetParam as given, even -1.
			if (skilldata.targetType == 1
					|| skilldata.targetType == 3) {
				if (this.targetParam == -1) {
					target.target = (BattleConstants.random.nextInt() >>> 16)
							% game.allyCount;
				} else {
					target.target = this.targetParam;
				}
			} else if (skilldata.targetType == 7) {
				target.target = this.targetParam;
			} else if (skilldata.targetType == 5) {
				if (this.targetParam == -1) {
					target.target = (BattleConstants.random.nextInt() >>> 16)
							% game.monsterCount;
				} else {
					target.target = this.targetParam;
				}
			} else if (skilldata.targetType == 8) {
				target.target = this.resolvedIndex;
			} else {
				target.target = this.targetParam;
			}
			break;
		}
		// The target's [side, index] entry in actionOrder is swapped into the current actionIndex
		// so it acts next. The turn is then run to completion here, and the swap is undone
		// afterwards.
		if (this.actNow) {
			int[][] queue = BattleScreen.instance.actionOrder;
			int currentIndex = BattleScreen.instance.actionIndex;
			int foundIndex = 0;
			boolean found = false;
			for (int i = 0; i < queue.length; i++) {
				if (queue[i][0] == target.getSide()
						&& queue[i][1] == this.resolvedIndex) {
					foundIndex = i;
					found = true;
					int[] temp = queue[i];
					queue[i] = queue[currentIndex];
					queue[currentIndex] = temp;
					break;
				}
			}
			if (found) {
				game.turnState = BattleScreen.TURN_PICK;
				boolean finished = false;
				while (!finished) {
					if (RPGMIDlet.waitingForKey) {
                        RPGMIDlet.showPressKeyScreen(88);
						continue;
					}
					// Each pass advances the battle one phase and repaints it. The loop ends when
					// the phase reaches TURN_NEXT or the battle enters victory or result mode.
					game.tickPhase();
					this.game.drawFrame();
					this.game.canvas.flushGraphics();
					if (game.turnState == BattleScreen.TURN_NEXT) {
						game.turnState = BattleScreen.TURN_COUNTER;
						finished = true;
					}
					if (game.mode == BattleScreen.MODE_VICTORY
							|| game.mode == BattleScreen.MODE_RESULT) {
						finished = true;
					}
					try {
						Thread.sleep(33);
					} catch (InterruptedException ie) {
						System.err.println("direct run err!");
					}
				}
				// TURN_COUNTER is set again here because the loop can also end through the mode
				// check without passing the TURN_NEXT branch.
				game.turnState = BattleScreen.TURN_COUNTER;
				int[] temp2 = queue[currentIndex];
				queue[currentIndex] = queue[foundIndex];
				queue[foundIndex] = temp2;
				target.state = targetState;
				target.actionId = targetA;
				target.target = targetB;
			}
		}
	}

	// 单个怪属性调整
	public void adjustMonsterStat() {
		// selectedIndex must be a valid index into game.monsters; the command is ignored when that
		// view has no character.
		Character selectedEnemyData = game.monsters[this.selectedIndex].engine;
		if (selectedEnemyData == null) {
			return;
		}
		// Uses the same clamping as adjustMemberStat, except that max HP may reach 99999 and modes
		// 8 and 9 cover exp and gold up to 9999.
		int delta = increase ? amount : -1 * amount;
		switch (mode) {
		case 0:
			selectedEnemyData.setMaxHp((Math.min(Math.max(
					(delta + selectedEnemyData.getMaxHp()), 1), 99999)));
			break;
		case 1:
			delta += selectedEnemyData.getMaxMp();
			selectedEnemyData
					.setMaxMp((Math.min(Math.max(delta, 1), 9999)));
			break;
		case 2:
			delta += selectedEnemyData.getAttack();
			selectedEnemyData
					.setAttack((Math.min(Math.max(delta, 1), 255)));
			break;
		case 3:
			delta += selectedEnemyData.getDefense();
			selectedEnemyData
					.setDefense((Math.min(Math.max(delta, 1), 255)));
			break;
		case 4:
			delta += selectedEnemyData.getMagic();
			selectedEnemyData
					.setMagic((Math.min(Math.max((delta), 1), 255)));
			break;
		case 5:
			selectedEnemyData.setSpirit((Math.min(Math.max(
					(delta + selectedEnemyData.getSpirit()), 1), 255)));
			break;
		case 6:
			selectedEnemyData.setAgility((Math
					.min(Math.max((delta + selectedEnemyData.getAgility()), 1), 255)));
			break;
		case 7:
			selectedEnemyData.setLuck((Math
					.min(Math.max((delta + selectedEnemyData.getLuck()), 1), 255)));
			break;
		case 8:
			selectedEnemyData.setExp((Math.min(
					Math.max((delta + selectedEnemyData.getExp()), 1), 9999)));
			break;
		case 9:
			selectedEnemyData.setGold((Math.min(Math.max(
					(delta + selectedEnemyData.getGold()), 1), 9999)));
			break;
		}
	}

	public void setMenuOpen() {
		game.endRequested = true;
	}

	public void setMenuClosed() {
		game.endRequested = false;
	}

	/**
	 * Paints background, then allies, then monsters into the shared Graphics without flushing, so
	 * callers can add more before flushGraphics; the banner goes first so later draws cover it.
	 */
	private void redrawScene() {
		game.drawBanner(game.graphics);
		game.drawAllies();
		game.drawMonsters();
	}

	public void setEnabled(boolean v) {
		this.enabled = v;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

}

/*
 * Holds one combatant's battle-view state: the wrapped Character in engine, the items list, screen
 * position, a display mode and its Animator. update must be called after engine is set; it clamps
 * HP and MP, applies knockout, immortality and weakened rules from the items, derives the mode
 * from HP, rebuilds the animation when needed and advances it at the current position. Maximum
 * stats scale base values by percentage rates that Formulas computes from the items, and
 * buildFrames caches per-animation frame sequences in hitFrames and guardFrames.
 */
package battle;

import game.EffectTable;

import current.Formulas;

import current.Character;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import app.sprite2.Animator;

public class PartyView {
	Sprite sprite = null;
	
	boolean acted = true;

	int actionId;
	int target;

	byte state = 5;

	public Animator animation;

	public int[] data;
	
	public int[] hitFrames = null;
	public int[] guardFrames = null;
	
	private int x = 0;
	private int y = 0;
	
	private boolean visible = true;

	public Character engine;

	public Vector items = new Vector();
	
	public Vector getItems() {
		return items;
	}
	
	public void setItems(Vector items) {
		this.items = items;
	}
	
	boolean immortal = false;

	boolean hidden = false;

	private byte mode;

	private int hpLimit;
	private int frame;
	private int side;
	
	public PartyView() { }
	
	/**
	 * Keeps HP in 0..getMaxHp and MP in 0..getMaxMp; if a maximum is 0 or negative the value
	 * becomes 0, because the lower bound is applied last.
	 */
	public void clampStats() {
		engine.setHp(Math.max(Math.min(engine.getHp(),getMaxHp()),0));
		engine.setMp(Math.max(Math.min(engine.getMp(),getMaxMp()),0));
	}
	
	public void update() {
		clampStats();
		int old = getMode();

		if(Formulas.isKnockedOut(items)) {
			engine.setHp(0);
		}

		// Immortality runs after the knockout check, so an immortal unit knocked out by items is
		// left at 1 HP.
		if(immortal && engine.getHp() <= 0) {
			engine.setHp(1);
		}

		// Integer thirds: with max HP 300 the threshold is 100, so HP 101 gives mode 0, HP 100
		// gives mode 1 and HP 0 gives mode 2.
		if(engine.getHp() > getMaxHp()/3) {
			setMode(LIST_HEALTH);
		} else {
			if(engine.getHp() <= 0) {
				if(side == 1 && animation != null) { animation.setPlaying(false); }
				setMode((byte) 2);
				items.removeAllElements();
			} else {
				setMode(LIST_MAGIC);
			}
		}

		// This check runs last, so a weakened result overrides whichever mode the HP gave.
		if(Formulas.isWeakened(items)) {
			setMode(LIST_MAGIC);
		}

		// Side 0 gets a new Animator on each mode change, using the normal, weak or dead
		// animation; other sides keep one normal animation, and side 1 also stops it when HP
		// reaches 0.
		if(side == 0 && old != mode) { animation = null; }
		if(animation == null) {
			// Prepare animations
			if(side == 0) {
				switch(mode) {
					case 0:
						animation = Animator.create(engine.normalAnimation);
						if(EffectTable.lowSpec) { animation.smoothing = false; }
						buildFrames(animation,(byte) 0);
						animation.setFrameSequence(hitFrames);
						break;
					case 1:
						animation = Animator.create(engine.weakAnimation);
						if(EffectTable.lowSpec) { animation.smoothing = false; }
						buildFrames(animation,(byte) 1);
						animation.setFrameSequence(guardFrames);
						break;
					case 2:
						animation = Animator.create(engine.deadAnimation);
						if(EffectTable.lowSpec) { animation.smoothing = false; }
						break;
				}
			} else {
				animation = Animator.create(engine.normalAnimation);
				if(EffectTable.lowSpec) { animation.smoothing = false; }
				buildFrames(animation,(byte) 0);
				animation.setFrameSequence(hitFrames);
			}
		}

		animation.update(getX(),getY());
	}

	/**
	 * Rates are percentages with integer division: base HP 250 at rate 120 gives 300, and base 7
	 * at rate 50 gives 3.
	 */
	public int getMaxHp() { return engine.getBaseHp(side)*Formulas.getRate(items,LIST_HEALTH)/100; }
	public int getMaxMp() { return engine.getBaseMp()*Formulas.getRate(items,LIST_MAGIC)/100; }
	public int getTurnSpeed() { return engine.getBaseSp()*Formulas.getRate(items,LIST_SPEED)/100; }

	/**
		Sets the frame 
		@param frame the frame
	 **/
	public void setFrame(int frame) { this.frame = frame; }
	public void setHpLimit(int hpLimit) { this.hpLimit = hpLimit; }
	/**
		Returns the frame
		@return the frame		
	 **/
	public int getFrame() { return frame; }
	public int getHpLimit() { return hpLimit; }
	public void setSide(int side) { this.side = side; }
	public int getSide() { return side; }
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setMode(byte mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	// Expands each animation frame into one slot per 33 units of its duration, rounding up from a remainder of 5
	public void buildFrames(Animator ani, byte c) {
		switch(c) {
			case 0:
				// The sequence is built once and reused for every later Animator, even one made
				// from a different animation.
				if(hitFrames != null) { return; }
				int frames = ani.getFrameCount();
				int width = 0;
				int height = 0;
				int counter = 0;
				int duration;
				int[][] fd = new int[frames][];
				for(int i=0;i<frames;i++) {
					ani.setCurrentFrame(i);
					duration = ani.getFrameDuration();
					width = duration/33;
					height = duration%33;
					// For example, a duration of 100 gives 3 slots (remainder 1), 38 gives 2
					// (remainder 5), and any duration under 5 gives none.
					if(height >= 5) { width++; }
					fd[i] = new int[width];
					for(int j=0;j<width;j++) { fd[i][j] = i; }
					counter += width;
				}
				hitFrames = new int[counter];
				counter = 0;
				// Concatenates the per-frame arrays, so durations 100 and 38 yield [0,0,0,1,1]; an
				// empty array adds nothing because counter only advances on its last slot.
				for(int i=0;i<frames;i++) {
					width = fd[i].length;
					for(int j=0;j<width;j++) {
						hitFrames[counter+j] = fd[i][j];
						if(j == width-1) { counter += j+1; }
					}
				}
				break;
			case 1:
				if(guardFrames != null) { return; }
				frames = ani.getFrameCount();
				width = 0;
				height = 0;
				counter = 0;
				fd = new int[frames][];
				for(int i=0;i<frames;i++) {
					ani.setCurrentFrame(i);
					duration = ani.getFrameDuration();
					width = duration/33;
					height = duration%33;
					if(height >= 5) { width++; }
					fd[i] = new int[width];
					for(int j=0;j<width;j++) { fd[i][j] = i; }
					counter += width;
				}
				guardFrames = new int[counter];
				counter = 0;
				for(int i=0;i<frames;i++) {
					width = fd[i].length;
					for(int j=0;j<width;j++) {
						guardFrames[counter+j] = fd[i][j];
						if(j == width-1) { counter += j+1; }
					}
				}
				break;
		}
	}

	/**
	 * These are the indexes into the rate lists read by Formulas.getRate; modes 0 and 1 reuse the
	 * values of LIST_HEALTH and LIST_MAGIC.
	 */
	public static final byte LIST_HEALTH = 0;
	public static final byte LIST_MAGIC = 1;
	public static final byte LIST_STAMINA = 2;
	public static final byte LIST_SPEED = 4;
	public static final byte LIST_DEFENSE = 3;
	public static final byte LIST_COUNT = 5;
	public static final byte ACTION_IDLE = 0;
	public static final byte ACTION_ATTACK = 1;
	public static final byte ACTION_DEFEND = 2;
	public static final byte ACTION_MOVE = 3;
	public static final int TARGET_SELF = 0, TARGET_ALL = 1;
}

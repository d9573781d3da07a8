/*
 * Holds one scripted command read from a data stream and the methods that carry it out against
 * shared game state. The constructor reads a field layout chosen by the action code into a few
 * generic slots (value, amount, mode3, posX, posY, delay, flag, text), and each executor method
 * gives those slots its own local names. Executors change static fields of GameHub.GameDisplay,
 * RPGMIDlet, Level or the inventory, then repaint through renderWorld, renderFrame and
 * flushScreen. Many run blocking loops paced by TitleScreen.sleepMillis, and several of those
 * loops stop advancing while RPGMIDlet.waitingForKey is set, showing a press-key screen instead.
 */
package game;

import current.Character;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * One decoded command; the action code goes into the inherited mode field and the slots below hold
 * its arguments.
 */
public class ScriptAction extends ScreenUtil {
	/**
	 * Generic argument slots whose meaning depends on the action code; for example only code 27
	 * fills delay, and its text, value, amount, mode3, posX, posY, delay layout matches what
	 * scrollImage reads.
	 */
	int value, amount, mode3, posX, posY, delay;
	boolean flag;
	boolean visible;

	String text;

	int[] buffer;

	/** Creates an action command from serialized data. */
	ScriptAction(DataInputStream in, byte action) {
		// Stored before any read, so the action code is kept even if the stream fails partway
		// through.
		mode = action;
		try {
			// Each case must read in exactly the order the data was written: code 5 reads a
			// boolean then an int, while code 6 reads an int then a boolean. If a read throws, the
			// exception is caught below and the remaining slots keep their defaults of 0, false
			// and null.
			switch (action) {
				case 4:
					text = in.readUTF();
					break;
				case 5:
					flag = in.readBoolean();
					value = in.readInt();
					break;
				case 6:
					value = in.readInt();
					flag = in.readBoolean();
					break;
				case 7:
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					posX = in.readInt();
					posY = in.readInt();
					break;
				case 8:
					value = in.readInt();
					flag = in.readBoolean();
					break;
				case 12:
					value = in.readInt();
					text = in.readUTF();
					break;
				case 14:
					value = in.readInt();
					text = in.readUTF();
					amount = in.readInt();
					break;
				case 15:
					value = in.readInt();
					flag = in.readBoolean();
					amount = in.readInt();
					mode3 = in.readInt();
					break;
				case 16:
					flag = in.readBoolean();
					value = in.readInt();
					amount = in.readInt();
					break;
				case 17:
					text = in.readUTF();
					value = in.readInt();
					amount = in.readInt();
					break;
				case 18:
					value = in.readInt();
					break;
				case 20:
					flag = in.readBoolean();
					break;
				case 21:
					value = in.readInt();
					break;
				case 22:
					value = in.readInt();
					break;
				case 23:
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					break;
				case 24:
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					break;
				case 25:
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					posX = in.readInt();
					posY = in.readInt();
					break;
				case 26:
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					posX = in.readInt();
					posY = in.readInt();
					break;
				case 27:
					text = in.readUTF();
					value = in.readInt();
					amount = in.readInt();
					mode3 = in.readInt();
					posX = in.readInt();
					posY = in.readInt();
					delay = in.readInt();
					break;
				case 30:
					value = in.readInt();
					break;
				case 34:
					flag = in.readBoolean();
					value = in.readInt();
					break;
				case 35:
					value = in.readInt();
					flag = in.readBoolean();
					break;
				case 39:
					flag = in.readBoolean();
					break;
				case 41:
					flag = in.readBoolean();
					break;
				case 42:
					value = in.readInt();
					amount = in.readInt();
					break;
				case 44:
					value = in.readInt();
					break;
				case 45:
					value = in.readInt();
					break;
				case 46:
					text = in.readUTF();
					break;
				// Codes not listed, such as 9 or 10, consume no bytes and leave every slot at its
				// default.
				default:
					break;
			}

		} catch (Exception e) {
		
	}
	}

	/** Toggles a switch on or off. */
	void applyFlag() {
		// flag picks enable or disable on the stage, and value is the key passed to either call.
		boolean on = flag;
		int key = value;
		
		if (on) {
			RPGMIDlet.instance.stage.enable(key);
		} else {
			RPGMIDlet.instance.stage.disable(key);
		}
	}

	/** Reloads all party member state based on current values. */
	void refreshAll() {
		// Walks the party in order; for each member the value from getValue(0) is written back
		// through setValue before refresh is called with the member's current state.
		for (int i = 0; i < RPGMIDlet.instance.stage.party.size(); i++) {
			Character c = (Character) RPGMIDlet.instance.stage.party.elementAt(i);
			c.setValue(c.getValue(0));
			c.refresh(c.getState());
		}
	}

	/** Clears current map effect state. */
	void resetState() {
		GameHub.GameDisplay.effectSprite = null;
		// Mode 0 is also what initWeather stores when it clears weather, so both paths leave
		// effectMode in the same state.
		GameHub.GameDisplay.effectMode = 0;
		GameHub.GameDisplay.effectFrames = null;
		GameHub.GameDisplay.effectAnimated = false;
	}

	/** Clears captured pixel data. */
	void clearPixels() {
		GameHub.GameDisplay.pixelOverlay = null;
	}

	/** Applies a transform mode to the current sprite. */
	void setTransform() {
		// value is passed unchanged as a MIDP Sprite transform constant; when no speaking sprite
		// is loaded nothing happens.
		int id = value;
		Sprite s = GameHub.GameDisplay.speakSprite;
		if (s != null) s.setTransform(id);
	}

	/** Clears the layer manager. */
	void clearLayers() {
		GameHub.GameDisplay.layerManager = null;
	}

	/** Removes the current speaking sprite. */
	void clearSprite() {
		GameHub.GameDisplay.speakSprite = null;
	}

	/** Scrolls an image vertically inside a window. */
	void scrollImage() {
		String fileName = text;
		int modepos = value;
		int width = amount;
		int height = mode3;
		// The window's top-left corner is the stored position shifted by the title screen's
		// offsets.
		int startX = posX + TitleScreen.offsetX;
		int startY = posY + TitleScreen.offsetY;
		int time = delay;
		
		final Graphics g = GameHub.GameDisplay.graphics;
		final GameCanvas canvas = GameHub.GameDisplay.canvas;
		// Replaces the shared layer manager and the display offsets; these stay set after the
		// scroll ends until clearLayers or another command changes them.
		GameHub.GameDisplay.layerManager = new LayerManager();
		
		GameHub.GameDisplay.offsetY = startY;
		GameHub.GameDisplay.offsetX = startX;
		Image temp;
		try {
			// If the image fails to load, the catch below runs before the window is drawn, but the
			// new empty layer manager and offsets are already in place.
			temp = Image.createImage("/images/" + fileName);
			Layer image = new Sprite(temp);
			GameHub.GameDisplay.layerManager.append(image);

			int imageHeight = image.getHeight();
			// The distance to scroll: an image 300 pixels tall in a 100-pixel window gives 200
			// one-pixel steps.
			int shiftHeight = imageHeight - height;

			// Draw window
			g.setColor(87, 31, 15);
			g.drawRect(startX, startY, width, height);
			g.setColor(226, 217, 186);
			g.drawRect(startX + 1, startY + 1, width - 2, height - 2);

			// Mode 0 moves the image up one pixel per frame until its y reaches -shiftHeight; mode
			// 1 starts the view window at shiftHeight and moves the image down until y reaches
			// shiftHeight. When the image is no taller than the window neither loop runs, and any
			// other mode only draws the border.
			switch (modepos) {
				case 0:
					GameHub.GameDisplay.layerManager.setViewWindow(0, 0, width, height);
					while (image.getY() > -shiftHeight) {
						GameHub.GameDisplay.layerManager.paint(GameHub.GameDisplay.graphics, startX, startY);
						image.move(0, -1);
						TitleScreen.sleepMillis(time);
						canvas.flushGraphics();
					}
					break;

				case 1:
					GameHub.GameDisplay.layerManager.setViewWindow(0, shiftHeight, width, height);
					while (image.getY() < shiftHeight) {
						// While a key prompt is pending the image does not move and no time
						// passes; the loop shows screen 6 and checks again.
						if (RPGMIDlet.waitingForKey) {
							RPGMIDlet.showPressKeyScreen(6);
							continue;
						}
						GameHub.GameDisplay.layerManager.paint(GameHub.GameDisplay.graphics, startX, startY);
						image.move(0, 1);
						TitleScreen.sleepMillis(time);
						canvas.flushGraphics();
					}
					break;
			}
		} catch (IOException e) {
			System.out.println("Generation thanks to Wren fence \ue019 melon \u03a4");
		}
	}

	/** Fills the render buffer with a vertical colour gradient. */
	void fillGradient() {
		// amount, mode3 and posX are the red, green and blue bytes and posY is the number of
		// passes; value is not read here.
		int r = amount, g = mode3, b = posX, steps = posY;
		// Division binds tighter than the shift, so the alpha byte is 255/steps: 5 steps give
		// alpha 51. Zero steps throws ArithmeticException before anything is drawn.
		int pixel = (255 / steps << 24) | (r << 16) | (g << 8) | b;
		fillArray(GameHub.GameDisplay.blendBuffer, pixel);
		
		// Each pass repaints the world and then stacks steps-i copies of the translucent buffer
		// over it, so with 5 steps the layers drawn per pass are 5, 4, 3, 2, 1 and the tint fades
		// away. Each pass lasts at least 30 ms.
		for (int i = 0; i < steps; i++) {
			GameHub.GameDisplay.renderWorld();
			for (int j = i; j < steps; j++)
				drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);

			GameHub.GameDisplay.flushScreen();
			TitleScreen.sleepMillis(30);
		}

	}

	/** Performs a fade out between two colours with multiple passes. */
	void fadeOutColors() {
		// value supplies the alpha and amount, mode3 and posX the three lower colour bytes,
		// despite the local names; posY is the number of passes.
		int alpha0 = value, alpha1 = amount, red = mode3, green = posX, steps = posY;
		int temp[] = new int[GameHub.GameDisplay.blendBuffer.length];
		// The per-pass colour has alpha value/steps and the final colour the full alpha: value 255
		// with 5 steps gives alpha 51 per pass and 255 at the end.
		int color0 = alpha0 / steps << 24 | (alpha1 << 16) | (red << 8) | green;
		int color1 = alpha0 << 24 | (alpha1 << 16) | (red << 8) | green;
		fillArray(GameHub.GameDisplay.blendBuffer, color0);
		fillArray(temp, color1);
		
		// The world is not repainted between passes, so each translucent layer stacks on the last
		// and the screen moves toward the colour, 100 ms per pass.
		for (int i = 0; i < steps; i++) {
			drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);
			GameHub.GameDisplay.flushScreen();
			TitleScreen.sleepMillis(100);
		}

		// The fully opaque colour is published as the persistent overlay, holding the end state;
		// clearPixels removes it.
		GameHub.GameDisplay.pixelOverlay = temp;
		temp = null;
	}

	/** Initializes weather effect particles and sprites. */
	void initWeather() {
		// value is the particle count, amount a speed that is also stored as wrapX, and mode3 the
		// weather type stored as effectMode.
		int steps = value, speed0 = amount, type = mode3;
		GameHub.GameDisplay.effectMode = type;
		try {
			// Type 0 is the only branch that drops sprites and particle arrays; types 1 to 3 set
			// only their own sprite, and any other type changes effectMode alone.
			if (type == 0) {
				GameHub.GameDisplay.snowSprite = null;
				GameHub.GameDisplay.rainSprite = null;
				GameHub.GameDisplay.cachedSprite = null;
				GameHub.GameDisplay.sparkFrame = null;
				GameHub.GameDisplay.sparkDx = null;
				GameHub.GameDisplay.sparkSpeed = null;
				GameHub.GameDisplay.sparkX = null;
				GameHub.GameDisplay.sparkY = null;
			}

			if (type == 1) {
				Image temp = Image.createImage("/images/snow.png");
				GameHub.GameDisplay.snowSprite = new Sprite(temp, 16, 16);
				GameHub.GameDisplay.particleCount = steps;
				GameHub.GameDisplay.wrapX = speed0;
				GameHub.GameDisplay.sparkFrame = new int[steps];
				GameHub.GameDisplay.sparkSpeed = new float[steps];
				GameHub.GameDisplay.sparkDx = new int[steps];
				GameHub.GameDisplay.sparkX = new int[steps];
				GameHub.GameDisplay.sparkY = new int[steps];
				for (int i = 0; i < steps; i++) {
					// Horizontal step is 1 to 3, since the remainder of % 3 lies in -2..2 before
					// abs.
					GameHub.GameDisplay.sparkDx[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
					// Java's % keeps the sign of the random int, so this drift lies in -19..19.
					GameHub.GameDisplay.sparkSpeed[i] = Actor.random.nextInt() % 20;
					// The x start can be negative, within -(width-1)..width-1 before the screen
					// offset is added, because no abs is applied.
					GameHub.GameDisplay.sparkX[i] =
						Actor.random.nextInt() % GameHub.GameDisplay.level.width
						+ TitleScreen.offsetX;
					// abs keeps the y start in 0..height-1, and the frame index below in 0..2.
					GameHub.GameDisplay.sparkY[i] =
						Math.abs(Actor.random.nextInt() % GameHub.GameDisplay.level.height);
					GameHub.GameDisplay.sparkFrame[i] = Math.abs(Actor.random.nextInt() % 3);
				}

			} else if (type == 2) {
				Image temp = Image.createImage("/images/rain.png");
				GameHub.GameDisplay.rainSprite = new Sprite(temp, 16, 16);
				GameHub.GameDisplay.particleCount = steps;
				GameHub.GameDisplay.wrapX = speed0;
				GameHub.GameDisplay.sparkFrame = new int[steps];
				GameHub.GameDisplay.sparkSpeed = new float[1]; // no drift: drawRainLayer reads sparkSpeed[0]
				GameHub.GameDisplay.sparkDx = new int[steps];
				GameHub.GameDisplay.sparkX = new int[steps];
				GameHub.GameDisplay.sparkY = new int[steps];
				for (int i = 0; i < steps; i++) {
					GameHub.GameDisplay.sparkX[i] = Actor.random.nextInt() % GameHub.GameDisplay.level.width + TitleScreen.offsetX;
					// Unlike snow, rain y starts have no abs and may be negative, down to
					// -(height-1); every drop shares the horizontal step speed0.
					GameHub.GameDisplay.sparkY[i] = Actor.random.nextInt() % GameHub.GameDisplay.level.height;
					GameHub.GameDisplay.sparkDx[i] = speed0;
				}

			} else if (type == 3) {
				// Type 3 overwrites the shared blend buffer with translucent white; fillGradient
				// and fadeOutColors refill this buffer with their own colour before use.
				for (int i = 0; i < GameHub.GameDisplay.blendBuffer.length; i++)
				GameHub.GameDisplay.blendBuffer[i] = 0x88FFFFFF;
				
				Image temp = Image.createImage("/images/rain.png");
				GameHub.GameDisplay.rainSprite = new Sprite(temp, 16, 16);
				GameHub.GameDisplay.particleCount = steps;
				GameHub.GameDisplay.wrapX = speed0;
				GameHub.GameDisplay.sparkFrame = new int[steps];
				// Integer division happens before widening to float: speed0 of 5 gives 2.0.
				GameHub.GameDisplay.sparkSpeed = new float[]{speed0 / 2};
				GameHub.GameDisplay.sparkDx = new int[steps];
				GameHub.GameDisplay.sparkX = new int[steps];
				GameHub.GameDisplay.sparkY = new int[steps];
				for (int i = 0; i < steps; i++) {
					GameHub.GameDisplay.sparkX[i] = Actor.random.nextInt() % GameHub.GameDisplay.level.width + TitleScreen.offsetX;
					GameHub.GameDisplay.sparkY[i] = Actor.random.nextInt() % GameHub.GameDisplay.level.height;
					GameHub.GameDisplay.sparkDx[i] = speed0;
				}

			}

		} catch (IOException e) {
			System.out.println("Performance \ue1c7 \ue019 melon \u03a4 ThanksWren");
		}

	}

	/** Sets the locked flag. */
	void setLocked() {
		boolean flag = this.flag;
		// flag is copied straight into inputEnabled: true enables input and false disables it.
		GameHub.GameDisplay.inputEnabled = flag;
	}

	/** Sets whether the HUD is shown. */
	void setShowHud() {
		boolean flag = this.flag;
		// flag is copied into sceneEnabled.
		GameHub.GameDisplay.sceneEnabled = flag;
	}

	/** Vibrates the device for the supplied duration. */
	void vibrate2() {
		int millis = value;
		// The duration is in milliseconds as MIDP defines it; zero switches any running vibration
		// off.
		Display.getDisplay(RPGMIDlet.instance).vibrate(millis);
	}

	/** Shakes the screen horizontally for the requested pattern. */
	void shakeScreen() {
		// value is the shake distance in pixels, amount the frame time in ms, and mode3 the total
		// time in ms.
		int strenth = value, speed1 = amount, duration = mode3;
		int x = GameHub.GameDisplay.cameraX, i = 0;
		int j = 1;

		// Each frame offsets the camera by the shake distance from the saved position, alternating
		// left then right, and restores it after drawing, so offsets never add up. duration 300
		// with speed 50 gives 6 frames; speed1 must be positive or i never advances.
		while (i < duration) {
			// While the prompt is pending, screen 7 is shown and no shake time is counted.
			if (RPGMIDlet.waitingForKey) {
				RPGMIDlet.showPressKeyScreen(7);
				continue;
			}
			if (j != 0) {
				GameHub.GameDisplay.cameraX -= strenth;
				j = 0;
			} else {
				GameHub.GameDisplay.cameraX += strenth;
				j = 1;
			}

			TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0);
			GameHub.GameDisplay.renderWorld();
			GameHub.GameDisplay.flushScreen();
			TitleScreen.sleepMillis(speed1);
			GameHub.GameDisplay.cameraX = x;
			i += speed1;
		}
	}

	/** Plays a spell or battle animation. */
	public static void playAnimation(int animationID) {
		// A null spec plays nothing.
		EventData animation = GameHub.GameDisplay.config.createEffectSpec(animationID);

		if (animation != null) {
			Layer shad = null;
			int phase = 0, animID = 0;
			// The spec's x and y are counts of 24-pixel tiles relative to the player: x = 1, y = 2
			// puts the animation one tile left of and one tile above the player.
			int x = GameHub.GameDisplay.player.getX() - (animation.x * 24);
			int y = GameHub.GameDisplay.player.getY() - ((animation.y - 1) * 24);

			Sprite anim = null;

			try {
				Image file = Image.createImage("/images/" + animation.name);
				// The image is a horizontal strip of count equal frames: a 240-pixel-wide strip
				// with 10 frames gives 24-pixel frames.
				anim = new Sprite(file, file.getWidth() / animation.count, file.getHeight());
			} catch (IOException e) {
				System.out.println("Zong \ue19b \ue019 melon \u03a4 worship Wren");
				return;
			}
			
			anim.setPosition(x + GameHub.GameDisplay.cameraX + TitleScreen.offsetX, y + GameHub.GameDisplay.cameraY + TitleScreen.offsetY);
			
			// One frame per count, each held for values[i] ms, so values needs at least count
			// entries; the world is repainted under every frame.
			for (int i = 0; i < animation.count; i++) {
				GameHub.GameDisplay.renderWorld();
				anim.paint(GameHub.GameDisplay.graphics);
				GameHub.GameDisplay.flushScreen();
				anim.nextFrame();
				TitleScreen.sleepMillis(animation.values[i]);
			}
			
			animation = null;
			anim = null;
		}

	}

	/** Plays a sound from the /sound folder. */
	void playSound() {
		String filename = text;
		// A missing name is passed on as an empty string rather than null.
		if (filename == null) {
			filename = "";
		}
		
		Level.play("/sound/", filename, -1);
	}

	/** Passes the flag and value to the sound player. */
	void playSoundEffect() {
		Level.playClip(flag, value);
	}

	/** Stops all sound, sets the given track and plays the current one. */
	void playMusic() {
		int chanel = value;
		String name = text;
		if (name == null) {
			name = "";
		}
		// Order matters: everything stops first, then playTrack receives the name and channel, and
		// the file actually played is whatever Level.defaultTrack holds after that call.
		Level.stopAll();
		Level.playTrack(name, chanel);
		Level.play("/sound/", Level.defaultTrack, -1);
	}

	/** Updates the collision flags of the active sprite. */
	void setSpriteFlag(Trigger sp) {
		int facing = value;
		boolean enabled = flag;
		// Read-modify-write of the per-event flag byte at sp.eventIndex; the result is stored back
		// after the switch.
		byte flags = GameHub.GameDisplay.level.flags[sp.eventIndex];

		// value 0 to 3 selects bit 1, 2, 4 or 8. Clearing ANDs with the other three of the low
		// four bits, so it also zeroes bits 4 to 7: flags 0b1011 with facing 1 disabled becomes
		// 0b1001. Other values write the byte back unchanged.
		switch (facing) {

			case 0:
				if (enabled) {
					flags |= 1;
				} else {
					flags &= 14;
				}
				break;
			case 1:
				if (enabled) {
					flags |= 2;
				} else {
					flags &= 13;
				}
				break;
			case 2:
				if (enabled) {
					flags |= 4;
				} else {
					flags &= 11;
				}
				break;
			case 3:
				if (enabled) {
					flags |= 8;
				} else {
					flags &= 7;
				}
				break;
			default:
				break;
		}

		GameHub.GameDisplay.level.flags[sp.eventIndex] = flags;
	}

	/** Modifies a variable using supplied operators or random input. */
	void modifyVariable() {
		
		// value is the counter index, amount the operator, mode3 the operand source, and posX and
		// posY the operand or random bounds.
		int mode = 0, op = value, operation = amount, mode2 = mode3, v0 = posX, v1 = posY;
		// Source 0 uses posX literally, 1 reads counters[posX], and 2 draws from posX..posY
		// inclusive: bounds 3 and 7 give abs(r) % 5 + 3, which is 3 to 7. Any other source leaves
		// the operand at 0.
		switch (mode2) {
			case 0:
				mode = v0;
				break;
			case 1:
				mode = GameHub.GameDisplay.config.counters[v0];
				break;
			case 2:
				mode = Math.abs(Actor.random.nextInt()) % (v1 - v0 + 1) + v0;
				break;
			default:
				break;
		}

		// Operators 0 to 5 are set, add, subtract, multiply, divide and remainder on
		// counters[value]. Division truncates toward zero (-7 / 2 is -3), and a zero operand for 4
		// or 5 throws ArithmeticException.
		switch (operation) {
			case 0:
				GameHub.GameDisplay.config.counters[op] = mode;
				break;
			case 1:
				GameHub.GameDisplay.config.counters[op] += mode;
				break;
			case 2:
				GameHub.GameDisplay.config.counters[op] -= mode;
				break;
			case 3:
				GameHub.GameDisplay.config.counters[op] *= mode;
				break;
			case 4:
				GameHub.GameDisplay.config.counters[op] /= mode;
				break;
			case 5:
				GameHub.GameDisplay.config.counters[op] %= mode;
				break;
			default:
				break;
		}

		System.out.println(GameHub.GameDisplay.config.counters[op]);
	}

	/** Sets a switch to the provided state. */
	void setSwitch() {
		int key = value;
		boolean flag = this.flag;
		// Writes config.flags, a different store from the stage switches used by applyFlag.
		GameHub.GameDisplay.config.flags[key] = flag;
	}

	/** Updates the current actor graphics. */
	void setSpriteText() {
		int typePos = value;
		int toggle = amount;
		String text = this.text;
		
		// Only the player or the first trigger whose eventIndex matches is changed. With value -1
		// the player branch runs on the first iteration, so it needs at least one trigger in the
		// level to run at all.
		for (int i = 0; i < GameHub.GameDisplay.level.triggers.size(); i++) {
			Trigger s = (Trigger) GameHub.GameDisplay.level.triggers.elementAt(i);
			if (typePos == -1) {
				// With no text the player's image path becomes empty, while a trigger actor below
				// gets null; frame and facing are set from amount only when text is given.
				if (text == null) {
					GameHub.GameDisplay.player.imagePath = "";
					GameHub.GameDisplay.player.loadImage(GameHub.GameDisplay.player.imagePath, 3, 4);
				} else {
					GameHub.GameDisplay.player.imagePath = text;
					GameHub.GameDisplay.player.loadImage(GameHub.GameDisplay.player.imagePath, 3, 4);
					GameHub.GameDisplay.player.setFrame(toggle);
					GameHub.GameDisplay.player.chooseFacing(toggle);
				}
				GameHub.GameDisplay.renderFrame();
				break;
			}
			
			if (s.eventIndex == typePos) {
				if (text == null) {
					s.actor.imagePath = text;
					s.actor.loadImage(s.actor.imagePath, 3, 4);
				} else {
					s.actor.imagePath = text;
					s.actor.loadImage(s.actor.imagePath, 3, 4);
					s.actor.setFrame(toggle);
					s.actor.chooseFacing(toggle);
				}
				GameHub.GameDisplay.renderFrame();
				break;
			}
		}

	}

	/** Adds or removes an item from inventory. */
	void setVariableValue() {
		// The local amount hides the field and holds mode3; value is the item id, amount picks a
		// literal (0) or counter (1) quantity, and any other source leaves the quantity at 0.
		int op = 0, type = value, mode = amount, amount = mode3;
		boolean op2 = flag;
		switch (mode) {
			case 0:
				op = amount;
				break;
			case 1:
				op = GameHub.GameDisplay.config.counters[amount];
				break;
			default:
				break;
		}

		// flag true adds the quantity of the item, false removes it.
		if (op2) {
			RPGMIDlet.instance.inventory.addItem(type, op);
		} else {
			RPGMIDlet.instance.inventory.removeItem(type, op);
		}
	}

	/** Equips or unequips an item. */
	void setItemValue() {
		int op = 0, type = value, armorID = amount;
		boolean op2 = flag;
		// value 0 uses amount directly and 1 reads counters[amount]; any other value passes 0,
		// then flag picks add or subtract.
		switch (type) {
			case 0:
				op = armorID;
				break;
			case 1:
				op = GameHub.GameDisplay.config.counters[armorID];
				break;
			default:
				break;
		}

		if (op2) {
			RPGMIDlet.instance.inventory.add(op);
		} else {
			RPGMIDlet.instance.inventory.subtract(op);
		}
	}

	/** Swaps the current scene sprite image. */
	void loadSprite() {
		String filename = text;
		// value and amount are the sprite's top-left position before the screen offset is added.
		int x = value + TitleScreen.offsetX, y = amount + TitleScreen.offsetY;
		Image file = null;

		try {
			// If the image cannot load, the method returns and the previous sprite stays.
			file = Image.createImage("/images/" + filename);
		} catch (IOException e) {
			return;
		}
		
		// The whole image is a single frame.
		GameHub.GameDisplay.speakSprite = new Sprite(file, file.getWidth(), file.getHeight());
		GameHub.GameDisplay.speakSprite.setPosition(x, y);
		// With the reference pixel at the centre, later MIDP transforms from setTransform mirror
		// or rotate the sprite about its centre.
		GameHub.GameDisplay.speakSprite.defineReferencePixel(file.getWidth() / 2, file.getHeight() / 2);
		GameHub.GameDisplay.renderWorld();
		GameHub.GameDisplay.flushScreen();
	}

	/** Animates player sprite frames for a facing direction. */
	void playFrames(Sprite sp) {
		int toggle = value;
		// value 0, 3, 6 and 9 select the down, up, left and right walk sequences, at 50 ms per
		// frame; other values do nothing.
		switch (toggle) {
			case 0:
				for (int i = 0; i < Actor.WALK_DOWN.length;) {
					// i only advances after a frame is shown, so a pause for the prompt (screen 9
					// here, 8 for up) skips no frames; the left and right loops do not check for
					// it.
					if (RPGMIDlet.waitingForKey) {
						RPGMIDlet.showPressKeyScreen(9);
						continue;
					}
					
					sp.setFrame(Actor.WALK_DOWN[i]);
					i++;
					GameHub.GameDisplay.renderFrame();
					TitleScreen.sleepMillis(50);
				}
				break;
			case 3:
				for (int i = 0; i < Actor.WALK_UP.length;) {
					if (RPGMIDlet.waitingForKey) {
						RPGMIDlet.showPressKeyScreen(8);
						continue;
					}
					sp.setFrame(Actor.WALK_UP[i]);
					i++;
					GameHub.GameDisplay.renderFrame();
					TitleScreen.sleepMillis(50);
				}
				break;
			case 6:
				for (int i = 0; i < Actor.WALK_LEFT.length;) {
					sp.setFrame(Actor.WALK_LEFT[i]);
					i++;
					GameHub.GameDisplay.renderFrame();
					TitleScreen.sleepMillis(50);
				}
				break;
			case 9:
				for (int i = 0; i < Actor.WALK_RIGHT.length;) {
					sp.setFrame(Actor.WALK_RIGHT[i]);
					i++;
					GameHub.GameDisplay.renderFrame();
					TitleScreen.sleepMillis(50);
				}
				break;
		}

	}

	/** Runs a predefined full-screen effect such as opening or intro. */
	void runEffect() {
		// 0 plays the opening and 1 the intro; other values do nothing.
		switch (value) {
			case 0:
				playOpening();
				break;
			case 1:
				playIntro();
				break;
			default:
				break;
		}

	}

	/** Shows the conversation dialog page. */
	void showDialog() {
		// The frame image is always drawn; with flag set the method stops there.
		drawImageFrame(Strings.getFrameImage());
		
		if (!flag) {
			Image instance = null;
			showPage(instance, Strings.getPageText());

			// If the store check reports true, the player picks yes or no: yes migrates records
			// and shows the yes and end pages, no shows the no and end pages without migrating. If
			// it reports false, records are migrated with no question.
			SaveManager manager = new SaveManager(GameHub.GameDisplay.canvas, GameHub.GameDisplay.graphics);
			if (manager.hasUpdateStore(true)) {
				if (showChoice(instance, Strings.getChoiceText())) 
				{
					manager.migrateRecords(false, true);
					showPage(instance, Strings.getYesPage());
					showPage(instance, Strings.getEndPage());
				} 
				else 
				{
					showPage(instance, Strings.getNoPage());
					showPage(instance, Strings.getEndPage());
				}
			} 
			else 
			{
				manager.migrateRecords(false, true);
				showPage(instance, Strings.getYesPage());
				showPage(instance, Strings.getEndPage());
			}

		}
		
	}

	/** Renders the current scene layers. */
	void render(GameCanvas canvas, Graphics g) {
		GameHub.GameDisplay.renderFrame();
	}

	/** Hands the stored text to the title screen. */
	void showMessage() {
		String url = text;
		TitleScreen.openUrl(url);
	}

	/** Displays a centered message screen. */
	void showCenteredText() {
		TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0);
		String text = Strings.quitPrompt();
		// Centres the line on the assumption of a fixed character width: a 176-pixel screen with
		// 10 characters of 6 pixels gives x = 58. y is the screen's middle and the text is
		// top-anchored, so it starts there.
		int x = (TitleScreen.screenWidth - text.length() * TitleScreen.charWidth) / 2;
		int y = TitleScreen.screenHeight / 2;
		
		showText(text, x, y);
		// Runs after showText returns on a key press.
		GameHub.GameDisplay.stopLoop(true);
	}

	/** Requests a VM garbage collection run. */
	void collectGarbage() {
		System.gc();
	}

	/** Updates whether scripted input should be ignored. */
	void setSkipInput() {
		boolean skip = flag;
		// flag is copied into paused.
		GameHub.GameDisplay.paused = skip;
	}

	/** Produces a flash transition effect. */
	void flashScreen() {
		
		renderTriangle(5);
		renderRows(5);
	}

	/** Sleeps the thread for the specified milliseconds. */
	void sleep() {
		int time = value;
		TitleScreen.sleepMillis(time);
	}

	/** Fires the trigger with the stored id. */
	void playSpriteEvent() {
		Level.getTrigger(value).activate();
	}
	/** Applies a colour tint to an image. */
	Image tintImage(Image image, int color) {
		int[] temp = new int[image.getWidth() * image.getHeight()];
		// Copies every ARGB pixel of the image into one array, row by row.
		image.getRGB(temp, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		
		for (int i = 0; i < temp.length; i++) {
			// The arithmetic shift leaves a nonzero result for any nonzero alpha, even 0x80 and
			// up, which come out negative, so only fully transparent pixels keep their value.
			if (temp[i] >> 24 != 0) {
				temp[i] = color;
			}
		}
		
		// Alpha is honoured, so the tint colour needs its own alpha byte: 0xFF0000 would turn
		// every opaque pixel fully transparent, while 0xFFFF0000 gives solid red.
		return Image.createRGBImage(temp, image.getWidth(), image.getHeight(), true);
	}

	// Intro animation
	/** Plays the intro animation. */
	void playIntro() {
		int y = TitleScreen.offsetY;
		
		try {
			Image img_cloud = Image.createImage("/images/system/cloud.png");
			Sprite cloud1 = new Sprite(img_cloud);
			cloud1.setPosition(TitleScreen.offsetX, y + 42);
			Sprite cloud2 = new Sprite(img_cloud);
			// Two copies of the cloud image sit edge to edge so that moveClouds can swap them into
			// a continuous band.
			cloud2.setPosition(cloud1.getX() + cloud1.getWidth(), y + 42);

			Image img_frame = Image.createImage("/images/system/frame.png");
			Image img_logo = Image.createImage("/images/system/logo.png");

			// Low-alpha black for a fade in from dark.
			fillArray(GameHub.GameDisplay.blendBuffer, 0x15000000);

			GameHub.GameDisplay.beginFrame();
			int i, j;

			// Pass i repaints the scene, then stacks 5-i dark layers over it, so the darkness
			// drops from 5 layers to 1 over five 100 ms passes.
			for (i = 0; i < 5; i++) {
				TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0xFFFFFF);
				moveClouds(cloud1, cloud2, img_frame, img_logo, y + 42);

				for (j = i; j < 5; j++)
					drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);

				GameHub.GameDisplay.flushScreen();
				TitleScreen.sleepMillis(100);
			}

			TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0xFFFFFF);
			moveClouds(cloud1, cloud2, img_frame, img_logo, y + 42);
			GameHub.GameDisplay.flushScreen();

			// 256 is GameCanvas.FIRE_PRESSED, so the intro holds its last clear frame until fire
			// is pressed.
			TitleScreen.waitForKey(GameHub.GameDisplay.canvas, 256);
			fillArray(GameHub.GameDisplay.blendBuffer, 0x55000000);

			// The screen is not repainted between these passes, so 0, 1, 2, 3 and 4 layers of 0x55
			// black stack up, ten layers in all, darkening the frame at 33 ms per pass.
			for (i = 0; i < 5; i++) {
				for (j = 0; j < i; j++) 
				    drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);
				GameHub.GameDisplay.flushScreen();
				TitleScreen.sleepMillis(33);
			}

		} catch (IOException e) 
		{
		}

		// Also reached when an image fails to load; the rest of the intro is skipped but cleanup
		// still runs.
		System.gc();
		GameHub.GameDisplay.beginFrame();
	}

	/** Moves the intro cloud sprites and paints the frame layers. */
	void moveClouds(Sprite s, Sprite s2, Image border, Image logo, int y) {
		// Once a cloud's left edge passes offsetX + 176 it is placed just left of the other cloud,
		// so the band never has a gap.
		if (s.getX() > TitleScreen.offsetX + 176)
			s.setPosition(s2.getX() - s.getWidth(), y);
		if (s2.getX() > TitleScreen.offsetX + 176)
			s2.setPosition(s.getX() - s2.getWidth(), y);
		
		s.move(1, 0);
		s2.move(1, 0);
		s.paint(GameHub.GameDisplay.graphics);
		s2.paint(GameHub.GameDisplay.graphics);
		// Frame and logo are drawn after the clouds so they sit on top, then the area below is
		// cleared.
		GameHub.GameDisplay.graphics.drawImage(border, TitleScreen.offsetX, TitleScreen.offsetY, Graphics.TOP | Graphics.LEFT);
		GameHub.GameDisplay.graphics.drawImage(logo, TitleScreen.offsetX + 3, y + 18, Graphics.TOP | Graphics.LEFT);
		TitleScreen.clearLowerArea(GameHub.GameDisplay.graphics);
	}

	// Opening

	/** Plays the opening animation. */
	void playOpening() {
		try {
			Image img_image = Image.createImage("/images/system/openimage.png");
			Layer b1 = new Sprite(img_image, img_image.getWidth(), img_image.getHeight());
			Image img_text = Image.createImage("/images/system/opentext.png");
			Layer b2 = new Sprite(img_text, img_text.getWidth(), img_text.getHeight());
			Image img_rect = Image.createImage("/images/system/openframe.png");
			Sprite rect = new Sprite(img_rect, img_rect.getWidth(), img_rect.getHeight());
			
			// The text starts just off the left edge at y 50 and the picture just off the right of
			// the 176 by 200 window; each frame moves them one pixel toward and past each other.
			b2.setPosition(-b2.getWidth(), 50);
			b1.setPosition(176, 0);

			LayerManager lm = new LayerManager();
			lm.setViewWindow(0, 0, 176, 200);
			// In a LayerManager the first appended layer is painted on top, so the text is above
			// the frame and the picture is at the back.
			lm.append(b2);
			lm.append(rect);
			lm.append(b1);

			int i = 0;
			GameHub.GameDisplay.graphics.setColor(0);

			// Runs until the text's x reaches 176, which takes its width plus 176 frames: text 120
			// wide gives 296 frames of at least 50 ms.
			while (b2.getX() < 176) {

				TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0xFFFFFF);
				lm.paint(GameHub.GameDisplay.graphics, TitleScreen.offsetX,
						TitleScreen.offsetY);
				TitleScreen.clearLowerArea(GameHub.GameDisplay.graphics);

				GameHub.GameDisplay.flushScreen();

				// Only a key state of exactly FIRE_PRESSED ends the opening early; fire held
				// together with another key does not.
				if (GameHub.GameDisplay.getKeyStates() == 0x100)
					break;

				TitleScreen.sleepMillis(50);
				b1.move(-1, 0);
				b2.move(1, 0);
				i++;
			}

		} catch (IOException e) {
			System.out.println("Kui Jing melon \ue657 more \ue5fc");
		}
		
		GameHub.GameDisplay.beginFrame();
	}

	/** Blinks a single line of text until any key is pressed. */
	void showText(String text, int x, int y) {
		GameHub.GameDisplay.beginFrame();
		// Draws the same text every 500 ms and returns once getKeyStates is nonzero; since
		// GameCanvas latches presses, a short tap between checks still counts.
		while (GameHub.GameDisplay.getKeyStates() == 0) {
			GameHub.GameDisplay.graphics.setColor(0xFFFFFF);
			GameHub.GameDisplay.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			GameHub.GameDisplay.flushScreen();
			TitleScreen.sleepMillis(500);
		}
	}

	/** Displays a paged dialog screen. */
	void showPage(Image menb, String[] text) {
		GameHub.GameDisplay.beginFrame();
		// With no image, black is filled from the screen's origin rather than the offset area.
		if (menb != null) {
			GameHub.GameDisplay.graphics.drawImage(menb, TitleScreen.offsetX, TitleScreen.offsetY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			GameHub.GameDisplay.graphics.setColor(0);
			GameHub.GameDisplay.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
		}

		GameHub.GameDisplay.graphics.setColor(0xFFFFFF);
		for (int i = 0; i < text.length; i++) {
			GameHub.GameDisplay.graphics.drawString(text[i], TitleScreen.offsetX + 4, TitleScreen.offsetY + 30
							+ TitleScreen.lineHeight * i, Graphics.TOP | Graphics.LEFT);
		}

		GameHub.GameDisplay.graphics.drawImage(GameHub.GameDisplay.speakWaitImage, TitleScreen.offsetX + 162, TitleScreen.offsetY + 150,
				Graphics.TOP | Graphics.LEFT);
		GameHub.GameDisplay.flushScreen();
		// Spins without sleeping until the canvas reports any key.
		while (GameHub.GameDisplay.canvas.getKeyStates() == 0) {
		}

		GameHub.GameDisplay.beginFrame();
	}

	/** Displays a choice dialog and returns which option was selected. */
	boolean showChoice(Image menb, String[] text) {
		// Shows the text first and waits for any key, then loops with the two options until fire
		// is pressed.
		GameHub.GameDisplay.beginFrame();
		int x = 30 + TitleScreen.offsetX;
		int y1 = 172 + TitleScreen.offsetY;
		int y2 = 189 + TitleScreen.offsetY;

		// false puts the cursor on the second option at first, so pressing fire at once returns
		// false.
		boolean choice = false;
		if (menb != null) {
			GameHub.GameDisplay.graphics.drawImage(menb, TitleScreen.offsetX, TitleScreen.offsetY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			GameHub.GameDisplay.graphics.setColor(0);
			GameHub.GameDisplay.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
		}

		GameHub.GameDisplay.graphics.drawImage(GameHub.GameDisplay.speakWaitImage, TitleScreen.offsetX + 162,
				TitleScreen.offsetY + 150, Graphics.TOP | Graphics.LEFT);
		GameHub.GameDisplay.graphics.setColor(0xFFFFFF);

		for (int i = 0; i < text.length; i++) {
			GameHub.GameDisplay.graphics.drawString(text[i], 4 + TitleScreen.offsetX, TitleScreen.offsetY + 30
							+ TitleScreen.lineHeight * i, Graphics.TOP | Graphics.LEFT);
		}

		GameHub.GameDisplay.flushScreen();
		while (GameHub.GameDisplay.getKeyStates() == 0) {
		}

		GameHub.GameDisplay.beginFrame();
		String tip1 = Strings.yesLabel();
		String tip2 = Strings.getCancelLabel();

		while (true) {
			if (menb != null) {
				GameHub.GameDisplay.graphics.drawImage(menb, TitleScreen.offsetX, TitleScreen.offsetY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				GameHub.GameDisplay.graphics.setColor(0);
				GameHub.GameDisplay.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
			}

			DialogText.drawTopBorder(TitleScreen.offsetX, TitleScreen.offsetY + 158);
			GameHub.GameDisplay.graphics.setColor(0xFFFFFF);

			for (int i = 0; i < text.length; i++) {
				GameHub.GameDisplay.graphics.drawString(text[i], 4 + TitleScreen.offsetX,
						TitleScreen.offsetY + 30 + TitleScreen.lineHeight * i, Graphics.TOP | Graphics.LEFT);
			}

			GameHub.GameDisplay.graphics.drawString(tip1, x, y1, Graphics.TOP | Graphics.LEFT);
			GameHub.GameDisplay.graphics.drawString(tip2, x, y2, Graphics.TOP | Graphics.LEFT);

			if (choice) {
				GameHub.GameDisplay.cursorSprite.setPosition(8 + TitleScreen.offsetX, y1);
				GameHub.GameDisplay.cursorSprite.paint(GameHub.GameDisplay.graphics);
			} else {
				GameHub.GameDisplay.cursorSprite.setPosition(8 + TitleScreen.offsetX, y2);
				GameHub.GameDisplay.cursorSprite.paint(GameHub.GameDisplay.graphics);
			}

			GameHub.GameDisplay.flushScreen();
			// GameCanvas masks: 0x2 is UP_PRESSED, 0x40 DOWN_PRESSED and 0x100 FIRE_PRESSED. Only
			// an exact single-key state matches, so combined presses are ignored.
			switch (GameHub.GameDisplay.getKeyStates()) {
				case 0x2:
					choice = true;
					break;
				case 0x40:
					choice = false;
					break;
				case 0x100:
					// Waits for the keys to be released so the fire press does not carry into the
					// next screen.
					TitleScreen.waitKeysReleased(GameHub.GameDisplay.canvas);
					return choice;
				default:
					break;
			}

			TitleScreen.sleepMillis(200);
		}

	}

}

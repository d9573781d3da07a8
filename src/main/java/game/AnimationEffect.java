/*
 * Plays a one-off sprite animation over the map. The constructor reads the effect's parameters
 * from a data stream and builds a sprite from the image named by the effect spec, cut into
 * equal-width frames. playAnimation anchors the sprite on the player or on a trigger's actor,
 * draws every frame over a freshly rendered world, and can leave the sprite on screen through
 * GameEngine's effect fields.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimationEffect extends ScreenUtil {
	int targetId;
	int frame;
	boolean keepPosition;
	boolean isLastFrame;
	Sprite sprite;
	EventData animData;

	AnimationEffect(DataInputStream stream) {
		// EventTrigger.processEvents calls playAnimation for list entries whose mode is 13.
		super.mode = 13;
		try {
			// Values are read in a fixed order: spec id, target id, keep flag, last-frame flag,
			// then resting frame.
			int spec = stream.readInt();
				targetId = stream.readInt();
				keepPosition = stream.readBoolean();
				isLastFrame = stream.readBoolean();
				frame = stream.readInt();
				animData = GameEngine.instance.config.createEffectSpec(spec);
				// sBuffer is shared, so it is emptied before the path "/images/" plus the spec's
				// name is built.
				sBuffer.delete(0, sBuffer.length());
				sBuffer.append("/images/");

				Image image = GameEngine.instance
						.loadImage(sBuffer.append(animData.name).toString());
				// Each frame is an equal horizontal slice of the image; for example a
				// 240-pixel-wide image with count 5 gives 48-pixel frames.
				sprite = new Sprite(image, image.getWidth() / animData.count,
						image.getHeight());
		} catch (IOException ioe) {
		}
	}

	void playAnimation() {
		int target = this.targetId;
		int currentFrame = this.frame;
		int[] values = this.animData.values;
		boolean keep = this.keepPosition;
		boolean lastFrame = this.isLastFrame;
		int x = 0;
		int y = 0;
		Trigger trigger = null;
		// anchor on the player (target -1) or on the trigger with the given id, using 24-pixel tiles
		for (int i = 0; i < GameEngine.instance.level.triggers.size(); i++) {
			trigger = (Trigger) GameEngine.instance.level.triggers.elementAt(i);
			if (target == -1) {
				// Centres a 24-pixel tile on the actor and aligns bottoms; for a player 32 by 48,
				// dx = 4 and dy = 24, and animData.x and animData.y then shift the result by whole
				// tiles.
				int dx = (GameEngine.instance.player.getWidth() - 24) / 2;
				int dy = GameEngine.instance.player.getHeight() - 24;
				x = GameEngine.instance.player.getX() + dx - animData.x * 24;
				y = GameEngine.instance.player.getY() + dy - animData.y * 24;
				break;
			} else {
				if (trigger.eventIndex == target) {
					int dx = (trigger.actor.getWidth() - 24) / 2;
					int dy = trigger.actor.getHeight() - 24;
					x = trigger.actor.getX() + dx - animData.x * 24;
					y = trigger.actor.getY() + dy - animData.y * 24;
					break;
				}
			}
		}
		// Adding the camera offsets turns map coordinates into screen coordinates.
		sprite.setPosition(x + GameEngine.instance.cameraX, y + GameEngine.instance.cameraY);
		// values holds one delay in milliseconds per frame, so it needs at least animData.count
		// entries.
		for (int i = 0; i < animData.count; i++) {
			GameEngine.instance.renderWorld();
			sprite.paint(GameEngine.instance.graphics);
			GameEngine.instance.flushScreen();
			sprite.nextFrame();
			TitleScreen.sleepMillis(values[i]);
		}
		// A keep effect stays on screen at currentFrame; a last-frame effect also stores the frame
		// delays and marks itself animated.
		if (keep) {
			this.sprite.setFrame(currentFrame);
			GameEngine.instance.effectX = x;
			GameEngine.instance.effectY = y;
			GameEngine.instance.effectSprite = sprite;
		}
		if (lastFrame) {
			this.sprite.setFrame(currentFrame);
			GameEngine.instance.effectX = x;
			GameEngine.instance.effectY = y;
			GameEngine.instance.effectAnimated = lastFrame;
			GameEngine.instance.effectSprite = sprite;
			GameEngine.instance.effectFrames = values;
		}
	}

}

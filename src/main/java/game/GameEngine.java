/*
 * Runs one loaded level. The constructor publishes the engine as the shared instance, then init
 * opens the level's text stream, builds the level and player, centres the camera, releases every
 * trigger and finally closes and drops the stream. gameLoop repeats render, player input and
 * trigger firing at roughly 33 ms per frame until running turns false. Drawing stacks the level,
 * an optional effect sprite, a speech sprite, a layer manager, weather particles and a pixel
 * overlay in that order. All particle modes share the spark arrays, so these must be allocated to
 * at least the particle count before any draw routine runs.
 */
package game;

import current.RPGMIDlet;

import app.ui.InfoScreen;
import app.ui.InfoScreen2;
import app.ui.InfoScreen3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class GameEngine {
   public static GameEngine instance;
   /**
    * gameLoop keeps firing triggers while this is set and clears it before each pass, so setting
    * it during a pass buys another pass within the same frame.
    */
   boolean needsRedraw;
   int menuX = 58;
   int menuY = 60;
   int menuGap = 39;
   /**
    * Target frame length in milliseconds; gameLoop compares against the same value written as the
    * literal 33.
    */
   final int FRAME_TIME = 33;
   public int clearColor = 1879048192;
   public int speakSpeed = 5;
   public boolean loaded = false;
   public boolean running = true;
   public EffectTable config;
   Level level;
   Player2 player;
   Graphics graphics;
   GameCanvas canvas;
   int speakIndex;
   int speakCount;
   Sprite speakFrameSprite;
   Image speakWaitImage;
   int speakTicks;
   int scrollX;
   int scrollY;
   int tileCount;
   static final int STATE_IDLE = 0;
   static final int STATE_ACTIVE = 1;
   static final int STATE_PAUSED = 2;
   /**
    * Maps a resource path to its decoded Image for loadImage and loadImageBytes; only clearState
    * empties it.
    */
   Hashtable imageCache = new Hashtable();
   int cameraX;
   int cameraY;
   Sprite speakSprite;
   int lastX;
   int lastY;
   Image backImage;
   int pendingCount;
   int tickCount;
   boolean inputEnabled = true;
   boolean sceneEnabled = true;
   int[] pixelOverlay;
   /**
    * Pixels supplied by the constructor; drawSnowLayer occasionally draws them with alpha
    * processing.
    */
   int[] blendBuffer;
   LayerManager layerManager;
   int offsetY;
   int offsetX;
   Sprite effectSprite;
   /**
    * Per-frame durations for effectSprite, indexed by the sprite's current frame; renderEffect
    * divides each by 30 to get a tick count.
    */
   int[] effectFrames;
   boolean effectAnimated;
   int effectTimer;
   int effectX;
   int effectY;
   static final int MODE_NONE = 0;
   static final int MODE_SPARKS = 1;
   static final int MODE_RAIN = 2;
   static final int MODE_SNOW = 3;
   /**
    * Holds one of the MODE_ constants and picks the routine drawParticles runs; clearState resets
    * it to MODE_NONE.
    */
   int effectMode;
   int particleCount;
   Sprite snowSprite;
   Sprite rainSprite;
   Sprite cachedSprite;
   boolean effectVisible;
   int effectCount;
   /**
    * sparkFrame through sparkTransform are parallel per-particle arrays; every draw routine
    * indexes them from 0 to count - 1.
    */
   int[] sparkFrame;
   float[] sparkSpeed;
   int[] sparkDx;
   int[] sparkX;
   int[] sparkY;
   Sprite sparkSprite;
   int[] sparkTransform;
   /**
    * Vertical step handed to rain and snow particles when they respawn; it is stored in sparkDx,
    * which those routines add to Y.
    */
   int wrapX;
   int maxTicks = 30;
   /**
    * Milliseconds slept after the last frame, or the frame's full duration when it overran and no
    * sleep happened.
    */
   int lastFrameTime;
   boolean paused = false;
   Sprite cursorSprite;
   DataInputStream dataStream;
   byte[] saveBytes = {};
   byte[] loadBytes = {};

   /**
    * Sets both GameEngine.instance and GameHub.GameDisplay before init runs, so code reached from
    * init that reads GameEngine.instance, as Trigger's stream constructor does, sees this engine.
    */
   GameEngine(GameCanvas canvas, Graphics graphics, Sprite sprite, int[] pixels, EffectTable configTable) {
      instance = GameHub.GameDisplay = this;
      this.canvas = canvas;
      this.graphics = graphics;
      this.cursorSprite = sprite;
      this.blendBuffer = pixels;
      this.config = configTable;
      this.init();
   }
   
   /**
    * The text stream is opened before the Level is built and is closed and nulled only after the
    * player, camera and triggers are set up, so instance.dataStream can be read throughout
    * construction but is null afterwards.
    */
   void init() {
      TitleScreen.fillScreen(this.graphics, 0);
      flushScreen();
      Actor.blankImage = TitleScreen.loadImage("/images/system/manempty.png");
      this.loadSpeakSprites();
      this.dataStream = openTextStream(this.config.levelId);
      this.level = new Level(this.config.levelId);
      // Trigger.checkFlag reads this array at each trigger's eventIndex.
      this.level.flags = this.config.getBufferByIndex(this.config.levelId);
      this.createPlayer(this.level);
      // Must follow createPlayer because both clamp methods read the player's position.
      this.centerCamera();
      releaseTriggers();

      try {
         this.dataStream.close();
      } catch (IOException e) {}

      this.dataStream = null;
   }

   /**
    * Resolves an absolute resource path built from the index, for example index 3 gives "/text/3";
    * the class of the Runtime object only serves as the lookup anchor.
    */
   DataInputStream openTextStream(int index) {
      return (new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/text/").append(index).toString())));
   }

   /**
    * The configured speed goes both through setSpeed and directly into step, and the same column
    * and row are used to place the player and mark its tile as occupied.
    */
   void createPlayer(Level level) {
      this.player = new Player2(level, this.config.playerImage);
      this.player.setFrame(this.config.playerFrame);
      this.player.setSpeed(this.config.playerSpeed);
      this.player.step = this.config.playerSpeed;
      this.player.idleLimit = this.config.playerIdle;
      this.player.placeAt(this.config.playerCol, this.config.playerRow);
      this.player.occupyTile(this.config.playerCol, this.config.playerRow);
      this.player.chooseFacing(this.config.playerFrame);
   }

   void loadSpeakSprites() {
      this.speakWaitImage = TitleScreen.loadImage("/images/system/speak_wait.png");
      Image image = TitleScreen.loadImage("/images/system/speak_frame.png");
      // The frame sheet is split into three equal frames across its width, so a 96-pixel-wide
      // image gives 32-pixel frames at full height.
      this.speakFrameSprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
   }

   void renderFrame() {
      TitleScreen.fillScreen(this.graphics, 0);
      this.renderWorld();
      flushScreen();
   }

   void renderWorld() {
      // The level is drawn with the screen offsets and the camera shift; later layers paint over
      // it.
      level.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY, this.cameraX, this.cameraY);
      this.renderEffect();
      if (this.speakSprite != null) {
         this.speakSprite.paint(this.graphics);
      }

      if (this.layerManager != null) {
         this.layerManager.paint(this.graphics, this.offsetX, this.offsetY);
      }

      // Particles use the full level size as their area and the camera shift, so they scroll with
      // the world rather than the screen.
      this.drawParticles(TitleScreen.offsetX, TitleScreen.offsetY, level.width, level.height, this.particleCount, this.graphics, this.cameraX, this.cameraY, true);
      if (this.pixelOverlay != null) {
         ScreenUtil.drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, this.graphics, this.pixelOverlay);
      }

      TitleScreen.clearLowerArea(this.graphics);
   }

   /**
    * The effect is drawn at its world position shifted by the camera; without frame durations, or
    * when not animated, it stays on its current frame.
    */
   void renderEffect() {
      if (this.effectSprite != null) {
         if (!this.effectAnimated || this.effectFrames == null) {
            this.effectSprite.setPosition(this.effectX + this.cameraX, this.effectY + this.cameraY);
            this.effectSprite.paint(this.graphics);
            return;
         }

         this.effectSprite.setPosition(this.effectX + this.cameraX, this.effectY + this.cameraY);
         this.effectSprite.paint(this.graphics);
         // advance to the next frame once the current frame's duration has passed
         if (this.effectFrames[this.effectSprite.getFrame()] / 30 < this.effectTimer) {
            this.effectTimer = 0;
            this.effectSprite.nextFrame();
         } else {
            ++this.effectTimer;
         }
      }

   }

   /**
    * The two axes are clamped independently, Y first and then X.
    */
   void centerCamera() {
      this.clampCameraY();
      this.clampCameraX();
   }

   void clampCameraY() {
      // Worked example: screen height 208 and player Y 300 give 104 - 300 - 24 = -220; the minimum
      // with 0 keeps -220, and a level 400 high bounds it at 208 - 400 = -192. Because the maximum
      // is applied last, a level shorter than the screen ends with a positive offset; a height of
      // 160 gives 48.
      this.cameraY = TitleScreen.screenHeight / 2 - this.player.getY() - 24;
      this.cameraY = Math.min(this.cameraY, 0);
      this.cameraY = Math.max(this.cameraY, TitleScreen.screenHeight - level.height);
   }

   void clampCameraX() {
      // Same rule on X: never above 0 unless the level is narrower than the screen, and never past
      // screenWidth - level.width.
      this.cameraX = TitleScreen.screenWidth / 2 - this.player.getX() - 24;
      this.cameraX = Math.min(this.cameraX, 0);
      this.cameraX = Math.max(this.cameraX, TitleScreen.screenWidth - level.width);
   }

   void gameLoop() {
      this.level.prepare();
      long lastTick = 0L;
      long nextTick = 0L;
      long idleTime = 0L;

      while (this.running) {
         // While the press-key screen is active the frame is neither rendered nor timed, so the
         // loop spins on that screen alone.
         if (current.RPGMIDlet.waitingForKey) {
            current.RPGMIDlet.showPressKeyScreen(11);
         } else {
            long frameStart = System.currentTimeMillis();
            this.renderFrame();
            this.updatePlayer();
            this.fireTriggers();

            // Repeats trigger firing inside the same frame for as long as a pass sets needsRedraw
            // again, still yielding to the press-key screen.
            while (this.running && this.needsRedraw) {
               if (current.RPGMIDlet.waitingForKey) {
                  current.RPGMIDlet.showPressKeyScreen(22);
               } else {
                  this.needsRedraw = false;
                  this.fireTriggers();
               }
            }

            // Frame pacing: a 20 ms frame sleeps 33 - 20 = 13 ms and records 13, while a 40 ms
            // frame does not sleep and records 40.
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 33L) {
               this.lastFrameTime = (int)(33L - elapsed);
               TitleScreen.sleepMillis(this.lastFrameTime);
            } else {
               this.lastFrameTime = (int)elapsed;
            }
         }
      }

      // Runs once, after running has turned false, and is followed by a two-second pause.
      ScreenUtil.renderTriangle(5);

      TitleScreen.sleepMillis(2000);
   }

   /**
    * A step that is already under way takes priority in the order up, down, left, right, and only
    * these continued steps call checkEncounter. Key states are still read every tick, but they are
    * used only when the player is standing still.
    */
   void updatePlayer() {
      if (this.inputEnabled) {
         int keys = this.getKeyStates();
         if (this.player.movingUp) {
            this.player.moveUp();
            this.player.checkEncounter();
         } else if (this.player.movingDown) {
            this.player.moveDown();
            this.player.checkEncounter();
         } else if (this.player.movingLeft) {
            this.player.moveLeft();
            this.player.checkEncounter();
         } else if (this.player.movingRight) {
            this.player.moveRight();
            this.player.checkEncounter();
         } else {
            this.player.done = false;
            // The switch compares the whole key-state mask, so two keys held together, such as UP
            // with FIRE, match no case and fall through to the idle frame. The extra codes -6, -7
            // and 42 are compared as written.
            switch (keys) {
               case GameCanvas.UP_PRESSED -> this.player.moveUp();
               case GameCanvas.DOWN_PRESSED -> this.player.moveDown();
               case GameCanvas.LEFT_PRESSED -> this.player.moveLeft();
               case GameCanvas.RIGHT_PRESSED -> this.player.moveRight();
               case GameCanvas.FIRE_PRESSED, -6 -> this.player.updateLoop();
               case -7, 42 -> {
                  if (this.sceneEnabled) {
                     this.changeScene();
                  }
               }
               default -> this.player.setIdleFrame();
            }
         }
      }

   }

   /**
    * Opens one of three info screens according to the static EffectTable.menuType; any other value
    * opens none but still runs the cleanup at the end. Only the type 0 screen can hand back a
    * trigger to activate.
    */
   void changeScene() {
      switch (EffectTable.menuType) {
         case 0 -> {
            InfoScreen infoScreen = new InfoScreen(this.canvas, this.graphics);
            // Waits for the keys to be released so the press that opened the menu does not also
            // act inside it.
            beginFrame();
            infoScreen.run();
            if (infoScreen.trigger != null) {
               infoScreen.trigger.activate();
            }

            infoScreen = null;
         }
         case 1 -> {
            InfoScreen2 infoScreen = new InfoScreen2(this.canvas, this.graphics);
            beginFrame();
            infoScreen.run();
            infoScreen = null;
         }
         case 2 -> {
            InfoScreen3 infoScreen = new InfoScreen3(this.canvas, this.graphics);
            beginFrame();
            infoScreen.runLoop();
            infoScreen = null;
         }
      }

      // The inventory caches are emptied and a collection is requested after every scene change,
      // whichever screen ran.
      beginFrame();
      RPGMIDlet.instance.inventory.itemCache.clear();
      RPGMIDlet.instance.inventory.infoCache.clear();
      System.gc();
   }

   /**
    * Sends false to every trigger's listeners; init calls it once, while fireTriggers sends true
    * each frame.
    */
   void releaseTriggers() {
      for (int i = 0; i < this.level.triggers.size(); ++i) {
         ((Trigger) this.level.triggers.elementAt(i)).notifyListeners(false);
      }

   }

   void fireTriggers() {
      for (int i = 0; i < this.level.triggers.size(); ++i) {
         ((Trigger) this.level.triggers.elementAt(i)).notifyListeners(true);
      }

   }

   /**
    * Swaps to the game-over music, sets up 15 sparkles from a 16x16 frame sheet and redraws the
    * picture every 300 ms until any key is down. It then calls stopLoop(true), which ends gameLoop
    * without asking.
    */
   void showGameOver() {
      Image image = null;
      int count = 15;
      Level.stopMusic(false, 0);
      Level.playMusic("/sound/", "system_over.mid", -1);
      try {
         image = Image.createImage("/images/system/title_gold.png");
         this.sparkSprite = new Sprite(image, 16, 16);
         this.initParticles(count);
         image = Image.createImage("/images/system/over.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Ensures the key that was held when the game ended does not dismiss the screen at once.
      beginFrame();

      while (instance.getKeyStates() == 0) {
         if (current.RPGMIDlet.waitingForKey) {
            current.RPGMIDlet.showPressKeyScreen(33);
         } else {
            TitleScreen.fillScreen(this.graphics, 0);
            // Centres the image inside a 176x200 area; for example, a 120-wide image sits at (176
            // - 120) / 2 = 28 plus offsetX.
            this.graphics.drawImage(image, (176 - image.getWidth()) / 2 + TitleScreen.offsetX, (200 - image.getHeight()) / 2 + TitleScreen.offsetY, 0);
            this.updateParticles(0, 0, 176, 200, count, TitleScreen.offsetX, TitleScreen.offsetY);
            flushScreen();

            try {
               Thread.sleep(300L);
            } catch (Exception e) {}
         }
      }

      this.stopLoop(true);
   }

   /**
    * Initial ranges: horizontal step 1 to 3, speed 1 to 3, X from -175 to 175 plus offsetX because
    * Java's % keeps the dividend's sign, Y 0 to 199, frame 0 to 4, and transform 0 to 7, which
    * covers all eight MIDP Sprite transforms.
    */
   void initParticles(int count) {
      this.sparkSpeed = new float[count];
      this.sparkDx = new int[count];
      this.sparkX = new int[count];
      this.sparkY = new int[count];
      this.sparkFrame = new int[count];
      this.sparkTransform = new int[count];
      
      for(int i = 0; i < count; ++i) {
         this.sparkDx[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
         this.sparkSpeed[i] = (float)(Math.abs(Actor.random.nextInt() % 3) + 1);
         this.sparkX[i] = Actor.random.nextInt() % 176 + TitleScreen.offsetX;
         this.sparkY[i] = Math.abs(Actor.random.nextInt() % 200);
         this.sparkFrame[i] = Math.abs(Actor.random.nextInt() % 5);
         this.sparkTransform[i] = Math.abs(Actor.random.nextInt() % 8);
      }
   }

   /**
    * Each particle falls by its speed and drifts right by its step. Only passing spanX on the X
    * axis, with no origin added, triggers a respawn, and the signed % can put the new X and Y
    * below the origin.
    */
   void updateParticles(int originX, int originY, int spanX, int spanY, int count, int camX, int camY) {
      for (int i7 = 0; i7 < count; ++i7) {
         this.sparkY[i7] = (int)((float)this.sparkY[i7] + this.sparkSpeed[i7]);
         this.sparkX[i7] += this.sparkDx[i7];
         if (this.sparkX[i7] > spanX) {
            this.sparkX[i7] = Actor.random.nextInt() % spanX + originX;
            this.sparkY[i7] = Actor.random.nextInt() % spanY + originY;
            this.sparkDx[i7] = Math.abs(Actor.random.nextInt() % 3) + 1;
            this.sparkSpeed[i7] = (float)(Math.abs(Actor.random.nextInt() % 3) + 1);
            this.sparkFrame[i7] = Math.abs(Actor.random.nextInt() % 5);
         }

         // occasionally change the sparkle's transform and speed it up
         switch (Math.abs(Actor.random.nextInt() % 200)) {
            case 0:
               this.sparkTransform[i7] = 0;
               break;
            case 1:
               this.sparkTransform[i7] = 1;
               ++this.sparkDx[i7];
               ++this.sparkSpeed[i7];
               break;
            case 2:
               this.sparkTransform[i7] = 2;
               this.sparkDx[i7] += 2;
               this.sparkSpeed[i7] += 2.0F;
               break;
            case 3:
               this.sparkTransform[i7] = 3;
               this.sparkDx[i7] += 3;
               this.sparkSpeed[i7] += 3.0F;
               break;
            case 4:
               this.sparkTransform[i7] = 4;
               break;
            case 5:
               this.sparkTransform[i7] = 5;
               break;
            case 6:
               this.sparkTransform[i7] = 6;
               break;
            case 7:
               this.sparkTransform[i7] = 7;
         }

         this.sparkSprite.setTransform(this.sparkTransform[i7]);
         this.sparkSprite.setPosition(this.sparkX[i7] + camX, this.sparkY[i7] + camY);
         this.sparkSprite.setFrame(this.sparkFrame[i7]);
         this.sparkSprite.paint(this.graphics);
      }
   }

   /**
    * Passing true stops without prompting; otherwise running is cleared only when the player
    * confirms the quit prompt.
    */
   public void stopLoop(boolean paramBoolean) {
      if (paramBoolean || confirmDialog(Strings.quitPrompt())) {
         this.running = false;
      }

   }

   /**
    * Setting effectMode back to MODE_NONE matters because the spark arrays are nulled here, and
    * drawParticles would otherwise index them on the next frame.
    */
   void clearState() {
      this.level = null;
      this.pixelOverlay = null;
      this.speakSprite = null;
      this.layerManager = null;
      this.effectSprite = null;
      this.effectFrames = null;
      this.imageCache.clear();
      this.effectMode = 0;
      instance.snowSprite = null;
      instance.rainSprite = null;
      instance.cachedSprite = null;
      instance.sparkFrame = null;
      instance.sparkDx = null;
      instance.sparkSpeed = null;
      instance.sparkX = null;
      instance.sparkY = null;
      System.gc();
   }

   /**
    * MODE_SPARKS paints with snowSprite, while MODE_RAIN and MODE_SNOW both paint with rainSprite,
    * so the matching sprite must be set before the mode is chosen.
    */
   public void drawParticles(int originX, int originY, int spanX, int spanY, int count, Graphics graphics, int camX, int camY, boolean tiled) {
      switch (this.effectMode) {
         case MODE_NONE:
            break;
         case MODE_SPARKS:
            this.drawSparks(originX, originY, spanX, spanY, count, graphics, camX, camY);
            break;
         case MODE_RAIN:
            this.drawRainLayer(originX, originY, spanX, spanY, count, graphics, camX, camY);
            break;
         case MODE_SNOW:
            this.drawSnowLayer(originX, originY, spanX, spanY, count, graphics, camX, camY, tiled);
      }

   }

   /**
    * Each drop falls by its own sparkDx and drifts left by sparkSpeed[0], which all drops share.
    * Worked example: with originY 0 and spanY 200, a drop at 198 with step 4 reaches 202 and
    * respawns with step wrapX and a frame from 0 to 2.
    */
   void drawRainLayer(int originX, int originY, int spanX, int spanY, int count, Graphics graphics, int camX, int camY) {
      for (int i7 = 0; i7 < count; ++i7) {
         this.sparkY[i7] += this.sparkDx[i7];
         this.sparkX[i7] = (int)((float)this.sparkX[i7] - this.sparkSpeed[0]);
         if (this.sparkY[i7] > spanY + originY) {
            this.sparkX[i7] = Actor.random.nextInt() % spanX + originX;
            this.sparkY[i7] = Math.abs(Actor.random.nextInt() % spanY) + originY;
            this.sparkDx[i7] = this.wrapX;
            this.sparkFrame[i7] = Math.abs(Actor.random.nextInt() % 3);
         }

         this.rainSprite.setPosition(this.sparkX[i7] + camX, this.sparkY[i7] + camY);
         this.rainSprite.setFrame(this.sparkFrame[i7]);
         this.rainSprite.paint(graphics);
      }

   }

   /**
    * Moves like rain, but a respawned flake's X is shifted right by half the span; spanX 176 gives
    * roughly -87 to 263 before originX is added.
    */
   void drawSnowLayer(int originX, int originY, int spanX, int spanY, int count, Graphics graphics, int camX, int camY, boolean tiled) {
      for (int i7 = 0; i7 < count; ++i7) {
         this.sparkY[i7] += this.sparkDx[i7];
         this.sparkX[i7] = (int)((float)this.sparkX[i7] - this.sparkSpeed[0]);
         if (this.sparkY[i7] > spanY + originY) {
            this.sparkX[i7] = Actor.random.nextInt() % spanX + originX + spanX / 2;
            this.sparkY[i7] = Math.abs(Actor.random.nextInt() % spanY) + originY;
            this.sparkDx[i7] = this.wrapX;
            this.sparkFrame[i7] = Math.abs(Actor.random.nextInt() % 3);
         }

         this.rainSprite.setPosition(this.sparkX[i7] + camX, this.sparkY[i7] + camY);
         this.rainSprite.setFrame(this.sparkFrame[i7]);
         this.rainSprite.paint(graphics);
         // rare flash drawn from the pixel buffer
         if (Actor.random.nextInt() % 10000 == 0) {
            // Roughly one particle in 10000 per frame triggers this; the blend pixels are drawn
            // with alpha at the area origin, with width and height capped at 176 and 200.
            graphics.drawRGB(this.blendBuffer, 0, 0, originX + TitleScreen.offsetX, originY + TitleScreen.offsetY, Math.min(spanX, 176), Math.min(spanY, 200), true);
         }
      }

   }

   /**
    * sparkSpeed acts as a phase that grows by 0.5 each frame to sway the X by 5 times its sine; a
    * phase of 1.5 gives about +4.99, which truncates to +4. A respawned spark starts at originY
    * with a phase from -19 to 19.
    */
   void drawSparks(int originX, int originY, int spanX, int spanY, int count, Graphics graphics, int camX, int camY) {
      for (int i7 = 0; i7 < count; ++i7) {
         this.sparkY[i7] += this.sparkDx[i7];
         if (this.sparkY[i7] > spanY + originY) {
            this.sparkX[i7] = Actor.random.nextInt() % spanX + originX;
            this.sparkY[i7] = originY;
            this.sparkDx[i7] = Math.abs(Actor.random.nextInt() % 3) + 1;
            this.sparkSpeed[i7] = (float)(Actor.random.nextInt() % 20);
            this.sparkFrame[i7] = Math.abs(Actor.random.nextInt() % 3);
         }

         this.sparkSpeed[i7] = (float)((double)this.sparkSpeed[i7] + 0.5);
         this.snowSprite.setPosition((int)((double)this.sparkX[i7] + 5.0 * Math.sin((double)this.sparkSpeed[i7])) + camX, this.sparkY[i7] + camY);
         this.snowSprite.setFrame(this.sparkFrame[i7]);
         this.snowSprite.paint(graphics);
      }

   }

   public void beginFrame() {
      TitleScreen.waitKeysReleased(this.canvas);
   }

   /**
    * Returns the canvas's bitmask of currently held game-action keys.
    */
   public int getKeyStates() {
      return this.canvas.getKeyStates();
   }

   /**
    * Repeated calls with the same path return the same cached Image object.
    */
   public Image loadImage(String path) {
      Image image = (Image)instance.imageCache.get(path);
      if (image == null) {
         image = this.readImage(path);
         instance.imageCache.put(path, image);
      }

      return image;
   }

   /**
    * On an IOException the path is printed and null is returned.
    */
   Image readImage(String path) {
      InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
      Image image = null;

      try {
         image = Image.createImage(stream);
         stream.close();
      } catch (IOException e) {
         System.out.println((new StringBuffer()).append("").append(path).append("").toString());
      }

      return image;
   }

   /**
    * The path serves only as the cache key, and on a hit buf is ignored; on a miss the first len
    * bytes are decoded.
    */
   public static Image loadImageBytes(byte[] buf, int len, String path) {
      Image image = (Image)instance.imageCache.get(path);
      if (image == null) {
         image = Image.createImage(buf, 0, len);
         instance.imageCache.put(path, image);
      }

      return image;
   }

   /**
    * The frame is narrowed to a byte, which keeps only its low 8 bits; for example, 200 becomes
    * -56.
    */
   public byte[] saveState() {
      return (
         new SaveData(
            instance.player.imagePath,
            instance.level.number,
            instance.player.col,
            instance.player.row,
            (byte)instance.player.getFrame(),
            instance.player.speed,
            instance.player.idleLimit,
            Level.description
         )
      )
         .toBytes();
   }

   public void flushScreen() {
      this.canvas.flushGraphics();
   }

   /**
    * Snapshots the state at the moment of the call and passes it, along with the config, to the
    * save manager.
    */
   public void runSave() {
      SaveManager saveManager = new SaveManager(this.canvas, this.graphics);
      saveManager.saveAll(this.config, this.saveState(), false, true);
   }

   /**
    * Blocks until FIRE is pressed, with No selected by default. LEFT selects Yes and RIGHT selects
    * No, and the mask must match exactly, so combined presses are ignored. Worked centring: width
    * 176, a 10-character message and charWidth 8 give x = (176 - 80) / 2 = 48.
    */
   public boolean confirmDialog(String message) {
      beginFrame();
      boolean confirmed = false;
      int textStartX = (TitleScreen.screenWidth - message.length() * TitleScreen.charWidth) / 2;
      int textY = (TitleScreen.screenHeight - TitleScreen.lineHeight) / 2;
      int yesX = TitleScreen.screenWidth / 2 - TitleScreen.charWidth;
      int noX = TitleScreen.screenWidth / 2 + TitleScreen.charWidth;
      int buttonY = textY + TitleScreen.lineHeight;

      while (true) {
         TitleScreen.fillScreen(this.graphics, 0);
         // Both labels are drawn in white, then the selected one is redrawn in red over itself.
         this.graphics.setColor(16777215);
         this.graphics.drawString(message, textStartX, textY, 0);
         this.graphics.drawString(Strings.yesLabel(), yesX, buttonY, 0);
         this.graphics.drawString(Strings.noLabel(), noX, buttonY, 0);
         if (confirmed) {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString(Strings.yesLabel(), yesX, buttonY, 0);
         } else {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString(Strings.noLabel(), noX, buttonY, 0);
         }

         this.canvas.flushGraphics();
         switch (instance.getKeyStates()) {
            case GameCanvas.LEFT_PRESSED -> confirmed = true;
            case GameCanvas.RIGHT_PRESSED -> confirmed = false;
            case GameCanvas.FIRE_PRESSED -> {
               return confirmed;
            }
         }

         TitleScreen.sleepMillis(200);
      }
   }
}

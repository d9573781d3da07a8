/*
 * Holds the battle's shared constants: music names, frame and action delays, party and grid sizes,
 * screen positions, colors, and one Random used by every battle roll. Positions add
 * TitleScreen.offsetY through BASE_Y, and TEXT_POS uses TitleScreen.screenWidth. Both are read
 * once, when the interface is initialized.
 */
package battle;

import game.TitleScreen;

import java.util.Random;

public interface BattleConstants {
  //for the music

  String BGM_PATH = "system/"; //music path for mobile

  String VICTORY_MIDI = "system_victory.mid";
  String LEVEL_UP_MIDI = "system_lvup.mid";
	
  /**
   * These evaluate to 33 ms and 700 ms.
   */
  long FRAME_DELAY_MS = 8 * 33 / 8;
  long ACTION_DELAY_MS = 6 * 700 / 6;

  int PARTY_SIZE = 3;
  int MAX_SKILLS = 5;
  
  int FIRST_INDEX = 0;
  int BASE_Y = TitleScreen.offsetY;
  int LINE_SPACING = 15;
  
  int GRID_COLUMNS = 9;
  int GRID_ROWS = 3;
  
  /**
   * A single clock-seeded generator, so roll sequences differ between runs.
   */
  Random random = new Random(System.currentTimeMillis());
  
  int LIST_ROW_HEIGHT = 15;
  int FONT_HEIGHT = 14;
  int PANEL_HEIGHT = 18;
  
  int PANEL_TOP_OFFSET = 17;
  /**
   * Five x,y pairs relative to a base point.
   */
  int[] ICON_OFFSET = {
	        -36, 17,
	        -18, 17,
	        -54, 17,
	        -36, 34,
	        -36, 0 };

	int[] SHAKE_OFFSETS = { 18, 8, 1, 0, -3 };
	  
  int NO_TARGET = -1;
  int GAUGE_WIDTH = 32;
  
  int BAR_HEIGHT = 66;

  /**
   * Flat x,y pairs. Every y already includes BASE_Y.
   */
  int[] MENU_POSITIONS = {
	        16, 163 + BASE_Y,
	        2, 164 + BASE_Y,
	        15, 163 + BASE_Y,
	        160, 185 + BASE_Y,
	        87, 168 + BASE_Y };

  int[] SELECTION_POSITIONS = {
	  		82, 162 + BASE_Y,
	  		82, 187 + BASE_Y };

  int FIGHT_BUTTON_X = 88;
 
  int ICON_SIZE = 19;
  int RIGHT_PANEL_X = 126;
  int STATUS_Y = 178 + BASE_Y;
  int ZERO = (FIRST_INDEX);
  int HINT_Y = 161 + BASE_Y;
	  
  int[] TEXT_POS = {
	  		0, 0 + BASE_Y,
	  		TitleScreen.screenWidth / 2 + 0, 2 + BASE_Y,
	  		12, 2 + BASE_Y,
	  		TitleScreen.screenWidth - 16 + 0, 8 + BASE_Y };
	  
  int TOP = (FIRST_INDEX);
  int ROW_OFFSET_Y = (FIRST_INDEX) + BASE_Y;

  // Rendering / color constants
  int MAGIC_MARK = -2007556337;
  int COLOR_BRIGHT = 0xFFFFFF;
  int COLOR_DARK_GRAY = 0x666666;
  int COLOR_GOLD      = 0xFFCC33;
  int COLOR_CREAM     = 0xFFCC99;
  int COLOR_YELLOW = 0xFFFF00;
  
  }

/*
 * Holds the shared layout data for the screens built on it: a frame delay, a random source, string
 * arrays for subclasses to fill, and many coordinate tables. Most tables are flat x,y pairs
 * shifted by the title screen offsets. Those offsets are copied once into static fields when the
 * class initializes.
 */
package app.ui;

import game.TitleScreen;

import java.util.Random;

public class LayoutBase {
	
	final String imageDir = "system/";	// 이미지가 있는 디렉토리 이름
			
	/**
	 * Milliseconds slept per frame in InfoScreen2.run.
	 */
	long frameDelay = 33;
	/**
	 * Seeded with the current time, so each run gives a different sequence.
	 */
	Random random = new Random(System.currentTimeMillis());
	
	
	int gaugeLength = 64;
	int columns = 4;
	
	/**
	 * Static initializers run in textual order, so these copies must stay above the static arrays
	 * that add them; a later change to TitleScreen.offsetX does not move any table.
	 */
	static int offsetX = TitleScreen.offsetX;
	static int offsetY = TitleScreen.offsetY;
	
	/**
	 * Instance fields are set up after the static ones, so every table here already sees the
	 * copied offsets.
	 */
	int baseX = 0 + offsetX;
	int baseY = 0 + offsetY;
	int[] buttonBoundsA = { 37+offsetX, 78+offsetY, 69+offsetX, 87+offsetY };
	static int[] buttonBoundsB = { 73+offsetX, 75+offsetY, 96+offsetX, 77+offsetY };
	int selectedNameOffsetX = -6;
	
	int partyRowSpacing = 52;
	int[] menuItemBounds = { 6+offsetX, 23+offsetY, 56+offsetX, 23+offsetY, 56+offsetX, 27+offsetY,
			85+offsetX, 42+offsetY, 121+offsetX, 42+offsetY, 57+offsetX, 50+offsetY,
			85+offsetX, 55+offsetY, 121+offsetX, 55+offsetY, 57+offsetX, 63+offsetY,
			155+offsetX, 36+offsetY, 170+offsetX, 50+offsetY, 170+offsetX, 62+offsetY };
	int[] directions = new int[] { -1, 0, 1 };
	int[] okBounds = { 115+offsetX, 178+offsetY, 166+offsetX, 183+offsetY };
	int[] backBounds = { 42+offsetX, 72+offsetY, 106+offsetX, 72+offsetY };
	int[][] arrowBounds = { {44+offsetX, 72+offsetY, 52+offsetX, 72+offsetY}, {108+offsetX, 72+offsetY, 116+offsetX, 72+offsetY} };
	int[] scrollBounds = { 9+offsetX, 83+offsetY, 25+offsetX, 81+offsetY, 80+offsetX, 73+offsetY, 
			80+offsetX, 71+offsetY, 80+offsetX, 184+offsetY, 80+offsetX, 186+offsetY	};
	
	int footerY = 82;
	 
	int rowHeight = 18;
	int[] menuLabelPositions = { 7+offsetX, 75+offsetY, 
								 55+offsetX, 78+offsetY, 
								 55+offsetX, 91+offsetY, 55+offsetX, 104+offsetY, 55+offsetX, 117+offsetY, 55+offsetX, 130+offsetY, 
								 55+offsetX, 143+offsetY, 55+offsetX, 156+offsetY, 55+offsetX, 169+offsetY, 
								 69+offsetX, 75+offsetY, 121+offsetX, 75+offsetY, 
								 116+offsetX, 78+offsetY,
								 168+offsetX, 78+offsetY			};
	// x축, y축을 쌍으로 한다
	int[] cursorPositions = { 10+offsetX, 70+offsetY, 
							 11+offsetX, 73+offsetY, 		 26+offsetX, 72+offsetY, 
							 1+offsetX, 74+offsetY, 
							 6+offsetX, 182+offsetY, 
							 157+offsetX, 167+offsetY,
							 159+offsetX, 87+offsetY,
							 159+offsetX, 167+offsetY		};

	int menuX = 75;
	int pageSize = 5;
	int lineSpacing = 18;
	
	int[] buttonBoundsC = { 70+offsetX, 91+offsetY, 18, 86+offsetX, 90+offsetY, 18 };
	int labelBaseX = 4+offsetX;
	int labelBaseY = 22+offsetY;
	int valueX = 42+offsetX;
	int valueY = 27+offsetY;
	int firstCommand = 0;
	
	int lastCommand = 4;
	int commandWidth = 16;
	static int cellW = 27;
	int cellH = 27;
	static int colX = 10+offsetX;
	static int colY = 4+offsetY;
	int infoX = 60+offsetX;
	int infoY = 94+offsetY;
	int lineX = 4+offsetX;
	int lineY = 85+offsetY;
	int[] rowPositions = { 4+offsetX, 82+offsetY, 21+offsetX, 85+offsetY, 35+offsetX, 84+offsetY };
	/**
	 * Vertical pitch that InfoScreen2 uses for menu rows, list rows, info lines and the highlight.
	 */
	static int iconSpacing = 18;
	int logoX = 6+offsetX;
	int logoY = 175+offsetY;
	
	
	
	int[] pageIds = { 11, 12 };
	/**
	 * Derived from pageIds, which gives 2 here.
	 */
	int pageCount = pageIds.length;
	int maxItems = 5;

	// ARGB fill color of the menu highlight
	int highlightColor = -2007556337;
	
	
	// Strings
	String[] menuItems;
	/**
	 * Left null here; InfoScreen2.loadStrings fills these from Strings.
	 */
	String[] listAItems;
	int[] spareList;
	String[] listBItems;
	String[] infoLines;
	
	
	/**
	 * Eleven x,y pairs as read by InfoScreen2: 0-1 menu labels, 2-3 on/off text, 6-7 highlight and
	 * cursor, 10-11 list A, 12-13 list B, 14-15 info lines, 16-17 and 18-19 the up and down
	 * arrows, 20-21 the volume bar.
	 */
	int[] labelPositions = { 41+offsetX, 51+offsetY, 115+offsetX, 51+offsetY, 100+offsetX, 54+offsetY, 
			4+offsetX, 52+offsetY, 4+offsetX, 40+offsetY,
			24+offsetX, 60+offsetY, 88+offsetX, 60+offsetY, 88+offsetX, 20+offsetY,
			83+offsetX, 46+offsetY, 83+offsetX, 176+offsetY, 121+offsetX, 76+offsetY };
	
	/**
	 * Static and shared by all instances, so writing to one element changes it for every screen.
	 */
	static int[] valuePositions = { 30+offsetX, 40+offsetY, 104+offsetX, 40+offsetY, 4+offsetX, 42+offsetY, 
			4+offsetX, 41+offsetY, 4+offsetX, 40+offsetY,
			24+offsetX, 48+offsetY, 88+offsetX, 48+offsetY, 88+offsetX, 50+offsetY,
			83+offsetX, 35+offsetY, 83+offsetX, 155+offsetY, 104+offsetX, 65+offsetY };
	
	int[] footerPositions = { 4+offsetX, 35+offsetY,		26+offsetX, 38+offsetY, 41+offsetX, 37+offsetY, 
			160+offsetX, 38+offsetY, 6+offsetX, 36+offsetY };
	static int[] titlePositions = { 4+offsetX, 35+offsetY,		28+offsetX, 38+offsetY, 43+offsetX, 37+offsetY, 
			160+offsetX, 38+offsetY, 6+offsetX, 36+offsetY };
	/**
	 * Two x,y pairs, both at the same x.
	 */
	static int[] cursorBounds = { 115+offsetX, 85+offsetY, 115+offsetX, 148+offsetY };
	
	
}

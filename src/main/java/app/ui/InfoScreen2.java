/*
 * Runs the options and info screen loop until done is set. The constructor loads a background, a
 * highlight pixel buffer, cursor and arrow sprites and the string lists, and measures the font.
 * run then repeats pollInput, paintAll, flush and a frameDelay sleep. menuState picks what is
 * shown: 0 is the main menu, 1 and 2 are scrolled lists, and 3 is a fixed block of info lines. The
 * back keys return to state 0, or end the loop from state 0.
 */
package app.ui;

import game.GameEngine;
import game.Level;
import game.OptionsMenu;
import game.Strings;
import game.TitleScreen;

import current.RPGMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class InfoScreen2 extends LayoutBase{
	
	
	/**
	 * When true, the while loop in run stops after the current frame.
	 */
	boolean done;
	boolean busy = false;
	
	/**
	 * Frames since the last handled key press; it throttles key repeat in pollInput.
	 */
	int keyHoldTicks = 0;
	
	
	static final byte PAGE_MENU = 0;
	static final byte PAGE_INFO = 5;
	byte page;
	
    byte mode;
    byte extraA;
    byte extraB;
    byte spare;
    /**
     * 0 main menu, 1 listAItems scrolled, 2 listBItems scrolled, 3 infoLines; paintPage and
     * handleKey both switch on it.
     */
    byte menuState;
    
    boolean flagF, flagK, flagI;
    int counterA;
    boolean flagC;
    
    
    Image background;
    
    Sprite cursorSprite;
    Sprite scrollArrow;
    
    /**
     * ARGB pixels, all set to highlightColor, drawn with alpha behind the selected menu row.
     */
    private int[] backBuffer;			// 배경버퍼
    private int bufferWidth = 168;
    private int bufferHeight = 18;
    
    int menuIndex;			// 선택메뉴 인덱스
    int scrollPos;			// 스크롤 현재위치
    int scrollMax;			// 스크롤 최대 위치
    int visibleRows = 6;		// 한작면의 보여줄 행의 개수
    
    boolean soundOn;
    boolean ready;
    
    GameCanvas canvas;
    Graphics graphics;
    
    /**
     * Grows by one on each left press in a row, so the first press subtracts 1, the next 2, then
     * 3; a right press resets it to 0.
     */
    int volumeDownSteps;		// 볼륨 감소시 스텝값
    int volumeUpSteps;			// 볼륨 증가시 스텝값
    
    /**
     * Assigned last in the constructor, after loadResources, from the current font of the graphics
     * context.
     */
    public final int titleWidth;
    public final int lineHeight;
    
    int spareB;
    long timeA;
    long timeB;
    
    int counterB, counterC;
    
    public static final int KEY_LEFT 	= 1;
	public static final int KEY_UP 		= 2;
	public static final int KEY_RIGHT  	= 4;
	public static final int KEY_DOWN 	= 8;	
	public static final int KEY_FIRE 	= 16;
	public static final int KEY_SOFT 	= 32;
	
	
	
	public InfoScreen2(GameCanvas sdcCanvas, Graphics sdcGraphics) {
		canvas = sdcCanvas;
		graphics = sdcGraphics;
		
		// Resource errors are swallowed, so any image or sprite that failed stays null.
		try {
			this.loadResources();	// 리소스 로드
		} catch (Exception e) {}
		
		done = false;
		soundOn = OptionsMenu.soundOn;	
		ready = true;
		
		titleWidth = graphics.getFont().stringWidth(Strings.measureText());
		lineHeight = graphics.getFont().getHeight();
	}
	
	void open() { done = false; }
	void close() { done = true; }
	
	
	
	void loadResources() {
		try {
			background = Image.createImage("/images/system/info_bg.png");
		} catch (IOException e) {}
		
		// bufferWidth by bufferHeight gives 168 * 18 = 3024 ints.
		backBuffer = fillBuffer(bufferWidth, bufferHeight, highlightColor);
		
		cursorSprite = loadSprite(cursorSprite, "system/", "title_cursor.png", 0, 0);
		// Frames are 15 by 12; paintPage uses frame 0 for the upper arrow and frame 1 for the
		// lower arrow.
		scrollArrow = loadSprite(scrollArrow, "system/", "info_updown.png", 15, 12);
		
		
		
		this.loadStrings();
		this.setPage(PAGE_INFO);
	}
	
	void loadStrings() {
		listBItems = game.Strings.listBItems();
		listAItems = game.Strings.listAItems();
		infoLines = game.Strings.infoLines();
		menuItems = game.Strings.optionLabels();
	}
	
	
	/**
	 * Resets the menu selection and calls onPageLeave with the previous page before the new page
	 * is stored.
	 */
	void setPage(byte newPage) {
        byte oldPage = page;
        menuIndex = 0;
        onPageLeave(oldPage);
        page = newPage;
    }
	
	void onPageLeave(byte param1) {
        System.gc();
   }
	
	
	// ================================================================
	//		메뉴 작업 관련 
	// ================================================================
	void pollInput() {
		// A key is acted on only after more than 3 frames have passed since the last press; the
		// counter keeps rising while idle, so a fresh press is handled at once.
		int keyState = canvas.getKeyStates();
		keyHoldTicks++;
		if (keyHoldTicks > 3) {
			this.handleKey(keyState);
			// Zero key state does not reset the counter, so handleKey(0) runs every frame once the
			// wait is over, and no branch matches it.
			if (keyState != 0) {
				keyHoldTicks = 0;			// 키를 눌렀다면 카운터 초기화
			}
		}
	}
	
	/**
	 * Compares the whole key state for equality, so two keys held together match no branch.
	 */
	void handleKey(int key) {
		if (key == KEY_UP) {
			switch (menuState) {
			case 0:
				menuIndex--;
				if (menuIndex < 0) {
					// Wraps from the first item to the last, and the down branch wraps back to 0.
					menuIndex = menuItems.length - 1;
				}
				break;
			case 1: case 2:
				scrollPos--;
				if (scrollPos < 0) {
					scrollPos = 0;
				}
				break;
			}
		} else if (key == GameCanvas.DOWN_PRESSED) {
			switch (menuState) {
			case 0:
				menuIndex++;
				if (menuIndex > menuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 1: case 2:
				scrollPos++;
				if (scrollPos > scrollMax) {
					scrollPos = scrollMax;
				}
				break;
			}
		} else if (key == GameCanvas.LEFT_PRESSED) {
			switch (menuState) {
			case 0:
				// Index 1 is the volume row; left and right do nothing on other rows.
				if (menuIndex == 1) {
					volumeUpSteps = 0;
					volumeDownSteps++;
					game.OptionsMenu.setVolume(Level.player, game.OptionsMenu.getVolume() - volumeDownSteps);
				}
				break;
			}
		} else if (key == GameCanvas.RIGHT_PRESSED) {
			switch (menuState) {
			case 0:
				if (menuIndex == 1) {
					volumeUpSteps++;
					volumeDownSteps = 0;
					game.OptionsMenu.setVolume(Level.player, 
							game.OptionsMenu.getVolume() + volumeUpSteps);
				}
				break;
			}
		} else if (key == GameCanvas.FIRE_PRESSED || key == -6) {
			switch (menuState) {
			case 0:
				switch (menuIndex) {
				case 0:
					soundOn = !soundOn;
					game.OptionsMenu.setSoundOn(soundOn);				
					break;
				case 2:
					menuState = 1;
					scrollPos = 0;
					// With 10 items and 6 visible rows, scrollMax is 4, so the last screen shows
					// items 4 to 9.
					scrollMax = listAItems.length - visibleRows;
					break;
				case 3:
					scrollPos = 0;
					scrollMax = listBItems.length - visibleRows;
					menuState = 2;
					break;
				case 4:
					menuState = 3;
					break;
				case 5:
					// done is set before the save call, so the loop ends once control returns to
					// run.
					done = true;
					GameEngine.instance.runSave();
					break;
				case 6:
					done = true;
					GameEngine.instance.stopLoop(false);
					break;
				}
				break;
			}
		} else if (key == -7 || key == 42) {
			switch (menuState) {
			case 0:
				// From the main menu the back key ends the loop; from the sub-screens it only
				// returns to state 0.
				close();	// 메인화면으로 복귀한다
				break;
			case 1: case 2: case 3:
				menuState = 0;
			}
		}
	}
	
	
	
	
	void paintAll() {
		// background 
		graphics.setColor(0x000000);
		// Clears a 320 by 320 area to black before the background is drawn at the title screen
		// offset.
		graphics.fillRect(0, 0, 320, 320);
		
		graphics.drawImage(background, TitleScreen.offsetX, TitleScreen.offsetY, Graphics.TOP | Graphics.LEFT);
		
        this.paintPage();
	}

	
	
	
	
    void paintPage() {
    	
    	if (menuState == 0) {    
	    	// The highlight row's y is labelPositions[7] plus menuIndex * iconSpacing; index 2
	    	// gives +36. The last argument true makes drawRGB blend using the buffer's alpha.
	    	graphics.drawRGB(backBuffer, 0, bufferWidth, labelPositions[6], labelPositions[7] + (menuIndex * iconSpacing), bufferWidth, bufferHeight, true);
			cursorSprite.setPosition(labelPositions[6], labelPositions[7] + (menuIndex * iconSpacing) );	// 커서의 위치를 설정한다
	        cursorSprite.paint(graphics);		// 커서를 그린다
			graphics.setColor(TitleScreen.colorBorder);
			for (int i = 0; i < menuItems.length; i++) {
				graphics.drawString(menuItems[i], labelPositions[0], 
						labelPositions[1] + (i * iconSpacing), Graphics.TOP | Graphics.LEFT);
			}
			// on/off
			graphics.drawString( ( (soundOn) ? ("Open") : ("Close") ), 
					labelPositions[2], labelPositions[3], Graphics.TOP | Graphics.LEFT);
			
			// volume bar - background
			graphics.setColor(0x483A0E);
			graphics.drawRect(labelPositions[20], labelPositions[21], 50, 7);
			graphics.setColor(0x560F0F);
			graphics.fillRect(labelPositions[20], labelPositions[21], 50, 7);
			// volume bar - progress bar
			graphics.setColor(0xE8CA6E);
			// Bar width is volume * 50 / 100; volume 60 fills 30 of the 50 pixels.
			graphics.fillRect(labelPositions[20], labelPositions[21], OptionsMenu.getVolume() * 50 / 100, 7);
													
    	} else if (menuState == 1) {
   			for (int j = 0; j < visibleRows; j++) {
   				graphics.setColor(TitleScreen.colorBorder);
   				// Row j shows item j + scrollPos, so the window slides over the list as scrollPos
   				// changes between 0 and scrollMax.
   				graphics.drawString(listAItems[j + scrollPos], labelPositions[10], 
   						labelPositions[11] + (j * iconSpacing), Graphics.TOP | Graphics.LEFT);
   			}
   			
   			// scroll arrowSprite - up / down
   			if (scrollPos > 0) {
   				scrollArrow.setFrame(0);
   				scrollArrow.setPosition(labelPositions[16], labelPositions[17]);
   				scrollArrow.paint(graphics);
   			}
   			if (scrollPos < scrollMax) {
   				scrollArrow.setFrame(1);
   				scrollArrow.setPosition(labelPositions[18], labelPositions[19]);
   				scrollArrow.paint(graphics);
   	        }
   			
    	} else if (menuState == 2) {
   			graphics.setColor(TitleScreen.colorBorder);
   			for (int j = 0; j < visibleRows; j++) {
   				graphics.drawString(listBItems[j + scrollPos], labelPositions[12], 
   						labelPositions[13] + (j * iconSpacing), Graphics.TOP 
   								| Graphics.HCENTER);
   			}
   			// scroll arrowSprite - up / down
   			if (scrollPos > 0) {
   				scrollArrow.setFrame(0);
   				scrollArrow.setPosition(labelPositions[16], labelPositions[17]);
   				scrollArrow.paint(graphics);
   			}
   			if (scrollPos < scrollMax) {
   				scrollArrow.setFrame(1);
   				scrollArrow.setPosition(labelPositions[18], labelPositions[19]);
   				scrollArrow.paint(graphics);
   			}
   			
    	} else if (menuState == 3) {
   			graphics.setColor(TitleScreen.colorBorder);
   			// Info lines are all drawn at once with no scrolling, one iconSpacing apart.
   			for (int j = 0; j < infoLines.length; j++) {
   				graphics.drawString(infoLines[j], labelPositions[14], 
   						labelPositions[15] + (j * iconSpacing), Graphics.TOP | Graphics.HCENTER);
   			}
   			
    	}
    }	
	    



	
	
	
	/**
	 * Returns a new width * height array with every element set to value.
	 */
	public int[] fillBuffer(int width, int height, int value) {
		int[] fillBuffer = new int[width * height];
 
 		for (int i = 0; i < fillBuffer.length; i++) {
 			fillBuffer[i] = value;
 		}
 		
 		return fillBuffer;
 	}
	
	
	
	
	
	// Info 화면을 계속 출력할 메소드
	public void run() {
		// While the MIDlet is waiting for a key, continue skips flushGraphics and the sleep, so
		// the press-key screen is redrawn with no delay.
		while (!done) {
			if (RPGMIDlet.waitingForKey) {
			    RPGMIDlet.showPressKeyScreen(21);
			    continue;
			} else {
				try {
					// Exceptions from input or painting are swallowed so that one bad frame does
					// not end the loop.
					this.pollInput();	// 입력
					this.paintAll();		// 출력
				} catch (Exception e) {}
			}
			canvas.flushGraphics();		// flush graphics
			// delay 구현
			try {
				Thread.sleep(frameDelay);
			} catch (Exception e) {}
		}
	}

	
	
	
	// Sprite 읽어들이는 메소드
	public Sprite loadSprite(Sprite sdcSprite, String name, String sdcString, int col, int row) {
		// A sprite that is already loaded is returned unchanged. col and row are the frame width
		// and height, and values below 1 load the whole image as one frame. On failure the error
		// is printed and null is returned.
		if (sdcSprite != null) {
			return sdcSprite;
		}
		Sprite sprite = null;
		try {
			if (col >= 1 && row >= 1) {
				sprite = new Sprite(Image.createImage("/images/" + name + sdcString), col, row);
			} else {
				sprite = new Sprite(Image.createImage("/images/" + name + sdcString));
			}
		} catch (Exception e) {
			// Sprite 읽을 수 없을 때 오류 메시지 출력
			System.out.println("path = " + name + " err!!");
			System.err.println("image's name = " +sdcString + " err!!");
		}
		return sprite;
	}
	
	
}

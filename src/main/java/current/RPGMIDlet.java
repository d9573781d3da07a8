/*
 * MIDlet entry point that publishes itself through the static instance field and creates the
 * TitleScreen canvas once in its constructor. When the platform first calls startApp, it starts
 * the canvas on its own thread.
 */
package current;

import game.Level;
import game.TitleScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RPGMIDlet
extends MIDlet
{
    public static RPGMIDlet instance;
    public StageData stage;
    
    public Inventory inventory;

    Display            display;
    Thread             titleThread;
    public static TitleScreen      canvas;
    
    public RPGMIDlet()
    {
        // Set before anything else, so code reached from the constructor or from the canvas can
        // use RPGMIDlet.instance.
        instance = this;
        if( display == null )
        {
            display = Display.getDisplay(this);
            createCanvas();
        }
    }

    protected void startApp() throws MIDletStateChangeException
    {
        // the title's thread loads images: the host serves them only once this MIDlet is started
        if( titleThread == null )
        {
            // The null check above keeps a resume after pauseApp from starting a second title
            // thread.
            titleThread = new Thread(canvas);
            titleThread.start();
        }
    }
    protected void pauseApp()
    {
    }
    public void destroyApp( boolean unconditional )
    {
    }

    public void createCanvas()
    {
        canvas = new TitleScreen();
        
    }

    public Inventory getInventory()
    {
        return inventory;
    }
    
    public void quit()
    {
        // destroyApp does nothing here; notifyDestroyed tells the platform that the MIDlet has
        // ended.
        destroyApp(true);
        notifyDestroyed();
    }

	
	/**************************************************************
	 * Method  : showPressKeyScreen
	 * Purpose : Draws the "Press any key" message; on a key press
	 * 			the waiting state ends and the level is loaded.
	 **************************************************************/
	public static boolean waitingForKey = false;
	public static void showPressKeyScreen(int delay)
	{
System.out.println("run==========" + delay);
				// Paints one frame and returns, so the caller must call it repeatedly while
				// waitingForKey is true. The text is centred: x is half the screen width minus
				// half the string width.
				canvas.graphics.setColor(0x000000);
				canvas.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
				canvas.graphics.setColor(0xFFFFFF);
				canvas.graphics.drawString("Press any key to continue", TitleScreen.screenWidth / 2 - canvas.graphics.getFont().stringWidth("Press any key to continue") / 2,
																	  TitleScreen.screenHeight / 2 - canvas.graphics.getFont().getHeight() / 2, 0);
				// Any nonzero key state ends the wait and loads the level at the stage and start
				// position stored in Level.
				if (canvas.getKeyStates() != 0)
				{
					waitingForKey = false;
					Level.load(Level.stageId, Level.startX, Level.startY);
					TitleScreen.waitKeysReleased(canvas);
				}
				canvas.flushGraphics();
				// Each call ends with a 20 ms sleep, which paces the loop that calls it.
				TitleScreen.sleepMillis(20);
		
		

	}
        
}

/*
 * Entry point that builds one GameScreen in the constructor, shows it whenever the platform starts
 * the app, and on destroy runs garbage collection, waits 200 ms, then reports itself destroyed.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *
 * MIDlet class.
 *
 */

public class gameMIDlet extends MIDlet {
    
	private static gameMIDlet instance = null;
	private GameScreen gameScreen;
	
	public gameMIDlet() {
		instance = this;
		this.gameScreen = new GameScreen(this);
		
	}
	
	public void startApp() {
		Display display = Display.getDisplay(this);
		display.setCurrent(gameScreen);
		// MIDP calls startApp again on resume from pause, so the shared paused flag is cleared
		// each time.
		GameScreen.paused = false;
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException ignore) { }
		notifyDestroyed();
	}
}

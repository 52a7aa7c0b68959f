/*
 * Full-screen MIDP canvas base that publishes the screen size through static fields for other
 * drawing code and turns its two soft-key commands into ordinary key presses; painting is
 * delegated to drawContent.
 */
package base.screen;

import base.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BaseCanvas extends Canvas implements CommandListener
{
	public static int screenClass = 3;
	public static int screenWidth = 176;
	public static int screenHeight = 208;

	public static boolean swapSoftkeys = false;
	public static Command leftCommand = new Command("", Command.OK, 1);
	public static Command rightCommand = new Command("", Command.SCREEN, 2);
	public static String pendingText = null;

	public BaseCanvas()
	{
		// Full-screen mode is set before the size is read, so screenWidth and screenHeight hold
		// the whole display rather than the area left beside the commands.
		setFullScreenMode(true);
		
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void initCommands()
	{
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// With swapSoftkeys set, the left command presses keyRight1 and the right command presses
		// keyLeft1; otherwise each command maps to its own side.
		if (c == leftCommand)
			if (swapSoftkeys)
				keyPressed(GameScreen.keyRight1);
			else
				keyPressed(GameScreen.keyLeft1);
		else if (c == rightCommand)
			if (swapSoftkeys)
				keyPressed(GameScreen.keyLeft1);
			else
				keyPressed(GameScreen.keyRight1);
	}

	public void repaintNow()
	{
		repaint();
		// serviceRepaints blocks until the queued paint has run.
		serviceRepaints();
	}

	public void paint(Graphics g)
	{
		drawContent(g);
	}

	/**
	 * The base draws nothing here, so a subclass overrides this to supply the frame.
	 */
	public void drawContent(Graphics g)
	{
	}

	public static Image rotateImage(Image src)
	{
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_ROT90);
	}

	public static boolean isSupported(String id)
	{
		return false;
	}

}

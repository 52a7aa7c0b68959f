package base.screen;

import base.GameScreen;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sound slots, one at a time. Slot GameScreen.SOUND_TRACK is the menu music.
 */
public class SoundManager
{
	public static boolean available = false;

	public static boolean musicEnabled = true;

	private MIDlet midlet;

	private String[] slotPaths;

	private Player[] players;

	private Player current = null;

	public SoundManager(MIDlet midlet, GameScreen screen, String[] slotPaths)
	{
		this.midlet = midlet;
		this.slotPaths = slotPaths;
	}

	/**
	 * The slots have no file extension, so their content type is the app property that name names.
	 * Without a player for every slot the game stays silent.
	 */
	public void load(String name)
	{
		String contentType = midlet.getAppProperty(name);
		players = new Player[slotPaths.length];

		try
		{
			for (int i = 0; i < slotPaths.length; i++)
			{
				players[i] = Manager.createPlayer(getClass().getResourceAsStream(slotPaths[i]), contentType);
				players[i].realize();
			}
		}
		catch (Exception ex)
		{
			available = false;
		}
	}

	// Stops what plays and starts the track, which plays count times.
	public void play(int track, int count)
	{
		stop();
		if (!available || (track == GameScreen.SOUND_TRACK && !musicEnabled))
			return;

		try
		{
			current = players[track];
			current.setLoopCount(count);
			current.setMediaTime(0);
			current.start();
		}
		catch (Exception ex)
		{

		}
	}

	public void stop()
	{
		if (current == null)
			return;

		try
		{
			current.stop();
		}
		catch (Exception ex)
		{

		}
		current = null;
	}

	public static void tone(int duration)
	{
		if (!available)
			return;

		try
		{
			// Middle C at full volume.
			Manager.playTone(ToneControl.C4, duration, 100);
		}
		catch (Exception ex)
		{

		}
	}
}

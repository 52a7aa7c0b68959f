/*
 * Reads a packed binary resource of image names and offset tables into one shared byte array, then
 * draws frames, frame lists, animations and whole scenes by seeking a shared cursor into it.
 * Loaded from a folder instead, the same class serves as a fixed-width bitmap font. load must run
 * before any draw call. Each draw method saves the cursor, seeks to its record and restores it, so
 * nested calls leave the caller's read position intact. drawScene also advances scrolling and
 * countdown state held in GameScreen and can switch GameScreen.currentScene.
 */
package base.screen;

import base.GameLayout;
import base.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SpriteAtlas
{
	private static final int DATA_SIZE = 11000;

	/**
	 * Static, so loading any atlas replaces the bytes that every instance reads.
	 */
	private static byte[] data; // File data

	/**
	 * Shared read cursor into data, advanced by readByte and readShort.
	 */
	private int pos; // Offset of the file pointer

	/**
	 * Seven offset tables into data, indexed by resource id: table 0 holds frames, 1 frame lists,
	 * 2 animations and 4 scenes.
	 */
	public int offsets[][] = new int[7][];

	public Image images[];

	public int imageIndex = 0;

	/**
	 * When non-zero, frames are cut off at this y, and frames starting at or below it are skipped.
	 */
	public static int clipBottom = 0;

	/**
	 * Current frame of each sprite set in the scene being drawn, indexed by the set's position in
	 * the scene record.
	 */
	private int spriteFrames[] = new int[16];

	/**
	 * A change of scene resets spriteFrames and sets firstFrame, so the scene's state bytes are
	 * read again.
	 */
	private int lastScene = -1;

	private boolean firstFrame = true;

	/**
	 * The scene's ten trailing bytes: index 8 names the next scene (0xFF for none) and index 9
	 * counts the drawScene calls left before switching.
	 */
	public int state[] = new int[10];

	/**
	 * Horizontal shift shared by scene 7's two side-by-side panels and their percentage labels.
	 */
	public static int panoramaOffset = 0;

	/**
	 * Thirty particles of five ints each: x, y, fall speed, animation frame and sprite-type
	 * offset.
	 */
	private int[][] particles = new int[30][5];

	// === Bitmap font, as GameScreen.fonts uses it ===

	public boolean ready = false;

	public int lineSpacing = 0;

	private Image glyphs;

	private String glyphChars;

	private int glyphWidth;

	private int glyphHeight;

	public SpriteAtlas(String filename)
	{
		load(filename);
	}

	public SpriteAtlas()
	{
	}

	/**
	 * A font folder holds the strip glyphs.png, one glyph after another, and metrics.txt: CHARS, the
	 * characters in strip order, WIDTH and HEIGHT of a glyph, and SPACING between lines.
	 */
	public void load(MIDlet midlet, String folder, boolean utf8)
	{
		ResourceReader metrics = new ResourceReader(folder + "metrics.txt", utf8);
		glyphChars = metrics.readString("CHARS");
		glyphWidth = metrics.readInt("WIDTH", 0);
		glyphHeight = metrics.readInt("HEIGHT", 0);
		lineSpacing = metrics.readInt("SPACING", 0);

		try
		{
			// A failed image load leaves glyphs null, so drawText then only advances x without
			// drawing.
			glyphs = Image.createImage(folder + "glyphs.png");
		}
		catch (Exception ex)
		{

		}
	}

	public int getTextWidth(String s)
	{
		// Monospaced: every character counts glyphWidth whether or not the strip has it, so 5
		// characters at width 6 give 30.
		return s.length() * glyphWidth;
	}

	public int getLineHeight()
	{
		return glyphHeight;
	}

	/**
	 * Draws glyph by glyph through the clip. A character that is not in the strip leaves a gap.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		// Anchors are applied by hand: HCENTER moves x left by half the text width, RIGHT by the
		// full width, and VCENTER moves y up by half a glyph.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= getTextWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= getTextWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= glyphHeight >> 1;

		for (int i = 0; i < s.length(); i++)
		{
			int index = glyphChars.indexOf(s.charAt(i));
			if (index != -1 && glyphs != null)
			{
				// The clip exposes one glyph cell, and the strip is shifted left by index glyph
				// widths so that glyph lands in it; the clip stays set afterwards.
				g.setClip(x, y, glyphWidth, glyphHeight);
				g.drawImage(glyphs, x - index * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
			}
			x += glyphWidth;
		}
	}

	public void load(String filename)
	{
		release();

		// The layout is read in order: phase byte, image count, one letter index per image, then
		// seven tables, each a count byte followed by big-endian shorts.
		data = readResource(filename);
		pos = 0;

		GameScreen.phase = (byte) readByte();
		int i, j;

		images = new Image[readByte()];

		for (i = 0; i < images.length; i++)
		{
			try
			{
				imageIndex = i + 1;
				// Index 0 names /img/a.png, index 1 names /img/b.png, and so on.
				String imagePath = "/img/" + (char) (97 + readByte()) + ".png";
				// Phase 0 skips image loading; the slots stay null and drawFrameClipped then draws
				// nothing for them.
				if (GameScreen.phase != 0)
				{
					images[i] = Image.createImage(imagePath);
				}
			}
			catch (Exception ex)
			{

			}
		}

		for (j = 0; j < offsets.length; j++)
		{
			offsets[j] = new int[readByte()];
			for (i = 0; i < offsets[j].length; i++)
			{
				offsets[j][i] = readShort();
			}
		}

		for (i = 0; i < spriteFrames.length; i++)
		{
			spriteFrames[i] = 0;
		}
	}

	public void release()
	{
		images = null;

		data = null;

		System.gc();
	}

	private byte[] readResource(String filename)
	{
		DataInputStream dataInputStream;
		// The buffer is a fixed 11000 bytes; when the resource is shorter, readFully throws, the
		// exception is swallowed and the partly filled buffer is returned with the rest zero.
		byte[] readBuffer = new byte[DATA_SIZE];
		dataInputStream = null;

		try
		{
			dataInputStream = new DataInputStream(getClass().getResourceAsStream("/" + filename));
			dataInputStream.readFully(readBuffer);
			dataInputStream.close();
			dataInputStream = null;
		}
		catch (Exception ex)
		{

		}
		finally
		{
			if (dataInputStream != null)
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{

				}

		}
		return readBuffer;
	}

	private int readByte()
	{
		return data[pos++] & 0xFF;
	}

	private int readShort()
	{
		// Big-endian unsigned 16 bits: Java evaluates the left readByte first, so the high byte
		// comes first.
		return (readByte() << 8) + readByte();
	}

	private int[] readEntry()
	{
		// Seven-byte record of id, from-bottom flag, height, x and y; with the flag set, y counts
		// from the bottom edge, so screen height 208, height 40 and y 10 give 158.
		int entry[] = new int[3];
		entry[0] = readByte(); // Sprite ID (frame ID)
		int fromBottom = readByte();
		int height = readShort(); // Frame Height
		entry[1] = readShort(); // Position X
		entry[2] = readShort(); // Position Y

		if (fromBottom == 1)
			entry[2] = BaseCanvas.screenHeight - height - entry[2];

		return entry;
	}

	public void drawFrame(Graphics g, int imgId, int frameIndex, int x, int y)
	{
		drawFrameClipped(g, imgId, frameIndex, x, y, -1, -1);
	}

	public void drawFrameClipped(Graphics g, int imgId, int frameIndex, int x, int y, int clipW, int clipH)
	{
		int savedPos = pos;
		// Frame records are 9 bytes: source image, then x, y, width and height within it.
		pos = offsets[0][imgId] + frameIndex * 9; // 9 bytes per entry
		readByte(); // 1. id=src image id
		int frameX = readShort(); // 2. x co-ord of top-left corner of frame within image
		int frameY = readShort(); // 3. y co-ord of top-left corner of frame within image
		int frameWidth = readShort(); // 4. width of frame
		int frameHeight = readShort(); // 5. height of frame
		if (clipW >= 0)
			frameWidth = clipW;
		if (clipH >= 0)
			frameHeight = clipH;

		// The cursor is restored before any early return, so the caller's record reading continues
		// where it left off.
		pos = savedPos;

		// Frames lying wholly off screen are skipped; negative clip sizes, as drawFrame passes,
		// keep the frame's own size.
		if (x + frameWidth < 0 || y + frameHeight < 0 || x > BaseCanvas.screenWidth || y > BaseCanvas.screenHeight)
		{
			return;
		}

		// With clipBottom 150, y 130 and height 40, the height is trimmed to 20.
		if (clipBottom != 0)
		{
			if (y >= clipBottom)
				return;
			else if (y + frameHeight > clipBottom)
				frameHeight = clipBottom - y;
		}
		// The clip limits drawing to the frame, and offsetting the whole image by the frame's
		// corner places that region at x, y.
		g.setClip(x, y, frameWidth, frameHeight);
		// draw frame
		if (images[imgId] != null)
			g.drawImage(images[imgId], x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameList(Graphics g, int id, int x, int y)
	{
		int savedPos = pos;
		pos = offsets[1][id];
		// List record: a count byte, then per item an image id, frame index, x and y, each offset
		// by the list's own position.
		int frameCount = readByte();

		for (int l = 0; l < frameCount; l++)
		{
			// Java evaluates the arguments left to right before drawFrame moves the cursor, and
			// drawFrame restores it, so the next item is read in order.
			drawFrame(g, readByte(), readByte(), readShort() + x, readShort() + y);
		}
		pos = savedPos;
	}

	public int drawSpriteSet(Graphics g, int id, int frameIndex, int x, int y)
	{
		return drawAnimation(g, id, frameIndex, x, y, -1, -1);
	}

	public int drawAnimation(Graphics g, int id, int frameIndex, int x, int y, int clipW, int clipH)
	{
		int savedPos = pos;
		// Animation record: frame count, one skipped byte, two bytes per frame (first part index,
		// part count), then six-byte parts holding image id, frame index, x and y.
		pos = offsets[2][id];
		int totalFrames = readByte();
		if (frameIndex >= totalFrames)
			frameIndex = 0;
		// For frameIndex 1 this lands at record start + 4; with 3 frames the parts begin at start
		// + 8, plus six bytes per earlier part.
		int frameEntry = pos + (frameIndex << 1) + 1;
		byte partCount = data[frameEntry + 1];
		pos = offsets[2][id] + 2 + (totalFrames << 1) + (data[frameEntry] & 0xFF) * 6;

		for (int l = 0; l < partCount; l++)
		{
			drawFrameClipped(g, readByte(), readByte(), readShort() + x, readShort() + y, clipW, clipH);
		}

		pos = savedPos;

		// Returns the next frame, wrapping to 0: with 3 frames, 0 gives 1, 1 gives 2 and 2 gives
		// 0, while an out-of-range index was already reset to 0 above.
		if (--totalFrames <= frameIndex)
			return 0;
		else
			return ++frameIndex;
	}

	public int drawWrappedText(Graphics g, String s, int font, int x, int y, int anchor, int maxWidth, int lineGap)
	{
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		// Text that fits, or has no space to break at, is drawn as one line and counts as 1.
		if (GameScreen.fonts[font].getTextWidth(s) < maxWidth || s.indexOf(" ", 0) == -1)
		{
			GameScreen.fonts[font].drawText(g, s, x, y, anchor);
			return 1;
		}

		boolean isEnd = false;
		int last = 0;
		// This local pos shadows the cursor field, so wrapping never moves the byte cursor.
		int pos = 0;
		int totalHeight = 0;
		int lineCount = 0;

		while (true)
		{
			last = pos;
			pos = s.indexOf(" ", pos);
			if (pos == -1)
			{
				pos = s.length();
				isEnd = true;
				lineCount++;
			}

			// When the text up to the next space is too wide, the text before the previous space
			// is drawn and dropped; a first word wider than maxWidth is never split.
			if (GameScreen.fonts[font].getTextWidth(s.substring(0, pos)) > maxWidth && last > 0)
			{
				GameScreen.fonts[font].drawText(g, s.substring(0, last - 1), x, y + totalHeight, anchor);
				// -1 becomes 0 after the pos++ below, restarting the scan on the remaining text.
				pos = -1;
				s = s.substring(last, s.length());
				totalHeight += lineGap + (GameScreen.fonts[font].getLineHeight() + GameScreen.fonts[font].lineSpacing);
				lineCount++;
			}
			else
			{
				if (isEnd)
				{
					GameScreen.fonts[font].drawText(g, s.substring(0, pos), x, y + totalHeight, anchor);
					// Reaching the end counts a line on each such pass, so a final line with no
					// space takes one back: "aa bb" at 6 pixels a glyph with maxWidth 20 counts 1,
					// 2, 3 and returns 2.
					if (s.substring(0, pos).indexOf(" ") == -1)
						lineCount--;
					break;
				}
			}
			pos++;
		}
		return lineCount;
	}

	public void drawScene(Graphics g, int sceneId)
	{
		int savedPos = pos;

		// Scene record: background entries drawn as frame lists, then sprite-set entries, text
		// entries and finally ten state bytes.
		pos = offsets[4][sceneId];
		int backgroundSpriteCount = readByte(); // figure 1-byte limit it to 255

		for (int i = 0; i < backgroundSpriteCount; i++)
		{
			int entry[] = readEntry();
			drawFrameList(g, entry[0], entry[1], entry[2]);
		}

		int spriteSetCount = readByte(); // figure 1-byte limit it to 255

		if (lastScene != sceneId)
		{
			for (int i = 0; i < spriteFrames.length; i++)
			{
				spriteFrames[i] = 0;
			}
			lastScene = sceneId;
			firstFrame = true;
		}

		int centerY;
		for (int i = 0; i < spriteSetCount; i++)
		{
			int entry[] = readEntry();

			// Scene 7's first two sets are panels one screen width apart, centred vertically and
			// shifted together by panoramaOffset.
			if (sceneId == 7 && i < 2)
			{
				centerY = (BaseCanvas.screenHeight - GameLayout.panelHeight) >> 1;
				// The scroll steps once a frame, so both panels are drawn at the same offset.
				if (i == 0)
				{
					// Only set 0 advances the scroll, once per call; once scrollFramesLeft is used
					// up, velocity stops and the offset snaps to -screenWidth for slot 1 or to 0
					// otherwise.
					panoramaOffset += GameScreen.scrollVelocity;
					if (GameScreen.scrollFramesLeft > 0)
					{
						GameScreen.scrollFramesLeft--;
					}
					else
					{
						GameScreen.scrollVelocity = 0;
						if (GameScreen.currentSlot == 1)
							panoramaOffset = -BaseCanvas.screenWidth;
						else
							panoramaOffset = 0;
					}
				}
				int d = 0;
				// While a delay is pending, panels and labels show one progress step lower.
				if (GameScreen.pendingDelay > 0)
					d = -1;
				if (i == 0)
				{
					drawSpriteSet(g, entry[0], GameScreen.progress[i] + d, entry[1] + panoramaOffset, centerY);
				}

				if (i == 1)
				{
					drawSpriteSet(g, entry[0], GameScreen.progress[i] + d, entry[1]
							+ BaseCanvas.screenWidth + panoramaOffset, centerY);
				}

			}
			else if (sceneId == 7 && i == 2)
			{
				// Set 2 shows only while the current slot's progress is below 10.
				if (GameScreen.progress[GameScreen.currentSlot] < 10)
					drawSpriteSet(g, entry[0], 0, entry[1], entry[2]);
			}
			else if (sceneId == 7 && i > 7 && (GameScreen.pendingDelay == 0 || GameScreen.pendingDelay > 6))
			{
				continue;
			}
			else if (sceneId == 7 && i > 7 && GameScreen.pendingDelay >= 0 && GameScreen.pendingDelay <= 5)
			{
				// Sets after 7 animate during the last five delay ticks: delay 5 shows frame 0 and
				// delay 1 shows frame 4.
				drawSpriteSet(g, entry[0], 5 - GameScreen.pendingDelay, entry[1],
						entry[2]);
			}
			else if (sceneId == 7 && (i == 6 || i == 7))
			{

			}
			else if (sceneId == 13 && i < 2)
			{

			}
			else
			{
				if (sceneId == 7 && (i == 3 || i == 4))
				{
					// Sets 3 and 4 belong to slots 0 and 1; each draws only while nothing scrolls
					// and its slot is current.
					if (GameScreen.scrollVelocity != 0 || GameScreen.currentSlot != i - 3)
						continue;
					drawSpriteSet(g, entry[0], 0, entry[1], entry[2]);
				}
				else if (i > 0 && i <= 2 && (sceneId == 9 || sceneId == 10 || sceneId == 11))
				{
					// In scenes 9 to 11, sets 1 and 2 show the matching option value as a fixed
					// frame.
					drawSpriteSet(g, entry[0], GameScreen.options[i - 1], entry[1], entry[2]);
				}
				else
				{
					// spriteFrames keeps each sprite set's current frame, so a scene holds at most
					// 16 sprite sets.
					spriteFrames[i] = drawSpriteSet(g, entry[0], spriteFrames[i], entry[1],
							entry[2]);
				}

			}

		}

		if (sceneId == 7)
		{
			int d = 0;

			if (GameScreen.pendingDelay > 0)
				d = -1;

			// Progress 7 shows 70%, one step lower while pendingDelay is positive.
			drawWrappedText(g, (GameScreen.progress[0] + d) * 10 + "%", 1, GameLayout.leftTextX
					+ panoramaOffset, GameLayout.textY, Graphics.TOP | Graphics.LEFT, 176, 20);

			drawWrappedText(g, (GameScreen.progress[1] + d) * 10 + "%", 1, GameLayout.rightTextX
					+ BaseCanvas.screenWidth + panoramaOffset, GameLayout.textY, Graphics.TOP | Graphics.RIGHT, 176, 20);

			if (GameScreen.pendingDelay > 0)
			{
				if (GameScreen.pendingDelay > 5)
					drawWrappedText(g, Integer.toString((GameScreen.pendingDelay - 5) / 10 + 1), 1,
							BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 176, 20);

				// Decremented once per call, so the delay is measured in drawn frames.
				GameScreen.pendingDelay--;
			}

		}

		int textCount = readByte(); // figure 1-byte limit it to 255
		for (int i = 0; i < textCount; i++)
		{
			// Each text entry is ten bytes: font, text index, x, y, anchor, position mode, max
			// width and line gap.
			int font = readByte();
			int index = readByte();
			int drawX = readShort();
			int drawY = readShort();
			int drawAnchor = readByte();
			int positionMode = readByte();
			int maxWidth = readByte();
			int lineGap = readByte();
			g.setClip(0, 0, 352, 416);

			// Modes 3 to 5 measure y from the bottom; modes 1 and 4 measure x from the centre and
			// 2 and 5 from the right, so width 176, mode 2 and x 10 give 166.
			if (positionMode >= 3) {
				drawY = BaseCanvas.screenHeight - drawY;
			}

			if (positionMode == 1 || positionMode == 4) {
				drawX += BaseCanvas.screenWidth >> 1;
			}

			if (positionMode == 2 || positionMode == 5) {
				drawX = BaseCanvas.screenWidth - drawX;
			}

			drawWrappedText(g, GameScreen.texts[index], font, drawX, drawY, drawAnchor, maxWidth, lineGap);
		}

		// The state bytes are read only on a scene's first frame, so state[9] keeps counting down
		// across calls.
		if (firstFrame)
		{
			for (int i = 0; i < 10; i++)
			{
				state[i] = readByte();
			}
			firstFrame = false;
		}

		// 0xFF in state[8] means no automatic scene change.
		if (state[8] != 0xFF)
		{
			if (--state[9] <= 0)
			{
				GameScreen.currentScene = state[8];
			}
		}

		pos = savedPos;
	}

	public void initParticles()
	{
		for (int i = 0; i < particles.length; i++)
		{
			particles[i][0] = GameLayout.randomInt(BaseCanvas.screenWidth); // x
			particles[i][1] = GameLayout.randomInt(BaseCanvas.screenHeight); // y
			particles[i][2] = GameLayout.randomInt(3) + 2; // speed
			particles[i][3] = GameLayout.randomInt(9); // State
			particles[i][4] = GameLayout.randomInt(2); // Sprite type
		}
	}

	public void updateParticles(Graphics g, int baseSprite)
	{
		// Screen classes 4 and 5 use the sprite sets one id higher.
		if (BaseCanvas.screenClass == 4 || BaseCanvas.screenClass == 5)
		{
			baseSprite++;
		}

		for (int i = 0; i < particles.length; i++)
		{
			particles[i][1] += particles[i][2];
			// drawSpriteSet returns the next frame, so each particle animates as it falls.
			particles[i][3] = drawSpriteSet(g, baseSprite + particles[i][4], particles[i][3], particles[i][0],
					particles[i][1]);

			// A particle that falls past the bottom respawns at the top with fresh random values.
			if (particles[i][1] > BaseCanvas.screenHeight)
			{
				particles[i][0] = GameLayout.randomInt(BaseCanvas.screenWidth); // x
				particles[i][1] = 0; // y
				particles[i][2] = GameLayout.randomInt(3) + 2; // speed
				particles[i][3] = GameLayout.randomInt(9); // State
				particles[i][4] = GameLayout.randomInt(2); // Sprite type
			}

		}

	}
}

package base;

import base.screen.BaseCanvas;
import base.screen.ResourceReader;
import base.screen.SoundManager;
import base.screen.SpriteAtlas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that runs the menu scenes and the gameplay stage, and repaints them on its own thread at
 * a fixed frame rate.
 */
public class GameScreen extends BaseCanvas implements Runnable {
	private gameMIDlet midlet;

	// === Sound ===
	private SoundManager sound;
	private volatile Thread gameThread = null;
	public static final boolean ENABLED = true;
	public static SpriteAtlas[] fonts = new SpriteAtlas[2];
	public SpriteAtlas map;
	
	public GameLayout stage;
	
	public static final int maxPercent = 100;
	public static boolean pendingRestart = false;
	public static int retryCount = 0;
	
	public static final int BACKGROUND_COLOR = 0x1C52A6;
	public static final int WHITE = 0xFFFFFF;
	public static final int SCENE_INPUT = 13;
	
	// === Settings (restored on startup) ===
	public static int[] options = {1, 1};		// [0]=sound, [1]=music
	public static final int[] STEP_VALUES = {0, 5, 10};
	
	public static boolean running;
	public static int lives = 0;
	public static int frameIndex = 0;
	public static String[] texts;
	
	
	// === Scene system ===
	public static final byte STATE_INIT = 0;
	public static final byte STATE_MENU = 1;
	public static final byte STATE_LOAD = 2;
	public static final byte STATE_PLAY = 3;
	public static final byte STATE_PAUSE = 4;
	public static final byte STATE_OVER = 6;
	public static final byte STATE_EXIT = 14;
	private static final byte STATE_NONE = 15;
	
	public static final byte MODE_CLASSIC = 2;
	public static final byte MODE_TUTORIAL = 0;
	public static final byte MODE_BONUS = 1;
	public static int phase = 2;
	
	public static boolean soundEnabled = true;
	public static boolean fireHeld = false;
	public static boolean softKeyPressed = false;
	public static boolean paused = false;
	
	// === Softkey mapping ===
	public static int keyLeft1;
	public static int keyLeft2;
	public static int keyRight1;
	public static int keyRight2;
	
	// === Camera and panoramic scroll state ===
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int scrollFramesLeft = 0;
	public static int scrollVelocity = 0;
	public static int pendingDelay = 0;
	
	public static final String RECORD_STORE_NAME = "agn";
	public static int currentScene = 1;
	private int lastKey = 0;
	public static byte[] progress = new byte[2];
	public static int currentSlot = 0;
	public static boolean menuIndex = false;
	public static int counter = 0;
	
	public static final int[][] stageParams = {{7, 100, 15, 1}, {7, 200, 15, 1}, {7, 200, 15, 1}, {8, 300, 15, 1},
			{8, 400, 15, 1}, {8, 500, 15, 1}, {8, 600, 10, 1}, {8, 600, 10, 1}, {8, 600, 10, 1}, {8, 500, 7, 1},
			{8, 100, 15, 1}, {8, 200, 15, 1}, {8, 300, 15, 1}, {8, 400, 10, 1}, {8, 500, 10, 1}, {8, 500, 10, 1},
			{8, 500, 7, 1}, {8, 500, 7, 1}, {8, 500, 7, 1}, {8, 500, 7, 1}};
	
	private int soundCooldown = 0;
	public static final int NO_ACTION = 0;
	private int pendingAction = 0;
	
	public static final int[] sceneImageIds = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 3, 3, 2, 0, 0};
	public static int loadedImageId = -1;
	public static final int SOUND_TRACK = 3;
	
	/**
	 * Loading is deferred to the first paint, once the canvas is shown.
	 */
	public GameScreen(gameMIDlet midlet) {
		this.midlet = midlet;
	}
	
	private void loadConfig() {
		int i = 0;
		try {
			ResourceReader props = new ResourceReader("/cfg.d", false);
			
			// Restore key mapping
			keyLeft1 = props.readInt("LSK1", -6);
			keyLeft2 = props.readInt("LSK2", -7);
			keyRight1 = props.readInt("RSK1", -7);
			keyRight2 = props.readInt("RSK2", -5);
			
			// Initialize sound engine
			loadSounds("SOUND_PRIORITY");
			
			// Restore stage difficulty
				screenClass = props.readInt("STAGE", 1);
				GameLayout.applyLayout(screenClass);
		
			i = props.readInt("HEIGHT", -1);
			// -1 means the config gives no height, so the canvas value is kept.
			if (i != -1) screenHeight = i;
			
			props = new ResourceReader("/t.txt", true);
			// With no LEN_TEXT the text table is empty. Entries are read as T0 to Tn-1.
			i = props.readInt("LEN_TEXT", 0);
			texts = new String[i];
			for (i=0; i < texts.length; i++) {
				texts[i] = props.readString("T" + i);
			}
		} catch (Exception e) {}
		
		loadFonts();
		// Progress must load before music and sound are set, so the saved options take effect.
		loadProgress();
		
		// Initialize music enabled from saved settings
		SoundManager.musicEnabled = options[1] == 1;
		
		// Load resource pack
		map = new SpriteAtlas("m.n");
		
		// === Particle effect init ===
		map.initParticles();
		
		// Set default scene
		currentScene = 1;

		// Start game loop thread
		startThread();
		
		setSound(SOUND_TRACK, options[0] == 1);
	}
	
	public void drawContent(Graphics canvasGraphics) {
		// Handle deferred scene transitions
		if (pendingAction != NO_ACTION) {
			stage = null;
			// -1 matches no image id, so the next menu frame reloads its image.
			loadedImageId = -1;
			
			if (pendingAction == 1) {
				nextLevel();
			} else {
				restartGame();
			}
			
			setSound(SOUND_TRACK, options[0] == 1);
			return;
		}
		
		try {
			// While phase is 2, the frame is spent loading instead of drawing.
			if (phase == 2) {
				// Load resources on the first frame
				loadConfig();
				return;
			}
			
			if (!running) return;
			
			if (phase == 0) {
				// --- Menu scene rendering ---
				
				// Fill background
				canvasGraphics.setColor(BACKGROUND_COLOR);
				canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
				
				// Ensure correct images are loaded for current scene
				loadMapImages(currentScene);
				
				// Draw scene sprites
				map.drawScene(canvasGraphics, currentScene);
				
				// Scenes 14 to 16 draw no particles.
				if (currentScene == 7) {
					map.updateParticles(canvasGraphics, 13);
				} else if (currentScene != 14 && currentScene != 15 && currentScene != 16) {
					map.updateParticles(canvasGraphics, 19);
				}
				
				// Handle input and clear
				handleInput(keyToAction(lastKey));
				// Clearing the key keeps a held key from firing again on every frame.
				lastKey = 0;
			} else {
				// --- Gameplay rendering ---
				// NOTE: GameLayout.finished triggers pendingAction for scene transition
				
				// Clear buffer
				canvasGraphics.setColor(BACKGROUND_COLOR);
				canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
				
				// Update and draw game stage
				updateGame(keyToAction(lastKey));
				stage.paint(canvasGraphics, cameraX, cameraY);
				
				// Skip UI bottom panel on small screens
				if (screenHeight > 116) {
					// Draw bottom panel
					map.drawSpriteSet(canvasGraphics, 0, 0, screenWidth - GameLayout.rightMargin, screenHeight - GameLayout.bottomMargin);
					drawHud(canvasGraphics, GameLayout.hudX, screenHeight - GameLayout.hudBottom);
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void drawHud(Graphics canvasGraphics, int screenXStart, int screenYStart) {
		// HUD update (display percentage, score bar and time bar)
		int scoreBar;
		
		scoreBar = stage.getProgressPercent();
		// Scales the percentage to bar pixels. 50% with a progressWidth of 80 gives 40, clamped to
		// the full width.
		scoreBar = scoreBar * GameLayout.progressWidth / maxPercent;
		if (scoreBar > GameLayout.progressWidth) {
			scoreBar = GameLayout.progressWidth;
		}
		
		int percent = stage.getProgressPercent();
		// The displayed percentage never exceeds 100.
		if (percent > maxPercent) {
			percent = maxPercent;
		}
		
		String digits = percent + "%";
		
		// Text position for percentage
		if (screenClass == 6) {
			map.drawWrappedText(canvasGraphics, digits, 0, 40, 2, Graphics.TOP | Graphics.RIGHT, 176, 20);
		}
		
		// Special HUD for screenClass==5 with small screen
		if (screenClass == 5 && screenHeight <= 262) {
			// Draw HUD bar background
			map.drawSpriteSet(canvasGraphics, 14, 0, screenXStart, screenYStart + 5);
			
			// Draw HUD bar fill
			map.drawAnimation(canvasGraphics, 14, 1, screenXStart, screenYStart + 5, scoreBar, 21);
			
			// Draw time bar
			int timeBar = stage.getTimePercent() * GameLayout.timeBarWidth / maxPercent;
			map.drawSpriteSet(canvasGraphics, 15, 0, screenXStart, screenYStart);
			map.drawAnimation(canvasGraphics, 15, 1, screenXStart, screenYStart, timeBar, 3);
			
			// Returns so the default bars below are not drawn a second time.
			return;
		}
		
		// Upright orientation (screenClass==4, small screen)
		if (screenClass == 4 && screenHeight < 208) {
			map.drawWrappedText(canvasGraphics, digits, 0, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT, 176, 20);
			
			int timeBar = stage.getTimePercent() * GameLayout.timeBarWidth / maxPercent;
			map.drawSpriteSet(canvasGraphics, 15, 0, screenXStart, screenHeight - 4);
			map.drawAnimation(canvasGraphics, 15, 1, screenXStart, screenHeight - 4, timeBar, 3);
			
			return;
		}
		
		if (screenClass != 1) {
			// Default HUD display (screenClass != 1)
			// Draw HUD bar background
			map.drawSpriteSet(canvasGraphics, 14, 0, screenXStart, screenYStart);
			
			// Draw HUD bar fill
			map.drawAnimation(canvasGraphics, 14, 1, screenXStart, screenYStart, scoreBar, GameLayout.barHeight);
		} else {
			// Text position for percentage
			map.drawWrappedText(canvasGraphics, digits, 0, 114, 120, Graphics.TOP | Graphics.RIGHT, 176, 20);
		}
		
		// Default HUD display
		int height = 3;
		if (screenClass == 7) {
			height = 5;
		}
		
		// Draw time bar
		int timeBar = stage.getTimePercent() * GameLayout.timeBarWidth / maxPercent;
		map.drawSpriteSet(canvasGraphics, 15, 0, screenXStart, screenYStart - GameLayout.barOffsetY);
		map.drawAnimation(canvasGraphics, 15, 1, screenXStart, screenYStart - GameLayout.barOffsetY, timeBar, height);
	}
	
	// Record the pressed key and the softkey flags
	public void keyPressed(int keyCode) {
		// Store last key for frame processing
		lastKey = keyCode;
		
		// keyLeft2 and keyRight1 both default to -7, so testing left first makes -7 act as the
		// left softkey.
		if (keyCode == keyLeft1 || keyCode == keyLeft2) {
			// Left softkey: record for fire handling
			fireHeld = true;
			return;
		}
		
		if (keyCode == keyRight1 || keyCode == keyRight2) {
			// Right softkey: flag for next update
			softKeyPressed = true;
		}
	}
	
	// Reset release-related state
	public void keyReleased(int keyCode) {
		
		lastKey = 0;
		fireHeld = false;
		softKeyPressed = false;
		if (stage != null) {
			stage.commitMove();
		}
	}
	
	// Map a key code to a menu/game action (-1 = none)
	private int keyToAction(int keyCode) {
		int action = -1;
		// Softkeys first
		if (keyCode == keyLeft1 || keyCode == keyLeft2) {
			action = 4;
		} else if (keyCode == keyRight1 || keyCode == keyRight2) {
			action = 6;
		}
		
		if (action == -1 && keyCode != 0) {
			int ga = getGameAction(keyCode);
			if (ga == UP) {
				action = 2;
			} else if (ga == LEFT) {
				action = 1;
			} else if (ga == RIGHT) {
				action = 0;
			} else if (ga == DOWN) {
				action = 3;
			} else if (ga == FIRE) {
				action = 4;
			}
		}
		
		return action;
	}
	
	private void loadFonts() {
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = new SpriteAtlas();
			fonts[i].load(midlet, "/f" + i + "/", false);
			fonts[i].ready = false;
		}
	}
	
	// Menu input handling
	private void handleInput(int keyAction) {
		// Scene transition stepper: input locked while delayed
		if (pendingDelay > 0) {
			return;
		}
		
		// === Scene-specific key handling ===
		
		// Ending sequence: when both slots are cleared, a softkey shows scene 17
		if (currentScene == 7 && progress[0] == 10 && progress[1] == 10
				&& (keyAction == 4 || keyAction == 6)) {
			currentScene = 17;
			loadMapImages(currentScene);
			return;
		}
		
		// Horizontal auto-scroll between the two slot tabs
		if (currentScene == 7) {
			// Scrolling starts only when the panorama rests exactly on the current tab: offset 0
			// for tab 0, -screenWidth for tab 1.
			if (currentSlot == 0 && keyAction == 0
					&& SpriteAtlas.panoramaOffset == 0) {
				// Scene 7 + tab0 -> start scrolling to tab1
				currentSlot = 1;
				scrollFramesLeft = GameLayout.scrollFrames;
				scrollVelocity = -GameLayout.scrollSpeed;
				
			} else if (currentSlot == 1 && keyAction == 1
					&& SpriteAtlas.panoramaOffset == -screenWidth) {
				// Scene 7 + tab1 -> start scrolling back to tab0
				currentSlot = 0;
				scrollFramesLeft = GameLayout.scrollFrames;
				scrollVelocity = GameLayout.scrollSpeed;
			}
		}
		
		if (currentScene == 1 && keyAction == 4) {
			// No progress yet: go to scene 6 first
			if (progress[0] == 0 && progress[1] == 0) {
				currentScene = 6;
				return;
			}
		}
		
		// === Scene 7 tab select: launch stage ===
		if (currentScene == 7 && keyAction == 4) {
			resetScroll();
			// Progress 10 means the slot is complete, so no stage is launched.
			if (progress[currentSlot] < 10) {
				loadStage();
			}
			
			// === Ending sequence: clear data after congrats ===
		} else if ((currentScene == 12 || currentScene == 17) && keyAction == 4) {
			// Only progress is wiped. Sound and music options are kept.
			int i = 0;
			while (i<progress.length) {
				progress[i] = 0;
				i++;
			}
			saveProgress();
		}
		
		
		// === Generic menu logic (uses the scene's state[] table) ===
		
		// Nothing mapped for this action
		if (keyAction == -1 || map.state[keyAction] == 255) {
			if (map.state[7] == 255) return;
		}
		
		// Entry 7 is tested first because keyAction can still be -1 here, and state[-1] must not
		// be read.
		if (map.state[7] != 255) {
			// Entry 7 = scene jump
			currentScene = map.state[7];
		} else if (map.state[keyAction] == 101) {
			// 101 = no action
			return;
		} else if (map.state[keyAction] == 102 || map.state[keyAction] == 103 || map.state[keyAction] == 104) {
			// 102..104 = toggle options
			// Toggle option (1->0, 0->1)
			options[map.state[keyAction] - 102] = 1 - options[map.state[keyAction] - 102];
			
			SoundManager.musicEnabled = options[1] == 1;
			setSound(SOUND_TRACK, options[0] == 1);
			saveProgress();
			
			return;
		} else if (map.state[keyAction] == 105) {
			// 105 = exit game
			exitGame();
			return;
		} else if (map.state[keyAction] < 100) {
			currentScene = map.state[keyAction];
			
			// Scene 7 keeps its scroll position
			if (currentScene != 7) {
				resetScroll();
			}
		}
	}
	
	private void resetScroll() {
		// Reset panoramic scroll position based on slot
		if (currentSlot == 1) {
			// Aligns the panorama with the selected tab and stops any scroll in progress.
			SpriteAtlas.panoramaOffset = -screenWidth;
		} else {
			SpriteAtlas.panoramaOffset = 0;
		}
		scrollVelocity = 0;
		scrollFramesLeft = 0;
	}
	
	private void restartGame() {
		stopThread();
		currentScene = 7;
		map = new SpriteAtlas("m.n");
		map.initParticles();
		pendingAction = NO_ACTION;
		startThread();
	}
	
	// Scene transition: create fresh SpriteAtlas and advance slot progress
	private void nextLevel() {
		stopThread();
		
		map = new SpriteAtlas("m.n");
		map.initParticles();
		currentScene = 7;
		// About 3.5 seconds at the 100 ms frame pace.
		pendingDelay = 35; // Frames of locked input
		
		// Progress is capped at 10, the value that marks a slot as complete.
		if (progress[currentSlot] < 10) {
			progress[currentSlot]++;
		}
		saveProgress();
		pendingAction = NO_ACTION;
		startThread();
	}
	
	// Advance the stage by one frame and handle its events
	private void updateGame(int keyAction) {
		stage.onKey(keyAction);
		
		byte[] events = stage.takeEvents();
		if (options[1] == 1) {
			if (events[1] != GameLayout.noEvent) {
				SoundManager.tone(200);
			}
		}
		if (options[0] == 1) {
			// The cooldown allows at most one effect per 10 frames.
			if (events[0] != GameLayout.noEvent && soundCooldown == 0) {
				setSound(events[0], options[0] == 1);
				soundCooldown = 10;
			}
		}
		if (soundCooldown > 0) {
			soundCooldown--;
		}
		
		// Poll interface and callback flags
		if (stage.finished) {
			pendingAction = 1; // Scene transition when stage finishes
		} else if (softKeyPressed) {
			pendingAction = -1; // Leave the stage
		}
		
		// Reset interactive state for next frame
		lastKey = 0;
		fireHeld = false;
		softKeyPressed = false;
	}
	
	private void exitGame() {
		saveProgress();
		midlet.notifyDestroyed();
	}
	
	public void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	public void stopThread() {
		running = false;
		// Does not wait; the old thread exits after its current frame.
		gameThread = null;
	}
	
	public void run() {
		Thread thread = Thread.currentThread();
		
		try {
			// The loop ends once gameThread is replaced or nulled, so each start/stop pair leaves
			// only one thread painting.
			while (thread == gameThread) {
				long l = System.currentTimeMillis();
				
				repaintNow();
				
				l = System.currentTimeMillis() - l;
				// Pads each frame to 100 ms. A 30 ms repaint sleeps 70 ms, giving about 10 frames
				// per second.
				if (l < 100L) {
					try {
						Thread.sleep(100L - l);
					} catch (InterruptedException ignore) { }
				}
				
			}
			return;
		} catch (Exception e) { }
	}
	
	private void saveProgress() {
		int offset = 0;
		// Record layout is options[0], options[1], progress[0], progress[1]. The fifth byte stays
		// zero, but loadProgress needs at least 5 bytes.
		byte[] data = new byte[5];
		
		for (int i = 0; i < options.length; i++) {
			data[offset++] = (byte) options[i];
		}
		
		for (int i = 0; i < progress.length; i++) {
			data[offset++] = progress[i];
		}
		
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// Record ids start at 1, so an empty store first gets a placeholder record for
			// setRecord(1) to overwrite.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (RecordStoreException ignore) { }
	}
	
	private boolean loadProgress() {
		byte[] buf = null;
		
		int offset = 0;
		
		// Open/create record store; record 1 = save data
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// On a store with no record yet buf stays null, and the defaults are kept.
			if (rs.getNumRecords() > 0) {
				buf = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ignore) { }
		
		// Missing or short record
		if (buf == null || buf.length < 5) {
			// Keep defaults
			return false;
		}
		
		for (int i = 0; i < options.length; i++) {
			options[i] = buf[offset++];
		}

		for (int i = 0; i < progress.length; i++) {
			progress[i] = buf[offset++];
		}
		
		return true;
	}
	
	private void loadStage() {
		stopThread();
		// Phase 1 switches drawContent to the gameplay branch.
		phase = 1;
		map.release();
		// Stage row is slot * 10 + progress. For example, slot 1 with progress 3 gives row 13.
		// Progress stays below 10 here, so the row stays within the 20 rows of stageParams.
		int index = currentSlot * 10 + progress[currentSlot];
		enterStage(index);
		startThread();
	}
	
	private void loadImage(int slot) {
		try {
			// 97 is 'a', so slot 0 loads /img/a.png and slot 3 loads /img/d.png.
			String fileName = "/img/" + (char) (97 + slot) + ".png";
			map.images[slot] = Image.createImage(fileName);
		} catch (Exception e) { }
	}
	
	// Scene-dependent image loading: release unused images, only load what scene needs
	private void loadMapImages(int scene) {
		// Already loaded -> skip
		if (sceneImageIds[scene] == loadedImageId) return;
		
		// Release all existing images
		for (int i = 0; i < map.images.length; i++) {
			map.images[i] = null;
		}
		
		// Load only the image needed by this scene
		loadedImageId = sceneImageIds[scene];
		loadImage(sceneImageIds[scene]);
	}
	
	// Create the stage for the given index
	private void enterStage(int stageIndex) {
		pendingAction = NO_ACTION;
		map.load("a.l");
		// Sound is stopped on entering a stage.
		setSound(SOUND_TRACK, false);
		stage = new GameLayout(this, stageParams[stageIndex], screenClass);
	}
	
	// Left-pad a number with zeros to the given number of digits
	public String padNumber(int num, int digits) {
		String s = Integer.toString(num);
		String result = "";
		
		// padNumber(7, 3) gives "007". Numbers already at least as long as digits are returned
		// unchanged.
		if (s.length() < digits) {
			for (int i = 0; i < digits - s.length(); i++) {
				result += "0";
			}
		}
		result = result + s;
		
		return result;
	}
	
	private void loadSounds(String contentTypeProperty) {
		SoundManager.available = true;
		sound = new SoundManager(midlet, this, slotPaths);
		sound.load(contentTypeProperty);
	}
	
	private void setSound(int trackId, boolean enabled) {
		// When disabled, any playing sound is stopped instead of started.
		if (!enabled) {
			sound.stop();
			return;
		}
		
		// Track 3 plays with duration 1000, and the others with 1.
		sound.play(trackId, soundDurations[trackId]);
	}
	
	private String[] slotPaths = { "/s/0","/s/1","/s/2","/s/3" };
	
	private int[] soundDurations = { 1,1,1,1000 };
	
}

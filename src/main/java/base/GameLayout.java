/*
 * Runs an 8x8 sliding match puzzle. The player selects one row and one column, slides one of them
 * with wrap-around, and the move is kept only if it forms a group of three or more cells of one
 * color. onKey handles input and then calls updateGame, which steps through the move phases once
 * no running animation still locks a cell. paint draws the board, advances the slide and effect
 * animations, and unlocks cells as those animations end, so the logic and the drawing depend on
 * each other frame by frame. The grids cellColor, cellMarked, cellCleared and cellLocked are
 * indexed [column][row] and shared by all of these paths, and a 2x2 piece at pieceOrigin is
 * stamped into cellColor.
 */
package base;

import base.screen.SpriteAtlas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zentrale Spiellogik: verwaltet das 8x8-Feld,
 * Spielphasen, Eingaben, Animationen und Fortschrittsdaten fuer das Match-Puzzle.
 */
public class GameLayout {
    /**
     * Effect type for the 2x2 piece falling after cells below it were cleared; spawned by
     * dropPiece and drawn with the piece sprite while the piece flag in column 6 is set.
     */
    private static final byte effectPieceFall = 3;

    /**
     * Effect type for a new piece sliding in from the top in phase 5.
     */
    private static final byte effectPieceDrop = 5;

    /**
     * Sound ids for recordSound; a higher id replaces a lower one until takeEvents, so soundClear
     * (2) outranks soundBlocked and soundSlideEnd.
     */
    private static final byte soundSlideEnd = 0;

    private static final byte soundBlocked = 1;

    private static final byte soundClear = 2;

    /**
     * Effect type for a cell pushed down out of the board so that both piece columns lose the same
     * number of rows.
     */
    private static final byte effectPushOut = 4;

    /**
     * Like effectFall, but also draws the mark sprite, because the falling cell carries a mark.
     */
    private static final byte effectFallMarked = 6;

    /**
     * Effect type for a newly colored cell sliding in from above in phase 5.
     */
    private static final byte effectRefill = 2;

    /**
     * Pixels by which the clear animation is shifted up and left from the cell corner.
     */
    private static final byte clearEffectInset = 5;

    /**
     * Effect type for a cell of a matched group; unlike the sliding types it runs a fixed 3
     * frames.
     */
    private static final byte effectClear = 0;

    /**
     * Effect type for a kept cell falling into a gap; spawned by settleColumn.
     */
    private static final byte effectFall = 1;

    /**
     * takeEvents reports this value for an empty slot and resets both pending values to it after
     * each call.
     */
    static final byte noEvent = -56;

    private byte pendingSound = noEvent;

    /**
     * Set to 1 whenever soundSlideEnd is recorded, whichever sound ranks highest.
     */
    private byte pendingTone = noEvent;

    /**
     * Multiplier for the per-cell points when more than three cells clear in one step; 4 cells
     * give 8 points.
     */
    private final int bigGroupFactor = 2;

    /**
     * Shared by all instances and seeded from the clock, so each run gives a different board.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Nine colors that drawLines cycles through, one per call, indexed by frameCounter % 9.
     */
    private static final int[] palette = {16777215, 14540253, 12303291, 10066329, 7829367,
        10066329, 12303291, 14540253, 16777215
    };

    /**
     * buildPreview resets this to 4, so each new selection outline starts at palette index 4;
     * drawLines increments it.
     */
    private int frameCounter = 0;

    /**
     * Supplies the sprite atlas (screen.map) used for all drawing.
     */
    private GameScreen screen;

    /**
     * Set to 8 by resetGame; the 8x8 arrays and several loops use a literal 8, so this must stay
     * 8.
     */
    public static int boardCols;

    public static int boardRows;

    /**
     * Pixels by which the one-cell cursor sprite is drawn up and left of its cell;
     * pieceCursorOffset does the same for the piece cursor.
     */
    private int cursorOffset = 0;

    private int pieceCursorOffset = 0;

    /**
     * Subtracted from the piece's row or column position when placing the direction arrow;
     * arrowDistance is the offset from the board corner for right and down arrows.
     */
    private int arrowInset = 0;

    private int arrowDistance = 0;

    /**
     * Frame drawn behind every cell in the background and in the preview strips; resetGame sets it
     * to 0.
     */
    private static int bgTile;

    /**
     * Points earned but not yet shown; onKey moves at most 2 of them into score per call. It is
     * static, so all instances share it, and resetGame does not clear it.
     */
    private static int pendingScore = 0;

    /**
     * Selected cell as [column, row]; paint snaps it to pieceOrigin while it sits on the piece.
     */
    private int[] cursor = new int[] {
        5, 5
    };

    /**
     * Animation frame passed back into drawSpriteSet for the cursor sprite.
     */
    private int cursorFrame = 0;

    /**
     * True while one row and one column are selected; only then does a direction key set a slide
     * direction without moving the cursor.
     */
    private boolean selecting = false;

    /**
     * paint computes this; onKey reads it to step over the piece's second column or row when
     * moving right or down.
     */
    private boolean cursorOnPiece = false;

    /**
     * Columns go in entries 0 and 1 and rows in 2 and 3, with -1 for an unused second line;
     * buildPreview fills it.
     */
    private int[] selectedLines = new int[4];

    /**
     * True while paint slides a rejected move back; phase 1 sets it, and paint clears it when
     * slideProgress reaches 0.
     */
    private boolean animating = false;

    private int animStep = 0;

    private boolean flashing = false;

    /**
     * Background of all 64 cell tiles. buildBackground renders it once, and it is reused across
     * resets.
     */
    private Image boardImage = null;

    /**
     * Step of the move cycle run by updateGame: 0 waits for input, 1 slides a rejected move back,
     * 2 scores cleared cells, 3 drops the piece and settles the columns, 5 refills and may spawn a
     * piece, and 4 restamps the piece and checks for cascades.
     */
    private int phase;

    /**
     * Pre-rendered column strip (0) and row strip (1) of the current selection; paint and
     * drawSlide draw these in place of the board cells.
     */
    private Image[] slideImages = new Image[2];

    /**
     * Pixel position of grid line n, n * cellSize for n from 0 to 9, so index 8 is the board
     * width; the constructor fills it before resetGame needs it.
     */
    private static int[] cellOffsets = new int[10];

    /**
     * Cell edge in pixels; the constructor overwrites it from layoutTable row 0.
     */
    public static int cellSize = 21;

    public static int bottomMargin = 0;

    public static int hudX = 0;

    public static int hudBottom = 0;

    public static int barHeight = 0;

    public static int rightTextX = 0;

    public static int lineStep = 0;

    private static int titleOffset = 0;

    private static int subtitleOffset = 0;

    private static int rowOffset = 0;

    private static int buttonOffset = 0;

    private static int titleWidth = 0;

    public static int progressWidth = 0;

    public static int panelHeight = 0;

    public static int scrollFrames = 0;

    public static int leftTextX = 0;

    public static int textY = 0;

    public static int rightMargin = 0;

    public static int scoreX = 0;

    public static int messageWidth = 0;

    public static int timeBarWidth = 0;

    public static int barOffsetY = 0;

    public static int scrollSpeed = 0;

    private static int markX = 0;

    private static int markY = 0;

    /**
     * Number of cell colors, from settings[0]; randomInt(colorCount) picks colors 0 to colorCount
     * - 1.
     */
    private static int colorCount = 8;

    /**
     * Slide direction: 0 right, 1 left, 2 up, 3 down, in the same order as directions and
     * opposite; -1 means none. It is static.
     */
    private static int pendingDir = -1;

    /**
     * Flips between 0 and 1 on every paint to alternate between the two slideSpeeds.
     */
    private static int frameToggle = 0;

    /**
     * Pixels per frame, alternated by frameToggle. The constructor loads layoutTable rows 1 and 2,
     * whose two values add up to one cellSize in every screen class, e.g. 10 + 11 = 21, so every
     * two frames move exactly one cell.
     */
    private int[] slideSpeeds = new int[] {
        10, 11
    };

    /**
     * 0 playing, 1 goal reached, 2 level intro, -1 no move left. Any key except -1 restarts from
     * -1 and starts play from 2; in state 1 a key only sets finished.
     */
    private int gameState = 0;

    /**
     * Maps each direction to its reverse, e.g. right (0) to left (1), for the slide-back
     * animation.
     */
    private static final int[] opposite = new int[] {
        1, 0, 3, 2
    };

    private int[] slideCursor = new int[] {
        -1, -1
    };

    /**
     * Color per cell as [column][row]; after stampPiece the piece cells hold the piece color.
     */
    private byte[][] cellColor = new byte[8][8];

    /**
     * 1 marks a cell placed by placeRandomMark. A strip holding a mark cannot slide, and a cleared
     * marked cell is worth 5 extra points.
     */
    private byte[][] cellMarked = new byte[8][8];

    /**
     * 1 for cells of a matched group (set by markGroups), and later for empty cells at the column
     * tops until phase 5 refills them.
     */
    private byte[][] cellCleared = new byte[8][8];

    /**
     * Snapshot used by saveState and restoreState. There is only one, so a second saveState before
     * restoreState overwrites it.
     */
    private byte[][] savedColor = new byte[8][8];

    /**
     * 1 while an effect animates into the cell; paint does not draw the cell, and updateGame waits
     * until no lock remains.
     */
    private byte[][] cellLocked = new byte[8][8];

    /**
     * Top-left column, top row and color of the 2x2 piece. stampPiece writes four cells from it,
     * so both coordinates must be at most 6.
     */
    private int[] pieceOrigin = new int[] {
        5, 0, 0
    };

    private int[] savedOrigin = new int[3];

    /**
     * When false, isPieceCell, stampPiece and touchesPiece ignore pieceOrigin.
     */
    private boolean pieceActive = false;

    /**
     * Width of the column strip in cells, 2 only when it holds the piece; slideHeight is the same
     * for the row strip.
     */
    private int slideWidth;

    private int slideHeight;

    /**
     * Up to 64 running animations, each stored as [x, y, progress, end, color or frame, type,
     * piece flag]; progress counts up to end.
     */
    private int[][] effects = new int[64][7];

    /**
     * Number of used slots in effects; updateGame resets it to 0 once no cell is locked.
     */
    private int effectCount;

    /**
     * Selection outline as rows x1, y1, x2, y2 in cell units, written by buildLines.
     */
    private int[][] lineBuffer = new int[4][40];

    private int lineCount;

    /**
     * Result of findSolution, with the other coordinate filled in by chooseNextTarget. It is
     * dropped when a mark is placed or a move is being processed.
     */
    private int[] targetInfo = null;

    private int score;

    /**
     * From settings[1]; reaching it sets gameState to 1.
     */
    private int scoreGoal;

    /**
     * Rows the piece fell in the last dropPiece call; settleColumn uses it to recognise the
     * piece's old cells.
     */
    private int pieceDrop;

    /**
     * Pixels the selected strip has moved, from 0 up to just under 8 cells; commitMove converts it
     * to whole cells.
     */
    private int slideProgress;

    /**
     * paint sets this when a strip holding the piece reaches its slide limit; phase 2 then
     * deactivates the piece for 10 points.
     */
    private boolean slideDone;

    private int arrowFrame;

    /**
     * Prevents a new piece from spawning in the phase 5 that follows the removal of the old one.
     */
    private boolean pieceJustCleared;

    /**
     * Milliseconds between random marks, from settings[2] seconds. phaseStart is its timer, and
     * clearing cells also restarts it.
     */
    private long markDelay;

    private long phaseStart;

    /**
     * Milliseconds after targetStart before findSolution runs, from settings[3] seconds.
     */
    private long targetDelay;

    private long targetStart;

    /**
     * True while paint rolls in a new board after a restart; updateGame does nothing until the
     * roll-in ends.
     */
    private boolean fillAnimating;

    /**
     * Start of play, used to compute the minutes and seconds kept when the goal is reached.
     */
    private long startTime;

    private int minutes;

    private int seconds;

    /**
     * Static flag set by a key press on the goal screen; resetGame clears it.
     */
    public static boolean finished = false;

    /**
     * Cell of the newest mark, whose appear animation paint plays until it reaches frame 2; -1
     * when there is none.
     */
    private int newMarkCol = -1;

    private int newMarkRow = -1;

    private int newMarkFrame;

    /*
         * Skalierungs- und Layouttabellen fuer unterschiedliche Displaygroessen.
         * Jede Spalte steht fuer eine Bildschirmklasse,
         * jede Zeile beschreibt einen Parameter (z. B. Zellgroesse).
         */
    private static final int[][] layoutTable = new int[][] {
        new int[] {
            0, 15, 15, 21, 21, 29, 29, 42
        },
        new int[] {
            0, 7, 7, 10, 10, 14, 14, 21
        },
        new int[] {
            0, 8, 8, 11, 11, 15, 15, 21
        },
        new int[] {
            0, 10, 10, 10, 10, 10, 10, 30
        },
        new int[] {
            0, 4, 4, 2, 2, 3, 2, 3
        },
        new int[] {
            0, 2, 2, 3, 3, 2, 2, 3
        },
        new int[] {
            0, 5, 5, 10, 24, 9, 50, 15
        },
        new int[] {
            0, 1, 15, 20, 20, 25, -1, 30
        },
        new int[] {
            0, 12, 12, 14, 14, 19, 19, 29
        },
        new int[] {
            0, 8, 8, 11, 11, 16, 16, 20
        },
        new int[] {
            0, 30, 30, 40, 40, 48, 48, 48
        },
        new int[] {
            0, 23, 23, 33, 33, 40, 40, 32
        },
        new int[] {
            0, 16, 16, 26, 26, 32, 32, 15
        },
        new int[] {
            0, 0, 0, 0, 0, 0, 0, 0
        },
        new int[] {
            0, 90, 88, 126, 126, 174, 174, 252
        },
        new int[] {
            0, 126, 126, 126, 126, 174, 174, 245
        },
        new int[] {
            0, 36, 36, 36, 36, 45, 45, 45
        },
        new int[] {
            0, 21, 21, 21, 21, 22, 22, 22
        },
        new int[] {
            0, 91, 91, 128, 128, 144, 144, 228
        },
        new int[] {
            0, 138, 147, 195, 195, 222, 222, 335
        },
        new int[] {
            0, 10, 10, 10, 12, 12, 12, 11
        },
        new int[] {
            0, 12, 12, 16, 16, 16, 25, 30
        },
        new int[] {
            0, 5, 5, 5, 5, 5, 5, 5
        },
        new int[] {
            0, 123, 123, 165, 200, 235, 315, 345
        },
        new int[] {
            0, 2, 2, 10, 10, 10, 10, 10
        },
        new int[] {
            0, 0, 0, 0, 0, 0, 0, 0
        },
        new int[] {
            0, 0, 0, 0, 0, 0, 0, 0
        },
        new int[] {
            0, 49, 49, 49, 49, 68, 68, 99
        },
        new int[] {
            0, 80, 118, 158, 158, 221, 221, 323
        },
        new int[] {
            0, 14, 14, 24, 24, 24, 24, 15
        },
        new int[] {
            0, 5, 5, 7, 7, 7, 7, 7
        },
        new int[] {
            0, 14, 14, 14, 14, 19, 19, 27
        }
    };

    /**
     * Per-column frame countdown for the roll-in after a restart: 16 frames for column 0, and 8
     * more for each following column.
     */
    private int[] fillDelays;

    private boolean blinkOn = true;

    /**
     * Neighbor offsets as {dx, dy} in the order right, left, up, down, the same order as
     * pendingDir.
     */
    private static final byte[][] directions = {
        {
            1, 0
        },
        {
            -1, 0
        },
        {
            0, -1
        },
        {
            0, 1
        }
    };

    /**
     * Flood-fill work list of 3-byte entries: column, row, and a flag set to 1 once that entry's
     * neighbors have been checked. A full board of 64 cells needs 192 bytes.
     */
    private byte[] groupBuffer = new byte[2000];

    /**
     * Bytes used in groupBuffer, three per cell; cellCount divides this by 3.
     */
    private int groupSize = 0;

    /**
     * markGroups sets this when a group of six or more contains the piece; dropPiece then leaves
     * the piece in place.
     */
    private boolean pieceGroupFound = false;

    /**
     * Konstruiert die Spiellogik mit den übergebenen Abmessungen und Einstellungen.
     */
    public GameLayout(GameScreen screen, int[] settings, int screenClass) {
        this.screen = screen;
        // layoutTable has one column per screen class 0 to 7, column 0 being all zero, and one row
        // per parameter read below. This row is cellSize, e.g. 21 for class 3.
        cellSize = layoutTable[0][screenClass];
        // Zellenmaße werden für unterschiedliche Displays global gesetzt
        slideSpeeds[0] = layoutTable[1][screenClass];

        slideSpeeds[1] = layoutTable[2][screenClass];

        // Centers the board horizontally. Example: screen width 176 with cellSize 21 gives (176 -
        // 168) >> 1 = 4.
        GameScreen.cameraX = (GameScreen.screenWidth - layoutTable[0][screenClass] * 8) >> 1;

        // Centers the board vertically, leaving an extra 21 pixels (layoutTable[0][3]) whatever
        // the class. Example: height 208 with cellSize 21 gives (208 - 168 - 21) >> 1 = 9.
        GameScreen.cameraY = (GameScreen.screenHeight - layoutTable[0][screenClass] * 8 - layoutTable[0][3]) >> 1;

        if (GameScreen.cameraY < 0) {
            // Fallback für zu kleine Frames -> oben ausrichten
            GameScreen.cameraY = 0;
        }

        // This test runs after the clamp, so on screens up to 116 pixels tall the offset ends at
        // -2 even when the clamp had set 0.
        if (GameScreen.screenHeight <= 116) {
            // Sonderfall bei extrem flachen Displays
            GameScreen.cameraY = -2;
        }

        cursorOffset = layoutTable[4][screenClass];

        pieceCursorOffset = layoutTable[5][screenClass];

        hudX = layoutTable[6][screenClass];

        bottomMargin = layoutTable[7][screenClass];

        hudBottom = layoutTable[8][screenClass];

        barHeight = layoutTable[9][screenClass];

        titleOffset = layoutTable[10][screenClass];

        subtitleOffset = layoutTable[11][screenClass];

        rowOffset = layoutTable[12][screenClass];

        buttonOffset = layoutTable[29][screenClass];

        arrowInset = layoutTable[13][screenClass];

        arrowDistance = layoutTable[14][screenClass];

        titleWidth = layoutTable[15][screenClass];

        markX = layoutTable[25][screenClass];

        markY = layoutTable[26][screenClass];

        barOffsetY = layoutTable[30][screenClass];

        // Loads the remaining layout rows into static fields, so the values apply to all
        // instances.
        applyLayout(screenClass);

        // settings holds the color count, score goal, seconds between marks and seconds before the
        // solution check, in that order.
        colorCount = settings[0];

        scoreGoal = settings[1];

        // The seconds are multiplied as an int and then widened to long. Example: 20 gives 20000
        // ms.
        markDelay = settings[2] * 1000;

        targetDelay = settings[3] * 1000;

        int n = 0;

        // Must run before resetGame, because buildBackground sizes its image from cellOffsets.
        for (n = 0; n < cellOffsets.length; n++) {
            cellOffsets[n] = n * cellSize;
        }

        fillAnimating = false;

        // Starts on the intro screen; the first key in onKey switches to play and restarts the
        // timers.
        gameState = 2;

        // Animation beim Start deaktiviert

        resetGame();

    }

    /**
     * Berechnet den prozentualen Fortschritt für Anzeigen in der Oberfläche.
     */
    public int getProgressPercent() {
        // Example: a score of 250 with a goal of 1000 gives 250 / 10 = 25 percent.
        return this.score / (this.scoreGoal / 100);

    }

    /**
     * Ermittelt den prozentualen vergangenen Zeitanteil für HUD-Elemente.
     */
    public int getTimePercent() {
        // The result can pass 100 briefly, until updateGame sees that the delay has passed and
        // resets phaseStart.
        if (gameState == 0) {
            // Only counts during play. Example: markDelay 20000 ms gives 200 ms per percent, so
            // 5000 ms elapsed is 25 percent.
            return (int) ((System.currentTimeMillis() - phaseStart) / (markDelay / 100));
            // 100 % entspricht aktuellem Intervall

        } else {
            return 0;
            // inaktive Phasen liefern 0
        }
    }

    /*
         * Uebernimmt weitere Layoutwerte aus den Skalierungstabellen
         * abhängig vom Displaytyp.
         */
    public static void applyLayout(int screenClass) {
        // Reads rows 16 to 24, 27, 28 and 31 for the given class; the constructor reads the other
        // rows.
        rightTextX = layoutTable[16][screenClass];

        lineStep = layoutTable[17][screenClass];

        progressWidth = layoutTable[18][screenClass];

        panelHeight = layoutTable[19][screenClass];

        scrollFrames = layoutTable[20][screenClass];

        leftTextX = layoutTable[21][screenClass];

        textY = layoutTable[22][screenClass];

        rightMargin = layoutTable[23][screenClass];

        scoreX = layoutTable[24][screenClass];

        messageWidth = layoutTable[27][screenClass];

        timeBarWidth = layoutTable[28][screenClass];

        scrollSpeed = layoutTable[31][screenClass];

    }

    /**
     * Starts a new board: clears the finish flag, restarts all three timers, fills the board so
     * that markGroups finds nothing, and removes all marks. gameState, pieceActive and
     * pendingScore stay as they are, so callers set the state themselves.
     */
    private void resetGame() {
        finished = false;

        bgTile = 0;

        boardCols = 8;

        boardRows = 8;

        // Puts the cursor near the center: (8 >> 1) - 1 = 3 on both axes.
        cursor[0] = (boardCols >> 1) - 1;

        cursor[1] = (boardRows >> 1) - 1;

        score = 0;

        phase = 0;

        phaseStart = System.currentTimeMillis();

        targetStart = System.currentTimeMillis();

        startTime = System.currentTimeMillis();

        // Builds the background only on the first call, because boardImage is kept afterwards.
        buildBackground();

        fillBoard();

        clearMarks();

    }

    /**
     * Renders the static background once into an image 8 cells wide and high, so paint can draw it
     * with a single call per frame.
     */
    private void buildBackground() {
        if (boardImage == null) {
            boardImage = Image.createImage(cellOffsets[boardCols], cellOffsets[boardRows]);

            Graphics boardGraphics = boardImage.getGraphics();

            boardGraphics.setColor(0x000000);

            boardGraphics.fillRect(0, 0, cellOffsets[boardCols], cellOffsets[boardRows]);

            int n = 0;

            int m = 0;

            for (m = 0; m < boardRows; m++) {
                for (n = 0; n < boardCols; n++) {
                    this.screen.map.drawFrame(boardGraphics, bgTile, 0, cellOffsets[n], cellOffsets[m]);

                }
            }
        }
    }

    /**
     * Bestätigt die Bewegung des ausgewählten Bauteils und prüft Matches.
     */
    public void commitMove() {
        // Acts only in the input phase with a selection and a direction; otherwise it does
        // nothing.
        if (phase != 0) {
            return;
        }
        if (!selecting || pendingDir == -1) {
            return;
        }
        // The snapshot comes first so that a move forming no group can be undone exactly.
        saveState();
        // Counts only whole cells slid so far and drops any partial progress. Example: 63 px at
        // cellSize 21 shifts 3 cells.
        shiftBoard(pendingDir, slideProgress / cellSize);
        // A match goes on to scoring in phase 2. Otherwise colors and pieceOrigin are restored,
        // and phase 1 makes paint slide the strip back from where it stands.
        if (markGroups()) {
            phase = 2;

        } else {
            restoreState();

            phase = 1;

        }
    }

    /**
     * Verarbeitet Tastatur- und Screen-Eingaben und startet entsprechende Spielaktionen.
     */
    public void onKey(int key) {
        int n = 0;

        int m = 0;

        // Any key except -1 on the no-moves screen restarts: a fresh board, the intro state and a
        // roll-in animation, with the direction and slide progress cleared.
        if (gameState == -1 && key != -1) {
            fillDelays = new int[boardCols];
            // Gestaffelte Verzögerung lässt das neue Feld spaltenweise hereinlaufen

            for (n = 0; n < boardCols; n++) {
                // Example: column 0 waits 16 frames and column 7 waits 72, so the columns settle
                // from left to right.
                fillDelays[n] = (n + 2) << 3;
            }
            resetGame();

            gameState = 2;

            fillAnimating = true;

            pendingDir = -1;

            slideProgress = 0;

            return;
        } else if (gameState == 1 && key != -1) {
            // On the goal screen a key only raises finished; gameState stays 1.
            finished = true;

            return;
        } else if (gameState == 2 && key != -1) {
            // Leaving the intro restarts all timers, so time spent on the intro screen does not
            // count.
            gameState = 0;

            phaseStart = System.currentTimeMillis();

            targetStart = System.currentTimeMillis();

            startTime = System.currentTimeMillis();

            return;
        }
        n = cursor[0];

        m = cursor[1];

        // Direction keys are ignored while a direction is pending or a slide-back is running; n
        // and m keep the cursor position.
        if (pendingDir != -1 || animating) {
            n = cursor[0];

            m = cursor[1];

        } else {
            // Without a selection a key moves the cursor; with one it leaves the cursor alone. In
            // both cases pendingDir is set here and cleared below if the cursor moved.
            if (key == 1) {
                // links
                if (!selecting) {
                    n--;

                }
                pendingDir = 1;

            } else if (key == 0) {
                // rechts
                if (!selecting) {
                    // On the piece the cursor sits at pieceOrigin, so moving right or down takes 2
                    // steps to leave the piece, while left and up take 1.
                    n++;

                    if (cursorOnPiece) {
                        n++;

                    }
                }
                pendingDir = 0;

            } else if (key == 2) {
                // hoch
                if (!selecting) {
                    m--;

                }
                pendingDir = 2;

            } else if (key == 3) {
                // runter
                if (!selecting) {
                    m++;

                    if (cursorOnPiece) {
                        m++;

                    }
                }
                pendingDir = 3;

            }

        }
        // Switching on builds the strip images and the outline for the cursor's row and column and
        // restarts the slide; switching off leaves the images as they are.
        if (phase == 0 && key == 4) {
            // Auswahl umschalten
            selecting = !selecting;

            if (selecting) {
                buildPreview(cursor[0], cursor[1]);

                buildLines();

                pendingDir = -1;

                slideProgress = 0;

            }
        }
        // A move off the board is dropped and cancels the direction, and so does a move that
        // changed the cursor, so a new direction survives only in selection mode.
        if (n < 0 || n >= 8 || m < 0 || m >= 8) {
            pendingDir = -1;

        } else {
            if (cursor[0] != n || cursor[1] != m) {
                pendingDir = -1;
            }
            cursor[0] = n;

            cursor[1] = m;

        }
        // Runs the phase machine on every call, including calls with key -1.
        updateGame();

        // Moves at most 2 points per call from pendingScore into score, so the counter rises
        // step by step. Example: 7 goes to 5, then 3, then 1, then 0.
        if (pendingScore > 2) {
            score += 2;

            pendingScore -= 2;

        } else {
            score += pendingScore;

            pendingScore = 0;

        }
    }

    /**
     * Wird zyklisch ausgeführt und hält die Logik der Spiel-Phasen am Laufen.
     */
    private void updateGame() {
        // Nothing advances while any effect still locks a cell, so each phase waits for the
        // animations of the previous one.
        if (hasLockedCells()) {
            return;
        }
        if (gameState != 0) {
            return;
        }
        if (fillAnimating) {
            return;
        }
        if (gameState != 0) {
            return;
        }

        // Empties the effect list before this step spawns new effects, so slots start again from
        // 0.
        effectCount = 0;
        if (phase == 0) {
            // After markDelay has passed without a reset, a random mark is placed; clears also
            // reset phaseStart, which pushes the next mark back.
            if ((System.currentTimeMillis() - phaseStart) > markDelay) {
                phaseStart = System.currentTimeMillis();

                placeRandomMark();

                // The preview images include marks, so an open selection is rebuilt to show the
                // new one.
                if (selecting) {
                    buildPreview(cursor[0], cursor[1]);

                }
                // A new mark changes which moves are possible, so the solution check waits a full
                // targetDelay again.
                targetStart = System.currentTimeMillis();

                targetInfo = null;

            }
            if (targetInfo == null) {
                // findSolution tries every allowed row and column shift; null means no shift forms
                // a group, and the game ends with gameState -1.
                if ((System.currentTimeMillis() - targetStart) > targetDelay) {
                    targetInfo = findSolution();

                    if (targetInfo != null) {
                        chooseNextTarget();

                    } else {
                        gameState = -1;

                    }
                }
            }
            // Example: 135 seconds of play give minutes 2 and seconds 15.
            if (score >= scoreGoal) {
                gameState = 1;

                int n = (int) ((System.currentTimeMillis() - startTime) / 1000);

                minutes = n / 60;

                seconds = n - minutes * 60;

            }
        } else {
            // Outside the input phase the solution check is held back and its result is dropped.
            targetStart = System.currentTimeMillis();

            targetInfo = null;

            // Phase 1 hands the slide-back to paint, which returns to phase 0 when it finishes;
            // until then this branch runs again on each call.
            if (phase == 1) {
                selecting = false;

                animating = true;

            } else if (phase == 2) {
                int n = 0;

                // slideDone is set only for a piece strip that reached its limit, so a matching
                // move that pushes the piece against the edge deactivates it. Its cells keep its
                // color as ordinary cells.
                if (pieceActive && slideDone) {
                    pieceActive = false;

                    pieceJustCleared = true;

                    pendingScore += 10;

                }
                for (int m = 0; m < boardRows; m++) {
                    for (int k = 0; k < boardCols; k++) {
                        // Each cleared cell gets a clear animation; a marked one adds 5 points,
                        // and any clear restarts the mark timer.
                        if (cellCleared[k][m] == 1) {
                            spawnEffect(effectClear, k, m, (byte) 0, 0);

                            if (cellMarked[k][m] == 1) {
                                pendingScore += 5;

                            }
                            phaseStart = System.currentTimeMillis();

                            n++;

                        }
                    }
                }
                // Points per cell are doubled when more than three cells clear. Example: 3 cells
                // give 3, 4 give 8 and 5 give 10, plus 5 for each marked cell.
                if (n > 3) {
                    n *= bigGroupFactor;

                }
                if (n != 0) {
                    recordSound(soundClear);

                }
                pendingScore += n;

                // Scoring ends the selection; phase 3 runs once the clear animations have unlocked
                // their cells.
                phase = 3;

                pendingDir = -1;

                slideProgress = 0;

                selecting = false;

            } else if (phase == 3) {
                // Spezialstein absenken

                dropPiece();

                // Spalten nach unten nachruecken lassen
                for (int b = 0; b < boardCols; b++) {
                    // The piece drops first, so dropPiece can push out cells and set pieceDrop
                    // before settleColumn reads it.
                    settleColumn(b);

                }
                // Goes to phase 5, skipping 4; phase 4 runs after the refill to look for cascades.
                phase = 5;

            } else if (phase == 4) {
                // Writes the piece color into its four cells, which a newly spawned piece does not
                // have yet, then looks for groups formed by the fall; a cascade is scored at once
                // through the recursive call.
                stampPiece();

                if (markGroups()) {
                    phase = 2;

                    updateGame();

                } else {
                    phase = 0;

                }
            } else if (phase == 5) {
                int n = 0;

                // Finds the lowest row holding a cleared cell by scanning up from the bottom; m =
                // -1 ends the outer loop. n is that row plus 1, the distance the refilled cells
                // slide in. Example: cleared cells down to row 2 give n = 3, which is 63 px at
                // cellSize 21.
                for (int m = 7; m >= 0; m--) {
                    for (int k = 0; k < boardCols; k++) {
                        if (cellCleared[k][m] == 1) {
                            n = m + 1;

                            m = -1;

                            break;

                        }
                    }
                }
                // pieceJustCleared keeps a new piece from spawning in the same cycle in which one
                // was cleared. The new piece goes only where the top two rows of two neighboring
                // columns are all cleared.
                if (!pieceActive && !pieceJustCleared) {
                    // Candidates are the columns whose 2x2 block at the top is completely empty;
                    // one of them is picked at random.
                    int[] pairs = findPairs();

                    if (pairs.length > 0) {
                        pieceOrigin[0] = pairs[randomInt(pairs.length)];

                        pieceOrigin[1] = 0;

                        pieceOrigin[2] = randomInt(colorCount);

                        // These four cells are left out of the refill below; stampPiece in phase 4
                        // colors them.
                        for (int k = 0; k < 2; k++) {
                            cellCleared[pieceOrigin[0]][k] = 0;

                            cellCleared[pieceOrigin[0] + 1][k] = 0;

                        }
                        spawnEffect(effectPieceDrop, pieceOrigin[0], pieceOrigin[1], (byte) pieceOrigin[2], n);

                        pieceActive = true;

                    }
                }
                pieceJustCleared = false;

                int m = 0;

                int k = 0;

                // Clears every lock first, then relocks each refilled cell through its effect, so
                // phase 4 waits for the refill animation.
                for (m = 0; m < boardRows; m++) {
                    for (k = 0; k < boardCols; k++) {
                        cellLocked[k][m] = 0;

                        if (cellCleared[k][m] == 1) {
                            cellColor[k][m] = (byte) randomInt(colorCount);

                            cellCleared[k][m] = 0;

                            spawnEffect(effectRefill, k, m, cellColor[k][m], n);

                        }
                    }
                }
                phase = 4;

            }

        }
    }

    /**
     * Compacts one column downward. Scanning from the bottom, n counts the cleared cells seen so
     * far, and each kept cell moves down by n, taking its mark along; afterwards the top n rows
     * are flagged cleared for phase 5. Example: with rows 5 and 6 cleared, row 4 moves to 6, row 0
     * moves to 2, and rows 0 and 1 become cleared.
     */
    private void settleColumn(int col) {
        int n = 0;

        for (int m = 7; m >= 0; m--) {
            if (cellCleared[col][m] == 1) {
                n++;

            } else if (n > 0) {
                // Cells that belonged to the piece get no fall effect, because the piece effect
                // draws them. pieceOrigin already includes pieceDrop, so m + pieceDrop tests the
                // old position.
                if (!isPieceCell(col, m + pieceDrop)) {
                    if (cellMarked[col][m] == 0) {
                        spawnEffect(effectFall, col, m + n, cellColor[col][m], n);

                    } else {
                        spawnEffect(effectFallMarked, col, m + n, cellColor[col][m], n);

                    }
                }
                cellColor[col][m + n] = cellColor[col][m];

                cellMarked[col][m + n] = cellMarked[col][m];

                // Cleared after copying, so a moved cell does not leave its mark behind.
                cellMarked[col][m] = 0;

            }
        }
        // Kept cells now fill rows n to 7, so their cleared flags are reset.
        for (int m = n; m < boardRows; m++) {
            cellCleared[col][m] = 0;

        }
        for (int m = 0; m < n; m++) {
            cellCleared[col][m] = 1;

            cellMarked[col][m] = 0;

        }
    }

    /**
     * Senkt den 2x2-Stein ab, wenn unter ihm Felder geleert wurden.
     */
    private void dropPiece() {
        if (!pieceActive) {
            return;
        }
        // A piece that is part of a scored group stays where it is.
        if (pieceGroupFound) {
            return;
        }
        // An origin row of 6 means the piece already sits on the bottom two rows.
        if (pieceOrigin[1] > 5) {
            return;
        }

        int n = 0;

        int[] counts = new int[2];

        int m = 0;

        // Counts the cleared cells below the piece separately for its left (0) and right (1)
        // column.
        for (m = 0; m < 2; m++) {
            counts[m] = 0;

            for (int k = pieceOrigin[1] + 2; k < boardRows; k++) {
                if (cellCleared[pieceOrigin[0] + m][k] == 1) {
                    counts[m]++;

                }
            }
        }
        pieceDrop = counts[0];

        if (counts[0] == counts[1] && counts[0] == 0) {
            return;
        }
        m = counts[0];

        // Both columns must drop by the same amount, so the column with fewer cleared cells has
        // extra cells pushed out, lowest filled cell first. Example: counts 3 and 1 push out 2
        // cells of the right column, and the piece falls 3 rows.
        if (counts[0] > counts[1]) {
            n = counts[0] - counts[1];

            pieceDrop = m;

            for (int k = 0; k < n; k++) {
                int row = findLowestFilledRow(pieceOrigin[0] + 1);

                if (row != -1) {
                    cellCleared[pieceOrigin[0] + 1][row] = 1;

                    cellMarked[pieceOrigin[0] + 1][row] = 0;

                    spawnEffect(effectPushOut, pieceOrigin[0] + 1, row, cellColor[pieceOrigin[0] + 1][row], n);

                }
            }
        } else if (counts[1] > counts[0]) {
            n = counts[1] - counts[0];

            pieceDrop = counts[1];

            for (int k = 0; k < n; k++) {
                int row = findLowestFilledRow(pieceOrigin[0]);

                if (row != -1) {
                    cellCleared[pieceOrigin[0]][row] = 1;

                    cellMarked[pieceOrigin[0]][row] = 0;

                    spawnEffect(effectPushOut, pieceOrigin[0], row, cellColor[pieceOrigin[0]][row], n);

                }
            }
        }
        // Moving the origin now lets settleColumn tell the old piece cells from the others.
        pieceOrigin[1] += pieceDrop;

        spawnEffect(effectPieceFall, pieceOrigin[0], pieceOrigin[1], (byte) pieceOrigin[2], pieceDrop);

    }

    /**
     * Returns the lowest row, searching from 7 up to the row just below the piece's top row, whose
     * cell is not cleared, or -1 if all of them are cleared.
     */
    private int findLowestFilledRow(int col) {
        for (int n = 7; n >= pieceOrigin[1] + 1; n--) {
            if (cellCleared[col][n] == 0) {
                return n;

            }
        }
        return -1;
    }

    /**
     * Negates a negative value before taking the remainder; k must be positive. Example: -17 with
     * k 8 gives 17 % 8 = 1.
     */
    public static int randomInt(int k) {
        int n = random.nextInt();

        return (n > 0 ? n : -n) % k;

    }

    private void clearMarks() {
        for (int n = 0; n < boardRows; n++) {
            for (int m = 0; m < boardCols; m++) {
                cellMarked[m][n] = 0;

            }
        }
    }

    /**
     * Turns a direction and a cell count into a signed shift, positive for right and down and
     * negative for left and up, then stamps the piece again so its four cells hold its color.
     */
    private void shiftBoard(int dir, int steps) {
        if (dir == 0) {
            shiftRowsHorizontal(steps);

        } else if (dir == 1) {
            shiftRowsHorizontal(-steps);

        } else if (dir == 2) {
            shiftColumnsVertical(-steps);

        } else if (dir == 3) {
            shiftColumnsVertical(steps);

        }
        stampPiece();

    }

    /**
     * Rotates the selected row strip by shiftAmount columns with wrap-around, through a temporary
     * copy so that no source cell is overwritten before it is read. A 2-row strip starts at the
     * piece's row and moves pieceOrigin along. Example: a shift of 3 moves column 6 to 9 - 8 = 1.
     */
    private void shiftRowsHorizontal(int shiftAmount) {
        int m = 0;

        byte[][] tempRow = null;

        int n = 0;

        m = cursor[1];

        if (slideHeight == 2) {
            m = pieceOrigin[1];

            pieceOrigin[0] += shiftAmount;

            if (pieceOrigin[0] > 7) {
                pieceOrigin[0] = pieceOrigin[0] - 8;

            }
            if (pieceOrigin[0] < 0) {
                pieceOrigin[0] = 8 + pieceOrigin[0];

            }
        }
        tempRow = new byte[8][slideHeight];

        for (int k = 0; k < slideHeight; k++) {
            for (n = 0; n < boardCols; n++) {
                int target = (n + shiftAmount);

                if (target > 7) {
                    target -= 8;

                }
                if (target < 0) {
                    target = 8 + target;

                }
                tempRow[target][k] = cellColor[n][k + m];

            }
        }
        for (int k = 0; k < slideHeight; k++) {
            for (int index = 0; index < boardCols; index++) {
                cellColor[index][k + m] = tempRow[index][k];

            }
        }
    }

    /**
     * The same rotation for the column strip, where positive amounts move cells down; a 2-wide
     * strip starts at the piece column and moves the piece's row with it.
     */
    private void shiftColumnsVertical(int shiftAmount) {
        int n = 0;

        byte[][] tempColumn = null;

        int k = 0;

        n = cursor[0];

        if (slideWidth == 2) {
            n = pieceOrigin[0];

            pieceOrigin[1] += shiftAmount;

            if (pieceOrigin[1] > 7) {
                pieceOrigin[1] = pieceOrigin[1] - 8;

            }
            if (pieceOrigin[1] < 0) {
                pieceOrigin[1] = 8 + pieceOrigin[1];

            }
        }
        tempColumn = new byte[slideWidth][8];

        for (int index = 0; index < slideWidth; index++) {
            for (k = 0; k < boardRows; k++) {
                int target = (k + shiftAmount);

                if (target > 7) {
                    target -= 8;

                }
                if (target < 0) {
                    target = 8 + target;

                }
                tempColumn[index][target] = cellColor[index + n][k];

            }
        }
        for (int index = 0; index < slideWidth; index++) {
            for (k = 0; k < boardRows; k++) {
                cellColor[index + n][k] = tempColumn[index][k];

            }
        }
    }

    /**
     * Colors every cell on the first pass, then recolors only the cells of the groups markGroups
     * finds, repeating until none is left, so play starts with no group that markGroups would
     * clear. It keeps looping for as long as random colors keep forming groups.
     */
    private void fillBoard() {
        boolean groupsLeft = true;

        boolean firstPass = true;

        int m = 0;

        int n = 0;

        while (groupsLeft) {
            for (m = 0; m < boardRows; m++) {
                for (n = 0; n < boardCols; n++) {
                    if (cellCleared[n][m] == 1 || firstPass) {
                        cellColor[n][m] = (byte) randomInt(colorCount);

                    }
                }
            }
            stampPiece();

            groupsLeft = markGroups();

            firstPass = false;

        }
    }

    /**
     * True for the four cells from pieceOrigin to one column right and one row down, and only
     * while a piece is active.
     */
    private boolean isPieceCell(int x, int y) {
        if (!pieceActive) {
            return false;
        }
        if (pieceOrigin[0] == x && pieceOrigin[1] == y) {
            return true;
        }
        if (pieceOrigin[0] + 1 == x && pieceOrigin[1] == y) {
            return true;
        }
        if (pieceOrigin[0] + 1 == x && pieceOrigin[1] + 1 == y) {
            return true;
        }
        if (pieceOrigin[0] == x && pieceOrigin[1] + 1 == y) {
            return true;
        }
        return false;

    }

    /**
     * Zeichnet das gesamte Spielfeld inklusive Effekten, Vorschau und Overlays.
     */
    public void paint(Graphics graphics, int originX, int originY) {
        frameToggle = 1 - frameToggle;
        // Wechselt zwischen langsamer und schneller Animation

        graphics.drawImage(boardImage, originX, originY, 0);
        // Hintergrundgrafik (Matrix) auf gewünschte Position kopieren

        if (fillAnimating) {
            int n = 0;

            boolean allStopped = true;

            // Each column counts its delay down by one per frame. While the delay is above 0,
            // screen row m shows cell (m + delay) % 8, so the column appears to roll and comes to
            // rest in place at 0. Example: a delay of 3 shows row 3 in row 0.
            for (n = 0; n < boardCols; n++) {
                if (fillDelays[n] > 0) {
                    fillDelays[n]--;

                    allStopped = false;

                }
                for (int m = 0; m < boardRows; m++) {
                    int k = (m + fillDelays[n]) % 8;

                    screen.map.drawSpriteSet(graphics, 2, cellColor[n][k], originX + cellOffsets[n], originY + cellOffsets[m]);

                }
            }
            // Nothing else is drawn during the roll-in, and updateGame stays idle until every
            // delay has reached 0.
            if (allStopped) {
                fillAnimating = false;

            }
            return;
        }
        // Slides a move without a match back. opposite gives the reverse direction, and because
        // drawSlide mirrors left and up, cellOffsets[8] - progress draws the same picture.
        // Example: cellSize 21 and progress 42 in direction 0 draw as 126 in direction 1, which
        // drawSlide turns back into 42.
        if (animating) {
            slideDone = false;

            slideProgress -= slideSpeeds[frameToggle];

            // Values below 5 snap to 0, so a step that would go negative still ends at exactly 0.
            if (slideProgress < 5) {
                selecting = false;

                slideProgress = 0;

            }
            int mirrored = cellOffsets[8] - slideProgress;

            drawSlide(graphics, originX, originY, mirrored, opposite[pendingDir]);

            if (slideProgress == 0) {
                pendingDir = -1;

                animating = false;

                phase = 0;

            }
        }
        if (selecting) {
            // n is the number of whole cells slid so far and m the limit. A strip without the
            // piece gets 8, which n never reaches because progress wraps, so such a strip keeps
            // cycling for as long as it stays selected.
            int n = slideProgress / cellSize;

            int m = getSlideLimit(pendingDir);

            int k = pendingDir;

            // A strip that holds a marked cell cannot be slid. The selection is canceled and
            // recorded through recordSound.
            if (k != -1 && hasMarkInStrip(k)) {
                recordSound(soundBlocked);

                selecting = false;

                pendingDir = -1;

                m = 0;

                k = -1;

            }
            // Without a direction, both strips are drawn at rest; the grid loop below skips their
            // cells.
            if (k == -1) {
                graphics.drawImage(slideImages[0], originX + cellOffsets[selectedLines[0]], originY, 0);

                graphics.drawImage(slideImages[1], originX, originY + cellOffsets[selectedLines[2]], 0);

            } else {
                drawSlide(graphics, originX, originY, slideProgress, pendingDir);

                // Advances until the whole-cell count reaches the limit from getSlideLimit. The
                // progress wraps to 0 after 8 cells, e.g. 168 px at cellSize 21. The first frame
                // at the limit records soundSlideEnd once and sets slideDone.
                if (n < m) {
                    slideProgress += slideSpeeds[frameToggle];

                    if (slideProgress >= (cellSize << 3)) {
                        slideProgress = 0;

                    }
                    arrowFrame = 0;

                    slideDone = false;

                } else {
                    if (pendingDir != -1) {
                        if (!slideDone) {
                            recordSound(soundSlideEnd);

                            arrowFrame = 0;

                        }
                        slideDone = true;

                    }
                }
            }
        }
        blinkOn = !blinkOn;

        int n = 0;

        int m = 0;

        // Draws every settled cell. Cleared and locked cells are left to the effects, piece cells
        // to the piece sprite, and cells of the selected strips to the strip images, except marked
        // ones.
        for (n = 0; n < boardRows; n++) {
            for (m = 0; m < boardCols; m++) {
                if (cellCleared[m][n] == 0) {
                    if (cellLocked[m][n] != 1) {
                        if (!isPieceCell(m, n)) {
                            if (!isSelectedCell(m, n) || cellMarked[m][n] == 1) {
                                screen.map.drawSpriteSet(graphics, 2, cellColor[m][n], originX + cellOffsets[m], originY + cellOffsets[n]);

                                if (cellMarked[m][n] == 1) {
                                    // The newest mark plays its animation; once drawSpriteSet
                                    // returns frame 2 it is drawn like the other marks, which
                                    // always show frame 2.
                                    if (m == newMarkCol && n == newMarkRow) {
                                        newMarkFrame = screen.map.drawSpriteSet(graphics, 12, newMarkFrame, originX + cellOffsets[m] + markX, originY + cellOffsets[n] + markY);

                                        if (newMarkFrame == 2) {
                                            newMarkCol = -1;

                                        }
                                    } else {
                                        screen.map.drawSpriteSet(graphics, 12, 2, originX + cellOffsets[m] + markX, originY + cellOffsets[n] + markY);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        n = 0;

        // n becomes 1 if a piece effect still has its flag set; that effect then draws the piece
        // in place of its resting sprite.
        for (m = 0; m < effectCount; m++) {
            if (effects[m][6] == 1) {
                if (effects[m][5] == effectPieceFall) {
                    n = 1;

                    break;

                } else if (effects[m][5] == effectPieceDrop) {
                    n = 1;

                    break;

                }
            }
        }
        // A piece whose origin lies in a selected strip is drawn inside the strip image.
        if (n == 0 && pieceActive && !isSelectedCell(pieceOrigin[0], pieceOrigin[1])) {
            screen.map.drawSpriteSet(graphics, 3, pieceOrigin[2], originX + cellOffsets[pieceOrigin[0]], originY + cellOffsets[pieceOrigin[1]]);

        }

        n = 0;

        for (m = 0; m < effectCount; m++) {
            // Sliding effects are drawn at their target cell, raised by the remaining distance end
            // - progress, and then advanced. After the frame in which progress reaches end they
            // are no longer drawn, and the grid loop draws the unlocked cell. Example: a 2-cell
            // fall at cellSize 21 starts 42 px above its target.
            if (effects[m][2] < effects[m][3]) {
                if (effects[m][5] == effectClear) {
                    // The clear animation advances one frame per paint, from 1 to 3.
                    effects[m][2]++;

                    screen.map.drawSpriteSet(graphics, 5, effects[m][2], originX + cellOffsets[effects[m][0]] - clearEffectInset, originY + cellOffsets[effects[m][1]] - clearEffectInset);

                    if (effects[m][2] == effects[m][3]) {
                        cellLocked[effects[m][0]][effects[m][1]] = 0;

                    }
                } else if (effects[m][5] == effectFall || effects[m][5] == effectFallMarked) {
                    if (effects[m][5] == effectFallMarked) {
                        screen.map.drawSpriteSet(graphics, 12, 0, originX + cellOffsets[effects[m][0]], originY + cellOffsets[effects[m][1]] - (effects[m][3] - effects[m][2]));

                    }
                    screen.map.drawSpriteSet(graphics, 2, effects[m][4], originX + cellOffsets[effects[m][0]], originY + cellOffsets[effects[m][1]] - (effects[m][3] - effects[m][2]));

                    effects[m][2] += slideSpeeds[frameToggle];

                    if (effects[m][3] <= effects[m][2]) {
                        cellLocked[effects[m][0]][effects[m][1]] = 0;

                    }
                } else if (effects[m][5] == effectPushOut) {
                    // A push-out moves down from its own cell. clipBottom at the board's lower
                    // edge hides the part below the board and is reset to 0 afterwards, so later
                    // drawing is not clipped.
                    int y = cellOffsets[effects[m][1]] + effects[m][2];

                    SpriteAtlas.clipBottom = originY + cellOffsets[8];

                    screen.map.drawSpriteSet(graphics, 2, effects[m][4], originX + cellOffsets[effects[m][0]], originY + y);

                    SpriteAtlas.clipBottom = 0;

                    effects[m][2] += slideSpeeds[frameToggle];

                    if (effects[m][3] <= effects[m][2]) {
                        cellLocked[effects[m][0]][effects[m][1]] = 0;

                    }
                } else if (effects[m][5] == effectRefill) {
                    screen.map.drawSpriteSet(graphics, 2, effects[m][4], originX + cellOffsets[effects[m][0]], originY + cellOffsets[effects[m][1]] - (effects[m][3] - effects[m][2]));

                    effects[m][2] += slideSpeeds[frameToggle];

                    if (effects[m][3] <= effects[m][2]) {
                        cellLocked[effects[m][0]][effects[m][1]] = 0;

                    }

                } else if (effects[m][5] == effectPieceDrop || effects[m][5] == effectPieceFall) {
                    screen.map.drawSpriteSet(graphics, 3, pieceOrigin[2], originX + cellOffsets[effects[m][0]], originY + cellOffsets[effects[m][1]] - (effects[m][3] - effects[m][2]));

                    effects[m][2] += slideSpeeds[frameToggle];

                    if (effects[m][3] <= effects[m][2]) {
                        cellLocked[effects[m][0]][effects[m][1]] = 0;

                        // Clearing the flag lets the resting piece sprite be drawn again.
                        effects[m][6] = 0;

                    }
                }
            }
        }
        // Recomputed after drawing, so the next onKey call sees the piece's current position.
        cursorOnPiece = isPieceCell(cursor[0], cursor[1]);

        // The arrow appears only once a piece strip is at its limit. Right and down arrows sit
        // arrowDistance from the board corner, and left and up arrows at the corner, each lined up
        // with the piece's row or column minus arrowInset.
        if (slideDone && pendingDir != -1) {
            int arrowX = originX;

            int arrowY = originY;

            if (pendingDir == 0) {
                arrowX += arrowDistance;

                arrowY += (cellOffsets[pieceOrigin[1]] - arrowInset);

            } else if (pendingDir == 1) {
                arrowY += (cellOffsets[pieceOrigin[1]] - arrowInset);

            } else if (pendingDir == 2) {
                arrowX += (cellOffsets[pieceOrigin[0]] - arrowInset);

            } else if (pendingDir == 3) {
                arrowX += (cellOffsets[pieceOrigin[0]] - arrowInset);

                arrowY += arrowDistance;

            }

            // The sprite set is chosen as 6 + pendingDir. A returned 0 is not stored, so
            // arrowFrame keeps its last nonzero frame.
            int frame = screen.map.drawSpriteSet(graphics, 6 + pendingDir, arrowFrame, arrowX, arrowY);

            if (frame != 0) {
                arrowFrame = frame;

            }
        }
        if (gameState == 0) {
            if (!(selecting || animating)) {
                if (!cursorOnPiece) {
                    cursorFrame = screen.map.drawSpriteSet(graphics, 1, cursorFrame, originX + cellOffsets[cursor[0]] - cursorOffset, originY + cellOffsets[cursor[1]] - cursorOffset);

                } else {
                    // Wenn ein Spielstein unter dem Cursor liegt wird der Cursor dort positioniert

                    cursorFrame = screen.map.drawSpriteSet(graphics, 4, cursorFrame, originX + cellOffsets[pieceOrigin[0]] - pieceCursorOffset, originY + cellOffsets[pieceOrigin[1]] - pieceCursorOffset);

                    // Snapping the cursor to the origin is what lets onKey step 2 cells right or
                    // down to leave the piece.
                    cursor[0] = pieceOrigin[0];

                    cursor[1] = pieceOrigin[1];

                }
            }
            if (selecting && pendingDir == -1) {
                drawLines(graphics, originX, originY);

            }
        }
        if (gameState == -1) {
            // Keine Zuege mehr moeglich
            screen.map.drawSpriteSet(graphics, 13, 1, (GameScreen.screenWidth - titleWidth) >> 1, (GameScreen.screenHeight >> 1) - titleOffset);

            screen.map.drawWrappedText(graphics, GameScreen.texts[24], 1, (GameScreen.screenWidth - GameScreen.fonts[1].getTextWidth(GameScreen.texts[24])) >> 1, (GameScreen.screenHeight >> 1) - subtitleOffset, Graphics.TOP | Graphics.LEFT, 176, 20);

        } else if (gameState == 1) {
            // LevelFinish Screen
            screen.map.drawSpriteSet(graphics, 13, 0, (GameScreen.screenWidth - titleWidth) >> 1, (GameScreen.screenHeight >> 1) - titleOffset);

            screen.map.drawWrappedText(graphics, GameScreen.texts[27], 0, (GameScreen.screenWidth - GameScreen.fonts[0].getTextWidth(GameScreen.texts[27])) >> 1, (GameScreen.screenHeight >> 1) - subtitleOffset, Graphics.TOP | Graphics.LEFT, 176, 20);

            screen.map.drawSpriteSet(graphics, 14, 1, (GameScreen.screenWidth - messageWidth) >> 1, (GameScreen.screenHeight >> 1) - buttonOffset);

        } else if (gameState == 2) {
            // Levelbeginn Screen
            screen.map.drawSpriteSet(graphics, 13, 1, (GameScreen.screenWidth - titleWidth) >> 1, (GameScreen.screenHeight >> 1) - titleOffset);

            // Shows the slot and the level as one-based numbers. Example: slot 0 with progress 4
            // appends 1-5.
            String s = GameScreen.texts[31] + (GameScreen.currentSlot + 1) + "-" + (GameScreen.progress[GameScreen.currentSlot] + 1);

            screen.map.drawWrappedText(graphics, s, 1, (GameScreen.screenWidth - GameScreen.fonts[1].getTextWidth(s)) >> 1, (GameScreen.screenHeight >> 1) - subtitleOffset, Graphics.TOP | Graphics.LEFT, 176, 20);

        }
    }

    /**
     * Number of cells a strip holding the piece may slide before the piece reaches the board edge,
     * so the piece never wraps. Example: origin column 3 may move 8 - 3 - 2 = 3 cells right or 3
     * left. Every other strip gets 8.
     */
    private int getSlideLimit(int dir) {
        if (dir == 0 && slideHeight == 2) {
            return (boardCols - pieceOrigin[0]) - 2;

        } else if (dir == 1 && slideHeight == 2) {
            return pieceOrigin[0];

        } else if (dir == 2 && slideWidth == 2) {
            return pieceOrigin[1];

        } else if (dir == 3 && slideWidth == 2) {
            return (boardRows - pieceOrigin[1]) - 2;

        }
        return 8;

    }

    /**
     * Checks the strip that would move: for right or left the row strip starting at the cursor
     * row, or at the piece row when it is 2 high; otherwise the column strip.
     */
    private boolean hasMarkInStrip(int side) {
        int m = 0;

        int k = 0;

        if (side <= 1) {
            m = cursor[1];

            if (slideHeight == 2) {
                m = pieceOrigin[1];

            }
            for (k = 0; k < boardCols; k++) {
                for (int index = 0; index < slideHeight; index++) {
                    if (cellMarked[k][index + m] == 1) {
                        return true;

                    }
                }
            }
            return false;

        }
        m = cursor[0];

        if (slideWidth == 2) {
            m = pieceOrigin[0];

        }
        for (k = 0; k < boardRows; k++) {
            for (int index = 0; index < slideWidth; index++) {
                if (cellMarked[index + m][k] == 1) {
                    return true;

                }
            }
        }
        return false;

    }

    /**
     * True for any cell in a selected row or column while a selection or a slide-back is shown;
     * unused entries are -1 and never match.
     */
    private boolean isSelectedCell(int x, int y) {
        if ((!selecting && !animating)) {
            return false;
        }
        int n = 2;

        while (n < 4) {
            int m = selectedLines[n];

            if (m == y) {
                return true;

            }
            n++;

        }
        for (n = 0; n < 2; n++) {
            int m = selectedLines[n];

            if (m == x) {
                return true;

            }
        }
        return false;

    }

    /**
     * Fills selectedLines with the selected columns (0 and 1) and rows (2 and 3), using -1 for an
     * unused second line. When the piece crosses the line, both piece lines are taken. It then
     * renders the column strip into slideImages[0] and the row strip into slideImages[1] for the
     * slide animation. New images are created on each call.
     */
    private void buildPreview(int col, int row) {
        frameCounter = 4;

        for (int n = 0; n < selectedLines.length; n++) {
            selectedLines[n] = -1;

        }
        selectedLines[0] = col;

        // If the column crosses the piece, the strip widens to both piece columns so the piece
        // moves as a whole.
        for (int n = 0; n < boardRows; n++) {
            if (isPieceCell(col, n)) {
                selectedLines[0] = pieceOrigin[0];

                selectedLines[1] = pieceOrigin[0] + 1;

                break;

            }
        }
        slideWidth = 1;

        if (selectedLines[1] != -1) {
            slideWidth = 2;

        }
        slideImages[0] = Image.createImage(slideWidth * cellSize, (cellSize << 3));

        Graphics columnGraphics = slideImages[0].getGraphics();

        boolean pieceInColumns = false;

        // Zeichnet den Hintergrund

        for (int k = 0; k < slideWidth; k++) {
            for (int index = 0; index < boardRows; index++) {
                screen.map.drawFrame(columnGraphics, bgTile, 0, cellOffsets[k], cellOffsets[index]);

                if (!isPieceCell(selectedLines[k], index)) {
                    screen.map.drawSpriteSet(columnGraphics, 2, cellColor[selectedLines[k]][index], cellOffsets[k], cellOffsets[index]);

                    if (cellMarked[selectedLines[k]][index] == 1) {
                        screen.map.drawSpriteSet(columnGraphics, 12, 0, cellOffsets[k] + markX, cellOffsets[index] + markY);

                    }
                } else {
                    pieceInColumns = true;

                }
                // The piece sprite goes at the strip's left edge, because selectedLines[0] equals
                // pieceOrigin[0] whenever the strip holds the piece.
                if (pieceInColumns) {
                    screen.map.drawSpriteSet(columnGraphics, 3, pieceOrigin[2], cellOffsets[pieceOrigin[0] - selectedLines[0]], cellOffsets[pieceOrigin[1]]);

                }
            }
        }
        selectedLines[2] = row;

        // The same check for the row: a row through the piece widens to both piece rows.
        for (int m = 0; m < boardCols; m++) {
            if (isPieceCell(m, row)) {
                selectedLines[2] = pieceOrigin[1];

                selectedLines[3] = pieceOrigin[1] + 1;

                break;

            }
        }
        slideHeight = 1;

        if (selectedLines[3] != -1) {
            slideHeight = 2;

        }
        slideImages[1] = Image.createImage((cellSize << 3), slideHeight * cellSize);

        Graphics rowGraphics = slideImages[1].getGraphics();

        boolean pieceInRows = false;

        // Zeichnet den Hintergrund
        for (int k = 0; k < slideHeight; k++) {
            for (int index = 0; index < boardCols; index++) {
                screen.map.drawFrame(rowGraphics, bgTile, 0, cellOffsets[index], cellOffsets[k]);

                if (!isPieceCell(index, selectedLines[k + 2])) {
                    screen.map.drawSpriteSet(rowGraphics, 2, cellColor[index][selectedLines[k + 2]], cellOffsets[index], cellOffsets[k]);

                    if (cellMarked[index][selectedLines[k + 2]] == 1) {
                        screen.map.drawSpriteSet(rowGraphics, 12, 0, cellOffsets[index] + markX, cellOffsets[k] + markY);

                    }
                } else {
                    pieceInRows = true;

                }
            }
        }
        if (pieceInRows) {
            screen.map.drawSpriteSet(rowGraphics, 3, pieceOrigin[2], cellOffsets[pieceOrigin[0]], cellOffsets[pieceOrigin[1] - selectedLines[2]]);

        }
    }

    /**
     * Draws a sliding strip with wrap-around. The crossing strip is drawn still first, then the
     * moving image is drawn twice under clips: once shifted by offset, and once shifted back by
     * the rest of the board so the cells pushed off one side reappear on the other. Left and up
     * use the same code with offset mirrored to 8 cells minus offset.
     */
    private void drawSlide(Graphics graphics, int originX, int originY, int offset, int dir) {
        int stripPos = 0;

        if (dir == 3 || dir == 2) {
            if (dir == 2) {
                offset = ((cellSize << 3) - offset);

            }
            graphics.drawImage(slideImages[1], originX, originY + cellOffsets[selectedLines[2]], 0);

            stripPos = originX + cellOffsets[selectedLines[0]];

            // Example: cellSize 21 and an offset of 42 downward show the column's first 126 px
            // starting 42 px lower, and its last 42 px at the top.
            int clipHeight = slideImages[0].getHeight() - offset;

            int clipWidth = slideImages[0].getWidth();

            graphics.setClip(stripPos, offset + originY, clipWidth, clipHeight);

            graphics.drawImage(slideImages[0], stripPos, offset + originY, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(stripPos, originY, clipWidth, offset);

            graphics.drawImage(slideImages[0], stripPos, originY - clipHeight, Graphics.TOP | Graphics.LEFT);

        } else if (dir == 0 || dir == 1) {
            if (dir == 1) {
                offset = ((cellSize << 3) - offset);

            }
            graphics.drawImage(slideImages[0], originX + cellOffsets[selectedLines[0]], originY, 0);

            stripPos = originY + cellOffsets[selectedLines[2]];

            int clipHeight = slideImages[1].getHeight();

            int clipWidth = slideImages[1].getWidth() - offset;

            graphics.setClip(offset + originX, stripPos, clipWidth, clipHeight);

            graphics.drawImage(slideImages[1], offset + originX, stripPos, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(originX, stripPos, offset, clipHeight);

            graphics.drawImage(slideImages[1], originX - clipWidth, stripPos, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Marks every group of three or more same-colored, orthogonally connected cells in cellCleared
     * and returns whether any was found. A group holding the 2x2 piece needs at least six cells.
     * All four piece cells share one color and touch, so a group holding any of them also holds
     * the origin, and touchesPiece only has to test the origin. Such a group also sets
     * pieceGroupFound.
     */
    private boolean markGroups() {
        boolean groupFound = false;

        int k = 0;

        int i = 0;

        int j = 0;

        int next = 0;

        boolean repeat = false;

        byte color = -1;

        int current = 0;

        int entry = 0;

        int neighborX = 0;

        int neighborY = 0;

        repeat = false;

        pieceGroupFound = false;

        // Markierungen aller Felder zuruecksetzen

        for (i = 0; i < 8; i++) {
            for (k = 0; k < 8; k++) {
                // The flags are rebuilt from scratch on every call.
                cellCleared[k][i] = 0;

            }
        }
        // Alle Felder des Spielfelds werden geprüft

        for (i = 0; i < 8; i++) {
            // Zeile

            for (k = 0; k < 8; k++) {
                // Spalte

                if (cellCleared[k][i] == 0) {
                    // Cells already in a qualifying group are skipped as starting cells; cells of
                    // smaller groups are flooded again from each of their members.
                    groupSize = 0;

                    // Aktuelles Feld wird als Grundfeld gewählt

                    color = cellColor[k][i];

                            // Farbe, die verglichen wird, ist die des Grundfelds

                    pushCell(k, i);

                    // Koordinaten zum Stapel und lGrundfelder hinzufügen
                    current = 0;

                    // Verweist auf das aktuelle Grundfeld
                    repeat = true;

                    // Flood fill over groupBuffer: add the current entry's same-colored neighbors
                    // that are not yet listed, flag the entry as done, then pick the first entry
                    // not yet expanded, until none remains.
                    while (repeat) {
                        entry = cellIndex(current);

                        // Grundfeld auswählen

                        for (j = 0; j < 4; j++) {
                            // Auf alle Nachbarfelder prüfen

                            neighborX = (groupBuffer[entry] + directions[j][0]);

                            neighborY = (groupBuffer[entry + 1] + directions[j][1]);

                            if (groupBuffer[entry + 2] == 0) {
                                if (isColor(color, neighborX, neighborY)) {
                                    if (notVisited(neighborX, neighborY)) {
                                        pushCell(neighborX, neighborY);

                                    }
                                }
                            }
                        }
                        groupBuffer[entry + 2] = 1;

                        repeat = false;

                        for (next = 0; next < cellCount(); next++) {
                            if (groupBuffer[cellIndex(next) + 2] == 0) {
                                current = next;

                                repeat = true;

                                break;

                                // Solange Stapel nicht leer ist
                            }
                        }
                    }
                    if (cellCount() >= 3) {
                        // Gruppe muss aus mindestens 3 Feldern bestehen
                        if (touchesPiece() && cellCount() >= 6) {
                            pieceGroupFound = true;

                        }
                        // A group holding the piece is flagged only when it has six cells or more;
                        // a smaller one stays on the board.
                        if (!touchesPiece() || pieceGroupFound) {
                            for (int n = 0; n < cellCount(); n++) {
                                int index = cellIndex(n);

                                cellCleared[groupBuffer[index]][groupBuffer[index + 1]] = 1;

                            }
                            groupFound = true;

                        }
                    }
                }
            }
        }
        return groupFound;

    }

    /**
     * Returns false for coordinates off the board, so the flood fill does not wrap around the
     * edges.
     */
    private boolean isColor(byte color, int x, int y) {
        if (x >= 0 && x < 8 && y >= 0 && y < 8) {
            if (cellColor[x][y] == color) {
                return true;

            }

        }
        return false;

    }

    /**
     * Appends an entry with its expanded flag set to 0.
     */
    private void pushCell(int x, int y) {
        groupBuffer[groupSize++] = (byte) x;

        groupBuffer[groupSize++] = (byte) y;

        groupBuffer[groupSize++] = 0;

    }

    private int cellIndex(int index) {
        return index * 3;

    }

    private int cellCount() {
        return groupSize / 3;

    }

    /**
     * Linear scan of the work list, so filling a group of c cells takes on the order of c squared
     * checks.
     */
    private boolean notVisited(int x, int y) {
        int size = cellCount();

        for (int n = 0; n < size; n++) {
            int index = cellIndex(n);

            if (groupBuffer[index] == x && groupBuffer[index + 1] == y) {
                return false;

            }
        }
        return true;

    }

    private boolean touchesPiece() {
        if (!pieceActive) {
            return false;
        }
        int size = cellCount();

        for (int n = 0; n < size; n++) {
            int index = cellIndex(n);

            if (groupBuffer[index] == pieceOrigin[0] && groupBuffer[index + 1] == pieceOrigin[1]) {
                return true;

            }
        }
        return false;

    }

    /**
     * savedColor holds copies of cellColor, not of cellCleared. Marks and flags are not saved.
     */
    private void saveState() {
        int n = 0;

        int m = 0;

        for (int k = 0; k < 3; k++) {
            savedOrigin[k] = pieceOrigin[k];

        }
        for (m = 0; m < boardRows; m++) {
            for (n = 0; n < boardCols; n++) {
                savedColor[n][m] = cellColor[n][m];

            }
        }
    }

    /**
     * Puts back the colors and pieceOrigin from the last saveState; cellCleared, cellMarked and
     * cellLocked are left untouched.
     */
    private void restoreState() {
        int n = 0;

        int m = 0;

        for (int k = 0; k < 3; k++) {
            pieceOrigin[k] = savedOrigin[k];

        }
        for (m = 0; m < boardRows; m++) {
            for (n = 0; n < boardCols; n++) {
                cellColor[n][m] = savedColor[n][m];

            }
        }
    }

    /**
     * Locks the target cell until the animation ends, which holds updateGame. Sliding types travel
     * cellOffsets[steps] pixels, so steps must be 0 to 9, e.g. 2 cells at cellSize 21 is 42 px.
     * The effectClear type runs for 3 frames.
     */
    private int spawnEffect(byte type, int x, int y, byte colorValue, int steps) {
        int slot = allocEffectSlot();

        // Coordinates of 8 or more skip the lock.
        if (x < 8 && y < 8) {
            cellLocked[x][y] = 1;

        }
        effects[slot][0] = x;

        effects[slot][1] = y;

        effects[slot][2] = 0;

        effects[slot][5] = type;

        if (type == effectClear) {
            effects[slot][3] = 3;

            effects[slot][4] = 5;

        } else if (type == effectFall || type == effectPushOut || type == effectRefill || type == effectFallMarked) {
            effects[slot][3] = cellOffsets[steps];

            effects[slot][4] = colorValue;

        } else if (type == effectPieceFall) {
            effects[slot][3] = cellOffsets[steps];

            effects[slot][4] = colorValue;

            effects[slot][6] = 1;

        } else if (type == effectPieceDrop) {
            effects[slot][3] = cellOffsets[steps];

            effects[slot][4] = colorValue;

            effects[slot][6] = 1;

        }
        return slot;

    }

    /**
     * Reuses the first finished slot (progress at or past end) before appending a new one; with an
     * empty list it takes slot 0.
     */
    private int allocEffectSlot() {
        if (effectCount == 0) {
            effectCount++;

            return 0;

        }
        for (int n = 0; n < effectCount; n++) {
            if (effects[n][2] >= effects[n][3]) {
                return n;

            }
        }
        effectCount++;

        return effectCount - 1;

    }

    private boolean hasLockedCells() {
        for (int k = 0; k < boardCols; k++) {
            for (int index = 0; index < boardRows; index++) {
                if (cellLocked[k][index] == 1) {
                    return true;

                }
            }
        }
        return false;

    }

    /**
     * Keeps the piece cells equal to the piece color so that the group checks see them; the four
     * indexes need both origin coordinates to be at most 6.
     */
    private void stampPiece() {
        if (!pieceActive) {
            return;
        }
        cellColor[pieceOrigin[0]][pieceOrigin[1]] = (byte) pieceOrigin[2];

        cellColor[pieceOrigin[0] + 1][pieceOrigin[1]] = (byte) pieceOrigin[2];

        cellColor[pieceOrigin[0]][pieceOrigin[1] + 1] = (byte) pieceOrigin[2];

        cellColor[pieceOrigin[0] + 1][pieceOrigin[1] + 1] = (byte) pieceOrigin[2];

    }

    /**
     * Appends one segment in cell units. lineBuffer holds 40, and buildLines adds at most two per
     * grid line, 36 in all.
     */
    private void addLine(int x1, int y1, int x2, int y2) {
        lineBuffer[0][lineCount] = x1;

        lineBuffer[1][lineCount] = y1;

        lineBuffer[2][lineCount] = x2;

        lineBuffer[3][lineCount++] = y2;

    }

    /**
     * Builds the outline of the selected row and column. The strip edges run across the whole
     * board, the line inside a 2-high strip breaks around the piece, and every other grid line
     * gets only the short segment across the crossing strip. Example: cursor (3, 5) with no piece
     * gives full lines at y 5 and 6 and at x 3 and 4, segments from x 3 to 4 at every other y, and
     * from y 5 to 6 at every other x.
     */
    private void buildLines() {
        int n = 0;

        int y0 = 0;

        int y1 = 0;

        int x0 = 0;

        int x1 = 0;

        lineCount = 0;

        for (n = 0; n <= boardRows; n++) {
            // y0 and y1 hold the column span of the column strip, which is two cells wide when it
            // holds the piece.
            y0 = selectedLines[0];

            y1 = selectedLines[0] + 1;

            if (selectedLines[1] != -1) {
                y1 = selectedLines[0] + 2;

            }
            if (selectedLines[2] == n || (selectedLines[3] != -1) && (selectedLines[3] + 1 == n) || (selectedLines[3] == -1) && (selectedLines[2] + 1 == n)) {
                addLine(0, n, 8, n);

            } else if ((selectedLines[2] + 1 == n) && !(selectedLines[3] == -1) && (pieceOrigin[1] + 1 == n)) {
                addLine(0, n, pieceOrigin[0], n);

                addLine(pieceOrigin[0] + 2, n, 8, n);

            } else if (pieceOrigin[1] + 1 == n && selectedLines[1] != -1) {
                // NICHT zeichnen
            } else {
                addLine(y0, n, y1, n);

            }
        }
        for (n = 0; n <= boardCols; n++) {
            x0 = selectedLines[2];

            x1 = selectedLines[2] + 1;

            if (!(selectedLines[3] == -1)) {
                x1 = selectedLines[2] + 2;

            }
            if (selectedLines[0] == n || (selectedLines[1] != -1) && (selectedLines[1] + 1 == n) || (selectedLines[1] == -1) && (selectedLines[0] + 1 == n)) {
                addLine(n, 0, n, 8);

            } else if ((selectedLines[0] + 1 == n) && !(selectedLines[1] == -1) && (pieceOrigin[0] + 1 == n)) {
                addLine(n, 0, n, pieceOrigin[1]);

                addLine(n, pieceOrigin[1] + 2, n, 8);

            } else if (pieceOrigin[0] + 1 == n && !(selectedLines[3] == -1)) {
                // NICHT zeichnen
            } else {
                addLine(n, x0, n, x1);

            }
        }
    }

    /**
     * Resets the clip to a fixed 352 by 416 area, then draws each segment scaled through
     * cellOffsets. Example: (0, 5, 8, 5) at cellSize 21 runs at y 105 from x 0 to 168.
     */
    private void drawLines(Graphics graphics, int originX, int originY) {
        graphics.setClip(0, 0, 352, 416);

        graphics.setColor(palette[(frameCounter++) % 9]);

        for (int n = 0; n < lineCount; n++) {
            graphics.drawLine(originX + cellOffsets[lineBuffer[0][n]], originY + cellOffsets[lineBuffer[1][n]], originX + cellOffsets[lineBuffer[2][n]], originY + cellOffsets[lineBuffer[3][n]]);

        }
    }

    /**
     * Lists each left column n from 0 to 6 whose cells in rows 0 and 1 are cleared, together with
     * those of column n + 1; the 8-slot buffer is then copied into an array of exactly that size.
     */
    private int[] findPairs() {
        int[] pairs = new int[8];

        int count = 0;

        for (int n = 0; n < (boardCols - 1); n++) {
            if (cellCleared[n][0] == 1 && cellCleared[n][1] == 1 && cellCleared[n + 1][0] == 1 && cellCleared[n + 1][1] == 1) {
                pairs[count++] = n;

            }
        }
        int[] result = new int[count];

        for (int n = 0; n < count; n++) {
            result[n] = pairs[n];

        }
        return result;

    }

    /**
     * Tries up to 12 random cells, skipping piece cells and existing marks; if all 12 fail, no
     * mark is placed this time.
     */
    private void placeRandomMark() {
        int m = 0;

        int k = 0;

        int tries = 0;

        do {
            k = randomInt(boardCols);

            m = randomInt(boardRows);

            if (!isPieceCell(k, m) && cellMarked[k][m] != 1) {
                cellMarked[k][m] = 1;

                newMarkCol = k;

                newMarkRow = m;

                newMarkFrame = 0;

                return;

            }
        } while (tries++ <= 10);
    }

    /**
     * For axis 0 or 1 it compares pos with the piece rows, otherwise with the piece columns: 1 for
     * the origin line, 2 for the line after it, and 0 if neither matches or no piece is active.
     */
    private int pieceSide(int axis, int pos) {
        if (!pieceActive) {
            return 0;
            // kein Stein im Spiel

        }
        if (axis <= 1) {
            // Horizontale Pruefung ("Zeilen")
            if (pieceOrigin[1] == pos) {
                return 1;
                // obere Haelfte betroffen

            }
            if (pieceOrigin[1] + 1 == pos) {
                return 2;
                // untere Haelfte betroffen

            }
        } else {
            // Vertikale Pruefung ("Spalten")
            if (pieceOrigin[0] == pos) {
                return 1;
                // linke Spalte betroffen

            }
            if (pieceOrigin[0] + 1 == pos) {
                return 2;
                // rechte Spalte betroffen

            }
        }
        return 0;
        // keiner der vier Blöcke betroffen

    }

    /**
     * An axis up to 1 scans row line across all columns; any higher axis scans column line.
     */
    private boolean hasMarkInLine(int axis, int line) {
        if (axis <= 1) {
            // Horizontale Analyse (feste Zeile, varietaere Spalten)
            for (int col = 0; col < boardCols; col++) {
                if (cellMarked[col][line] == 1) {
                    return true;
                    // Markierung gefunden
                }
            }
            return false;

        } else {
            // Vertikale Analyse (fester Spaltenindex, varietaere Zeilen)
            for (int row = 0; row < boardRows; row++) {
                if (cellMarked[line][row] == 1) {
                    return true;

                }
            }
            return false;

        }
    }

    /**
     * Fills in the coordinate that findSolution left at 0: a random column of the row for a row
     * result, or a random row of the column for a column result, skipping piece cells and marks.
     * After 10 failed tries it gives up and the 0 stays.
     */
    private void chooseNextTarget() {
        int n = 0;

        int m = 0;

        if (targetInfo[0] == 0) {
            do {
                m = randomInt(boardRows);

                if (!isPieceCell(m, targetInfo[2]) && cellMarked[m][targetInfo[2]] != 1) {
                    targetInfo[1] = m;

                    return;

                }
            } while (n++ <= 8);
        } else {
            do {
                n = randomInt(boardCols);

                if (!isPieceCell(targetInfo[1], n) && cellMarked[targetInfo[1]][n] != 1) {
                    targetInfo[2] = n;

                    return;

                }
            } while (m++ <= 8);
        }
    }

    /**
     * Tries every shift of each unmarked row, then of each unmarked column, and returns the first
     * that forms a group, as {0, 0, row} or {1, column, 0}. A line through the piece is tried
     * together with its second line, which must also be unmarked, and only with shifts that keep
     * the piece on the board.
     */
    private int[] findSolution() {
        int n = 0;

        int m = 0;

        for (n = 0; n < boardRows; n++) {
            if (!hasMarkInLine(0, n)) {
                int pieceRow = pieceSide(0, n);

                if (pieceRow == 0) {
                    // Plain lines try shifts 1 to 7, which with wrap-around cover every position,
                    // left shifts included.
                    for (m = 1; m < boardCols; m++) {
                        if (shiftMakesGroup(0, m, n, 1)) {
                            return new int[] {
                                0, 0, n
                            };

                        }
                    }
                } else if (pieceRow == 1) {
                    if (!hasMarkInLine(0, n + 1)) {
                        // Right shifts run from 8 - origin - 2 down to 1, and the loop below tries
                        // left shifts from -1 to -origin, matching the limits in getSlideLimit.
                        for (m = pieceOrigin[0] + 2; m < 8; m++) {
                            if (shiftMakesGroup(0, boardCols - m, n, 2)) {
                                return new int[] {
                                    0, 0, n
                                };

                            }
                        }
                        for (m = 0; m < pieceOrigin[0]; m++) {
                            if (shiftMakesGroup(0, -(m + 1), n, 2)) {
                                return new int[] {
                                    0, 0, n
                                };

                            }
                        }
                    }
                } else if (pieceRow == 2) {
                    n++;

                }
            }
        }
        for (n = 0; n < boardCols; n++) {
            if (!hasMarkInLine(3, n)) {
                int pieceColumn = pieceSide(3, n);

                if (pieceColumn == 0) {
                    for (m = 1; m < boardRows; m++) {
                        if (shiftMakesGroup(3, m, n, 1)) {
                            return new int[] {
                                1, n, 0
                            };

                        }
                    }
                } else if (pieceColumn == 1) {
                    if (!hasMarkInLine(3, n + 1)) {
                        for (m = pieceOrigin[1] + 2; m < 8; m++) {
                            if (shiftMakesGroup(3, boardRows - m, n, 2)) {
                                return new int[] {
                                    1, n, 0
                                };

                            }
                        }
                        for (m = 0; m < pieceOrigin[1]; m++) {
                            if (shiftMakesGroup(3, -(m + 1), n, 2)) {
                                return new int[] {
                                    1, n, 0
                                };

                            }
                        }
                    }
                } else if (pieceColumn == 2) {
                    n++;

                }
            }
        }
        return null;

    }

    /**
     * Like shiftRowsHorizontal, but on a given start row and strip length and without moving
     * pieceOrigin; shiftMakesGroup uses it on a board that it restores afterwards.
     */
    private void rotateRows(int offset, int length, int shift) {
        byte[][] tempBlock = new byte[8][length];

        int k = 0;

        for (k = 0; k < length; k++) {
            for (int col = 0; col < boardCols; col++) {
                int newCol = col + shift;

                if (newCol > 7) {
                    newCol -= 8;

                }
                if (newCol < 0) {
                    newCol = 8 + newCol;

                }
                tempBlock[newCol][k] = cellColor[col][k + offset];

            }
        }
        for (k = 0; k < length; k++) {
            for (int index = 0; index < boardCols; index++) {
                cellColor[index][k + offset] = tempBlock[index][k];

            }
        }
    }

    /**
     * Column version of rotateRows: rotates length columns starting at offset by shift rows, with
     * wrap-around.
     */
    private void rotateColumns(int offset, int length, int shift) {
        byte[][] tempBlock = new byte[length][8];

        int col, k;

        for (col = 0; col < length; col++) {
            for (k = 0; k < boardRows; k++) {
                int newRow = k + shift;

                if (newRow > 7) {
                    newRow -= 8;

                }
                if (newRow < 0) {
                    newRow = 8 + newRow;

                }
                tempBlock[col][newRow] = cellColor[col + offset][k];

            }
        }
        for (col = 0; col < length; col++) {
            for (k = 0; k < boardRows; k++) {
                cellColor[col + offset][k] = tempBlock[col][k];

            }
        }
    }

    /**
     * Tests a shift on the live board and undoes it. The snapshot is taken before stamping and
     * rotating, so restoreState puts back the exact earlier colors. It overwrites the single
     * saveState snapshot.
     */
    private boolean shiftMakesGroup(int axis, int offset, int start, int length) {
        saveState();
        // aktuellen Zustand sichern

        stampPiece();
        // Bauteil auf dem Spielfeld stempeln

        if (axis == 0) {
            rotateRows(start, length, offset);

        } else {
            rotateColumns(start, length, offset);

        }
        boolean isSolution = hasValidGroup();
        // Pruefung auf gueltige Kombination

        restoreState();
        // Zustand wiederherstellen

        return isSolution;

    }

    /**
     * Floods from every cell without skipping cells already seen, and lets the first group of
     * three or more decide: true unless that group contains the piece origin and has fewer than
     * six cells. Unlike markGroups it writes no cellCleared flags.
     */
    private boolean hasValidGroup() {
        int m = 0;

        int n = 0;

        byte color = 0;

        int current = 0;

        int entry = 0;

        int neighborX = 0;

        int neighborY = 0;

        int k = 0;

        int next = 0;

        boolean repeat = false;

        for (m = 0; m < 8; m++) {
            for (n = 0; n < 8; n++) {
                groupSize = 0;

                // Aktuelles Feld wird als Grundfeld gewählt

                color = cellColor[n][m];

                        // Farbe, die verglichen wird, ist die des Grundfelds

                pushCell(n, m);

                // Koordinaten zum Stapel und lGrundfelder hinzufügen

                current = 0;

                // Verweist auf das aktuelle Grundfeld

                repeat = true;

                while (repeat) {
                    entry = cellIndex(current);

                    // Grundfeld auswählen

                    for (k = 0; k < 4; k++) {
                        // Auf alle Nachbarfelder prüfen

                        neighborX = (groupBuffer[entry] + directions[k][0]);

                        neighborY = (groupBuffer[entry + 1] + directions[k][1]);

                        if (groupBuffer[entry + 2] == 0) {
                            if (isColor(color, neighborX, neighborY)) {
                                if (notVisited(neighborX, neighborY)) {
                                    pushCell(neighborX, neighborY);

                                }
                            }
                        }
                    }
                    groupBuffer[entry + 2] = 1;

                    repeat = false;

                    for (next = 0; next < cellCount(); next++) {
                        if (groupBuffer[cellIndex(next) + 2] == 0) {
                            current = next;

                            repeat = true;

                            break;

                            // Solange Stapel nicht leer ist
                        }
                    }
                }
                if (cellCount() >= 3) {
                    // Gruppe muss aus mindestens 3 Feldern bestehen
                    if (touchesPiece()) {
                        return cellCount() >= 6;

                    }
                    return true;

                }
            }
        }
        return false;

    }

    /**
     * Keeps the highest sound seen since the last takeEvents. noEvent is below every sound passed
     * here, so the first call always replaces it.
     */
    private void recordSound(byte sound) {
        if (pendingSound < sound) {
            pendingSound = sound;

        }
        if (sound == soundSlideEnd) {
            pendingTone = 1;

        }
    }

    /**
     * Returns {sound, tone} gathered since the last call and resets both to noEvent, so each event
     * is handed out only once.
     */
    public byte[] takeEvents() {
        byte[] result = {
            pendingSound, pendingTone
        };

        pendingSound = noEvent;

        pendingTone = noEvent;

        return result;

    }
}

/*
 * Plays single levels through the phone's keys after setting the stage's board, piece, marks,
 * score and timer directly by reflection. Each test starts a fresh phone and goes to the first
 * level's banner; the Down most tests press first ends that banner. Checks read the stage's live
 * arrays and fields, or poll pixels of the shown frame for banners and bars, and they poll because
 * the game runs on its own thread.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest {
    private static final int WHITE = 0xFFFFFF, LIGHT = 0xF0F0F0, DARK = 0x404040;

    private Phone phone;

    /**
     * Read anew in each enterStage; arrays fetched from it are the stage's own, so writes to them
     * change the board in play.
     */
    private Object stage;

    /** Fire on Play, on how to play and on the first world shows the first level's banner. */
    private void enterStage() throws Exception {
        phone = Phone.start("memory");
        phone.press(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        stage = Phone.get(phone.screen, "stage");
    }

    private int number(String field) throws Exception {
        return ((Number) Phone.get(stage, field)).intValue();
    }

    /**
     * Returns the stage's own array, indexed column first, not a copy.
     */
    private byte[][] grid(String field) throws Exception {
        return (byte[][]) Phone.get(stage, field);
    }

    /** A board in eight colours where no slide of one strip makes a group. */
    private byte[][] arrangeBoard() throws Exception {
        byte[][] colours = grid("cellColor");
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // Neighbours along a row differ by 1 and along a column by 3, mod 8, so no two
                // touching cells match: column 2, rows 1 and 2, hold 5 and 0.
                colours[c][r] = (byte) ((c + 3 * r) % 8);
            }
        }
        return colours;
    }

    private void arrangePiece(int col, int row, int colour) throws Exception {
        // Origin and colour travel in one array, and the piece is made active before stampPiece
        // runs.
        Phone.set(stage, "pieceOrigin", new int[] {col, row, colour});
        Phone.set(stage, "pieceActive", true);
        Phone.call(stage, "stampPiece");
    }

    private static byte[][] copy(byte[][] grid) {
        // Each column is cloned, since cloning the outer array alone would share the columns the
        // game goes on changing.
        byte[][] copy = new byte[8][];
        for (int c = 0; c < 8; c++) {
            copy[c] = grid[c].clone();
        }
        return copy;
    }

    /** Slides the selected strip by one whole cell and lets go. */
    private void slideOneCell(int gameAction) throws Exception {
        int key = phone.key(gameAction);
        phone.hold(key);
        // The release waits until slideProgress reaches 21, so the key is not let go before the
        // strip has moved that far.
        Phone.waitUntil("the strip moves a cell", () -> number("slideProgress") >= 21);
        phone.release(key);
    }

    private void waitForBanner(int textX) throws Exception {
        // The dark pixel at 30, 72 is the banner's ground; textX varies with the text because
        // centred text starts further left the longer it is.
        Phone.waitUntil("the banner shows", () -> phone.pixel(30, 72) == DARK && phone.pixel(textX, 78) == WHITE);
    }

    /** The stage is left once the menu atlas is back and the pending step is done. */
    private void waitForWorlds() throws Exception {
        Phone.waitUntil("the worlds show", () -> phone.number("phase") == 0 && (Integer) Phone.get(phone.screen, "pendingAction") == 0);
    }

    @Test
    public void fireOnAWorldShowsTheLevelBannerAndAKeyStartsPlay() throws Exception {
        enterStage();
        assertEquals(1, phone.number("phase"));
        assertEquals(2, number("gameState"));
        // "Level 1-1" in the 7 pixel font, centred.
        waitForBanner(57);

        phone.press(Canvas.DOWN);
        assertEquals(0, number("gameState"));
    }

    @Test
    public void arrowsMoveTheCursorAndFireSelectsItsRowAndColumn() throws Exception {
        enterStage();
        // The first Down is taken by the banner; Right and Down then move the cursor.
        phone.press(Canvas.DOWN, Canvas.RIGHT, Canvas.DOWN);
        assertArrayEquals(new int[] {4, 4}, (int[]) Phone.get(stage, "cursor"));

        phone.press(Canvas.FIRE);
        assertTrue((Boolean) Phone.get(stage, "selecting"));
        assertArrayEquals(new int[] {4, -1, 4, -1}, (int[]) Phone.get(stage, "selectedLines"));
    }

    @Test
    public void aSlideCommitsWholeCellsAndClearsTheGroupItMakes() throws Exception {
        enterStage();
        byte[][] colours = arrangeBoard();
        // Row 4 now reads 6 at column 0, while column 1 holds 6 just above and below row 4.
        colours[0][4] = colours[1][3] = colours[1][5] = 6;
        byte[][] before = copy(colours);

        // After the banner's Down, the second Down takes the cursor to row 4, where Fire selects
        // it.
        phone.press(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        slideOneCell(Canvas.RIGHT);
        byte[][] cleared = grid("cellCleared");
        for (int c = 0; c < 8; c++) {
            // Sliding row 4 right by one moves each cell one column on, wrapping: column 1 now
            // holds the 6 from column 0, giving 6 at rows 3 to 5, the only cells cleared.
            assertEquals(before[(c + 7) % 8][4], colours[c][4]);
            for (int r = 0; r < 8; r++) {
                assertEquals(c == 1 && r >= 3 && r <= 5 ? 1 : 0, cleared[c][r]);
            }
        }

        // Refilled cells may clear in turn and score as well.
        Phone.waitUntil("the board settles and refills", () -> number("phase") == 0 && number("score") >= 3);
        // Once settled, no cell may still be flagged as cleared; the three cleared cells account
        // for the score of at least 3 awaited above.
        for (int c = 0; c < 8; c++) {
            assertArrayEquals(new byte[8], cleared[c]);
        }
    }

    @Test
    public void aGroupHoldingThePieceNeedsSixCellsElseTheSlideGoesBack() throws Exception {
        enterStage();
        byte[][] colours = arrangeBoard();
        // The slide below carries colour 7 from column 3, row 2 to column 4, the piece's column,
        // joining a group that holds the piece yet stays under six cells.
        arrangePiece(4, 0, 7);
        colours[3][2] = 7;
        byte[][] before = copy(colours);

        // Down ends the banner and Up moves the cursor to row 2.
        phone.press(Canvas.DOWN, Canvas.UP, Canvas.FIRE);
        slideOneCell(Canvas.RIGHT);
        assertEquals(1, number("phase"));
        Phone.waitUntil("the strip slides back", () -> number("phase") == 0 && !(Boolean) Phone.get(stage, "animating"));
        for (int c = 0; c < 8; c++) {
            assertArrayEquals(before[c], colours[c]);
        }
        assertEquals(0, number("score"));
    }

    @Test
    public void marksAppearAsTheTimeRunsOutAndBlockTheirStrips() throws Exception {
        enterStage();
        phone.press(Canvas.DOWN);
        // Moving phaseStart 20 seconds back runs the time out at once.
        Phone.set(stage, "phaseStart", System.currentTimeMillis() - 20000);
        final byte[][] marked = grid("cellMarked");
        final int[] mark = new int[2];
        Phone.waitUntil("a mark appears", () -> {
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    if (marked[c][r] == 1) {
                        mark[0] = c;
                        mark[1] = r;
                        return true;
                    }
                }
            }
            return false;
        });
        // The time bar starts again.
        assertTrue((Integer) Phone.call(stage, "getTimePercent") < 50);

        int[] cursor = (int[]) Phone.get(stage, "cursor");
        // cursor is the stage's live array, so each pass sees the move the last press made.
        while (cursor[1] != mark[1]) {
            phone.press(cursor[1] < mark[1] ? Canvas.DOWN : Canvas.UP);
        }
        byte[][] before = copy(grid("cellColor"));
        phone.press(Canvas.FIRE);
        assertTrue((Boolean) Phone.get(stage, "selecting"));
        int right = phone.key(Canvas.RIGHT);
        phone.hold(right);
        // The held Right never slides the marked row; the selection ends by itself and the colours
        // stay as they were.
        Phone.waitUntil("the selection ends", () -> !(Boolean) Phone.get(stage, "selecting"));
        phone.release(right);
        for (int c = 0; c < 8; c++) {
            assertArrayEquals(before[c], grid("cellColor")[c]);
        }
    }

    @Test
    public void theHudShowsTheProgressAndTimeBars() throws Exception {
        enterStage();
        phone.press(Canvas.DOWN);
        // Score 50 is half of the 100 that completes the level in the next test.
        Phone.set(stage, "score", 50);
        // Half of 128 ends at x 74 and half of 158 at x 89, so x 40 lies in both filled parts
        // while x 100 and x 120 lie past them.
        Phone.set(stage, "phaseStart", System.currentTimeMillis() - 7500);
        // Both bars start at x 10: the progress bar, 128 wide, at y 206; the time bar, 158 wide,
        // at y 199. Each is half full.
        Phone.waitUntil("the bars are half full", () -> phone.pixel(40, 210) == LIGHT && phone.pixel(100, 210) == DARK
            && phone.pixel(40, 200) == LIGHT && phone.pixel(120, 200) == DARK);
    }

    @Test
    public void reachingTheGoalShowsTheCompleteBannerAndAKeyReturnsWithTheWorldOneHigher() throws Exception {
        enterStage();
        phone.press(Canvas.DOWN);
        Phone.set(stage, "score", 100);
        Phone.waitUntil("the level is complete", () -> number("gameState") == 1);
        // "Level complete" in the 6 pixel font, centred.
        waitForBanner(47);

        phone.press(Canvas.DOWN);
        waitForWorlds();
        assertEquals(7, phone.scene());
        // progress[0] rises from 0 to 1, and record 1 of the agn store is checked whole.
        assertArrayEquals(new byte[] {1, 0}, (byte[]) phone.game("progress"));
        RecordStore store = RecordStore.openRecordStore("agn", false);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void withNoMoveLeftTheBannerSaysSoAndAKeyRollsInANewBoard() throws Exception {
        enterStage();
        byte[][] before = copy(arrangeBoard());
        phone.press(Canvas.DOWN);
        Phone.waitUntil("no move is left", () -> number("gameState") == -1);
        // "No move left" in the 7 pixel font, centred.
        waitForBanner(47);

        phone.press(Canvas.DOWN);
        assertEquals(2, number("gameState"));
        assertTrue((Boolean) Phone.get(stage, "fillAnimating"));
        boolean changed = false;
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // One differing cell is enough; a new board equal to the old one cell for cell
                // would fail this.
                changed |= before[c][r] != grid("cellColor")[c][r];
            }
        }
        assertTrue(changed);
    }

    @Test
    public void theRightSoftKeyLeavesToTheWorldSelect() throws Exception {
        enterStage();
        phone.press(Canvas.DOWN);
        phone.pressCode(phone.softKey("right"));
        waitForWorlds();
        assertEquals(7, phone.scene());
        assertNull(Phone.get(phone.screen, "stage"));
        assertArrayEquals(new byte[] {0, 0}, (byte[]) phone.game("progress"));
    }

    /** Starts play and waits for the search for a move, which must find a slide of that column. */
    private void assertAColumnMoveIsFound(int column) throws Exception {
        phone.press(Canvas.DOWN);
        // Waiting on either outcome lets a failed search end the wait at once and fail on the next
        // assert instead of timing out.
        Phone.waitUntil("the board is searched", () -> Phone.get(stage, "targetInfo") != null || number("gameState") == -1);
        assertEquals(0, number("gameState"));
        // targetInfo[0] of 1 is taken as a column move, and targetInfo[1] as its column.
        assertEquals(1, ((int[]) Phone.get(stage, "targetInfo"))[0]);
        assertEquals(column, ((int[]) Phone.get(stage, "targetInfo"))[1]);
    }

    @Test
    public void aPieceAtTheBottomCanStillBeLifted() throws Exception {
        enterStage();
        arrangeBoard();
        arrangePiece(0, 6, 1);
        // The mark blocks row 6 and column 2, so only the piece's columns can move: lifting them
        // one cell joins two more cells of its colour to it.
        grid("cellMarked")[2][6] = 1;

        assertAColumnMoveIsFound(0);
    }

    @Test
    public void aMoveInTheLastColumnIsFound() throws Exception {
        enterStage();
        byte[][] colours = arrangeBoard();
        // Column 7 holds colour 1 at row 6, since (7 + 3 × 6) % 8 is 1, and column 6 now holds 1
        // at rows 0 and 1.
        colours[6][0] = colours[6][1] = 1;
        // Sliding the last column joins its cell of colour 1 to the two beside it. The marks
        // block the other strips that would make a group.
        grid("cellMarked")[5][2] = 1;
        grid("cellMarked")[6][3] = 1;

        assertAColumnMoveIsFound(7);
    }
}

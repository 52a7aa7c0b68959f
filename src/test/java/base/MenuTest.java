/*
 * Drives the menu with key presses and checks where each lands by the screen's currentScene
 * number, along with the world slider, the option boxes on screen, the agn record store and the
 * MIDlet's end. Each press waits until a frame has taken the key, so a scene read straight after
 * it is current.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private static final int MENU_BLUE = 0x0E2F66;

    @Test
    public void playShowsHowToPlayFirstAndTheWorldsAfter() throws Exception {
        Phone phone = Phone.start("memory");
        phone.press(Canvas.FIRE);
        assertEquals(6, phone.scene());
        phone.press(Canvas.FIRE);
        assertEquals(7, phone.scene());

        // The right soft key goes back; with progress[1] then set to 3, the same Fire skips 6 and
        // lands straight on 7.
        phone.pressCode(phone.softKey("right"));
        ((byte[]) phone.game("progress"))[1] = 3;
        phone.press(Canvas.FIRE);
        assertEquals(7, phone.scene());
    }

    @Test
    public void leftAndRightScrollBetweenTheWorldsAndStopOnEach() throws Exception {
        Phone phone = Phone.start("memory");
        phone.press(Canvas.FIRE, Canvas.FIRE);
        final Object map = Phone.get(phone.screen, "map");

        phone.press(Canvas.RIGHT);
        assertEquals(1, phone.number("currentSlot"));
        // Right moves the slot at once, while the offset slides over several frames to minus the
        // 176 wide screen.
        Phone.waitUntil("world 2 is shown", () -> (Integer) Phone.get(map, "panoramaOffset") == -176);
        phone.press(Canvas.RIGHT);
        // A second Right at the last slot changes nothing; the pause gives any scroll time to show
        // before the check.
        Thread.sleep(300);
        assertEquals(1, phone.number("currentSlot"));
        assertEquals(-176, Phone.get(map, "panoramaOffset"));

        phone.press(Canvas.LEFT);
        assertEquals(0, phone.number("currentSlot"));
        Phone.waitUntil("world 1 is shown", () -> (Integer) Phone.get(map, "panoramaOffset") == 0);
        phone.press(Canvas.LEFT);
        Thread.sleep(300);
        assertEquals(0, Phone.get(map, "panoramaOffset"));
    }

    @Test
    public void upDownAndFireMoveThroughTheMenuScreens() throws Exception {
        Phone phone = Phone.start("memory");
        int back = phone.softKey("right");
        phone.press(Canvas.UP);
        assertEquals(5, phone.scene());
        phone.press(Canvas.DOWN, Canvas.DOWN);
        assertEquals(2, phone.scene());

        phone.press(Canvas.FIRE);
        assertEquals(9, phone.scene());
        phone.press(Canvas.UP);
        assertEquals(11, phone.scene());
        phone.press(Canvas.UP);
        assertEquals(10, phone.scene());
        // From 10, Down then Fire come back to 2, the entry first fired.
        phone.press(Canvas.DOWN, Canvas.FIRE);
        assertEquals(2, phone.scene());

        phone.press(Canvas.DOWN, Canvas.FIRE);
        assertEquals(14, phone.scene());
        phone.press(Canvas.FIRE);
        assertEquals(15, phone.scene());
        // The right soft key returns to 3, the entry Fire was pressed on, not to 14.
        phone.pressCode(back);
        assertEquals(3, phone.scene());

        phone.press(Canvas.DOWN, Canvas.FIRE);
        assertEquals(16, phone.scene());
        phone.pressCode(back);
        assertEquals(4, phone.scene());
    }

    @Test
    public void theOptionsFlipShowAndAreKeptAcrossARestart() throws Exception {
        Phone phone = Phone.start("file");
        int[] options = ((int[]) phone.game("options")).clone();
        // These five presses flip both options; as each is 0 or 1, 1 minus it is the flipped
        // value.
        phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
        phone.press(Canvas.DOWN, Canvas.FIRE);
        final int[] flipped = {1 - options[0], 1 - options[1]};
        assertArrayEquals(flipped, (int[]) phone.game("options"));
        final Phone shown = phone;
        Phone.waitUntil("the options show", () -> optionShownOn(shown, 68) == (flipped[0] == 1)
            && optionShownOn(shown, 98) == (flipped[1] == 1));

        phone = Phone.start("file");
        assertArrayEquals(flipped, (int[]) phone.game("options"));
    }

    /** A full box shows an option on; an empty one, off. */
    private static boolean optionShownOn(Phone phone, int y) throws Exception {
        // Only the 4 by 4 block inside the box is read, from x 154 to 157 and y + 4 to y + 7, so
        // the box's outline alone never counts as on.
        for (int dy = 4; dy < 8; dy++) {
            for (int dx = 4; dx < 8; dx++) {
                if (phone.pixel(150 + dx, y + dy) != MENU_BLUE) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start("memory");
        // Up picks scene 5, the entry the held Fire acts on.
        phone.press(Canvas.UP);
        // Fire is not let go: the MIDlet that would take its release has ended.
        phone.hold(phone.key(Canvas.FIRE));
        Phone.waitUntil("the MIDlet ends", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
    }

    @Test
    public void theEndingWipesTheProgressAndKeepsTheOptions() throws Exception {
        Phone phone = Phone.start("memory");
        byte[] progress = (byte[]) phone.game("progress");
        // With both progress bytes at 10, Play leads to scene 17 instead of 6 and 7.
        progress[0] = 10;
        progress[1] = 10;
        int[] options = (int[]) phone.game("options");
        options[1] = 0;

        phone.press(Canvas.FIRE, Canvas.FIRE);
        assertEquals(17, phone.scene());
        phone.press(Canvas.FIRE);
        assertEquals(12, phone.scene());
        // The array fetched before the ending is the one checked, so the game must zero it in
        // place.
        assertArrayEquals(new byte[] {0, 0}, progress);
        RecordStore store = RecordStore.openRecordStore("agn", false);
        // Record 1 is compared whole, so the saved layout and its order must match these five
        // bytes.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();

        phone.press(Canvas.FIRE);
        assertEquals(1, phone.scene());
    }
}

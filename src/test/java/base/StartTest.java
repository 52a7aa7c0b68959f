/*
 * Starts the game once per test and checks it is running: the canvas class and size, the live game
 * thread, frames moving the menu particles, and the config and texts read at start.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsTheMidletAndRunsItsLoop() throws Exception {
        Phone phone = Phone.start("memory");
        assertEquals("base.GameScreen", phone.screen.getClass().getName());
        // 176 by 220 is the screen the pixel checks in the other tests assume.
        assertEquals(176, phone.screen.getWidth());
        assertEquals(220, phone.screen.getHeight());
        assertTrue(phone.is("running"));
        Phone.waitUntil("the loop runs", () -> ((Thread) Phone.get(phone.screen, "gameThread")).isAlive());

        // Each frame moves the particles of the menu scene.
        final int[][] particles = (int[][]) Phone.get(Phone.get(phone.screen, "map"), "particles");
        // particles is the live array, so a change in the first particle's y shows a frame ran.
        final int y = particles[0][1];
        Phone.waitUntil("a frame is drawn", () -> particles[0][1] != y);
    }

    @Test
    public void readsTheConfigAndTheTextsAtStart() throws Exception {
        Phone phone = Phone.start("memory");
        String[] texts = (String[]) phone.game("texts");
        assertEquals(32, texts.length);
        assertEquals("Play", texts[0]);
        // The last text keeps its trailing space.
        assertEquals("Level ", texts[31]);
        assertEquals(3, phone.number("screenClass"));

        // F1 is the left soft key and acts as fire; F2, the right soft key, goes back.
        phone.pressCode(phone.softKey("left"));
        assertEquals(6, phone.scene());
        phone.pressCode(phone.softKey("right"));
        assertEquals(1, phone.scene());
        phone.press(Canvas.FIRE);
        assertEquals(6, phone.scene());
    }
}

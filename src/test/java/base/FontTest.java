/*
 * Draws with the game's first font and the map's wrapping through reflection, then checks the
 * result pixel by pixel. Each test fills a 100 by 60 image black, draws white text into it and
 * reads single pixels on and just past the expected glyph edges.
 */
package base;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {
    private static final int WHITE = 0xFFFFFF;

    @Test
    public void measuresAndPlacesTextByItsAnchor() throws Exception {
        Phone phone = Phone.start("memory");
        Object font = ((Object[]) phone.game("fonts"))[0];
        // Four characters of 6 pixels each give 24.
        assertEquals(4 * 6, Phone.call(font, "getTextWidth", "Play"));
        assertEquals(8, Phone.call(font, "getLineHeight"));

        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
        // Two glyphs of 6x8 end at x 60; centred on 30, 40 they cover 24 to 35 and 36 to 43.
        Phone.call(font, "drawText", g, "AB", 60, 4, Graphics.TOP | Graphics.RIGHT);
        Phone.call(font, "drawText", g, "AB", 30, 40, Graphics.HCENTER | Graphics.VCENTER);

        // Anchored right at x 60, the two glyphs span x 48 to 59 and y 4 to 11; each corner is
        // white and the pixel one step past each edge is black.
        assertEquals(WHITE, pixel(image, 48, 4));
        assertEquals(WHITE, pixel(image, 59, 11));
        assertEquals(0, pixel(image, 47, 4));
        assertEquals(0, pixel(image, 60, 4));
        assertEquals(0, pixel(image, 48, 12));
        assertEquals(WHITE, pixel(image, 24, 36));
        assertEquals(WHITE, pixel(image, 35, 43));
        assertEquals(0, pixel(image, 23, 36));
        assertEquals(0, pixel(image, 24, 35));
    }

    @Test
    public void wrapsAtSpacesAndKeepsAWordWiderThanTheLineWhole() throws Exception {
        Phone phone = Phone.start("memory");
        Object map = Phone.get(phone.screen, "map");
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
        // "ABCDEF" is 36 wide, over the 30 of the line. "GH" goes below it, 2 + 8 + 2 further down.
        assertEquals(2, Phone.call(map, "drawWrappedText", g, "ABCDEF GH", 0, 0, 0, Graphics.TOP | Graphics.LEFT, 30, 2));

        // The unbroken word reaches x 35, so it was drawn whole, past the 30 wide line.
        assertEquals(WHITE, pixel(image, 35, 0));
        assertEquals(0, pixel(image, 36, 0));
        // "GH" starts the second line at y 12 and is 12 wide, so its last column is x 11.
        assertEquals(WHITE, pixel(image, 11, 12));
        assertEquals(0, pixel(image, 12, 12));
    }

    /**
     * getRGB gives ARGB; the mask drops alpha so results compare with the plain colour constants.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

/*
 * Reads shipped resources from the classpath and checks readInt and readString on a present key,
 * an absent key and a missing resource.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import base.screen.ResourceReader;

import org.junit.Test;

public class ResourceReaderTest {
    @Test
    public void readsTheShippedConfigAndDefaultsWhatIsMissing() {
        ResourceReader config = new ResourceReader("/cfg.d", false);
        assertEquals(3, config.readInt("STAGE", 1));
        assertEquals(-7, config.readInt("RSK2", -5));
        // HEIGHT has no line, so readInt falls back to its default and readString gives null.
        assertEquals(-1, config.readInt("HEIGHT", -1));
        assertNull(config.readString("HEIGHT"));

        // A value keeps its spaces and nothing of the line's end.
        assertEquals("Level ", new ResourceReader("/t.txt", true).readString("T31"));

        assertEquals(7, new ResourceReader("/none.d", false).readInt("STAGE", 7));
    }
}

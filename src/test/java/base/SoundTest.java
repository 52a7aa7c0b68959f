package base;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** A player that notes the calls that start or stop it. */
    private Player player(final int track) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("equals")) {
                    return proxy == args[0];
                } else if (name.equals("hashCode")) {
                    return track;
                } else if (name.equals("setLoopCount") || name.equals("start") || name.equals("stop")) {
                    calls.add(track + " " + name + (args == null ? "" : " " + args[0]));
                }
                return method.getReturnType() == long.class ? Long.valueOf(0) : null;
            });
    }

    private List<String> taken() {
        List<String> copy = new ArrayList<String>(calls);
        calls.clear();
        return copy;
    }

    @Test
    public void playsMusicAndEffectsAndStopsThemThroughTheGame() throws Exception {
        Phone phone = Phone.start("memory");
        Player[] players = {player(0), player(1), player(2), player(3)};
        Phone.set(Phone.get(phone.screen, "sound"), "players", players);
        Phone.set(phone.type("screen.SoundManager"), "available", true);

        // Options, Sound: off stops nothing that plays; on starts the music, 1000 times.
        phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
        assertEquals(Arrays.asList(), taken());
        phone.press(Canvas.FIRE);
        assertEquals(Arrays.asList("3 setLoopCount 1000", "3 start"), taken());

        // Music off stops it and does not start it again; music on starts it.
        phone.press(Canvas.DOWN, Canvas.FIRE);
        assertEquals(Arrays.asList("3 stop"), taken());
        phone.press(Canvas.FIRE);
        assertEquals(Arrays.asList("3 setLoopCount 1000", "3 start"), taken());

        // Entering a stage stops the music.
        phone.pressCode(phone.softKey("right"));
        phone.press(Canvas.UP, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
        assertEquals(Arrays.asList("3 stop"), taken());

        // Sliding a strip that holds a mark plays effect 1 once.
        Object stage = Phone.get(phone.screen, "stage");
        ((byte[][]) Phone.get(stage, "cellMarked"))[3][3] = 1;
        phone.press(Canvas.DOWN, Canvas.FIRE, Canvas.RIGHT);
        Phone.waitUntil("the effect plays", () -> calls.size() == 2);
        assertEquals(Arrays.asList("1 setLoopCount 1", "1 start"), taken());

        // Leaving the stage starts the music again.
        phone.pressCode(phone.softKey("right"));
        Phone.waitUntil("the music plays", () -> calls.size() == 3);
        assertEquals(Arrays.asList("1 stop", "3 setLoopCount 1000", "3 start"), taken());
    }
}

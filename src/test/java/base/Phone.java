package base;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the built jar in MicroEmulator as the README's headless start does, presses the phone's
 * keys on the game's canvas and reads the game's state. The MIDlet's classes come from the jar, so
 * they are reached by name.
 */
public class Phone {
    public final MIDlet midlet;

    public final Canvas screen;

    /** The last frame the phone has shown in full. */
    private volatile BufferedImage frame;

    private Phone(MIDlet midlet, Canvas screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /** rms is "memory", as in the README, or "file" for a store that outlives the MIDlet. */
    public static Phone start(String rms) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "target/game.jar"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone phone = new Phone(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        context.getDisplayComponent().addDisplayRepaintListener(shown -> {
            BufferedImage image = (BufferedImage) ((J2SEMutableImage) shown).getImage();
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(image, 0, 0, null);
            phone.frame = copy;
        });
        // The first frame shown comes after the paint that loads the game and starts its music.
        waitUntil("the game loads", () -> phone.frame != null);
        return phone;
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass("base." + name);
    }

    /** A static field of GameScreen. */
    public Object game(String name) throws Exception {
        return get(type("GameScreen"), name);
    }

    public int number(String name) throws Exception {
        return ((Number) game(name)).intValue();
    }

    public boolean is(String name) throws Exception {
        return (Boolean) game(name);
    }

    public int scene() throws Exception {
        return number("currentScene");
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    public int softKey(String side) throws Exception {
        return number(side.equals("left") ? "keyLeft1" : "keyRight1");
    }

    /**
     * Calls a key handler on the phone's event thread, as the phone's own keys are: between two
     * frames, never in the middle of one.
     */
    private void send(String handler, int keyCode) throws Exception {
        FutureTask<Object> task = new FutureTask<Object>(() -> call(screen, handler, keyCode));
        Display.getDisplay(midlet).callSerially(task);
        task.get(10, TimeUnit.SECONDS);
    }

    /** Presses a key and waits until a frame has taken it. */
    public void hold(int keyCode) throws Exception {
        send("keyPressed", keyCode);
        waitUntil("the key is taken", () -> ((Integer) get(screen, "lastKey")) == 0);
    }

    public void release(int keyCode) throws Exception {
        send("keyReleased", keyCode);
    }

    public void pressCode(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /** Presses the game action keys in turn. */
    public void press(int... gameActions) throws Exception {
        for (int action : gameActions) {
            pressCode(key(action));
        }
    }

    /** The colour at x, y of the last frame shown. */
    public int pixel(int x, int y) throws Exception {
        return frame.getRGB(x, y) & 0xFFFFFF;
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs the game headless in MicroEmulator, in this JVM, presses its keys and reads its state
 * through the MIDlet's own class loader.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start(String... extra) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] base = {"--logCallLocation", "false", "--resizableDevice", "240", "320", "GameMIDlet"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(base, 0, args, extra.length, base.length);
        org.microemu.app.Headless.main(args);
        mainMenu();
    }

    // Waits until the main menu takes keys
    public static void mainMenu() throws Exception {
        waitFor("the main menu", new Check() {
            public boolean ok() throws Exception {
                Object menu = get(canvas(), "menuScene");
                return get(canvas(), "currentScene") == menu && ((Number) get(menu, "phase")).intValue() == 3;
            }
        });
    }

    // From the main menu: new game, yes, then waits until the stage select takes keys
    public static void newGame() throws Exception {
        press(FIRE, LEFT, FIRE);
        waitFor("the stage select", new Check() {
            public boolean ok() throws Exception {
                Object input = get(canvas(), "input");
                return get(canvas(), "currentScene") == input && num(input, "state") == 19
                        && !(Boolean) get(get("Game", "stageSelect"), "autoPlaying");
            }
        });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }

    public static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // A key pressed and released, then a few frames for the game to act on it
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(4);
    }

    // A key held down over a few frames before it is released
    public static void hold(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    public static void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            press(code);
        }
    }

    // Waits until the game loop has run count more frames (or a few seconds have passed)
    public static void frames(int count) throws Exception {
        int start = num("Game", "frameCounter");
        long end = System.currentTimeMillis() + 5000;
        while (num("Game", "frameCounter") - start < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    // A field of an object, or a static field when target is a class name
    public static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Field f = field(c, name);
        return f.get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        field(c, name).set(target instanceof String ? null : target, value);
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

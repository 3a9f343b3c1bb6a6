import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;

/**
 * Starts Game in MicroEmulator's headless host and reaches the running MIDlet's classes, which
 * MicroEmulator loads through a class loader of its own.
 */
final class Phone {
    /**
     * Set in start from the MIDlet's own class; every lookup by class name goes through it,
     * because MicroEmulator loads the game's classes with its own loader.
     */
    static ClassLoader loader;
    /**
     * The game canvas, which is also the frame loop's lock that call and level synchronise on.
     */
    static Object canvas;
    /** Every resource the MIDlet has opened, in order. */
    static final List<String> loaded = new CopyOnWriteArrayList<>();

    /** Starts the MIDlet and waits for the title menu (screen state 2). */
    static void start() {
        // Without tracing, the loader logs no resource events and loaded would stay empty.
        MIDletResourceLoader.traceResourceLoading = true;
        Logger.addAppender(event -> {
            if ("Loading MIDlet resource".equals(event.getMessage())) {
                // The appender runs on the MIDlet's threads while tests read the list, which is
                // why the list is copy-on-write.
                loaded.add(String.valueOf(event.getData()));
            }
        });
        // "--rms memory" keeps record stores in memory, so each test class starts with empty
        // stores. The host is a daemon so that it does not keep the JVM alive after the tests end.
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "Game"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The assignment inside the condition keeps canvas set to the last value read, so it is
        // non-null once the wait ends.
        waitFor(() -> (canvas = get("Game", "canvas")) != null && ((Number) get(canvas, "screenState")).intValue() == 2, 20000);
    }

    static List<String> loadedSince(int count) {
        // The list is copied first so the result is no view of the live list. count must not
        // exceed the size; since loaded only grows, a size read earlier is always valid.
        List<String> all = new ArrayList<>(loaded);
        return all.subList(count, all.size());
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The timeout throws AssertionError, so it fails the test instead of raising an error.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field when target is a class name, an instance field otherwise. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        Object value = get(target, name);
        // Booleans count as 0 or 1, so flags compare with int asserts just as byte and short
        // fields do.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** Calls a method, on the frame loop's lock so that it does not run between two halves of a frame. */
    static Object call(Object target, String name, Object... args) {
        try {
            // The first method found with this name and argument count wins, searching the
            // subclass first; overloads with the same count are not told apart.
            Class<?> type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        // canvas must already be set, so call only works once start has found the
                        // canvas.
                        synchronized (canvas) {
                            return m.invoke(target instanceof String ? null : target, args);
                        }
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        call(canvas, "keyPressed", key);
    }

    static void release(int key) {
        call(canvas, "keyReleased", key);
    }

    /** Presses a key for a few frames, releases it and lets a few more run. */
    static void tap(int key) {
        press(key);
        // The sleeps let the frame loop see the key held and then released; a press shorter than a
        // frame could be missed.
        sleep(50);
        release(key);
        sleep(100);
    }

    /** A copy of one of Level's object lists, taken between two frames. */
    static List<Object> level(String list) {
        synchronized (canvas) {
            // The copy is made under the frame loop's lock, so the Vector cannot change while it
            // is being copied.
            return new ArrayList<Object>((java.util.Vector<?>) get("Level", list));
        }
    }

    /** Moves the cursor of the menu on screen to the entry showing text textId and chooses it. */
    static void choose(int textId) {
        // Eight steps visit every entry of the eight-entry pause menu. If the id is missing,
        // whatever entry the cursor ends on is still chosen.
        for (int i = 0; i < 8 && menuEntry() != textId; i++) {
            tap(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM5);
    }

    static int menuEntry() {
        return ((byte[]) get(canvas, "currentMenu"))[num(canvas, "menuCursor")];
    }

    /** Opens the menu from play (soft key) or from a text page (fire) and starts a new game. */
    static void newGame() {
        // State 0 is play and 2 the menu; any other state is treated as a text page and closed
        // with key 5.
        if (num(canvas, "screenState") == 0) {
            tap(-1);
        } else if (num(canvas, "screenState") != 2) {
            tap(Canvas.KEY_NUM5);
        }
        choose(0);
        waitFor(() -> num(canvas, "screenState") == 0, 10000);
    }

    /** Puts the player at x on the floor and the camera on it, as a respawn does, and lets the
     * objects around come into view. */
    static void place(int x) {
        // 180 is the floor height the player starts on in a new game.
        call(player(), "moveTo", x, 180);
        call("GameCanvas", "centerCamera", x, 180);
        sleep(100);
    }

    /** Paints one frame into an image of the game's screen size. */
    static Image screen() {
        // 132 by 176 is the game's screen size; shows reads the same area.
        Image image = Image.createImage(132, 176);
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    static boolean shows(Image image, int rgb) {
        int[] pixels = new int[132 * 176];
        image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        for (int pixel : pixels) {
            // Alpha is masked off, so only the RGB part is compared.
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    static Object player() {
        return get("GameCanvas", "player");
    }

    private static Field field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
        // getDeclaredField sees only a class's own fields, so inherited fields are found by
        // walking up the superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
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

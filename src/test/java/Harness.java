/*
 * Starts the game once per JVM in a headless host and plays it from tests. Keys are sent straight
 * to the canvas with pauses long enough for the loop thread to act. Private fields are read and
 * written by reflection, and polls give up after 20 seconds. The shared game carries its state
 * from one test to the next.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Starts the game class in MicroEmulator's headless host, drives it by key codes through
 * GameView and reads its state.
 */
final class Harness {

    /**
     * Shared by every test in the JVM; each later start reuses it.
     */
    static SpongeBob game;

    static SpongeBob start() {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "SpongeBob" });
            // scoreBoard is set in startApp after resources and the save are loaded, so waiting
            // for it waits for that setup.
            waitFor("the MIDlet to start", () -> GameMIDlet.instance() != null && GameMIDlet.instance().scoreBoard != null);
            game = (SpongeBob) GameMIDlet.instance();
        }
        return game;
    }

    /** Starts the game and presses through the splash to the main menu. */
    static SpongeBob toMainMenu() {
        start();
        // Presses 5 (53 is KEY_NUM5) until the main menu shows, with no deadline of its own.
        while (game.navigator.screen != 1) {
            press(53);
        }
        return game;
    }

    /** From the main menu: Play, past the map's intro to world 1's run. */
    static World startRun() {
        choose(10);
        waitForState(10);
        // Each press of 5 moves on, and the wait that follows holds until the game reports the
        // next state.
        press(53);
        waitForState(2);
        press(53);
        waitForState(11);
        press(53);
        waitForState(3);
        return (World) get(game, "board");
    }

    static void press(int keyCode) {
        game.display.keyPressed(keyCode);
        game.display.keyReleased(keyCode);
        // The 200 ms gap spans several 20 ms ticks, so each press is handled before the next one.
        sleep(200);
    }

    static void hold(int keyCode, int ms) {
        game.display.keyPressed(keyCode);
        sleep(ms);
        game.display.keyReleased(keyCode);
    }

    static void softKey(boolean left) {
        // The left soft key is sent as -6, the right as -7.
        press(left ? -6 : -7);
    }

    static int state() {
        return ((Integer) get(game, "state")).intValue();
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message also carries the game's state at timeout, to show where it stalled.
                throw new AssertionError("timed out waiting for " + what + " in state " + state());
            }
            sleep(50);
        }
    }

    /** Draws one frame the way GameView does, so that drawing faults surface. */
    static Image frame() {
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // Renders on the test thread into an off-screen image rather than through the canvas.
        game.render(image.getGraphics());
        return image;
    }

    /** Main menu item ids in list order. */
    static int[] menuItems() {
        int[] items = (int[]) get(game.navigator, "items");
        int count = ((Integer) get(game.navigator, "menuCount")).intValue();
        // items is sized to the full menu list, but only the first menuCount entries are shown.
        int[] shown = new int[count];
        System.arraycopy(items, 0, shown, 0, count);
        return shown;
    }

    /** Moves the menu cursor to item id and chooses it. */
    static void choose(int item) {
        int[] items = menuItems();
        // Presses 8 (56) to move down; the cursor stops at the last row, so a missing item runs
        // past items.length presses and fails.
        for (int presses = 0; items[Renderer.cursor] != item; presses++) {
            if (presses > items.length) {
                throw new AssertionError("no item " + item + " in the menu");
            }
            press(56);
        }
        press(53);
    }

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // Walks up the superclasses, so fields declared in GameMIDlet, such as running, are found
        // on the game.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Puts the creature's middle on the frame's middle. */
    static void centre(World world, Creature creature) {
        creature.posX = getInt(world, "posX") + getInt(world, "focusX");
        // Adds half the creature's height, shifted by 10 to posY's scale; a height of 40 adds
        // 20480.
        creature.posY = getInt(world, "posY") + getInt(world, "focusY") + (creature.getHeight() >> 1 << 10);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

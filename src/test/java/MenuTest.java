/*
 * Runs four tests on one shared game, sorted by name so that a_ through d_ run in order, each
 * starting where the last one stopped. They go from the main menu into the hall of fame and back.
 * Then they play, pause by soft key and by host interruption, and turn sound off and on. Last,
 * they go back to the main menu and exit, checking that data was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J11 hall of fame, J14 pause, J15 sound and J17 exit, in this order in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_hallOfFameShowsTheKeptTableAndGoesBack() throws Exception {
        SpongeBob game = Harness.toMainMenu();
        assertEquals(1, game.scoreBoard.submitScore(0, new int[] { 700 }, null));
        Harness.choose(11);
        assertSame(game.scoreBoard, game.navigator.listener);
        Harness.sleep(200);
        String[][] pages = (String[][]) Harness.get(DialogBox.class, "pages");
        // Each row is a rank, two spaces and the score; the kept 700 is first and the rows after
        // it hold 0.
        assertEquals("1.  700", pages[0][0]);
        assertEquals("2.  0", pages[0][1]);
        Harness.frame();
        DataInputStream in = Platform.openInput("HoF");
        // Two strings precede the first score in the store.
        in.readUTF();
        in.readUTF();
        assertEquals(700, in.readInt());
        Platform.closeStreams();
        Harness.softKey(false);
        // The right soft key leaves the hall of fame; the listener is cleared as the main menu
        // returns.
        Harness.waitFor("the main menu", () -> game.navigator.listener == null && game.navigator.screen == 1);
    }

    @Test
    public void b_pauseMenuFromSoftKeyAndInterruption() throws Exception {
        SpongeBob game = Harness.game;
        Harness.choose(10);
        Harness.waitForState(10);
        Harness.softKey(false);
        Harness.waitFor("the pause menu", () -> game.navigator.screen == 2);
        // No pause item is hidden, so all three show.
        assertArrayEquals(new int[] { 13, 14, 15 }, Harness.menuItems());
        Harness.frame();
        Harness.choose(13);
        Harness.waitFor("the game", () -> game.navigator.screen == 0);
        // The game must put a command back on the right soft key after resuming.
        Harness.waitFor("the menu soft key", () -> Harness.get(game.display, "rightCommand") != null);
        assertEquals(10, Harness.state());
        // the host pauses and restarts the MIDlet (a minimised window): the pause menu opens and Resume leaves it
        MIDletBridge.getMIDletAccess(game).pauseApp();
        // startApp finds the loop running and calls dispatchShow, which calls onShow because a
        // game is in progress.
        MIDletBridge.getMIDletAccess(game).startApp();
        Harness.waitFor("the pause menu", () -> game.navigator.screen == 2);
        Harness.choose(13);
        Harness.sleep(500);
        assertEquals(0, game.navigator.screen);
        // The canvas's own hide and show notices must lead to the pause menu too.
        game.display.hideNotify();
        game.display.showNotify();
        Harness.waitFor("the pause menu", () -> game.navigator.screen == 2);
    }

    @Test
    public void c_soundSwitchesOffAndOn() {
        SpongeBob game = Harness.game;
        // Choosing sound flips setting 3 to 1, updateSound disables the player, and the pause menu
        // is rebuilt with the new label.
        Harness.choose(14);
        assertEquals(1, Platform.getSetting(3));
        assertFalse((Boolean) Harness.get(game.view, "enabled"));
        assertNull(Harness.get(game.view, "player"));
        // A disabled player returns before creating anything.
        game.view.play(0x80000000 + 110, -1);
        assertNull(Harness.get(game.view, "player"));
        String[][] lines = (String[][]) Harness.get(DialogBox.class, "itemLines");
        // Row 1 is the sound item, now labelled with text 168.
        assertEquals("#168", lines[1][0]);
        Harness.choose(14);
        assertEquals(0, Platform.getSetting(3));
        assertTrue((Boolean) Harness.get(game.view, "enabled"));
        Harness.choose(15);
        Harness.waitFor("the main menu", () -> game.navigator.screen == 1);
        // Play is no longer listed, leaving continue, new game, hall of fame and exit.
        assertArrayEquals(new int[] { 8, 9, 11, 12 }, Harness.menuItems());
    }

    @Test
    public void d_exitSavesAndEnds() throws Exception {
        SpongeBob game = Harness.game;
        Harness.choose(12);
        // Exit calls saveData, and destroyApp clears running, which this wait watches.
        Harness.waitFor("the end", () -> !(Boolean) Harness.get(game, "running"));
        DataInputStream in = Platform.openInput("gamedata");
        assertNotNull(in);
        // The save exists and its first int is 0.
        assertEquals(0, in.readInt());
        Platform.closeStreams();
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J12 save and continue, then J3 new game. */
public class SaveTest {

    @Test
    public void savedProgressContinuesThenNewGameResetsIt() {
        SpongeBob game = Harness.start();
        // J12: what saveData wrote to "gamedata" comes back in loadSave, as at the next start
        Harness.set(SpongeBob.class, "level", Integer.valueOf(3));
        Harness.set(game, "flags", Integer.valueOf(1));
        // levels 0 to 2 are passed, each with its photo
        int[][] levelData = (int[][]) Harness.get(game, "levelData");
        for (int i = 0; i < 3; i++) {
            levelData[i] = new int[] { 7, 8, i };
        }
        game.saveData();
        // Wipes the in-memory state so that only loadSave can restore it from the store.
        Harness.set(SpongeBob.class, "level", Integer.valueOf(0));
        Harness.set(game, "flags", Integer.valueOf(0));
        java.util.Arrays.fill(levelData, null);
        game.loadSave();
        assertEquals(3, Harness.getInt(SpongeBob.class, "level"));
        assertEquals(1, Harness.getInt(game, "flags"));
        assertArrayEquals(new int[] { 7, 8, 2 }, levelData[2]);
        Harness.toMainMenu();
        // Saved progress adds item 8 (continue) and 9 and drops 10; a fresh menu is { 10, 11, 12
        // }.
        assertArrayEquals(new int[] { 8, 9, 11, 12 }, Harness.menuItems());
        Harness.choose(8);
        Harness.waitForState(10);
        Harness.press(53);
        Harness.waitForState(2);
        // The map opens on the saved level.
        assertEquals(3, Harness.getInt(game, "selected"));

        // J3: from the pause menu back to the main menu, where new game clears and saves progress
        Harness.softKey(false);
        Harness.waitFor("the pause menu", () -> game.navigator.screen == 2);
        Harness.choose(15);
        Harness.waitFor("the main menu", () -> game.navigator.screen == 1);
        Harness.choose(9);
        Harness.waitFor("the main menu", () -> game.navigator.screen == 1);
        // Gives the new game time to clear and save before the menu is read.
        Harness.sleep(300);
        assertArrayEquals(new int[] { 10, 11, 12 }, Harness.menuItems());
        // A nonzero level proves that loadSave overwrites it with the cleared save.
        Harness.set(SpongeBob.class, "level", Integer.valueOf(5));
        game.loadSave();
        assertEquals(0, Harness.getInt(SpongeBob.class, "level"));
        assertEquals(0, Harness.getInt(game, "flags"));
    }
}

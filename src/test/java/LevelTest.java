import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** J9 goals, J13 album and J16 cheat, played through from the main menu. */
public class LevelTest {

    @Test
    public void goalClearsLevelAlbumShowsItsPhotoAndCheatSavesNothing() throws Exception {
        SpongeBob game = Harness.toMainMenu();
        World world = Harness.startRun();
        // J9: world 1's first goal is 500 points; two creatures in the frame make it
        Creature[] creatures = World.creatures;
        Harness.centre(world, creatures[0]);
        Harness.centre(world, creatures[1]);
        Harness.press(53);
        Harness.waitForState(17);
        // Each state is drawn once so that drawing faults show up.
        Harness.frame();
        Harness.press(53);
        Harness.waitForState(12);
        // level is static, so the class itself is the target.
        assertEquals(1, Harness.getInt(SpongeBob.class, "level"));
        int[][] levelData = (int[][]) Harness.get(game, "levelData");
        assertNotNull(levelData[0]);
        Harness.press(53);
        Harness.waitForState(10);
        Harness.press(53);
        Harness.waitForState(2);

        // J13: map entry 0 opens the album, which shows the photo of the passed level
        Harness.press(50);
        assertEquals(0, Harness.getInt(game, "selected"));
        Harness.press(53);
        Harness.waitForState(14);
        Harness.frame();
        Harness.press(53);
        Harness.waitForState(16);
        Harness.frame();
        Harness.press(53);
        Harness.waitForState(25);
        assertNotNull(Harness.get(game, "board"));
        Harness.frame();
        // The right soft key steps back a state each time: from 25 to 16, then to 10.
        Harness.softKey(false);
        Harness.waitForState(16);
        Harness.softKey(false);
        Harness.waitForState(10);
        Harness.press(53);
        Harness.waitForState(2);

        // J16: the cheat on the map draws a red border, # moves the level on and nothing is saved
        int[] code = { 57, 50, 55, 52, 55, 50, 52 };
        for (int i = 0; i < code.length; i++) {
            Harness.press(code[i]);
        }
        assertTrue(SpongeBob.cheatActive);
        // 35 is the # key.
        Harness.press(35);
        assertEquals(2, Harness.getInt(SpongeBob.class, "level"));
        Harness.frame();
        game.saveData();
        DataInputStream in = Platform.openInput("gamedata");
        // The saved level is still 1 although the cheat moved play to level 2.
        assertEquals(1, in.readInt());
        Platform.closeStreams();
        Harness.press(56);
        Harness.press(53);
        Harness.waitForState(11);
        Harness.press(53);
        Harness.waitForState(3);
        world = (World) Harness.get(game, "board");
        // Half a second of play, after which fuel must still be 100000.
        Harness.sleep(500);
        assertEquals(100000, Harness.getInt(world, "fuel"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J4 play, J5 world map, J6 run, J7 photo, J8 item and J10 end of run, in one game. */
public class RunTest {

    @Test
    public void playMapRunPhotoItemAndEnd() {
        SpongeBob game = Harness.toMainMenu();
        Harness.frame();
        Harness.choose(10);
        // J4: a first visit opens the map with the intro message
        Harness.waitForState(10);
        Harness.frame();
        // Key codes are the MIDP number keys: 53 is 5, 56 is 8, 50 is 2, 54 is 6, 42 is * and 35
        // is #.
        Harness.press(53);
        Harness.waitForState(2);
        assertEquals(1, Harness.getInt(game, "selected"));
        Harness.frame();
        // J5: world 2 is not reached yet and is refused
        Harness.press(56);
        // Moving to world 2 is allowed; only entering it with 5 is refused.
        assertEquals(2, Harness.getInt(game, "selected"));
        Harness.press(53);
        // Gives a refused entry time to show up as a state change.
        Harness.sleep(300);
        assertEquals(2, Harness.state());
        Harness.press(50);
        Harness.press(53);
        Harness.waitForState(11);
        Harness.frame();
        Harness.press(53);
        Harness.waitForState(3);
        World world = (World) Harness.get(game, "board");
        Harness.frame();
        // J6: fuel drains and the frame moves over the world
        int fuel = Harness.getInt(world, "fuel");
        int x = Harness.getInt(world, "posX");
        Harness.hold(54, 600);
        assertTrue(Harness.getInt(world, "fuel") < fuel);
        assertTrue(Harness.getInt(world, "posX") > x);
        Harness.frame();

        // J7: a photo of nothing scores nothing, one with a creature in the middle scores
        for (int i = 0; i < World.creatures.length; i++) {
            // Moves every creature 300 << 10 along posX so the first photo holds nothing.
            World.creatures[i].posX += 300 << 10;
        }
        Harness.press(53);
        Harness.waitFor("the photo", () -> (Boolean) Harness.get(world, "resultsReady"));
        assertEquals(0, Harness.getInt(world, "roundScore"));
        Harness.frame();
        // Another shot is only taken once both the results and the bonus have ended.
        Harness.waitFor("play again", () -> !(Boolean) Harness.get(world, "inResults") && !(Boolean) Harness.get(world, "bonusActive"));
        Creature creature = World.creatures[0];
        Harness.centre(world, creature);
        Harness.press(53);
        Harness.waitFor("the photo", () -> (Boolean) Harness.get(world, "resultsReady"));
        int score = Harness.getInt(world, "roundScore");
        assertTrue(score > 0);
        Harness.frame();
        // The first photo scored 0, so the total now equals this photo's score alone.
        Harness.waitFor("the score to move into the total", () -> Harness.getInt(world, "totalScore") == score);

        // J8: the item stuns the creature near the frame's middle and one item is used
        Harness.centre(world, creature);
        Harness.press(42);
        Harness.waitFor("the stun", () -> creature.state == 0);
        // Two items should remain, so exactly one was used.
        assertEquals(2, world.getMaxCount() - Harness.getInt(world, "usedItems"));

        // J10: # ends the run; the score enters the hall of fame and is saved
        Harness.press(35);
        Harness.waitForState(12);
        Harness.frame();
        int[][][] scores = (int[][][]) Harness.get(game.scoreBoard, "scores");
        // Index [0][0][0] is the top entry, and rank 1 shows the new score took it.
        assertEquals(score, scores[0][0][0]);
        assertEquals(1, Harness.getInt(game.scoreBoard, "rank"));
        Harness.press(53);
        Harness.waitForState(2);
        // Bit 0 of flags is set once the run has been saved.
        assertEquals(1, Harness.getInt(game, "flags") & 1);
    }
}

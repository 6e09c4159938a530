/*
 * Checks, level by level, that every goal listed in GOALS can be met on the map the game really
 * loads, and that a startled creature hides behind cover. load builds a World through stages 2 to
 * 5 and draws it once. photograph then stuns each creature, centres it in the frame, pushes the
 * unwanted ones aside and shoots. The goal test drives photograph slot by slot, watching goalsMet
 * and the save state, then presses key 8 and checks the records it saves. World.creatures and
 * World.hitIndices are static, so every call works on the world loaded last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the gameplay jobs rest on, on every level's map: goals, score goals, save state, hiding. */
public class RulesTest {

    /** Creature kinds framed together for each goal of each level, in levelTable order; null is a score goal. */
    static final int[][][] GOALS = {
        { null },
        { { 5 } },
        { { 12, 6 } },
        { { 10, 19 }, { 4, 12 } },
        { { 2 }, { 4, 8 } },
        { null, { 6, 0 } },
        { { 0, 2, 4 } },
        { { 7 }, { 1, 3 } },
        { { 13 }, { 7, 3 }, { 15 } },
        { { 1, 3, 5 }, null },
        { { 16 }, { 16, 16 }, { 8, 16 } },
        { { 13, 5, 9 }, { 7, 18 } },
        { { 12 }, { 6 }, { 8 }, { 0 }, { 4 } },
        { { 10, 19 }, { 14 } },
        { { 1, 17 }, { 9, 17 }, { 3, 17 }, { 7, 17 } },
        { null, { 1, 3 } },
        { { 11, 11, 19 }, { 1, 3, 11 } },
        { { 7 }, { 9, 13 }, { 3 }, { 1 }, { 15 } } };

    @BeforeClass
    public static void start() {
        Harness.toMainMenu();
    }

    /** Loads a level's map through stages 2 to 5 as the game does, with the game's world and mask. */
    static World load(int level) {
        int world = SpongeBob.levelTable[level][0];
        int variant = SpongeBob.levelTable[level][1];
        Harness.set(SpongeBob.class, "currentWorld", Integer.valueOf(world));
        // The mask is the variant shifted left by the world number, so world 2 with variant 1
        // gives 4.
        Harness.set(SpongeBob.class, "unlockMask", Integer.valueOf(variant << world));
        World board = new World();
        board.setLevelAndMode(world, variant);
        for (int stage = 2; stage <= 5; stage++) {
            board.loadStage(stage);
        }
        // Draws one frame onto an off-screen image the size of the screen.
        board.render(Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics());
        return board;
    }

    /** Frames one creature of each kind (all of them for null), stunned, keeps the rest away and shoots. */
    static void photograph(World world, int[] kinds) {
        // Every hit index is reset to -1 before the shot.
        Arrays.fill(World.hitIndices, -1);
        Creature[] creatures = World.creatures;
        boolean[] framed = new boolean[creatures.length];
        // With null kinds every creature stays framed; otherwise none is framed until the loop
        // below picks one per kind.
        Arrays.fill(framed, kinds == null);
        for (int k = 0; kinds != null && k < kinds.length; k++) {
            int i = 0;
            // Takes the first creature of the wanted kind that is not yet framed, so a goal such
            // as { 16, 16 } needs two different creatures.
            while (i < creatures.length && (framed[i] || creatures[i].kind != kinds[k])) {
                i++;
            }
            assertTrue("no creature of kind " + kinds[k] + " on the map", i < creatures.length);
            framed[i] = true;
        }
        for (int i = 0; i < creatures.length; i++) {
            creatures[i].setState(0);
            Harness.centre(world, creatures[i]);
            if (!framed[i]) {
                // Positions are scaled by 1024, so this moves the creature 100 units to the right,
                // out of the shot.
                creatures[i].posX += 100 << 10;
            }
        }
        int total = Harness.getInt(world, "totalScore");
        // Key 5 shoots; 50 ms later the flag at flagsIndex must read 1, and the 1100 and 2100 ms
        // updates carry the photo through its results.
        world.handleInput(5);
        world.update(50);
        int round = Harness.getInt(world, "roundScore");
        assertEquals(1, world.buildSaveState(false)[0][World.flagsIndex]);
        world.update(1100);
        world.update(2100);
        // a photo that leaves the level open enters the total once, when its score moves over
        if (world.buildSaveState(false)[0][1] != 1) {
            assertEquals("the photo's score", total + round, Harness.getInt(world, "totalScore"));
        }
    }

    @Test
    public void everyGoalOfEveryLevelIsMetOnItsMapAndSaved() {
        for (int level = 0; level < GOALS.length; level++) {
            World world = load(level);
            String name = "level " + level;
            assertEquals(name, 2, world.buildSaveState(false)[0][1]);
            for (int slot = 0; slot < GOALS[level].length; slot++) {
                int[] kinds = GOALS[level][slot];
                if (kinds != null && kinds.length > 1) {
                    // Shoots all but the last creature of the goal, for { 12, 6 } only kind 12,
                    // which must leave goalsMet unchanged.
                    photograph(world, Arrays.copyOf(kinds, kinds.length - 1));
                    assertEquals(name + ": a goal needs all its creatures in one photo", slot, world.goalsMet);
                }
                for (int photos = 0; world.goalsMet == slot; photos++) {
                    // A score goal may take up to 25 photos; a creature goal must be met by its
                    // first full photo.
                    assertTrue(name + " goal " + slot, photos < (kinds == null ? 25 : 1));
                    photograph(world, kinds);
                }
                // Entry 1 of the first record reads 2 before any photo, 0 while goals remain and 1
                // once the last goal is met.
                assertEquals(name, world.goalsMet < GOALS[level].length ? 0 : 1, world.buildSaveState(false)[0][1]);
            }
            int[][] saves = world.buildSaveState(false);
            assertNull(saves[1]);
            assertNull(saves[2]);
            // Key 8 followed by one update fills records 1 and 2; record 2 holds the world at 9
            // and the variant at 11, and after its first 12 values it holds groups of 7.
            world.handleInput(8);
            world.update(1);
            saves = world.buildSaveState(false);
            assertNotNull(saves[1]);
            assertEquals(name, SpongeBob.levelTable[level][0], saves[2][9]);
            assertEquals(name, SpongeBob.levelTable[level][1], saves[2][11]);
            assertEquals(0, (saves[2].length - 12) % 7);
        }
    }

    @Test
    public void aStartledCreatureRunsBehindCoverAndIsHiddenThere() {
        World world = load(0);
        Harness.set(world, "posX", Integer.valueOf(0));
        world.update(1);
        Creature creature = World.creatures[1];
        // On level 0 the second creature is of kind 2.
        assertEquals(2, creature.kind);
        creature.setX(120);
        creature.setY(360);
        creature.tryStartChase();
        assertEquals(2, creature.state);
        for (int updates = 0; !creature.caught; updates++) {
            // 200 updates of 50 ms give the creature 10 seconds to reach cover.
            assertTrue("the creature reaches cover", updates < 200);
            world.update(50);
        }
        assertTrue(creature.touchesOther());
    }
}

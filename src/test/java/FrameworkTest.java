/*
 * Checks rules under the game. Resource ids map to whole files, and texts take arguments. A line
 * narrower than a character still holds one. A record store keeps the last write. Hall-of-fame
 * ranks follow score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules under the jobs: resources by id, texts with arguments, record stores, hall-of-fame ranks. */
public class FrameworkTest {

    @Test
    public void resourcesAreReadWholeByIdAndTextsTakeArguments() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/117"));
        // 0x80000075 masks to 117, so the bytes must equal resource file 117 exactly.
        assertArrayEquals(file, DataTable.getBytes(0x80000075));
        DataInputStream in = DataTable.openStream(0x80000075);
        in.readFully(new byte[file.length]);
        // The stream holds the file and nothing more.
        assertEquals(-1, in.read());
        DataTable.release();
        assertEquals("#107 30", DataTable.formatText(0x6b, new String[] { "30" }));
        try {
            DataTable.getBytes(0x80000000 + 999);
            throw new AssertionError("a missing resource must not pass unseen");
        } catch (RuntimeException e) {
            // The message names the resource path built from the masked id.
            assertEquals("missing resource /999", e.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void aLineNarrowerThanOneCharacterHoldsOneCharacter() {
        // Brings up the headless host before Font is used.
        Harness.start();
        // Width 1 is narrower than any character, yet each line still takes one character.
        assertArrayEquals(new String[] { "#", "1" }, DialogBox.wrapLines("#1", 1, Font.getDefaultFont()));
    }

    @Test
    public void recordStoreKeepsTheLastWriteAndHallOfFameRanksByScore() throws Exception {
        SpongeBob game = Harness.start();
        // A store that does not exist yields null.
        assertNull(Platform.openInput("nothing"));
        // The second write replaces the first record, so the read gives 2 with nothing after it.
        for (int value = 1; value <= 2; value++) {
            DataOutputStream out = Platform.openOutput("test");
            out.writeInt(value);
            Platform.closeStreams();
        }
        DataInputStream in = Platform.openInput("test");
        assertEquals(2, in.readInt());
        assertEquals(-1, in.read());
        Platform.closeStreams();

        int[] scores = { 700, 500, 900, 500, 100, 100 };
        // Ties rank below earlier equal scores: the second 500 lands at 4, behind 900, 700 and
        // 500, and the two 100s take 5 and 6.
        int[] ranks = { 1, 2, 1, 4, 5, 6 };
        for (int i = 0; i < scores.length; i++) {
            assertEquals("score " + i, ranks[i], game.scoreBoard.submitScore(0, new int[] { scores[i] }, null));
        }
    }
}

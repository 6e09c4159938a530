import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start and J2 main menu on a fresh install. */
public class StartTest {

    @Test
    public void splashPlaysThenFreshMainMenuOffersPlay() {
        SpongeBob game = Harness.start();
        Harness.frame();
        // with no key the logo and the language splash run out by themselves
        Harness.waitFor("the main menu", () -> game.navigator.screen == 1);
        assertEquals("#186", ((String[]) Harness.get(TextLayout.class, "footer"))[0]);
        // A fresh install offers no continue item; compare the saved menu in SaveTest.
        assertArrayEquals(new int[] { 10, 11, 12 }, Harness.menuItems());
        // The main menu always brings up its scroller.
        assertTrue(Harness.get(game, "scroller") != null);
        Harness.frame();
    }
}

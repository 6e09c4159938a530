import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The calls the framework makes on the game screen while the game, not a menu, is shown.
 */
public interface GameScreen {

    void onStart();

    void updateGame(int dt, int elapsed);

    /**
     * Called every game frame, after updateGame and before updateSound.
     */
    void refreshCommands();

    /**
     * render passes false.
     */
    void paint(Graphics g, boolean clipped);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void commandAction(Command c);
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The calls the navigator makes on a screen it shows in place of its own menus.
 */
public interface ScreenListener {

    /**
     * Every menu frame the navigator calls checkPendingNameEntry, then processInput, then
     * flushEffects, in that order.
     */
    void checkPendingNameEntry();

    void processInput(int type, int count);

    void flushEffects();

    /**
     * render passes false for overlay.
     */
    void drawScreen(Graphics g, boolean overlay);

    void handleKeyInput(int keyCode, int gameAction);

    void handleKeyRelease(int keyCode, int gameAction);

    void handleCommand(Command command);
}

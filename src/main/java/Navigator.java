import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;

/**
 * The menus: screen 1 is the main menu, screen 2 the pause menu, both lists drawn by DialogBox
 * over the scrolling background; a ScreenListener such as the hall of fame can take their place.
 * Screen 0 is the game itself.
 */
public final class Navigator {

    // items: 8 continue, 9 new game, 10 play, 11 hall of fame, 12 exit, 13 resume, 14 sound,
    // 15 main menu; item n is labelled by text 152 + n, sound off by text 168
    private static final int[] MAIN_MENU = { 8, 9, 10, 11, 12 };
    private static final int[] PAUSE_MENU = { 13, 14, 15 };

    public int screen;
    public ScreenListener listener;

    private final GameMIDlet game;
    private final Command select;
    private Command[] commands;
    private int[] items;
    private int menuType;
    private int menuCount;
    private int move;
    private boolean chosen;

    public Navigator(GameMIDlet game) {
        this.game = game;
        // This reads a text, so the text file is loaded while the MIDlet is still being built.
        select = new Command(DataTable.getText(8), Command.OK, 1);
    }

    public void showScreen(int id) {
        screen = id;
        listener = null;
        // the pause menu is only reached from a game, which stays in progress
        if (id == 2) {
            Platform.setFlag(9, 1);
        }
        // Any id but 1 gives the pause menu.
        int[] all = id == 1 ? MAIN_MENU : PAUSE_MENU;
        items = new int[all.length];
        int count = 0;
        for (int i = 0; i < all.length; i++) {
            // An item hidden by its option is left out. Only the first count entries of items are
            // valid.
            if (Platform.getOption(all[i]) == 0) {
                items[count++] = all[i];
            }
        }
        DialogBox.showList(count, null, DataTable.getText(id == 1 ? 0 : 169), 1, 0, 0, -1, -1, null);
        for (int i = 0; i < count; i++) {
            int text = 152 + items[i];
            // A non-zero setting 3 means sound is off, so the sound row shows text 168.
            if (items[i] == 14 && Platform.getSetting(3) != 0) {
                text = 168;
            }
            DialogBox.setItem(i, null, DataTable.getText(text), 0);
        }
        // Every showScreen puts the cursor back on the top row, including the redraw after a sound
        // toggle.
        Renderer.cursor = 0;
        showMenu(0, count, new Command[] { select });
    }

    /**
     * Puts commands on the soft keys in place of the last menu's; type 0 is a list of count
     * rows, 1 a text, 3 a name entry.
     */
    public void showMenu(int type, int count, Command[] commands) {
        // The last menu's soft keys are removed first, so two menus' commands never show together.
        if (this.commands != null) {
            for (int i = 0; i < this.commands.length; i++) {
                game.display.removeSoftKey(this.commands[i]);
            }
        }
        this.commands = commands;
        menuType = type;
        menuCount = count;
        for (int i = 0; i < commands.length; i++) {
            game.display.setSoftKey(commands[i], null);
        }
    }

    public void routeKey(int keyCode, int gameAction) {
        // Only the last key before a tick counts. move is overwritten, not added to.
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            move = -1;
        } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            move = 1;
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            chosen = true;
        }
    }

    public void routeCommand(Command command) {
        if (command == select) {
            chosen = true;
        }
    }

    /**
     * Applies the last key in the loop thread: moves the list cursor or pages the text, and acts
     * on a chosen row.
     */
    public void routeInput(int type, int count) {
        if (type == 0 && count > 0) {
            // Keeps the cursor within 0..count-1. With count 3 and the cursor on 2, a move of 1
            // stays on 2.
            Renderer.cursor = Math.max(0, Math.min(count - 1, Renderer.cursor + move));
        }
        DialogBox.scroll(move);
        move = 0;
        // A listener's list also sets selection. Only the navigator's own menus go on to choose.
        if (chosen && type == 0 && count > 0) {
            Platform.selection = Renderer.cursor;
            if (listener == null) {
                choose(items[Renderer.cursor]);
            }
        }
        // Cleared even when nothing acted on it, so a stale press cannot fire later.
        chosen = false;
    }

    final void tick() {
        if (listener != null) {
            listener.checkPendingNameEntry();
            listener.processInput(menuType, menuCount);
            listener.flushEffects();
        } else {
            routeInput(menuType, menuCount);
        }
    }

    private void choose(int item) {
        if (item == 11) {
            Platform.setFlag(12, 1);
            listener = game.scoreBoard;
        } else if (item == 12) {
            game.saveData();
            game.exit();
        } else if (item == 14) {
            // Flips setting 3 between 0 and 1, then redraws the pause menu with the new label.
            Platform.settings[3] ^= 1;
            game.updateSound();
            showScreen(2);
        } else {
            // continue, new game, play and resume start the game; main menu is left to the
            // game's loop, which polls it
            Platform.choice = item == 13 ? 0 : item;
            // An empty command list takes the menu's soft keys away.
            showMenu(0, 0, new Command[0]);
            DialogBox.hide();
            screen = 0;
            if (item != 15) {
                game.onStart();
            }
        }
    }

    /**
     * Leaves a listener's screen for menu screen.
     */
    public void playEffect(int effect, int screen) {
        // effect is not used.
        showScreen(screen);
    }

    /**
     * A short tone: 1 for a refusal, 2 for a confirmation.
     */
    public void playSound(int id) {
        if (Platform.getSetting(3) == 0) {
            try {
                // Note 60 + 12 * id is 72 for a refusal and 84 for a confirmation, an octave
                // apart. It plays for 80 ms at volume 60.
                Manager.playTone(60 + 12 * id, 80, 60);
            } catch (Exception e) {
            }
        }
    }
}

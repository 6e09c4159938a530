/*
 * Provides the full-screen canvas through which the game draws and receives input. Paint, key
 * events and show/hide notifications are forwarded to the owning GameMIDlet, and any exception
 * thrown from those callbacks is swallowed. Two soft keys, one per side, are drawn over the game
 * image as an icon or as an outlined label, and key codes -6 and -7 fire their commands directly.
 * setActive works with hideNotify and showNotify so that the game's own screen changes do not
 * trigger pause or show handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements CommandListener {

    /**
     * Every callback dereferences it; a null here ends in the catch blocks.
     */
    public GameMIDlet game;
    /**
     * ignoreShow suppresses the next showNotify forward; paused suppresses the pause forward in
     * hideNotify.
     */
    private boolean ignoreShow;
    private boolean paused;
    /**
     * One command per side: setSoftKey fills the left pair from SCREEN, OK, HELP and ITEM
     * commands, and the right pair from BACK, CANCEL, STOP and EXIT.
     */
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;
    private Font font;

    public GameView() {
        // Passing false keeps key events flowing to keyPressed and the other key callbacks.
        super(false);
        game = null;
        ignoreShow = false;
        paused = false;
        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * The game image is drawn first so the soft keys sit on top; drawSoftKeys leaves its clip set
     * on g.
     */
    public final void paint(Graphics g) {
        try {
            game.render(g);
            drawSoftKeys(g);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Soft keys act on press only, because keyRepeated and keyReleased drop -6 and -7; a soft key
     * with no command does nothing.
     */
    protected final void keyPressed(int keyCode) {
        try {
            if (keyCode == -6) {
                if (leftCommand != null) {
                    game.dispatchCommand(leftCommand);
                }
            } else if (keyCode == -7) {
                if (rightCommand != null) {
                    game.dispatchCommand(rightCommand);
                }
            } else {
                game.dispatchKeyPressed(keyCode);
            }
        } catch (Throwable throwable) {
        }
    }

    protected final void keyRepeated(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                game.dispatchKeyRepeated(keyCode);
            }
        } catch (Throwable throwable) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                game.dispatchKeyReleased(keyCode);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Pauses the game when the canvas is hidden, unless setActive(false) came first.
     */
    protected final void hideNotify() {
        try {
            if (!paused) {
                game.pauseApp();
            }
        } catch (Throwable throwable) {
        }
    }

    protected final void showNotify() {
        try {
            // The flag is set by setActive and cleared by the showNotify of its own setCurrent
            // call, so that call does not trigger dispatchShow.
            if (ignoreShow) {
                ignoreShow = false;
            } else {
                game.dispatchShow();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Activating marks the next showNotify as self-caused before calling setCurrent. Deactivating
     * only sets paused, so the hideNotify that follows does not call pauseApp.
     */
    public final void setActive(boolean active) {
        if (active) {
            paused = false;
            ignoreShow = true;
            Display.getDisplay(game).setCurrent(this);
        } else {
            paused = true;
        }
    }

    public final void setSoftKey(Command command, Image image) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = command;
                leftIcon = image;
                break;

            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = command;
                rightIcon = image;
                break;

            default:
                break;
        }
    }

    /**
     * Clears the side chosen by the command's type alone, whether or not the given command is the
     * one stored there.
     */
    public final void removeSoftKey(Command command) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = null;
                leftIcon = null;
                break;

            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon = null;
                break;

            default:
                break;
        }
    }

    /**
     * Clips to a bottom strip the font height plus 6 pixels tall and anchors each side 2 pixels
     * above the bottom edge. An icon, when set, replaces the text label.
     */
    private void drawSoftKeys(Graphics g) {
        int baseline = GameMIDlet.screenHeight - 2;
        g.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, font.getHeight() + 2 + 4);
        g.setFont(font);
        if (leftCommand != null) {
            if (leftIcon != null) {
                g.drawImage(leftIcon, 2, baseline, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int labelX = 3;
                int labelY = baseline - 1;
                // black outline, then the white label on top
                g.setColor(0);
                g.drawString(leftCommand.getLabel(), labelX - 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), labelX, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), labelX + 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), labelX, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(leftCommand.getLabel(), labelX, labelY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightCommand != null) {
            if (rightIcon != null) {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseline, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                int labelX = GameMIDlet.screenWidth - 2;
                int labelY = baseline - 1;
                g.setColor(0);
                g.drawString(rightCommand.getLabel(), labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString(rightCommand.getLabel(), labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Commands delivered through CommandListener take the same path as soft key presses.
     */
    public final void commandAction(Command command, Displayable displayable) {
        game.dispatchCommand(command);
    }

    public final int getHeight() {
        return super.getHeight();
    }
}

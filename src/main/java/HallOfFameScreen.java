/*
 * Keeps a per-level table of the top five scores with player names, stores it in the "HoF" record
 * through Platform streams, and drives the dialogs that show it. init sizes the tables from the
 * midlet's level data, then loads the record or writes a default one. submitScore ranks a result
 * and asks for the result view. A view is requested by setting state; the next processInput call
 * shows it through showState and then resets state to idle. Commands and keys set nextState or
 * actionPending, resumeAfterPrompt applies a confirmed choice, and flushEffects plays any sound
 * that showState queued.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HallOfFameScreen implements ScreenListener {

    private static final int BUTTON_BACK = 8;

    private static final int BUTTON_OK = 11;

    private static final int SOUND_ERROR = 1;

    private static final int SOUND_CONFIRM = 2;

    private static final int STATE_IDLE = 0;

    private static final int STATE_MAIN = 2;

    private static final int STATE_BACK = -1;

    private static final int STATE_EXIT = -2;

    private static final int PROMPT_PICK_LEVEL = 5;

    private static final int PROMPT_NAME = 6;

    /**
     * Only ROWS rows are shown and saved, but the arrays hold ROWS + 1 so that insertScore has a
     * spare slot to push the displaced last entry into.
     */
    private static final int ROWS = 5;

    /**
     * A one-shot request: processInput shows any nonzero value once, then sets it back to
     * STATE_IDLE; the value ROWS - 1 (4) stands for the result view.
     */
    private int state;

    /**
     * The state showState last displayed; handleCommand, handleKeyInput and resumeAfterPrompt
     * branch on it.
     */
    private int previousState;

    /**
     * The state that a BACK or CANCEL command switches to.
     */
    private int nextState;

    private boolean actionPending;

    private int[] lastScore;

    private int levelIndex;

    private static Command backCommand;

    private static Command selectCommand;

    private int rank;

    private GameMIDlet midlet;

    private static GameView screenHost;

    private Navigator navigator;

    private Command[] commands;

    private int pendingSound = 0;

    private int pendingEffect = 1;

    /**
     * Indexed [level][row], matching the first two indexes of scores; row ROWS is the overflow
     * slot.
     */
    private String[][] names = null;

    /**
     * Indexed [level][row][column]; only column 0 decides ranking.
     */
    private int[][][] scores = null;

    /**
     * Set by submitScore and cleared by buildScoreText, so the rank line appears only in the first
     * table built after a submit.
     */
    private static boolean showHeader;

    /**
     * Each level's row holds its title text id at index 0, followed by one heading text id per
     * score column.
     */
    private static int[][] levelData = null;

    private String playerName;

    public final void init(GameMIDlet midlet, Navigator navigator, GameView screen) {
        this.screenHost = screen;
        this.midlet = midlet;
        this.navigator = navigator;
        Display.getDisplay(midlet);
        this.levelData = this.midlet.getKeyPairs();
        this.names = new String[this.levelData.length][ROWS + 1];
        // The first level's row sets the column count for every level: {t} still gets one column,
        // and {t, a, b} gets two.
        int columnCount = this.levelData[0].length - 1;
        if (columnCount == 0) {
            columnCount = 1;
        }
        this.lastScore = new int[columnCount];
        this.scores = new int[this.levelData.length][ROWS + 1][columnCount];
        // The stream is opened only to test whether the record exists; loadScores reopens it to
        // read.
        try {
            DataInputStream in = Platform.openInput("HoF");
            if (in != null) {
                in.close();
                Platform.closeStreams();
                loadScores();
                return;
            } else {
                Platform.closeStreams();
                playerName = "PLAYER";
                int value = 0;
                for (int i = 0; i < scores.length; i++) {
                    for (int j = 0; j < scores[i].length; j++) {
                        names[i][j] = "PLAYER";
                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = value;
                        }
                    }
                }
                saveScores();
                return;
            }
        } catch (Exception e) {
            // Any failure leaves the tables as allocated, with null names and zero scores.
            return;
        }
    }

    /**
     * Returns the 1-based rank the score took, or ROWS + 1 (6) when it did not reach the table;
     * the score array must not be longer than lastScore.
     */
    public final int submitScore(int levelIndex, int[] score, String playerName) {
        this.showHeader = true;
        this.rank = ROWS + 1;
        for (int i = 0; i < score.length; i++) {
            lastScore[i] = score[i];
        }
        this.levelIndex = levelIndex;
        // A score only qualifies by beating the last row's first column; a tie does not.
        if (lastScore[0] > scores[levelIndex][ROWS - 1][0]) {
            insertScore(lastScore, "PLAYER");
            state = ROWS - 1;
        } else {
            state = ROWS - 1;
        }
        return rank;
    }

    /**
     * Format: the player name, then for each level ROWS entries of a name followed by its column
     * ints; loadScores must read in the same order.
     */
    private void saveScores() {
        try {
            DataOutputStream out = Platform.openOutput("HoF");
            out.writeUTF(playerName);
            for (int i = 0; i < levelData.length; i++) {
                for (int k = 0; k < ROWS; k++) {
                    out.writeUTF(names[i][k]);
                    for (int j = 0; j < scores[i][k].length; j++) {
                        out.writeInt(scores[i][k][j]);
                    }
                }
            }
            out.close();
            Platform.closeStreams();
        } catch (Exception e) {
        }
    }

    private void showState() {
        // Soft keys from the previous dialog are removed before the new dialog adds its own.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                screenHost.removeSoftKey(commands[i]);
            }
            commands = null;
        }
        if (state == PROMPT_PICK_LEVEL) {
            if (levelData.length != 1) {
                int count = levelData.length;
                DialogBox.showList(count, null, DataTable.getText(193), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < count; i++) {
                    DialogBox.setItem(i, null, DataTable.getText(levelData[i][0]), 0);
                }
                nextState = STATE_EXIT;
                // The command labelled with text 8 has type OK, so handleCommand treats it as
                // confirming the selection; the one labelled with text 11 has type BACK and leads
                // to nextState.
                backCommand = new Command(DataTable.getText(8), Command.OK, 1);
                selectCommand = new Command(DataTable.getText(BUTTON_OK), Command.BACK, 1);
                commands = new Command[]{backCommand, selectCommand};
                navigator.showMenu(0, count, commands);
            } else {
                levelIndex = 0;
                state = STATE_MAIN;
                showState();
            }
        } else if (state == PROMPT_NAME) {
            DialogBox.showText(null, DataTable.getText(195), 0, 0, 0, -1, -1, null);
            Platform.setName(0, playerName);
            backCommand = new Command(DataTable.getText(9), Command.OK, 1);
            commands = new Command[]{backCommand};
            navigator.showMenu(3, 0, commands);
        } else if (state == STATE_MAIN) {
            nextState = STATE_EXIT;
            DialogBox.showText(null, DataTable.getText(levelData[levelIndex][0]), 0, 0, 0, -1, -1, "");
            DialogBox.setText(buildScoreText());
            new Command(DataTable.getText(192), Command.OK, 1);
            selectCommand = new Command(DataTable.getText(BUTTON_OK), Command.BACK, 1);
            commands = new Command[]{selectCommand};
            navigator.showMenu(1, 1, commands);
        } else if (state == ROWS - 1) {
            nextState = STATE_EXIT;
            DialogBox.showText(null, DataTable.getText(levelData[levelIndex][0]), 0, 0, 0, -1, -1, "");
            DialogBox.setText(buildScoreText());
            new Command(DataTable.getText(192), Command.BACK, 1);
            backCommand = new Command(DataTable.getText(BUTTON_OK), Command.BACK, 1);
            commands = new Command[]{backCommand};
            navigator.showMenu(1, 1, commands);
        }
        // Going back from the main table returns to the level list, unless there is only one
        // level.
        if (this.state == STATE_MAIN) {
            if (levelData.length != 1) {
                this.nextState = PROMPT_PICK_LEVEL;
            } else {
                this.nextState = STATE_EXIT;
            }
        }
        if (this.state == STATE_EXIT) {
            pendingSound = SOUND_CONFIRM;
        }
        if (this.state == STATE_BACK) {
            pendingSound = SOUND_ERROR;
        }
        // Saved after any nested showState call, so it names the view that is actually on screen.
        previousState = state;
    }

    /**
     * Reads in the order saveScores writes; a failure partway leaves the rows read so far and
     * keeps the rest.
     */
    private void loadScores() {
        try {
            DataInputStream in = Platform.openInput("HoF");
            playerName = in.readUTF();
            for (int i = 0; i < levelData.length; i++) {
                for (int k = 0; k < ROWS; k++) {
                    names[i][k] = in.readUTF();
                    for (int j = 0; j < scores[i][k].length; j++) {
                        scores[i][k][j] = in.readInt();
                    }
                }
            }
            in.close();
            Platform.closeStreams();
        } catch (Exception e) {
        }
    }

    private String buildScoreText() {
        StringBuffer sb = new StringBuffer();
        if (rank <= ROWS && showHeader) {
            // "\\n" is a backslash followed by n, not a newline character; DialogBox receives it
            // as written.
            sb.append(DataTable.formatText(188, new String[]{"" + rank})).append("\\n");
        } else if (showHeader) {
            sb.append(DataTable.formatText(189, new String[]{"" + ROWS})).append("\\n");
        }
        // Headings appear only when the level has more than one score column.
        if (levelData[levelIndex].length > 2) {
            sb.append("  ");
            for (int i = 1; i < levelData[levelIndex].length; i++) {
                sb.append(DataTable.getText(levelData[levelIndex][i])).append("  ");
            }
            sb.append("\\n");
        }
        for (int k = 0; k < ROWS; k++) {
            // Flag 4 set to 1 mirrors each row: for row 3 with values {30, 2} it builds "2  30
            // .3" instead of "3.  30  2", with each value passed through formatNumber.
            if (Platform.getFlag(4) == 1) {
                for (int i = scores[levelIndex][k].length - 1; i >= 0; i--) {
                    sb.append(midlet.formatNumber(levelIndex, i, scores[levelIndex][k][i])).append("  ");
                }
            }
            if (Platform.getFlag(4) == 1) {
                sb.append(".").append(k + 1);
            } else {
                sb.append(k + 1).append(".");
            }
            if (Platform.getFlag(4) == 0) {
                for (int i = 0; i < scores[levelIndex][k].length; i++) {
                    sb.append("  ").append(midlet.formatNumber(levelIndex, i, scores[levelIndex][k][i]));
                }
            }
            if (k < ROWS - 1) {
                sb.append("\\n");
            }
        }
        showHeader = false;
        return sb.toString();
    }

    /**
     * Copies the score so the table row does not share the caller's array.
     */
    private void insertScore(int[] score, String playerName) {
        int[] scoreTemp = new int[score.length];
        for (int i = 0; i < score.length; i++) {
            scoreTemp[i] = score[i];
        }
        // Walks up from the last row, shifting beaten entries down until the new score's slot is found.
        boolean inserted = false;
        for (int k = ROWS - 1; k >= 0; k--) {
            // Example: rows 50, 40, 30, 20, 10 and a new 35, with rank starting at 6. Rows 4, 3
            // and 2 are each shifted down, taking rank to 3. At k = 1, 35 <= 40, so the score goes
            // into slot 2, which is 1-based rank 3.
            if (score[0] > scores[levelIndex][k][0] && !inserted) {
                // Rows move by reference, so slots k and k + 1 briefly share one array; the
                // insertion later in the same pass overwrites slot k.
                scores[levelIndex][k + 1] = scores[levelIndex][k];
                this.names[levelIndex][k + 1] = this.names[levelIndex][k];
                rank--;
                if (k == 0) {
                    scores[levelIndex][k] = scoreTemp;
                    this.names[levelIndex][k] = playerName;
                    inserted = true;
                }
            }
            // A tie goes below the existing entry.
            if (score[0] <= scores[levelIndex][k][0] && !inserted) {
                scores[levelIndex][k + 1] = scoreTemp;
                this.names[levelIndex][k + 1] = playerName;
                inserted = true;
            }
        }
        saveScores();
    }

    /**
     * Clears the queued sound after playing it, so each one plays only once.
     */
    public final void flushEffects() {
        if (pendingSound != 0) {
            navigator.playEffect(2, pendingEffect);
            navigator.playSound(pendingSound);
            pendingSound = 0;
        }
    }

    /**
     * When flag 12 is set, the next input shows the level list with no rank line, and the flag is
     * cleared so this happens once.
     */
    public final void checkPendingNameEntry() {
        if (Platform.getFlag(12) == 1) {
            showHeader = false;
            state = PROMPT_PICK_LEVEL;
            Platform.setFlag(12, 0);
        }
    }

    public final void processInput(int type, int api) {
        // The state is consumed before input is routed, so a state that resumeAfterPrompt sets is
        // shown on the following call.
        if (state != STATE_IDLE) {
            showState();
            state = STATE_IDLE;
        }
        // A pending confirm takes the place of normal routing for this call.
        if (actionPending) {
            resumeAfterPrompt();
            actionPending = false;
            return;
        }
        navigator.routeInput(type, api);
    }

    public final void drawScreen(Graphics g, boolean overlay) {
        DialogBox.paint(g);
    }

    public final void handleKeyInput(int keyCode, int physicalKey) {
        // && binds tighter than ||: every key except 53 or BUTTON_BACK is routed, and every key is
        // routed while the name prompt is shown. On the level list those two keys confirm; in
        // other views they are dropped.
        if (keyCode != 53 && physicalKey != BUTTON_BACK || previousState == PROMPT_NAME) {
            navigator.routeKey(keyCode, physicalKey);
        } else if (previousState == PROMPT_PICK_LEVEL) {
            actionPending = true;
            return;
        }
    }

    public final void handleKeyRelease(int keyCode, int physicalKey) {
    }

    public final void handleCommand(Command command) {
        switch(command.getCommandType()) {
            case Command.BACK:
            case Command.CANCEL:
                // The name prompt passes its commands on to the navigator rather than changing
                // state.
                if (previousState != PROMPT_NAME) {
                    state = nextState;
                } else {
                    navigator.routeCommand(command);
                }
                break;
            case Command.OK:
                actionPending = true;
                break;
            default:
                break;
        }
    }

    private void resumeAfterPrompt() {
        // Platform.selection holds the list index the navigator last confirmed, which is used as the
        // level index.
        int index = Platform.selection;
        switch(previousState) {
            case PROMPT_PICK_LEVEL:
                levelIndex = index;
                state = STATE_MAIN;
                break;
            // Saves the entered name as the new default, then inserts the last submitted score
            // under it.
            case PROMPT_NAME:
                state = ROWS - 1;
                playerName = Platform.getName(0);
                insertScore(lastScore, playerName);
                break;
        }
    }
}

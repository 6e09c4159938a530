/**
 * Queries and selection access for a scoreboard's table size, level and state.
 */
public interface ScoreboardHost {

    int getRowCount();

    int getColumnCount();

    boolean isFinished();

    boolean isReady();

    int getLevel();

    int getScoreCount();

    void setSelection(int selectedIndex);

    int getSelection();
}

/**
 * A map item or creature among the world's sprites, sorted by its bottom y for painting and
 * for the creatures' blocking tests.
 */
public interface WorldSprite {

    int getX();

    int getHeight();

    boolean isCover();

    boolean isObstacle();

    int getWidth();

    int getY();

    /**
     * Tells the sprite where it landed after sorting.
     */
    void setSortIndex(int index);

    /**
     * Breaks ties between sprites with the same y.
     */
    int getBaseY();
}

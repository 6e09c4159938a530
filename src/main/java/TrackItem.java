/**
 * A map item among the world's sprites: kind 1 stands on the ground, kind 2 hangs in the air;
 * index is its row in World's ground or aerial item table.
 */
public final class TrackItem implements WorldSprite {

    public int kind;
    public int index;
    private int x;
    private int y;
    private int width;
    private int height;
    private int baseY;
    private boolean cover;

    /**
     * x is the centre, y the bottom that orders the sprites and baseY the item's own bottom. A
     * cover item hides the creatures behind it.
     */
    public TrackItem(int index, int x, int y, int w, int h, int kind, int spriteClass, boolean cover, int baseY) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.width = w;
        // the box reaches from the sort line up to the top of the picture
        this.height = h + y - baseY;
        this.kind = kind;
        this.cover = cover;
        this.baseY = baseY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isCover() {
        return cover;
    }

    /**
     * Ground items stand in the creatures' way; aerial ones are drawn on their own layer.
     */
    public boolean isObstacle() {
        // Only kind 1 blocks. Kind 2 never does.
        return kind == 1;
    }

    /**
     * Items tied on the sort line are ordered by their own bottom.
     */
    public int getBaseY() {
        return baseY;
    }

    /**
     * An item does not keep its place in the sort.
     */
    public void setSortIndex(int index) {
    }
}

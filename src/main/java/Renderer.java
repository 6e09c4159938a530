/**
 * Drawing state shared by the dialogs.
 */
public final class Renderer {

    // set when a dialog must be drawn again in full
    public static boolean dirty;

    // the highlighted list row
    public static int cursor;

    /**
     * 1 when Platform flag n is set, e.g. flag 4 for right-to-left text.
     */
    public static int getDirection(int n) {
        // Returns the flag's value as stored, which is not limited to 0 or 1.
        return Platform.getFlag(n);
    }

    /**
     * The device family; 3 would centre all dialog text. This host is a plain MIDP phone.
     */
    public static int getPlatform() {
        // Always 0 here, so dialog text is never centred by platform.
        return 0;
    }
}

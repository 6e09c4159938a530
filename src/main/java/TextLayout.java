/*
 * Wraps a text once when it is set and paints it centred, its last line's bottom at footerY and
 * earlier lines stacked above; nothing is drawn before setFooter.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The footer line drawn under the splash while it waits for a key.
 */
public final class TextLayout {

    private static String[] footer;
    private static int footerY;
    private static Font footerFont;

    public static void setFooter(String text, int y, int width, Font font) {
        footer = DialogBox.wrapLines(text, width, font);
        footerY = y;
        footerFont = font;
    }

    public static void paintFooter(Graphics g) {
        if (footer == null) {
            return;
        }
        // The clip is reset so that an earlier clip cannot cut off the footer.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setFont(footerFont);
        g.setColor(0xffffff);
        for (int i = 0; i < footer.length; i++) {
            // With 3 lines of height 10 and y 300, the lines' bottoms fall at 280, 290 and 300.
            g.drawString(footer[i], GameMIDlet.screenWidth >> 1, footerY + (i - footer.length + 1) * footerFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}

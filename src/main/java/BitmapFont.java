/*
 * Draws and measures text with a system font, optionally outlined by drawing the text four times
 * at one-pixel offsets in the outline colour before the main pass. The sizes it reports add 2 px
 * when outlined, so layout code that uses getHeight and measureWidth leaves room for the outline.
 * drawTextWrapped builds each line word by word, measuring each candidate line through
 * measureWidth and drawing it through drawText. The static clock is a shared counter that advance
 * adds to.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A text font. No font art ships, so the system font always draws
// (image stays null), outlined when an outline colour is given.
final class BitmapFont {
    Image image;
    boolean hasOutline;
    int[] charWidths = new int[0];
    int charSpacing;
    Font systemFont;
    private int color;
    private int outlineColor;

    // ms clock for scrolling text, advanced while a TextBlock exists
    static int clock;

    BitmapFont(Image image, DataInputStream data, Font systemFont, int color, int outlineColor) throws IOException {
        this.systemFont = systemFont;
        this.color = color;
        this.outlineColor = outlineColor;
        // -1 is the only value that means no outline, so 0 (black) still turns the outline on.
        hasOutline = outlineColor != -1;
    }

    int getCharIndex(char c) {
        return 0;
    }

    int getHeight() {
        // The outline adds one pixel above and below, so a 12 px system font reports 14.
        return systemFont.getHeight() + (hasOutline ? 2 : 0);
    }

    int measureWidth(String s) {
        if (s == null) {
            return 0;
        }
        return systemFont.stringWidth(s) + (hasOutline ? 2 : 0);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int oldColor = g.getColor();
        g.setFont(systemFont);
        // The outline copies go down first so that the main pass at the end lands on top of them.
        if (hasOutline) {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
        g.setColor(oldColor);
    }

    // breaks at spaces to maxWidth and at the two characters \n; one line per getHeight()
    void drawTextWrapped(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        if (s == null) {
            return;
        }
        int lineH = getHeight();
        int len = s.length();
        int pos = 0;
        // Using <= lets a string that ends in the marker draw a final empty line, and an empty
        // string still advances y by one line.
        while (pos <= len) {
            int end = s.indexOf("\\n", pos);
            if (end == -1) {
                end = len;
            }
            String line = "";
            int wordStart = pos;
            while (wordStart <= end) {
                int wordEnd = s.indexOf(' ', wordStart);
                if (wordEnd == -1 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = s.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
                // A line breaks only when it already holds a word, so a single word wider than
                // maxWidth is drawn alone on its own line rather than split.
                if (line.length() > 0 && measureWidth(joined) > maxWidth) {
                    drawText(g, line, x, y, anchor);
                    y += lineH;
                    joined = word;
                }
                line = joined;
                wordStart = wordEnd + 1;
            }
            drawText(g, line, x, y, anchor);
            y += lineH;
            // This skips the two-character marker, and after the last segment (end = len) pos
            // becomes len + 2, which ends the loop.
            pos = end + 2;
        }
    }

    static void advance(int delta) {
        clock += delta;
    }
}

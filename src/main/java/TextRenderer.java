import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a font sprite whose frames are the characters from the space (32) on, each one
 * frame wide.
 */
public final class TextRenderer {

    /** One line from (x, y). */
    public final void drawText(Graphics g, Sprite font, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            // The pitch is fixed: every character, drawn or not, advances font.width.
            this.drawChar(g, font, text.charAt(i), x + i * font.width, y);
        }
    }

    /**
     * Word-wrapped text between left and right, of which only the first chars characters show and
     * only the lines firstLine to firstLine + lines - 1, line k at y + k * (font height + lineGap).
     * With centred 1 each line is centred on x, otherwise it starts at left. Returns the position
     * in text after the last character drawn, past the spaces that end a whole line.
     */
    public final int drawText(Graphics g, Sprite font, String text, int chars, int firstLine, int lines, int left, int right, int x, int y, int lineGap, int centred) {
        // This counts whole characters per line; 54 px with a 6 px font gives 9.
        int perLine = (right - left) / font.width;
        int shown = 0;
        int start = 0;
        for (int line = 0; start < text.length() && line < firstLine + lines; ++line) {
            int end = wrap(text, start, perLine);
            int next = end;
            // Spaces after a break belong to no line, so the next line never starts with one.
            while (next < text.length() && text.charAt(next) == ' ') {
                ++next;
            }
            if (line >= firstLine) {
                int lineX = centred == 1 ? x - (end - start) * font.width / 2 : left;
                int lineY = y + line * (font.height + lineGap);
                // Typing stops mid-line once chars is reached.
                for (int i = start; i < end && i < chars; ++i) {
                    this.drawChar(g, font, text.charAt(i), lineX + (i - start) * font.width, lineY);
                    shown = i + 1;
                }
                // A fully shown line moves the result past its closing spaces, to where the next
                // line starts.
                if (chars > end) {
                    shown = Math.min(chars, next);
                }
            }
            start = next;
        }
        return shown;
    }

    /** The distance from one line to the next for text like sample. */
    public final int lineHeight(Sprite font, String sample) {
        return font.height + 3;
    }

    /** The end of the line that starts at start: after the last word that fits, or cut. */
    static int wrap(String text, int start, int perLine) {
        int end = start + perLine;
        if (end >= text.length()) {
            return text.length();
        }
        // This looks back from the cut for a space, the cut itself included but not start. A word
        // longer than perLine is split.
        for (int i = end; i > start; --i) {
            if (text.charAt(i) == ' ') {
                return i;
            }
        }
        return end;
    }

    private void drawChar(Graphics g, Sprite font, char c, int x, int y) {
        // Only characters above the space that the font has frames for are drawn.
        if (c > ' ' && c - 32 < font.frameCount) {
            font.draw(g, c - 32, x, y);
        }
    }
}

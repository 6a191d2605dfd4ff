import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a one-row sprite sheet of equal cells: A-Z from letterCell, 0-9 from digitCell
 * and the language's other characters, in the order of its layout string, from otherCell. A
 * character with no cell, like the space, only advances.
 */
public class BitmapFont {
    private int letterCell;
    private int digitCell;
    private int otherCell;
    private String layout;

    /**
     * The layout is kept by reference, and dispose drops it, so afterwards only letters and digits
     * have cells.
     */
    public void setup(int letterCell, int digitCell, int otherCell, String layout) {
        this.letterCell = letterCell;
        this.digitCell = digitCell;
        this.otherCell = otherCell;
        this.layout = layout;
    }

    public void dispose() {
        this.layout = null;
    }

    /** Returns the sheet cell of c, or -1 when the sheet has none. */
    private int cellOf(char c) {
        // Lowercase letters map to the same cells as the uppercase ones.
        c = Character.toUpperCase(c);
        if (c >= 'A' && c <= 'Z') {
            // With letterCell 0, 'C' gives cell 2; digits and layout characters are offset the
            // same way from their first cell.
            return this.letterCell + c - 'A';
        } else if (c >= '0' && c <= '9') {
            return this.digitCell + c - '0';
        }

        // After dispose the layout is null, so every character other than A-Z and 0-9 only
        // advances.
        int index = this.layout == null ? -1 : this.layout.indexOf(c);
        return index < 0 ? -1 : this.otherCell + index;
    }

    /** The anchor is read as a Graphics anchor; 0 counts as TOP|LEFT. */
    public void drawString(Graphics g, String text, int x, int y, int anchor, Image sheet, int cellWidth, int cellHeight) {
        // Every character counts as one cell, even one with no cell, so anchoring covers the full
        // text: 5 characters of 7 pixels give 35, and HCENTER moves x left by 17.
        int width = text.length() * cellWidth;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= cellHeight;
        }

        // The caller's clip is saved because each glyph narrows it to its own cell and puts it
        // back afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for(int i = 0; i < text.length(); ++i) {
            int cell = this.cellOf(text.charAt(i));
            if (cell >= 0 && sheet != null) {
                g.clipRect(x + i * cellWidth, y, cellWidth, cellHeight);
                // The whole sheet is shifted left by cell widths so that the wanted cell falls in
                // the clip: with i 2, cell 5 and width 7, the sheet starts at x - 21 and cell 5
                // covers x + 14 to x + 21.
                g.drawImage(sheet, x + (i - cell) * cellWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
}

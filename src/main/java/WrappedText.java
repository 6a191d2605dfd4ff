/*
 * Breaks a string into lines and pages for a fixed-size box, then draws a page or a scrolled range
 * of lines. The layout counts every character as charWidth pixels regardless of font. setText runs
 * the layout, and setSize and setFont re-run it on the stored text. lineEnds holds the first
 * character of line k at 2k and its last character (inclusive) at 2k+1. lineStarts holds, at p,
 * the number of lines before page p. Drawing needs a setText after any reset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WrappedText {
    private String text;
    private int textLength;
    private int width;
    private int height;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int linesPerPage;
    private int maxLineWidth;
    private int pageCount;
    private int[] lineStarts;
    private int[] lineEnds;
    /**
     * Scratch state for the layout pass in setText and addLine.
     */
    private int currentLineWidth;
    private int wordLength;
    private int wordWidth;
    private int cursor;
    private int linesOnCurrentPage;
    private int totalLines;
    private int lineEndIndex;
    private int lineStartIndex;
    private int charWidth;
    private int lineSpacing;

    /**
     * Starts at a 24×22 box, so the width and page limits are set before any setText.
     */
    public WrappedText(int charWidth, int lineSpacing) {
        this.charWidth = charWidth;
        this.lineSpacing = lineSpacing;
        this.setSize(24, 22);
    }

    public void reset() {
        this.text = null;
        this.lineStarts = null;
        this.lineEnds = null;
    }

    /**
     * Keeps a 2-pixel margin on each side. A page holds (height-2)/(lineSpacing+2) lines; if that
     * comes to 0, addLine never ends a page.
     */
    private void relayout() {
        this.maxLineWidth = this.width - 4;
        this.linesPerPage = (this.height - 2) / (this.lineSpacing + 2);
        if (this.text != null) {
            this.setText(this.text);
        }
    }

    /**
     * Ends the line at cursor and starts the next at cursor+1. With skipSpace 1 the cursor sits on
     * the n of "/n", so the end moves back two characters to drop the slash pair.
     */
    private void addLine(int skipSpace) {
        ++this.linesOnCurrentPage;
        this.currentLineWidth = 0;
        this.lineEnds[++this.lineEndIndex] = this.cursor - (skipSpace << 1);
        this.lineEnds[++this.lineEndIndex] = this.cursor + 1;
        // When a page fills, the running line total is stored as the next page's entry.
        if (this.linesOnCurrentPage == this.linesPerPage) {
            ++this.pageCount;
            this.totalLines += this.linesOnCurrentPage;
            this.lineStarts[++this.lineStartIndex] = this.totalLines;
            this.linesOnCurrentPage = 0;
        }

    }

    // "/n" forces a line break and "/p" a page break
    public void setText(String text) {
        this.text = text;
        this.textLength = text.length();
        // Empty text lays out as one empty page.
        if (this.textLength != 0) {
            // Each line takes two lineEnds slots; each page takes one lineStarts slot after the
            // leading 0.
            this.lineStarts = new int[this.textLength + 1];
            this.lineEnds = new int[this.textLength << 1];
            this.cursor = 0;
            this.wordLength = 0;
            this.wordWidth = 0;
            this.currentLineWidth = 0;
            this.linesOnCurrentPage = 0;
            this.totalLines = 0;
            this.lineStartIndex = 0;
            this.lineEndIndex = 0;
            this.lineStarts[this.lineStartIndex] = 0;
            this.lineEnds[this.lineEndIndex] = 0;
            this.pageCount = 0;

            while(this.cursor < this.textLength) {
                String token = text.substring(this.cursor, this.cursor + 1);
                if (token.equals(" ") || token.equals("/")) {
                    // After a slash, n or N ends the line and p or P ends both line and page. Any
                    // other character keeps the slash as one ordinary character.
                    if (token.equals("/")) {
                        ++this.cursor;
                        if (this.cursor < this.textLength) {
                            token = text.substring(this.cursor, this.cursor + 1);
                            if (!token.equals("n") && !token.equals("N")) {
                                if (token.equals("p") || token.equals("P")) {
                                    // A break code as the last two characters is dropped: cursor
                                    // steps back onto the slash and the loop stops, so the final
                                    // line ends before it. The n case below does the same.
                                    if (this.cursor == this.textLength - 1) {
                                        --this.cursor;
                                        break;
                                    }

                                    ++this.linesOnCurrentPage;
                                    this.currentLineWidth = 0;
                                    // Matches addLine(1), but it ends the page even when the page
                                    // is not full.
                                    this.lineEnds[++this.lineEndIndex] = this.cursor - 2;
                                    this.lineEnds[++this.lineEndIndex] = this.cursor + 1;
                                    ++this.pageCount;
                                    this.totalLines += this.linesOnCurrentPage;
                                    this.lineStarts[++this.lineStartIndex] = this.totalLines;
                                    this.linesOnCurrentPage = 0;
                                } else {
                                    // Steps back onto the slash, so the shared ++cursor below
                                    // lands on the next character, which is then read normally.
                                    --this.cursor;
                                    this.currentLineWidth += this.charWidth;
                                    if (this.currentLineWidth >= this.maxLineWidth) {
                                        if (this.currentLineWidth > this.maxLineWidth) {
                                            --this.cursor;
                                        }

                                        this.addLine(0);
                                    }
                                }
                            } else {
                                if (this.cursor == this.textLength - 1) {
                                    --this.cursor;
                                    break;
                                }

                                this.addLine(1);
                            }

                            ++this.cursor;
                        }

                        continue;
                    }

                    // A space costs one character width. If it overflows, the cursor steps back so
                    // the space is read again on the next line; an exact fit keeps the space on
                    // the current line.
                    this.currentLineWidth += this.charWidth;
                    if (this.currentLineWidth >= this.maxLineWidth) {
                        if (this.currentLineWidth > this.maxLineWidth) {
                            --this.cursor;
                        }

                        this.addLine(0);
                    }

                    ++this.cursor;
                } else {
                    this.wordLength = 1;

                    for(; this.cursor + this.wordLength < this.textLength; ++this.wordLength) {
                        String nextToken = text.substring(this.cursor + this.wordLength, this.cursor + this.wordLength + 1);
                        if (nextToken.equals(" ") || nextToken.equals("/")) {
                            break;
                        }
                    }

                    this.wordWidth = this.charWidth * this.wordLength;
                    if (this.wordWidth > this.maxLineWidth) {
                        // word too long for one line: break it per character
                        for(int wordPart = 0; wordPart < this.wordLength; ++wordPart) {
                            text.substring(this.cursor, this.cursor + 1);
                            this.wordWidth = this.charWidth;
                            if (this.currentLineWidth + this.wordWidth > this.maxLineWidth) {
                                // The character that does not fit starts the next line.
                                --this.cursor;
                                this.addLine(0);
                                ++this.cursor;
                                this.currentLineWidth = this.wordWidth;
                            } else {
                                this.currentLineWidth += this.wordWidth;
                            }

                            ++this.cursor;
                        }
                    } else if (this.currentLineWidth + this.wordWidth > this.maxLineWidth) {
                        --this.cursor;
                        this.addLine(0);
                        this.cursor += this.wordLength + 1;
                        this.currentLineWidth = this.wordWidth;
                    } else {
                        this.cursor += this.wordLength;
                        this.currentLineWidth += this.wordWidth;
                    }
                }
            }

            // Closes the open last line and its page, with the + 1 counting that unfinished line.
            // Text ending at a full page with nothing after it adds no empty page.
            if (this.linesOnCurrentPage != 0 || this.currentLineWidth != 0) {
                ++this.pageCount;
                this.totalLines += this.linesOnCurrentPage + 1;
                this.lineEnds[++this.lineEndIndex] = this.cursor - 1;
                this.lineStarts[++this.lineStartIndex] = this.totalLines;
            }

        } else {
            // Two zero entries give page 0 a line count of 0, so drawing shows nothing.
            this.lineStarts = new int[2];
            this.totalLines = 0;
            this.pageCount = 0;
        }
    }

    public void setFont(Font font) {
        this.font = font;
        this.relayout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.relayout();
    }

    public int getPageCount() {
        return Math.max(1, this.pageCount);
    }

    /**
     * Lines are centered at x + width/2 with anchor 17 (TOP|HCENTER). The page's lines are
     * centered vertically using font height + 2 per line; for example, one 11-pixel line in height
     * 15 lands at y + 1.
     */
    public void drawPage(Graphics g, int x, int y, int color, int pageIndex) {
        g.setColor(color);
        g.setFont(this.font);

        for(int i = 0; i < this.lineStarts[pageIndex + 1] - this.lineStarts[pageIndex]; ++i) {
            g.drawString(this.text.substring(this.lineEnds[i + this.lineStarts[pageIndex] << 1], this.lineEnds[(i + this.lineStarts[pageIndex] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.lineStarts[pageIndex + 1] - this.lineStarts[pageIndex]) * (this.font.getHeight() + 2) >> 1) + i * (this.font.getHeight() + 2), 17);
        }

    }

    /**
     * Uses the same placement as drawPage, but the line pitch is lineSpacing + 2 and each line
     * goes through GameCanvas.fontRenderer with the icon sheet.
     */
    public void drawPageWithIcons(Graphics g, int x, int y, int color, int pageIndex, Image iconSheet) {
        g.setColor(color);
        g.setFont(this.font);

        for(int i = 0; i < this.lineStarts[pageIndex + 1] - this.lineStarts[pageIndex]; ++i) {
            GameCanvas.fontRenderer.drawString(g, this.text.substring(this.lineEnds[i + this.lineStarts[pageIndex] << 1], this.lineEnds[(i + this.lineStarts[pageIndex] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.lineStarts[pageIndex + 1] - this.lineStarts[pageIndex]) * (this.lineSpacing + 2) >> 1) + i * (this.lineSpacing + 2), 17, iconSheet, 7, 11);
        }

    }

    /**
     * Ignores pages and walks every line at a pitch of lineSpacing + 2. Only lines whose top lies
     * strictly between minY and maxY are drawn, so changing y scrolls the text.
     */
    public void drawLinesInRange(Graphics g, int x, int y, Image iconSheet, int minY, int maxY) {
        for(int i = 0; i < this.totalLines; ++i) {
            if (y + i * (this.lineSpacing + 2) > minY && y + i * (this.lineSpacing + 2) < maxY) {
                GameCanvas.fontRenderer.drawString(g, this.text.substring(this.lineEnds[i << 1], this.lineEnds[(i << 1) + 1] + 1), x + (this.width >> 1), y + i * (this.lineSpacing + 2), 17, iconSheet, 7, 11);
            }
        }

    }

    /**
     * Uses the system font and a pitch of lineSpacing + 10, which differs from the pitch
     * getTotalHeight assumes.
     */
    public void drawLinesClipped(Graphics g, int x, int y, int color, int minY, int maxY) {
        g.setColor(color);
        g.setFont(this.font);

        for(int i = 0; i < this.totalLines; ++i) {
            if (y + i * (this.lineSpacing + 10) > minY && y + i * (this.lineSpacing + 10) < maxY) {
                g.drawString(this.text.substring(this.lineEnds[i << 1], this.lineEnds[(i << 1) + 1] + 1), x + (this.width >> 1), y + i * (this.lineSpacing + 10), 17);
            }
        }

    }

    /**
     * Uses the drawLinesInRange pitch; for example, 3 lines at spacing 11 give 39.
     */
    public int getTotalHeight() {
        return this.totalLines * (this.lineSpacing + 2);
    }
}

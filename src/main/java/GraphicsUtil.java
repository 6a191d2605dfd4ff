/*
 * Static drawing and math helpers for a fixed 132×176 screen: a bounded random number, a box
 * overlap test, small triangle arrows filled by fanning lines, a pulsing diamond, and text or
 * half-image placement at the screen's bottom edge. Each drawing helper first resets the clip to
 * the whole screen, so a clip left by an earlier call does not affect it. The two image helpers
 * narrow the clip again and leave it that way. Side codes go through Layout.mapSide, where 1 means
 * left and 2 means right.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Returns 0 for bound 0, which avoids a division by zero. Otherwise the remainder lies
     * strictly between -|bound| and |bound|, so its absolute value falls in 0..|bound|-1, even
     * when bound is negative.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    /**
     * Boxes are {x, y, width, height}, and each must have at least four entries. Doubled center
     * distances are compared with summed sizes, so no halving is needed. Example: width-10 boxes
     * at x 0 and x 10 give |-20| < 20, which is false, so touching edges do not collide. At x 9
     * the test is 18 < 20, which returns 1.
     */
    public static byte collides(int[] box1, int[] box2) {
        if (box1 == null || box2 == null) {
            return 0;
        }
        return (byte) (Math.abs((box1[0] - box2[0] << 1) + box1[2] - box2[2]) < box1[2] + box2[2] && Math.abs((box1[1] - box2[1] << 1) + box1[3] - box2[3]) < box1[3] + box2[3] ? 1 : 0);
    }

    /**
     * Five lines fan from one point to a five-pixel edge to fill a triangle. Direction 0 puts the
     * tip at the left (x, y+2) and direction 1 puts it at the right. Any other direction draws
     * nothing.
     */
    public static void drawHorizontalArrow(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setColor(color);
        switch (direction) {
            case 0:
                for(int i = 0; i < 5; ++i) {
                    g.drawLine(x, y + 2, x + 5, y + i);
                }
                break;
            case 1:
                for(int i = 0; i < 5; ++i) {
                    g.drawLine(x, y + i, x + 5, y + 2);
                }
        }
    }

    public static void drawPulsingArrow(Graphics g, int x, int y) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        // frameTick & 7 cycles through 0..7, so p = |4 - t| runs 4,3,2,1,0,1,2,3. Shifted left by
        // 4, it dims the gray from 255 down to 191. Example: tick 10 gives p 2, so brightness is
        // 223.
        int brightness = 255 - (Math.abs(4 - (GameCanvas.frameTick & 7)) << 4);
        g.setColor(brightness, brightness, brightness);

        // The same p limits each fan to rows p..8-p, so the two triangles meeting at x+5 form a
        // diamond. It grows from one row to nine rows and back every eight ticks.
        for(int i = Math.abs(4 - (GameCanvas.frameTick & 7)); i < 9 - Math.abs(4 - (GameCanvas.frameTick & 7)); ++i) {
            g.drawLine(x, y + 4, x + 5, y + i);
        }

        for(int i = Math.abs(4 - (GameCanvas.frameTick & 7)); i < 9 - Math.abs(4 - (GameCanvas.frameTick & 7)); ++i) {
            g.drawLine(x + 5, y + i, x + 10, y + 4);
        }
    }

    /**
     * This is the vertical form of drawHorizontalArrow: direction 0 puts the tip at the top (x+2,
     * y) and direction 1 at the bottom.
     */
    public static void drawVerticalArrow(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setColor(color);
        switch (direction) {
            case 0:
                for(int i = 0; i < 5; ++i) {
                    g.drawLine(x + 2, y, x + i, y + 5);
                }
                break;
            case 1:
                for(int i = 0; i < 5; ++i) {
                    g.drawLine(x + i, y, x + 2, y + 5);
                }
        }

    }

    public static void drawLabel(Graphics g, String text, int side, int color) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int anchor;
        int x;
        int y;
        // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, for the two bottom corners. Any side
        // other than 1 or 2 centers the text with 33 (BOTTOM|HCENTER) at x 66, which is half the
        // screen width.
        if (Layout.mapSide(side) == Layout.SIDE_RIGHT) {
            anchor = 40;
            x = 130;
            y = Layout.SCREEN_HEIGHT;
        } else if (Layout.mapSide(side) == Layout.SIDE_LEFT) {
            anchor = 36;
            x = 2;
            y = Layout.SCREEN_HEIGHT;
        } else {
            anchor = 33;
            x = 66;
            y = 88;
        }

        g.setColor(color);
        g.drawString(text, x, y - 2, anchor);
    }

    public static void drawEdgeImageOffset(Graphics g, Image icon, String text, int side, int dx, int dy) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        int x;
        int y;
        int anchor;
        // Only half of the icon shows, because the clip is half its width (odd widths drop a
        // column). Anchored bottom-right at x 128 the clip covers the right half; anchored
        // bottom-left at x 4 it covers the left half. dx and dy move the image and the clip
        // together. Other sides draw nothing.
        if (Layout.mapSide(side) == Layout.SIDE_RIGHT) {
            anchor = 40;
            x = 130;
            y = Layout.SCREEN_HEIGHT;
            g.setClip(x - (icon.getWidth() >> 1) - 2 + dx, y - 2 - icon.getHeight() + dy, icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, x - 2 + dx, y - 2 + dy, anchor);
        } else if (Layout.mapSide(side) == Layout.SIDE_LEFT) {
            anchor = 36;
            x = 2;
            y = Layout.SCREEN_HEIGHT;
            g.setClip(x + 2 + dx, y - 2 - icon.getHeight() + dy, icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, x + 2 + dx, y - 2 + dy, anchor);
        }

    }

    /**
     * Behaves as drawEdgeImageOffset with dx and dy both 0.
     */
    public static void drawEdgeImage(Graphics g, Image icon, String text, int side) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        int x;
        int y;
        int anchor;
        if (Layout.mapSide(side) == Layout.SIDE_RIGHT) {
            anchor = 40;
            x = 130;
            y = Layout.SCREEN_HEIGHT;
            g.setClip(x - (icon.getWidth() >> 1) - 2, y - 2 - icon.getHeight(), icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, x - 2, y - 2, anchor);
        } else if (Layout.mapSide(side) == Layout.SIDE_LEFT) {
            anchor = 36;
            x = 2;
            y = Layout.SCREEN_HEIGHT;
            g.setClip(x + 2, y - 2 - icon.getHeight(), icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, x + 2, y - 2, anchor);
        }

    }
}

/**
 * Holds the 132×176 screen size and two mappings. Raw key codes map to the values the screens
 * switch on. Side codes 1 and 2 map to SIDE_LEFT and SIDE_RIGHT, and any other side maps to 100.
 */
public final class Layout {
    public static final int SCREEN_WIDTH = 132;
    public static final int SCREEN_HEIGHT = 176;
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;

    public static int normalizeKey(int keyCode) {
        switch(keyCode) {
            case -62:
                return 6;
            case -61:
                return 4;
            case -60:
                return 8;
            case -59:
                return 2;
            case -26:
            // Codes 53 and -26 yield 5 only in states -5 and -16. In other states they yield 10,
            // the value on which MenuScreen.handleKey opens the chosen entry.
            case 53:
                return GameCanvas.currentState != -5 && GameCanvas.currentState != -16 ? 10 : 5;
            case -4:
                return 3;
            case -1:
                return 10;
            case 35:
                return 35;
            case 42:
                return 42;
            case 50:
                return 50;
            case 52:
                return 52;
            case 54:
                return 54;
            case 56:
                return 56;
            default:
                return keyCode;
        }
    }

    public static int mapSide(int side) {
        if (side == 1) {
            return SIDE_LEFT;
        } else {
            return side == 2 ? SIDE_RIGHT : 100;
        }
    }
}

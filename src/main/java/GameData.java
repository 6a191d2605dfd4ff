/**
 * Fixed tables: the six languages in menu order, each one's extra font characters, and the letters
 * of name entry.
 */
public final class GameData {
    /** Names text/CODE.txt, the font sheet CODE.png and the menu image CODELAN.png. */
    public static final String[] languageCodes = {"EN", "DE", "FR", "ES", "IT", "PT"};

    /** Characters after A-Z and 0-9 on each language's font sheet, from cell 36 on. */
    public static final String[] fontLayouts = {".,:!?'-%/()", ".,:!?'-%/()", ".,:!?'-%/()", ".,:!?'-%/()", ".,:!?'-%/()", ".,:!?'-%/()"};

    /**
     * Index 0 is A and 25 is Z; name entry wraps between the ends, so UP on A gives Z.
     */
    public static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
}

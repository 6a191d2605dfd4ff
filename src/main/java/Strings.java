/**
 * The current language's text, filled by GameCanvas.parseStrings from text/CODE.txt and emptied by
 * clearStrings.
 */
public final class Strings {
    /**
     * Each field is static, so one language's text is shared by every screen at a time. Until the
     * first parse fills them, they hold null, as Java leaves unset static references. Every parse
     * or clear changes them for all readers at once.
     */
    public static String[] introLines;
    public static String[] menuLabels;
    public static String titleText;
    public static String resumePrompt;
    public static String yesText;
    public static String noText;
    public static String loadingText;
    public static String exitPrompt;
    public static String splashText;
    public static String pauseText;
    public static String resetScoresPrompt;
    public static String continueText;
    public static String[] softKeys;
    public static String[] gameHelp;
    public static String levelText;
    public static String aboutText;
    public static String[] optionLabels;
    public static String namePrompt;
    public static String[] stageNames;
    public static String[] tipLines;
    public static String[] gameOverOptions;
    public static String[] resultLines;
    public static String winText;
    public static String loseText;
    public static String[] gameNames;
    public static String[] hintLines;
    public static String[] bonusLines;
    public static String[] creditLines;
}

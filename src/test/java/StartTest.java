/*
 * Starts the emulated MIDlet and drives it by key presses and waits on negative screen codes, from
 * the logo through language, sound and title screens to the main menu, then checks the texts
 * loaded for the chosen language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Job 1-5: the MIDlet starts and the keys lead from the logo to the main menu. */
public class StartTest {
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void logoLanguageSoundPromptTitleToMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor(-2);
        Emulator.waitFor(-21, 10);
        // One DOWN selects languageIndex 1, whose texts give JA as the yes text and NEUES SPIEL as
        // the menu label.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, canvas.languageIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-14, 10);
        assertEquals("JA", Strings.yesText);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-9);
        assertTrue(canvas.musicOn);
        assertEquals(1, canvas.musicMode);
        // Key 7 is expected to move musicMode from 1 to 0 on the way to the main menu.
        Emulator.press('7');
        Emulator.waitFor(-4);
        assertEquals(0, canvas.musicMode);
        assertEquals("NEUES SPIEL", Strings.menuLabels[MenuScreen.menuIndex]);
    }

    @Test
    public void aLaterLanguageChangeReloadsTheTextAndReturnsToTheMenu() throws Exception {
        // The second test starts from toMainMenu(0) and opens menu entry 4 to reach the language
        // screen.
        Emulator.toMainMenu(0);
        Emulator.menu(4);
        Emulator.waitFor(-21);
        // Two DOWN presses pick the language whose yes text is OUI, and the menu comes back on its
        // LANGUE entry.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4, 10);
        assertEquals("OUI", Strings.yesText);
        assertEquals("LANGUE", Strings.menuLabels[MenuScreen.menuIndex]);
    }
}

/*
 * Runs each menu job on the real MIDlet in MicroEmulator, starting from a fresh start, a named
 * profile or a running game. The tests press the phone's key codes and wait for GameCanvas's state
 * codes, such as -4 main menu, -17 name entry, -15 game select, -23 help, -5 play, -13 in-game
 * menu, -18 tables and -10 options. Checks read the canvas's fields and also the bytes in the
 * record store, where record 1 holds the volume, 2 the profile and 3 to 8 the tables. Private
 * fields of WrappedText and MusicPlayer are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 6-10 and 18-26: each menu job as a player runs it, driven by the phone's key codes. */
public class MenusTest {
    /**
     * Stops the last MIDlet's frame loop once this class's tests are done.
     */
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void nameEntryLettersAndColumnsWrapAndSelectConfirmsTheName() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu(0);
        Emulator.menu(1);
        Emulator.waitFor(-17);
        // The name starts as AAA. UP wraps column 0 from A to Z and LEFT wraps from column 0 to
        // column 2, where DOWN makes B. Two RIGHTs wrap round to column 1, where two DOWNs make C,
        // giving ZCB.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-15);
        assertEquals("ZCB", canvas.playerName);
        assertTrue(canvas.nameConfirmed);
    }

    @Test
    public void resetScoresYesClearsAndSavesAllTablesNoReturns() throws Exception {
        GameCanvas canvas = Emulator.named();
        // Puts a score in table 4 so the test can see that the prompt's No keeps it.
        canvas.scores[4][0] = 90;
        canvas.playerNames[4][0] = "AAA";
        Emulator.menu(1);
        Emulator.waitFor(-24);
        // SELECT with the cursor untouched answers No and returns to the menu.
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        assertEquals(90, canvas.scores[4][0]);
        Emulator.menu(1);
        Emulator.waitFor(-24);
        // UP moves to Yes, and the reset then leads on to name entry (-17).
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-17);
        for (int table = 0; table < 6; table++) {
            assertArrayEquals(new int[5], canvas.scores[table]);
            // Records 3 to 8 hold tables 0 to 5. After the reset each one starts with the score 0
            // and the name com.
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordStore.readRecord(3 + table)));
            assertEquals(0, record.readInt());
            assertEquals("com", record.readUTF());
        }
    }

    @Test
    public void continueReadsTheSavedProfileAndOpensGameSelect() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu(0);
        // A fresh start opens the menu on entry 1, which leads to name entry; after named, as in
        // the reset test, the same entry opens the reset prompt instead.
        assertEquals(1, MenuScreen.menuIndex);
        Emulator.menu(1);
        Emulator.waitFor(-17);
        // DOWN turns the first letter to B, so the name is BAA. BACK from game select saves it
        // along with slot 2, reached by two RIGHTs.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-15);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-4);
        assertEquals(0, MenuScreen.menuIndex);
        // Clears the choice and the name in memory, so entry 0 can only get them back from the
        // saved profile.
        GameCanvas.selectedIndex = 0;
        canvas.playerName = "";
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-15);
        assertEquals(2, GameCanvas.selectedIndex);
        assertEquals("BAA", canvas.playerName);
    }

    @Test
    public void gameSelectWrapsHelpScrollsAndBackSavesTheProfile() throws Exception {
        GameCanvas canvas = Emulator.named();
        Emulator.menu(0);
        Emulator.waitFor(-15);
        // LEFT from slot 0 wraps to 5, and two RIGHTs wrap through 0 to 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, GameCanvas.selectedIndex);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameCanvas.selectedIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-23);
        // Help keeps its scroll position in stateTimer, which rises while DOWN is held for four
        // frames and falls again under UP.
        canvas.keyPressed(Emulator.DOWN);
        Emulator.frames(4);
        canvas.keyReleased(Emulator.DOWN);
        Emulator.frames(2);
        int scrolled = GameCanvas.stateTimer;
        assertTrue(scrolled > 0);
        canvas.keyPressed(Emulator.UP);
        Emulator.frames(2);
        canvas.keyReleased(Emulator.UP);
        Emulator.frames(2);
        assertTrue(GameCanvas.stateTimer < scrolled);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-15);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-4);
        // The profile record reads as the confirmed flag, the name, an int this test skips, then
        // the selected slot.
        DataInputStream profile = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordStore.readRecord(2)));
        assertTrue(profile.readBoolean());
        assertEquals("AAA", profile.readUTF());
        profile.readInt();
        assertEquals(1, profile.readInt());
        Emulator.menu(0);
        Emulator.waitFor(-15);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-23);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-5);
        // The kept slot 1 maps through menuOrder to game 2, whose screen builds stageThree.
        assertEquals(2, GameCanvas.menuOrder[GameCanvas.selectedIndex]);
        assertTrue(GameCanvas.gameScreen.stageThree != null);
    }

    @Test
    public void tablesBrowseAllSixFromTheMenuAndShowTheGamesOwnFromPlay() throws Exception {
        GameCanvas canvas = Emulator.named();
        Emulator.menu(2);
        Emulator.waitFor(-18);
        // Opened from the main menu, the tables run in mode 0. There LEFT from table 0 wraps to 5,
        // and six RIGHTs go all the way round and back to 5.
        assertEquals(0, canvas.mode);
        Emulator.press(Emulator.LEFT);
        assertEquals(5, canvas.tableIndex);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(5, canvas.tableIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        Emulator.menu(0);
        Emulator.waitFor(-15);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-23);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-5);
        Emulator.until(() -> GameCanvas.gameScreen.active, 10);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
        // In play, SELECT opens the in-game menu, whose second entry shows the tables in mode 1.
        // There RIGHT leaves tableIndex at 0, the game's own table, and SELECT returns to the
        // in-game menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-18);
        assertEquals(1, canvas.mode);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, canvas.tableIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
    }

    @Test
    public void inGameMenuResumesTheGameAsItWasAndQuitDropsIt() throws Exception {
        GameScreen screen = Emulator.playGame(3);
        Emulator.press('5');
        // One press of 5 and the aim position are noted so the resumed game can be checked against
        // them.
        int aimX = screen.stageSix.aimX;
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-5);
        // Resume, the top entry, brings back the same GameScreen object with its press count and
        // aim unchanged.
        assertEquals(screen, GameCanvas.gameScreen);
        assertEquals(1, screen.stageSix.pressCount);
        assertEquals(aimX, screen.stageSix.aimX);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
        // UP wraps to the last entry, quit, which asks first (-6). BACK returns to the in-game
        // menu with quit still chosen, so SELECT asks again and a second SELECT confirms.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-6);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-13);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-6);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        assertFalse(GameCanvas.gameActive);
        assertNull(GameCanvas.gameScreen);
        assertEquals(0, MenuScreen.menuIndex);
        // Quitting saves the profile, whose last int is slot 3, the game that was just left.
        DataInputStream profile = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordStore.readRecord(2)));
        assertTrue(profile.readBoolean());
        assertEquals("AAA", profile.readUTF());
        profile.readInt();
        assertEquals(3, profile.readInt());
    }

    @Test
    public void optionsSaveVolumeAndSoundAndReturnWhereTheyCameFrom() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu(0);
        Emulator.menu(3);
        Emulator.waitFor(-10);
        // The volume moves in steps of 2 and stops at 10, kept in savedSoundTemp until the options
        // are left; the later LEFT takes it from 10 to 8.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(10, canvas.savedSoundTemp);
        // DOWN moves to the sound switch and LEFT turns it off; SELECT saves and returns to the
        // main menu, where the options were opened.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        assertEquals(10, canvas.savedSound);
        assertFalse(canvas.musicOn);
        // Record 1 holds only the volume, as a single byte.
        assertArrayEquals(new byte[] {10}, GameCanvas.recordStore.readRecord(1));
        Emulator.menu(3);
        Emulator.waitFor(-10);
        // Lowered one step to 8; BACK followed by SELECT still stores the new level.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        assertArrayEquals(new byte[] {8}, GameCanvas.recordStore.readRecord(1));
    }

    @Test
    public void aboutScrollsTheCreditsHeadedByTheVersion() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu(0);
        Emulator.menu(5);
        Emulator.waitFor(-8);
        // The credits text is private in WrappedText, so it is read by reflection from the about
        // screen's titleMenu.
        Field text = WrappedText.class.getDeclaredField("text");
        text.setAccessible(true);
        assertTrue(((String) text.get(canvas.titleMenu)).contains("VERSION:1.0.0/N"));
        // With no key pressed, stateTimer, the scroll position, still grows over three frames, so
        // the credits scroll by themselves.
        int position = GameCanvas.stateTimer;
        Emulator.frames(3);
        assertTrue(GameCanvas.stateTimer > position);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
    }

    @Test
    public void wapLinkSelectHandsTheLinkToThePlatformAndBackReturns() throws Exception {
        List<String> requests = new ArrayList<String>();
        // The test relies on MicroEmulator reporting a platform request as a message; the listener
        // collects each message's text so the test can wait for the JAD's link.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        GameCanvas canvas = Emulator.toMainMenu(0);
        Emulator.menu(6);
        Emulator.waitFor(-26);
        assertTrue(canvas.wapImage != null);
        Emulator.press(Emulator.SELECT);
        Emulator.until(() -> requests.toString().contains("http://portal.example/games/return"), 5);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-4);
    }

    @Test
    public void wapLinkNoHidesTheEntryAndShowsOnlyBack() throws Exception {
        File jad = File.createTempFile("nolink", ".jad");
        jad.deleteOnExit();
        // Copies the built JAD with its WAP-LINK property changed to NO.
        String text = new String(Files.readAllBytes(Paths.get("target/game.jad"))).replace("WAP-LINK: YES", "WAP-LINK: NO");
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write(text);
        }
        Emulator.start(jad.getPath());
        GameCanvas canvas = Emulator.canvas;
        Emulator.waitFor(-21, 10);
        // Takes the first language; the two SELECTs after it pass the sound prompt and the title.
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-14, 10);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        // The property is present but says NO, so hasWapLink is true while wapEnabled is false.
        assertTrue(canvas.hasWapLink);
        assertFalse(canvas.wapEnabled);
        Emulator.menu(6);
        Emulator.waitFor(-26);
        // SELECT does nothing on the disabled link; only BACK leaves it.
        Emulator.press(Emulator.SELECT);
        assertEquals(-26, GameCanvas.currentState);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-4);
    }

    @Test
    public void exitBackReturnsAndSelectDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Emulator.toMainMenu(0);
        Emulator.menu(7);
        Emulator.waitFor(-7);
        // BACK on the exit prompt returns to the menu. SELECT ends the frame loop and destroys the
        // MIDlet, after which Main is no longer the current MIDlet.
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-4);
        Emulator.menu(7);
        Emulator.waitFor(-7);
        Emulator.press(Emulator.SELECT);
        Emulator.until(() -> !canvas.running, 5);
        Emulator.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5);
    }

    @Test
    public void hidingStopsTheTuneAndShowingPausesUntilSelect() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor(-21, 10);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-14, 10);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-9);
        Emulator.until(() -> canvas.musicMode == 1, 2);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing a Form hides the canvas as an incoming call would. The canvas then pauses,
        // closes its player, which leaves the reflected field null, and sets musicMode to 0.
        display.setCurrent(new Form("call"));
        Emulator.until(() -> canvas.paused, 2);
        assertNull(player());
        assertEquals(0, canvas.musicMode);
        // Hidden for a second, as a call keeps it, before the canvas shows again.
        Thread.sleep(1000);
        display.setCurrent(canvas);
        // Shown again, the canvas waits on the resume prompt (-16), which ignores CENTRE; SELECT
        // goes back to the title and starts the tune again.
        Emulator.waitFor(-16);
        Emulator.press(Emulator.CENTRE);
        assertEquals(-16, GameCanvas.currentState);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-9);
        Emulator.until(() -> canvas.musicMode == 1, 2);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void volumeProfileAndTablesSurviveARestart() throws Exception {
        GameCanvas first = Emulator.named();
        // Saves a score to table 5 and raises the volume one step. Restart then ends the MIDlet
        // but keeps its record store for the next start.
        first.scores[5][0] = 70;
        first.playerNames[5][0] = "AAA";
        first.saveScores(5);
        Emulator.menu(3);
        Emulator.waitFor(-10);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-4);
        Emulator.restart();
        GameCanvas second = Emulator.toMainMenu(0);
        assertNotSame(first, second);
        // The second run reads volume 6, the profile and table 5 back from records 1, 2 and 8.
        // With a saved profile the menu opens on entry 0 rather than 1.
        assertEquals(6, second.savedSound);
        assertTrue(second.nameConfirmed);
        assertEquals("AAA", second.playerName);
        assertEquals(70, second.scores[5][0]);
        assertEquals(0, MenuScreen.menuIndex);
    }

    @Test
    public void theTunePlaysInGameStopsInItsMenusAndTheSoundSwitchTurnsItOff() throws Exception {
        Emulator.playGame(1);
        GameCanvas canvas = Emulator.canvas;
        // The tune plays during play, and opening the in-game menu stops it.
        Emulator.until(() -> canvas.musicMode == 1, 2);
        assertEquals(Player.STARTED, player().getState());
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
        Emulator.until(() -> player().getState() != Player.STARTED, 2);
        // The in-game menu's third entry opens options. Turning the sound off there returns to the
        // in-game menu, and BACK resumes play with the tune still off.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-10);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-13);
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(-5);
        Emulator.frames(3);
        assertEquals(0, canvas.musicMode);
        assertTrue(player().getState() != Player.STARTED);
    }

    @Test
    public void textThatIsEmptyIsOneEmptyPageAfterOtherTextOrOnItsOwn() throws Exception {
        // The emulator has to be running for Image.createImage and the drawing below to work.
        Emulator.start();
        Graphics graphics = Image.createImage(132, 176).getGraphics();
        WrappedText fresh = new WrappedText(7, 11);
        // Drawing a text that was set empty before any size was given must not fail.
        fresh.setText("");
        fresh.drawPageWithIcons(graphics, 0, 0, 0, 0, null);
        // A text laid out at a size and then emptied keeps exactly one page, with a total height
        // of 0.
        WrappedText used = new WrappedText(7, 11);
        used.setText("EXIT GAME?");
        used.setSize(132, 176);
        used.setText("");
        used.drawPageWithIcons(graphics, 0, 0, 0, 0, null);
        assertEquals(1, used.getPageCount());
        assertEquals(0, used.getTotalHeight());
    }

    /** The MIDI player inside the game's MusicPlayer. */
    private static Player player() {
        // Reads the private player of the shared MusicPlayer, which is null while no tune is
        // loaded.
        try {
            Field field = MusicPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            return (Player) field.get(GameCanvas.musicPlayer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

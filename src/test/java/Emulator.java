import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, on the system class loader so that the
 * tests see the same GameCanvas, and drives it with the device's key codes.
 */
final class Emulator {
    /**
     * These are the key codes of the phone/device.xml device. Digit keys are pressed by their
     * character codes instead.
     */
    static final int SELECT = -1;
    static final int BACK = -4;
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int CENTRE = -26;

    static GameCanvas canvas;

    /** The last canvas stopped, which stays the display's current one until the next MIDlet shows its own. */
    private static GameCanvas stopped;

    /** The record store that the next start keeps, as a phone keeps it between runs. */
    private static RecordStoreManager keptStore;

    /** Starts Main as the start command does, with the JAD's properties and the game's device. */
    static GameCanvas start(String jad) throws Exception {
        stop();
        // The system class loader makes the MIDlet's GameCanvas the same class the tests use, so
        // the tests read its statics directly.
        Headless.main(new String[] {"--appclassloader", "system", "--device", "phone/device.xml", "--propertiesjad", jad, "Main"});
        long end = System.currentTimeMillis() + 10000;
        // startApp runs on the emulator's thread, so the test polls for up to ten seconds until
        // the canvas shows.
        while (canvas == null && System.currentTimeMillis() < end) {
            Object current = MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // The previous run's canvas stays on display until the new MIDlet shows its own, and
            // must not be taken for the new one.
            if (current instanceof GameCanvas && current != stopped) {
                canvas = (GameCanvas) current;
            }
            Thread.sleep(20);
        }
        if (canvas == null) {
            throw new AssertionError("the MIDlet showed no GameCanvas");
        }
        // The kept store goes to the new emulator, so this run reads the records the last run
        // wrote.
        if (keptStore != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(keptStore);
            keptStore = null;
        }
        return canvas;
    }

    /** Ends this run; the next start reads the same record store. */
    static void restart() throws InterruptedException {
        // The store is taken before stopping, so it outlives this run.
        keptStore = MIDletBridge.getRecordStoreManager();
        stop();
    }

    static GameCanvas start() throws Exception {
        return start("target/game.jad");
    }

    /** Ends the frame loop of the running canvas, if any. */
    static void stop() throws InterruptedException {
        if (canvas != null) {
            canvas.stopRunning();
            stopped = canvas;
            canvas = null;
            // A new start in this JVM sees the statics a fresh class load would have.
            GameCanvas.gameScreen = null;
            // This wait gives the old loop thread time to see stopRunning and end before the next
            // start.
            Thread.sleep(200);
        }
    }

    /** A press and a release, as a player's tap; waits two frames for the loop to take it. */
    static void press(int keyCode) throws InterruptedException {
        // The release comes at once, so the loop has to take the press on its next frame.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int count) throws InterruptedException {
        // 80 ms is counted as one frame; every frame wait here is a multiple of it.
        Thread.sleep(80L * count);
    }

    /** Waits until the canvas is in state; fails after seconds. */
    static void waitFor(int state, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
            }
            Thread.sleep(10);
        }
    }

    static void waitFor(int state) throws InterruptedException {
        waitFor(state, 5);
    }

    /** From a fresh start through logo, language (index languageIndex), sound prompt and title to the main menu. */
    static GameCanvas toMainMenu(int languageIndex) throws Exception {
        start();
        // -21 is the language list. The ten-second wait also covers the logo.
        waitFor(-21, 10);
        for (int i = 0; i < languageIndex; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(-14, 10);
        press(SELECT);
        waitFor(-9);
        // The title screen moves on with the centre key.
        press(CENTRE);
        waitFor(-4);
        return canvas;
    }

    /** A new game from a fresh start: name AAA, then game select moved right slot times, help, play. */
    static GameScreen playGame(int slot) throws Exception {
        toMainMenu(0);
        // A fresh main menu highlights entry 1, so SELECT opens name entry (-17), and the next
        // SELECT confirms AAA.
        press(SELECT);
        waitFor(-17);
        press(SELECT);
        waitFor(-15);
        for (int i = 0; i < slot; i++) {
            press(RIGHT);
        }
        press(SELECT);
        waitFor(-23);
        press(SELECT);
        waitFor(-5);
        // State -5 comes before the game screen runs, so the test also waits for it to become
        // active.
        until(() -> GameCanvas.gameScreen.active, 10);
        return GameCanvas.gameScreen;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until condition holds; fails after seconds. */
    static void until(Condition condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas.currentState);
            }
            Thread.sleep(5);
        }
    }

    /** At the main menu, moves down to entry and selects it. */
    static void menu(int entry) throws InterruptedException {
        waitFor(-4);
        // An entry that pressing DOWN never reaches would keep this loop pressing for ever.
        while (MenuScreen.menuIndex != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** From a fresh start to the main menu with the name AAA confirmed and the profile saved. */
    static GameCanvas named() throws Exception {
        toMainMenu(0);
        menu(1);
        waitFor(-17);
        press(SELECT);
        waitFor(-15);
        // BACK from game select saves the profile and returns to the main menu.
        press(BACK);
        waitFor(-4);
        return canvas;
    }
}

/*
 * Runs a full-screen MIDP canvas as a frame-driven state machine whose states are negative integer
 * codes: logo, language choice, loading, sound prompt, title, main menu, game, help, score tables,
 * name entry, options, pause, quit and exit screens. The run loop calls exitState, processKeys,
 * enterState, updateState and repaint in that order, and most codes have their own enter, update,
 * draw and key handlers. An update returns the next code, or -1 to stay. Key events arrive on the
 * platform thread into a five-slot queue, which processKeys drains under the same lock. Play is
 * delegated to GameScreen and the menu to MenuScreen through static fields, with the game picked
 * by menuOrder[selectedIndex]. Settings, a player profile and six high-score tables persist in
 * RecordStore records 1, 2 and 3 to 8.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Main mainMidlet;
    Display display;
    public static Random random;
    public boolean running;
    /**
     * Written from hideNotify and showNotify, which the platform calls outside the game thread,
     * and read by the run loop. Being volatile makes each change visible to that loop on its next
     * pass.
     */
    public volatile boolean paused;
    /**
     * Frames spent in the current state. enterState zeroes it on each transition, and updateState
     * counts it up to 2520 and then back to 0. Name entry uses its parity to make the cursor
     * arrows bounce.
     */
    public static int frameTick;
    /**
     * Counter shared by whichever state is current, with a different meaning in each: logo frames,
     * the exit screen's confirmation marker, the about text's scroll position, the title blink
     * phase and the help text's scroll offset in pixels. Each state that uses it sets it on entry.
     */
    public static int stateTimer;
    public Image logoImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    /**
     * Set to 1 by any key on the title screen, after which updateTitle moves to the main menu.
     * enterTitle clears it.
     */
    public byte exitRequested;
    /**
     * Code of the state requested for the next frame. Update results, key handlers, showNotify and
     * the menu screen's result all write it. updateState does not store -1, which means stay.
     */
    public static int nextState;
    /**
     * Code of the state whose handlers run this frame. It starts at -1, which matches no case, so
     * the first enterState sees a change and enters the logo state -2 that nextState starts with.
     */
    public static int currentState;
    /**
     * State that was pending when the canvas was hidden; handlePauseKey returns to it. hideNotify
     * skips the pause code -16, so hiding the pause screen itself keeps the earlier state.
     */
    public int lastState;
    public static ImageLoader imageLoader;
    public static GameScreen gameScreen;
    public static MenuScreen menuScreen;
    public static MusicPlayer musicPlayer;
    public static RecordStore recordStore;
    /**
     * Loading bar values. loadTotal is the number of advanceLoading calls one load makes, loadStep
     * counts them, and loadProgress is the filled width in pixels, from 0 to 104.
     */
    public int loadTotal;
    public int loadStep;
    public int loadProgress;
    private int keyIndex;
    private int keyCount;
    /**
     * Queued key events for the next frame, one row per event. Index 0 holds 1 for a press or 2
     * for a release, and index 1 holds the normalized key. keyCount is the number of filled rows;
     * events beyond five in one frame are dropped.
     */
    private int[][] keyEvents;
    public boolean newFlag;
    public boolean musicOn;
    /**
     * Music state as the code uses it: 1 while the title tune loops, 0 once stopped, and 2 after a
     * stop at the end of a game or when the game-over menu goes to game select. Screens that find
     * it non-zero stop the player and set it back to 0.
     */
    public byte musicMode;
    /**
     * Volume level from 0 to 10, stored as the single byte of record 1. On the first load, a value
     * above zero turns music on, and a missing record gives 4. The options screen shows it
     * multiplied by ten.
     */
    public byte savedSound;
    /**
     * Working copy of savedSound edited on the options screen. It is committed only when that
     * screen is confirmed.
     */
    public byte savedSoundTemp;
    /**
     * True from openGame until the game is abandoned from the quit screen or ends in saveScore.
     * While it is set, leaving the game state keeps gameScreen alive, so pause, help, options and
     * the reel menu can return to the same game.
     */
    public static boolean gameActive;
    private static long frameStart;
    public int unusedCounter;
    public int unusedFlagValue;
    public int startState;
    public WrappedText titleMenu;
    public WrappedText infoMenu;
    public WrappedText reelMenu0;
    public WrappedText reelMenu1;
    public WrappedText reelMenu2;
    /**
     * Row height passed to the three reel rows; disposeReels sets it to zero.
     */
    public int reelHeight;
    /**
     * Selected reel menu entry, 0 to 3, wrapping. 0 resumes the game, 1 shows its score table, 2
     * opens options and 3 opens the quit prompt.
     */
    public int reelIndex;
    public int spareInt;
    public boolean optionOn;
    public int savedStartState;
    /**
     * Options row under the highlight: 0 for volume, 1 for sound on or off.
     */
    public byte menuRow;
    public boolean soundSelected;
    /**
     * Six score tables of five rows each, with names here and values in scores at the same
     * indexes. A table is indexed by game id, menuOrder[selectedIndex], not by the selection
     * position. "com" fills an empty row, both here and after a reset.
     */
    public String[][] playerNames;
    public String playerName;
    /**
     * Indexes into GameData.letters for the three name columns.
     */
    public int[] chosenLetters;
    public int cursorColumn;
    public int[][] scores;
    public int newScore;
    public int insertIndex;
    public static BitmapFont fontRenderer;
    public static Image spriteSheet;
    public int bounce;
    public boolean nameConfirmed;
    public int level;
    public int savedCount;
    public int unusedValue;
    public int languageIndex;
    public boolean scrollDown;
    public boolean scrollUp;
    public int scrollOffset;
    public int visibleHeight;
    public boolean initFlag;
    /**
     * Position in menuOrder, 0 to 5, of the chosen game. It is saved as the last int of the
     * profile record, and each resource load resets it to 0 before that record is read.
     */
    public static int selectedIndex;
    public int tableIndex;
    /**
     * Vertical slide offset of the game-select title. It is set to 138 on each change and reduced
     * by 30 per frame until it reaches 0.
     */
    public int popupY;
    /**
     * Maps a selection position to a game id used by GameScreen, Strings.gameNames,
     * Strings.gameHelp and the score tables. For example, selectedIndex 1 gives game 2 and
     * selectedIndex 4 gives game 1.
     */
    public static int[] menuOrder = {0, 2, 4, 5, 1, 3};
    /**
     * 1 when the last score did not enter the table, which hides the first game-over option and
     * shifts the others up; 0 otherwise.
     */
    public int firstRow;
    /**
     * Highlighted game-over row on screen, from 0 to 2 minus firstRow.
     */
    public int rowCursor;
    /**
     * How the score table screen was reached. 0 means from the menu, with paging over all tables;
     * 1 means from the reel menu, for the current game; 2 means after a new high score, with its
     * row highlighted. It decides where confirm returns.
     */
    public int mode;
    public int scoreIndex;
    /**
     * Score read by saveScore when the game-over state is entered.
     */
    public static int pendingScore;
    public Image bgImage;
    public boolean unusedFlag;
    public boolean infoToggle;
    public int loadSteps;
    public Image wapImage;
    public boolean loaded;
    /**
     * One image per language for the language menu. enterLanguage loads them and clearTitleImages
     * drops them at the start of each load. There are six slots, so GameData.languageCodes may
     * hold no more than six entries.
     */
    public Image[] titleImages;
    /**
     * Set from the WAP-LINK application property in the constructor. hasWapLink is false when the
     * property is missing, wapEnabled is false when it reads NO in any letter case, and wapLink
     * holds the trimmed value.
     */
    public boolean hasWapLink;
    public boolean wapEnabled;
    public String wapLink;

    /**
     * Sets up the shared objects before the loop runs: the image loader, two text areas, the music
     * player with tune 0 loaded, and the key queue. currentState -1 and nextState -2 make the
     * first frame enter the logo state. resume at the end only sets the running and paused flags
     * that run reads.
     */
    public GameCanvas(Main mainMidlet, Display display) {
        super();
        this.titleImages = new Image[6];
        // Default names for every row of every table. loadScores replaces them wherever a stored
        // table record exists.
        this.playerNames = new String[][]{{"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
        this.chosenLetters = new int[]{0, 0, 0};
        // No name yet: the first profile record is written with an empty one.
        this.playerName = "";
        this.scores = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        this.hasWapLink = true;
        this.wapEnabled = true;
        this.wapLink = null;
        this.display = display;
        this.mainMidlet = mainMidlet;
        this.startState = 0;
        currentState = -1;
        nextState = -2;
        this.keyCount = 0;
        this.keyEvents = new int[5][2];
        imageLoader = new ImageLoader();
        this.titleMenu = new WrappedText(7, 11);
        this.infoMenu = new WrappedText(7, 11);
        musicPlayer = new MusicPlayer();
        musicPlayer.load(0);
        gameActive = false;
        super.setFullScreenMode(true);
        this.musicMode = 0;
        this.loaded = false;

        try {
            // getAppProperty returns null when the attribute is absent, so the value is trimmed
            // only when present. Example: WAP-LINK set to no leaves hasWapLink true and sets
            // wapEnabled false, while any other value leaves both true.
            if (mainMidlet.getAppProperty("WAP-LINK") != null) {
                this.wapLink = mainMidlet.getAppProperty("WAP-LINK").trim();
            }

            if (this.wapLink == null) {
                this.hasWapLink = false;
            } else if (this.wapLink.toUpperCase().equals("NO")) {
                this.wapEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.resume();
    }

    /**
     * Releases the stage only when no game is active, then drops the screen. checkExitState calls
     * it before ending the application.
     */
    public void disposeGame() {
        if (!gameActive && gameScreen != null) {
            gameScreen.releaseStage(menuOrder[selectedIndex]);
            gameScreen = null;
        }

    }

    public void resume() {
        this.running = true;
        this.paused = false;
    }

    /**
     * Ends the run loop after the frame in progress, because run checks running only at the top of
     * each pass.
     */
    public void stopRunning() {
        this.running = false;
    }

    /**
     * When the canvas is hidden, music is torn down unless the logo (-2) or language (-21) screen
     * is pending. The player's tune is closed, and handlePauseKey loads it again when play
     * resumes.
     */
    protected void hideNotify() {
        this.paused = true;
        if (nextState != -2 && nextState != -21 && this.musicOn) {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }

            this.musicMode = 0;
        }

        if (nextState != -16) {
            this.lastState = nextState;
        }

    }

    /**
     * Returning to view sends every state except logo and language to the pause screen -16.
     * Example: if the canvas is hidden during play at -5, hideNotify stores -5 in lastState, the
     * pause screen shows, and key 10 there sets nextState back to -5.
     */
    protected void showNotify() {
        if (nextState != -2 && nextState != -21) {
            nextState = -16;
        }

        this.paused = false;
    }

    /**
     * Executes one full frame per pass while running and not paused.
     */
    public void run() {
        while(this.running) {
            if (!this.paused) {
                frameStart = System.currentTimeMillis();
                // Order matters here. exitState runs before the keys, so its leave hook sees only
                // a nextState left by the previous frame's update or by showNotify. Keys go to the
                // handlers of the state that is still current. A change made by a key handler is
                // entered later in this same frame, before that new state's first update.
                this.exitState();
                this.processKeys();
                this.enterState();
                this.updateState();
                this.repaint();
                // In the exit state, the repaint is requested without waiting for it to finish.
                if (currentState != -7) {
                    this.serviceRepaints();
                }

                // hold each frame to at least 62 ms
                while(System.currentTimeMillis() - frameStart < 62L) {
                    Thread.yield();
                }

                // This sleep comes on top of the 62 ms wait, so a frame lasts at least 72 ms,
                // about 14 frames a second.
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }

    }

    public void enterState() {
        // This check sits outside the transition test. Whenever nextState is -5 and a game screen
        // exists, enterStage is called on every frame of play, not only when the state changes.
        // When gameScreen is null, as after a release, openGame below creates it and calls
        // enterStage itself.
        if (nextState == -5 && gameScreen != null) {
            gameScreen.enterStage(menuOrder[selectedIndex]);
        }

        // Enter hooks run only on a change of state, and frameTick restarts at 0 for every change.
        if (nextState != currentState) {
            frameTick = 0;
            switch (nextState) {
                case -26:
                    this.loadWapImage();
                    break;
                case -24:
                    this.enterResetScores();
                    break;
                case -23:
                    this.enterHelp();
                    break;
                case -21:
                    this.enterLanguage();
                    break;
                case -20:
                    this.saveScore();
                    break;
                case -18:
                    this.enterScoreTable();
                    break;
                case -17:
                    this.enterNameEntry();
                    break;
                case -16:
                    this.enterPause();
                    break;
                case -15:
                    this.enterGameSelect();
                    break;
                case -14:
                    this.enterSoundPrompt();
                    break;
                case -13:
                    this.enterReelScreen();
                    break;
                case -10:
                    this.resetOptions();
                    break;
                case -9:
                    this.enterTitle();
                    break;
                case -8:
                    this.enterAbout();
                    break;
                case -7:
                    this.enterExit();
                    break;
                case -6:
                    this.enterQuit();
                    break;
                case -5:
                    this.openGame();
                    break;
                case -4:
                    menuScreen.enterScreen();
                    break;
                case -3:
                    this.startLoading();
                    break;
                case -2:
                    this.resetTimer();
            }

            currentState = nextState;
        }
    }

    public void updateState() {
        // -1 is the result for stay. Any other value becomes nextState and takes effect in the
        // next frame's exitState and enterState.
        int next = -1;
        // frameTick counts 1, 2 and so on up to 2520, then falls back to 0.
        if (frameTick < 2520) {
            ++frameTick;
        } else {
            frameTick = 0;
        }

        switch (currentState) {
            case -26:
                next = this.updateWap();
                break;
            case -24:
                next = this.updateResetScores();
                break;
            case -23:
                next = this.updateHelp();
                break;
            case -21:
                next = this.updateLanguage();
                break;
            case -20:
                next = this.updateSaveScore();
                break;
            case -18:
                next = this.updateScoreTable();
                break;
            case -17:
                next = this.updateNameEntry();
                break;
            case -16:
                next = this.updatePause();
                break;
            case -15:
                next = this.updateGameSelect();
                break;
            case -14:
                next = this.updateSoundPrompt();
                break;
            case -13:
                next = this.prepareMusic();
                break;
            case -10:
                next = this.releaseMusic();
                break;
            case -9:
                next = this.updateTitle();
                break;
            case -8:
                next = this.updateAbout();
                break;
            case -7:
                next = this.checkExitState();
                break;
            case -6:
                next = this.updateQuit();
                break;
            case -5:
                next = this.updateGame();
                break;
            case -4:
                next = menuScreen.update();
                break;
            case -3:
                next = this.checkLoadFinished();
                break;
            case -2:
                next = this.logoTick();
        }

        if (next != -1) {
            nextState = next;
        }

    }

    protected void paint(Graphics graphics) {
        // Every paint starts from the full 132x176 clip with a small proportional plain font.
        // Per-state painters may narrow the clip afterwards.
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        // drawRect only outlines the screen; most state painters then fill the whole area with
        // their own background.
        graphics.setColor(1971015);
        graphics.drawRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (currentState) {
            case -26:
                this.drawWap(graphics);
                break;
            case -24:
                this.drawResetScores(graphics);
                break;
            case -23:
                this.drawHelp(graphics);
                break;
            case -21:
                this.drawLanguageMenu(graphics);
                break;
            case -20:
                this.drawScoreMenu(graphics);
                break;
            case -18:
                this.drawScoreTable(graphics);
                break;
            case -17:
                this.drawNameEntry(graphics);
                break;
            case -16:
                this.drawPause(graphics);
                break;
            case -15:
                this.drawGameSelect(graphics);
                break;
            case -14:
                this.drawSoundPrompt(graphics);
                break;
            case -13:
                this.drawReelScreen(graphics);
                break;
            case -10:
                this.drawMusicOptions(graphics);
                break;
            case -9:
                this.drawTitle(graphics);
                break;
            case -8:
                this.drawAbout(graphics);
                break;
            case -7:
                this.drawExit(graphics);
                break;
            case -6:
                this.drawQuit(graphics);
                break;
            case -5:
                this.drawGameScreen(graphics);
                break;
            case -4:
                menuScreen.paint(graphics);
                break;
            case -3:
                this.drawLoadBar(graphics);
                break;
            case -2:
                this.drawLogo(graphics);
        }

    }

    /**
     * Leave hooks exist only for the WAP, reel, exit, quit, game, menu, loading and logo states;
     * every other state changes without cleanup. This method reads currentState before enterState
     * replaces it, so the hook belongs to the state being left.
     */
    public void exitState() {
        if (nextState != currentState) {
            switch (currentState) {
                case -26:
                    this.clearWapImage();
                    break;
                default:
                    break;
                case -13:
                    this.disposeReels();
                    break;
                case -7:
                    this.leaveExit();
                    break;
                case -6:
                    this.leaveQuit();
                    break;
                case -5:
                    this.releaseGameScreen();
                    break;
                case -4:
                    menuScreen.releaseResources();
                    break;
                case -3:
                    this.leaveLoading();
                    break;
                case -2:
                    this.leaveLogo();
            }

        }
    }

    /**
     * Runs on the platform's event thread. The lock shared with keyReleased and processKeys keeps
     * the queue count consistent, and a sixth press or release within one frame is dropped.
     */
    public synchronized void keyPressed(int keyCode) {
        if (this.keyCount < 5) {
            this.keyEvents[this.keyCount][0] = 1;
            this.keyEvents[this.keyCount++][1] = Layout.normalizeKey(keyCode);
        }

    }

    public synchronized void keyReleased(int keyCode) {
        if (this.keyCount < 5) {
            this.keyEvents[this.keyCount][0] = 2;
            this.keyEvents[this.keyCount++][1] = Layout.normalizeKey(keyCode);
        }

    }

    // dispatches queued key events; type 1 is a press, anything else a release
    public synchronized void processKeys() {
        // keyIndex walks the queue in arrival order, so a press followed by its release within one
        // frame reaches the handlers in that order.
        this.keyIndex = 0;
        switch (currentState) {
            case -26:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleWapKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleWapRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            default:
                break;
            case -24:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleResetScoresKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleResetScoresRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -23:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleHelpKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleHelpRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -21:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleLanguageKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleLanguageRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -20:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleScoreMenuKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleScoreMenuRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -18:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleScoreTableKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleScoreTableRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -17:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleNameEntryKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleNameEntryRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -16:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handlePauseKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handlePauseRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -15:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleGameSelectKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleGameSelectRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -14:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleSoundPromptKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleSoundPromptRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -13:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleReelKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleReelRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -10:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleOptionsKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleOptionsRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -9:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleTitleKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleTitleRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -8:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleAboutKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleAboutRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -7:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleExitKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleExitRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -6:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleQuitKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleQuitRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -5:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.handleGameKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.handleGameRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -4:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        menuScreen.handleKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        menuScreen.handleKeyRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
                break;
            case -2:
                while(this.keyIndex < this.keyCount) {
                    if (this.keyEvents[this.keyIndex][0] == 1) {
                        this.ignoreKey(this.keyEvents[this.keyIndex++][1]);
                    } else {
                        this.ignoreKeyRelease(this.keyEvents[this.keyIndex++][1]);
                    }
                }
        }

        // Clearing the count drops every queued event, including those for states with no case
        // here, such as loading (-3), where keys are simply discarded.
        this.keyCount = 0;
    }

    /**
     * Entering the logo state restarts its frame counter.
     */
    private void resetTimer() {
        stateTimer = 0;
    }

    /**
     * Shows Logo1 for frames 0 to 19 and Logo3 from frame 20, then moves to the language menu -21
     * at frame 40. With frames of at least 72 ms, that takes about three seconds.
     */
    private int logoTick() {
        if (stateTimer == 0) {
            this.logoImage = imageLoader.load("Logo1");
        } else if (stateTimer == 20) {
            this.logoImage = imageLoader.load("Logo3");
        }

        if (stateTimer == 40) {
            return -21;
        } else {
            ++stateTimer;
            return -1;
        }
    }

    private void drawLogo(Graphics graphics) {
        if (this.logoImage != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            // Centres the image. The shift binds after the subtraction, so an image 100 pixels
            // wide on the 132-pixel screen lands at x = 16. Anchor 20 is Graphics TOP|LEFT.
            graphics.drawImage(this.logoImage, Layout.SCREEN_WIDTH - this.logoImage.getWidth() >> 1, Layout.SCREEN_HEIGHT - this.logoImage.getHeight() >> 1, 20);
        }
    }

    private void leaveLogo() {
    }

    private void ignoreKey(int key) {
    }

    private void ignoreKeyRelease(int key) {
    }

    /**
     * The bar is split into eight steps because loadResources calls advanceLoading exactly eight
     * times.
     */
    private void startLoading() {
        this.loadTotal = 8;
        this.loadStep = 0;
        this.loadProgress = 0;
    }

    /**
     * The first load returns -14, the sound prompt, because enterSoundPrompt is what sets loaded.
     * Later loads, after a language change, go straight to the main menu (-4).
     */
    private int checkLoadFinished() {
        // The whole load runs inside one update, so the loading state lasts a single frame of the
        // loop.
        this.loadResources();
        return !this.loaded ? -14 : -4;
    }

    private void drawLoadBar(Graphics graphics) {
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawRect(12, 82, 108, 12);

        // Columns fill from x = 14, inside the outline drawn at x = 12, up to 104 columns wide.
        for(int column = 0; column < this.loadProgress; ++column) {
            // grey level rises and falls every 64 columns
            int shade = 64 + (Math.abs(32 - (column & 63)) << 2);
            // Example: column 0 gives 64 + (32 << 2) = 192 and column 32 gives 64, so the stripe
            // darkens up to column 32 and lightens again to 188 at column 63.
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(14 + column, 84, 1, 9);
        }

    }

    private void leaveLoading() {
    }

    /**
     * Each call adds one step and requests a repaint of the bar. With loadTotal 8, each step adds
     * 13 pixels; for example, step 3 gives 3 * 104 / 8 = 39.
     */
    public void advanceLoading() {
        ++this.loadStep;
        this.loadProgress = this.loadStep * 104 / this.loadTotal;
        this.repaint();
    }

    /**
     * Loads the text, font and sprites for the language chosen in languageIndex. Persistent items
     * load only while loaded is false, that is, on the first pass: the record store, panel images,
     * the volume and profile records, the score tables and the menu screen. Text, font and sprites
     * are reloaded on every call.
     */
    public void loadResources() {
        this.advanceLoading();
        // clearTitleImages drops the language menu images, which only drawLanguageMenu draws.
        this.clearTitleImages();
        this.loadSteps = 35;
        if (!this.loaded) {
            this.logoImage = null;
            // On the first load, the logo slot is reused for the title image that drawTitle
            // paints.
            this.logoImage = imageLoader.load("title");
        }

        this.advanceLoading();
        System.out.println("111111");
        this.clearStrings();
        // The text file is named by the language code, and parseStrings replaces every Strings
        // field from it.
        this.parseStrings(this.loadText(GameData.languageCodes[this.languageIndex], 1));
        System.out.println("222222");
        this.advanceLoading();
        if (!this.loaded) {
            // The record store and the two panel images are created only on the first pass; a
            // later language change keeps them.
            recordStore = new RecordStore("Game");
            this.backgroundImage = imageLoader.load("aj");
            this.backgroundImage2 = imageLoader.load("aj1");
        }

        this.advanceLoading();
        System.out.println("3");
        // Font and sprite sheet are rebuilt on every load because both depend on languageIndex.
        // The previous font is disposed first.
        if (fontRenderer != null) {
            fontRenderer.dispose();
            fontRenderer = null;
        }

        System.out.println("4");
        fontRenderer = new BitmapFont();
        System.out.println("5");
        if (spriteSheet != null) {
            spriteSheet = null;
        }

        System.out.println("6");
        // The sprite sheet and font layout are chosen per language through the same languageIndex.
        // GameData.languageCodes and fontLayouts must therefore have matching order.
        spriteSheet = imageLoader.load(GameData.languageCodes[this.languageIndex]);
        System.out.println("7");
        fontRenderer.setup(0, 26, 36, GameData.fontLayouts[this.languageIndex]);
        System.out.println("8");
        this.advanceLoading();
        // selectedIndex is reset here, and on the first load the profile record read below may set
        // it again.
        selectedIndex = 0;
        this.advanceLoading();
        if (!this.loaded) {
            // Record 1 holds one byte, the volume. A missing record means a first run: music is on
            // at level 4, and the record is written so the next start finds it.
            byte[] record = recordStore.readRecord(1);
            if (record == null) {
                byte[] volumeRecord = new byte[1];
                this.musicOn = true;
                this.savedSound = 4;
                volumeRecord[0] = this.savedSound;
                musicPlayer.setVolume(this.savedSound);
                recordStore.writeRecord(1, volumeRecord);
            } else {
                this.savedSound = record[0];
                if (this.savedSound > 0) {
                    this.musicOn = true;
                    musicPlayer.setVolume(this.savedSound);
                } else {
                    this.musicOn = false;
                }
            }
        }

        this.advanceLoading();
        if (!this.loaded) {
            byte[] record = recordStore.readRecord(2);
            // Record 2 is the profile: boolean nameConfirmed, UTF name, int level and int
            // selectedIndex, in that order. handleQuitKey, handleGameSelectKey, saveScore and the
            // else branch below write the same layout, so a change must touch all four writers and
            // this reader.
            if (record != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

                try {
                    this.nameConfirmed = input.readBoolean();
                    this.playerName = input.readUTF();
                    this.level = input.readInt();
                    selectedIndex = input.readInt();
                } catch (Exception e) {
                    // A read that fails partway keeps the fields already read and the current
                    // values for the rest.
                    e.printStackTrace();
                }
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);

                try {
                    output.writeBoolean(this.nameConfirmed);
                    output.writeUTF(this.playerName);
                    output.writeInt(this.level);
                    output.writeInt(selectedIndex);
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] data = buffer.toByteArray();
                recordStore.writeRecord(2, data);
            }

            // Tables are numbered 0 to 5 directly here, stored in records 3 to 8. menuOrder is
            // used in this loop only for its length.
            for(int table = 0; table < menuOrder.length; ++table) {
                this.loadScores(table);
            }

            this.savedStartState = this.startState;
            random = new Random();
            menuScreen = new MenuScreen(this);

            // Writing every table back right after loading means each score record exists after
            // the first run, holding either the stored rows or the default ones.
            for(int table = 0; table < menuOrder.length; ++table) {
                this.saveScores(table);
            }
        }

        this.advanceLoading();
    }

    /**
     * Entering the game state builds a new GameScreen only when no game is active. Coming back
     * from pause, help, options or the reel menu with gameActive set keeps the running game, which
     * enterState's check before its switch resumes through enterStage.
     */
    private void openGame() {
        this.resetMusic();
        if (!gameActive) {
            // A stage left over from an earlier game is released and collected before the new one
            // is built.
            if (gameScreen != null) {
                gameScreen.releaseStage(menuOrder[selectedIndex]);
                gameScreen = null;
                System.gc();
            }

            if (this.musicOn && this.musicMode != 0) {
                musicPlayer.stop();
                this.musicMode = 0;
            }

            gameScreen = new GameScreen(this);
            gameScreen.enterStage(menuOrder[selectedIndex]);
            gameActive = true;
        }
    }

    /**
     * Delegates the frame to the stage for the chosen game id. The stage's return value is used as
     * the next state, with -1 meaning stay.
     */
    private int updateGame() {
        return gameScreen.runStage(menuOrder[selectedIndex]);
    }

    private void drawGameScreen(Graphics graphics) {
        gameScreen.renderStage(menuOrder[selectedIndex], graphics);
    }

    /**
     * Called when leaving the game state. With a game still active, the stage is kept for a
     * return; otherwise it is released and dropped.
     */
    private void releaseGameScreen() {
        if (!gameActive) {
            gameScreen.releaseStage(menuOrder[selectedIndex]);
            gameScreen = null;
        }

    }

    private void handleGameKey(int key) {
        gameScreen.handleStageKey(menuOrder[selectedIndex], key);
    }

    private void handleGameRelease(int key) {
        gameScreen.handleStageKeyRelease(menuOrder[selectedIndex], key);
    }

    public void enterQuit() {
    }

    public int updateQuit() {
        return -1;
    }

    public void leaveQuit() {
    }

    public void drawQuit(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        // Strings.resumePrompt is placed at x = 66, half of the 132-pixel width.
        fontRenderer.drawString(graphics, Strings.resumePrompt, 66, 68, 17, spriteSheet, 7, 11);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[1], 2);
    }

    /**
     * Key 3 goes back to the reel menu without ending anything. Key 10 abandons the game: it
     * releases the stage, clears gameActive, saves the profile to record 2, and rebuilds the menu
     * screen with its indexes at 0 before returning to the main menu -4.
     */
    public void handleQuitKey(int key) {
        switch (key) {
            case 3:
                nextState = -13;
                break;
            case 10:
                if (gameActive) {
                    if (gameScreen != null) {
                        gameScreen.releaseStage(menuOrder[selectedIndex]);
                        gameScreen = null;
                    }

                    gameActive = false;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(buffer);

                    try {
                        output.writeBoolean(this.nameConfirmed);
                        output.writeUTF(this.playerName);
                        output.writeInt(this.level);
                        output.writeInt(selectedIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] data = buffer.toByteArray();
                    recordStore.writeRecord(2, data);
                }

                // A fresh MenuScreen discards whatever the old one held from before the game.
                menuScreen = null;
                menuScreen = new MenuScreen(this);
                this.reelIndex = 0;
                MenuScreen.menuIndex = 0;
                nextState = -4;
                break;
            default:
        }
    }

    public void handleQuitRelease(int key) {
    }

    private void enterExit() {
        // 20 is the "not yet confirmed" marker for the exit screen. handleExitKey moves it off
        // 20 to confirm.
        stateTimer = 20;
        this.titleMenu.setText(Strings.exitPrompt);
        this.titleMenu.setSize(Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
    }

    /**
     * Runs every frame on the exit screen. Once handleExitKey has moved stateTimer off 20, it
     * disposes any inactive game, stops the loop and asks the midlet to destroy itself. It still
     * returns -1, because running set to false is what ends the loop.
     */
    private int checkExitState() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        if (stateTimer != 20) {
            this.disposeGame();
            this.stopRunning();
            this.mainMidlet.destroyApp(true);
        }

        return -1;
    }

    private void drawExit(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        this.titleMenu.drawPageWithIcons(graphics, 0, 0, 16777215, 0, spriteSheet);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[1], 2);
    }

    private void leaveExit() {
    }

    private void handleExitKey(int key) {
        switch (key) {
            // Key 3 cancels back to the main menu.
            case 3:
                nextState = -4;
                break;
            case 10:
                // leaving the value 20 makes the next update close the application
                if (stateTimer == 20) {
                    --stateTimer;
                }
                break;
            default:
        }
    }

    private void handleExitRelease(int key) {
    }

    private void enterAbout() {
        // The header and the MIDlet-Version attribute precede the translated about text. The whole
        // block is wrapped to 122 pixels and sized to its full height so it can scroll.
        String header = "KUNGFU/NMASTERCLASS/NVERSION:";
        String version = this.mainMidlet.getAppProperty("MIDlet-Version");
        this.titleMenu.setText(header + version + Strings.aboutText);
        this.titleMenu.setSize(122, this.titleMenu.getTotalHeight());
        stateTimer = 0;
        this.visibleHeight = 100;
    }

    private int updateAbout() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        // stateTimer is the scroll distance: it grows one pixel per frame until the text plus the
        // 100-pixel window has passed, then restarts. Example: text 200 pixels high loops every
        // 301 frames.
        if (stateTimer < this.titleMenu.getTotalHeight() + this.visibleHeight) {
            ++stateTimer;
        } else {
            stateTimer = 0;
        }

        return -1;
    }

    private void drawAbout(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        // The text starts with its top at y = 126 and moves up as stateTimer grows.
        this.titleMenu.drawLinesInRange(graphics, 5, 126 - stateTimer, spriteSheet, 26, 116);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    /**
     * Only confirm leaves this screen, going back to the main menu.
     */
    private void handleAboutKey(int key) {
        switch (key) {
            case 10:
                nextState = -4;
                break;
            default:
        }
    }

    private void handleAboutRelease(int key) {
    }

    private void enterTitle() {
        stateTimer = 0;
        this.exitRequested = 0;
        this.titleMenu.setText(Strings.splashText);
        this.titleMenu.setSize(Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
    }

    public void clearLogo() {
        this.logoImage = null;
        System.gc();
    }

    private int updateTitle() {
        // Music is started with a looping play (-1) only when not already in mode 1. The player is
        // recreated if releaseMusic dropped it.
        if (this.musicOn && this.musicMode != 1) {
            if (musicPlayer == null) {
                musicPlayer = new MusicPlayer();
            }

            musicPlayer.load(0);
            musicPlayer.setVolume(this.savedSound);
            musicPlayer.play(-1);
            this.musicMode = 1;
        }

        // stateTimer cycles from 0 to 10, and drawTitle shows the splash text while it is below 5,
        // so the text blinks with an eleven-frame period.
        if (stateTimer < 10) {
            ++stateTimer;
        } else {
            stateTimer = 0;
        }

        // Any key recorded by handleTitleKey sends the title screen to the main menu.
        return this.exitRequested == 1 ? -4 : -1;
    }

    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        if (this.logoImage != null) {
            graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            // Anchor 0 draws the title image from the top-left corner. The splash text is drawn
            // only during the first part of each blink cycle.
            graphics.drawImage(this.logoImage, 0, 0, 0);
            if (stateTimer < 5) {
                this.titleMenu.drawPageWithIcons(graphics, 0, 0, 0, 0, spriteSheet);
            }
        }

    }

    private void handleTitleKey(int key) {
        // Any key code except -1 counts.
        if (key != -1) {
            this.exitRequested = 1;
        }

    }

    private void handleTitleRelease(int key) {
    }

    /**
     * Prepares scrolling of text inside a window of the given height in pixels. stateTimer becomes
     * the scroll position and scrollOffset the length of the scroll thumb, chosen so the thumb
     * reaches the bottom of its track at the last position.
     */
    public void startScroll(WrappedText text, int height) {
        stateTimer = 0;
        this.scrollOffset = 0;
        this.visibleHeight = height;
        this.scrollDown = false;
        this.scrollUp = false;
        if (text.getTotalHeight() - this.visibleHeight > 10) {
            // Example with total height 305 and window 105: the extra 200 pixels give a unit of
            // 20, steps = 105 / 20 = 5, and scrollOffset = 105 % 20 + 4 * 20 = 85. At the end,
            // stateTimer is 200, the thumb sits at 200 / 10 = 20, and 20 + 85 fills the 105-pixel
            // track.
            int steps = this.visibleHeight / ((text.getTotalHeight() - this.visibleHeight) / 10);
            this.scrollOffset = this.visibleHeight % ((text.getTotalHeight() - this.visibleHeight) / 10) + (steps - 1) * ((text.getTotalHeight() - this.visibleHeight) / 10);
        } else {
            // With 10 or fewer extra pixels, the thumb moves by stateTimer % 10 instead. Example:
            // total 110 with window 105 gives 100, and the end position 5 gives 5 + 100 = 105.
            // Text no taller than the window makes scrollOffset at least the window height, which
            // drawScrollList treats as no scrolling.
            this.scrollOffset = this.visibleHeight - (text.getTotalHeight() - this.visibleHeight);
        }

    }

    /**
     * Moves 10 pixels per frame while an arrow key is held, clamped between 0 and the extra height
     * of the text. The help key handlers set and clear the flags.
     */
    public void updateScroll(WrappedText text) {
        if (this.scrollDown) {
            stateTimer += 10;
            if (stateTimer > text.getTotalHeight() - this.visibleHeight) {
                stateTimer = text.getTotalHeight() - this.visibleHeight;
            }
        }

        if (this.scrollUp) {
            stateTimer -= 10;
            if (stateTimer < 0) {
                stateTimer = 0;
            }
        }

    }

    /**
     * x and y place the text; barX, barY and barWidth place the scroll track; lineStart and
     * lineEnd are passed on to drawLinesInRange.
     */
    public void drawScrollList(Graphics graphics, WrappedText text, int x, int y, int barX, int barY, int barWidth, int lineStart, int lineEnd) {
        // The thumb length decides the mode. Between 0 and the window height, the text scrolls
        // inside a clip; otherwise it is drawn centred with no bar.
        if (this.scrollOffset > 0 && this.scrollOffset < this.visibleHeight) {
            graphics.setClip(0, y, Layout.SCREEN_WIDTH, this.visibleHeight);
            // The clip limits the text to the window while it is drawn shifted up by the scroll
            // position. The full clip is restored before the bar is drawn.
            text.drawLinesInRange(graphics, x, y - stateTimer, spriteSheet, lineStart, lineEnd);
            graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            graphics.setColor(16777215);
            graphics.drawRect(barX, barY, barWidth, this.visibleHeight);
            if (text.getTotalHeight() - this.visibleHeight > 10) {
                graphics.fillRect(barX, barY + stateTimer / 10, barWidth, this.scrollOffset);
            } else {
                graphics.fillRect(barX, barY + stateTimer % 10, barWidth, this.scrollOffset);
            }
        } else {
            graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            // Centring example: with y = 21 and lineEnd = 121, as in drawHelp, text 65 pixels high
            // is offset by (105 - 65) >> 1 = 20 and drawn from y = 41.
            text.drawLinesInRange(graphics, x, y + (lineEnd - y + 5 - text.getTotalHeight() >> 1), spriteSheet, lineStart, lineEnd);
        }

    }

    /**
     * Entering options copies the live settings into working copies and puts the highlight on
     * volume, so edits stay local until confirm.
     */
    public void resetOptions() {
        this.menuRow = 0;
        this.soundSelected = this.musicOn;
        this.savedSoundTemp = this.savedSound;
    }

    /**
     * Runs every frame of the options screen. If music was playing, the player is stopped, closed
     * and dropped; updateTitle, prepareMusic and handlePauseKey build a new one when they need it.
     */
    public int releaseMusic() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
            this.musicMode = 0;
        }

        return -1;
    }

    public void drawMusicOptions(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(65535);
        // The highlight bar marks the volume row at y = 68 or the sound row at y = 98.
        if (this.menuRow == 0) {
            graphics.fillRect(0, 68, Layout.SCREEN_WIDTH, 15);
        } else {
            graphics.fillRect(0, 98, Layout.SCREEN_WIDTH, 15);
        }

        fontRenderer.drawString(graphics, Strings.optionLabels[1], 0, 68, 0, spriteSheet, 7, 11);
        fontRenderer.drawString(graphics, Strings.optionLabels[2], 0, 98, 0, spriteSheet, 7, 11);
        GraphicsUtil.drawHorizontalArrow(graphics, 84, 73, 0, 16776960);
        GraphicsUtil.drawHorizontalArrow(graphics, 121, 73, 1, 16776960);
        GraphicsUtil.drawHorizontalArrow(graphics, 54, 103, 0, 16776960);
        GraphicsUtil.drawHorizontalArrow(graphics, 121, 103, 1, 16776960);
        if (this.soundSelected) {
            fontRenderer.drawString(graphics, Strings.optionLabels[3], 96, 98, 17, spriteSheet, 7, 11);
        } else {
            fontRenderer.drawString(graphics, Strings.optionLabels[4], 91, 98, 17, spriteSheet, 7, 11);
        }

        // The x position shifts with the digit count: level 4 shows 40 at x = 98, level 0 shows 0
        // at x = 102, and level 10 shows 100 at x = 94.
        if (this.savedSoundTemp > 0 && this.savedSoundTemp < 10) {
            fontRenderer.drawString(graphics, this.savedSoundTemp * 10 + "", 98, 68, 0, spriteSheet, 7, 11);
        } else if (this.savedSoundTemp == 0) {
            fontRenderer.drawString(graphics, this.savedSoundTemp * 10 + "", 102, 68, 0, spriteSheet, 7, 11);
        } else if (this.savedSoundTemp == 10) {
            fontRenderer.drawString(graphics, this.savedSoundTemp * 10 + "", 94, 68, 0, spriteSheet, 7, 11);
        }

        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    /**
     * Up and down move between the two rows. On the sound row, left and right toggle sound; on the
     * volume row, they step the volume by 2 within 0 to 10. For example, from 4, right gives 6,
     * then 8, then 10, and stops there.
     */
    public void handleOptionsKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (this.menuRow == 1) {
                    this.menuRow = 0;
                }
                break;
            default:
                break;
            case 4:
            case 52:
                if (this.menuRow == 1) {
                    if (this.soundSelected) {
                        this.soundSelected = false;
                    } else {
                        this.soundSelected = true;
                    }
                } else if (this.savedSoundTemp > 0) {
                    this.savedSoundTemp -= 2;
                }
                break;
            case 6:
            case 54:
                if (this.menuRow == 1) {
                    if (this.soundSelected) {
                        this.soundSelected = false;
                    } else {
                        this.soundSelected = true;
                    }
                } else if (this.savedSoundTemp < 10) {
                    this.savedSoundTemp += 2;
                }
                break;
            case 8:
            case 56:
                if (this.menuRow == 0) {
                    this.menuRow = 1;
                }
                break;
            case 10:
                // Confirm commits both values but stores only the volume byte in record 1; on the
                // next start, musicOn comes from that byte being above zero. The screen returns to
                // the reel menu while a game is active, and to the main menu otherwise.
                this.savedSound = this.savedSoundTemp;
                this.musicOn = this.soundSelected;
                byte[] volumeRecord = new byte[]{this.savedSound};
                recordStore.writeRecord(1, volumeRecord);
                if (!gameActive) {
                    nextState = -4;
                } else {
                    nextState = -13;
                }
        }

    }

    public void handleOptionsRelease(int key) {
    }

    private void enterReelScreen() {
        // initFlag resets the three labels to 3, 0, 1 with reelIndex 0, so the centre row shows
        // the entry that reelIndex selects.
        if (this.initFlag) {
            menuScreen.reelLabels[0] = 3;
            menuScreen.reelLabels[1] = 0;
            menuScreen.reelLabels[2] = 1;
            this.reelIndex = 0;
            this.initFlag = false;
        }

        this.reelHeight = 15;
        // The three rows are rebuilt on every entry, and disposeReels clears them when exitState
        // leaves this state.
        this.reelMenu0 = new WrappedText(7, 11);
        this.reelMenu1 = new WrappedText(7, 11);
        this.reelMenu2 = new WrappedText(7, 11);
        this.reelMenu0.setText(Strings.menuLabels[menuScreen.reelLabels[0]]);
        this.reelMenu0.setSize(Layout.SCREEN_WIDTH, this.reelHeight);
        this.reelMenu1.setText(Strings.menuLabels[menuScreen.reelLabels[1]]);
        this.reelMenu1.setSize(Layout.SCREEN_WIDTH, this.reelHeight);
        this.reelMenu2.setText(Strings.menuLabels[menuScreen.reelLabels[2]]);
        this.reelMenu2.setSize(Layout.SCREEN_WIDTH, this.reelHeight);
    }

    public void disposeReels() {
        this.reelMenu0.reset();
        this.reelMenu1.reset();
        this.reelMenu2.reset();
        this.reelMenu0 = null;
        this.reelMenu1 = null;
        this.reelMenu2 = null;
        this.reelHeight = 0;
    }

    /**
     * Runs every frame of the reel menu. It makes sure a player exists for later screens and keeps
     * music stopped while the menu is shown.
     */
    private int prepareMusic() {
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
        }

        if (this.musicOn) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        return -1;
    }

    public void drawReelScreen(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(65535);
        // With the 15-pixel row height, the centre row starts at (176 - 15) >> 1 = 80. The
        // highlight covers y 78 to 95, and the other rows sit 23 pixels above and below, at 57 and
        // 103.
        graphics.fillRect(0, (Layout.SCREEN_HEIGHT - this.reelHeight >> 1) - 2, Layout.SCREEN_WIDTH, this.reelHeight + 3);
        this.reelMenu0.drawPageWithIcons(graphics, 0, (Layout.SCREEN_HEIGHT - this.reelHeight >> 1) - (this.reelHeight + 8), 16777215, 0, spriteSheet);
        this.reelMenu1.drawPageWithIcons(graphics, 0, Layout.SCREEN_HEIGHT - this.reelHeight >> 1, 16777215, 0, spriteSheet);
        this.reelMenu2.drawPageWithIcons(graphics, 0, (Layout.SCREEN_HEIGHT - this.reelHeight >> 1) + (this.reelHeight + 8), 16777215, 0, spriteSheet);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[1], 2);
    }

    /**
     * Up and down rotate reelIndex and all three labels by one over 0 to 3 in the same direction,
     * with wrap-around. Starting from labels 3, 0, 1 and index 0, the centre label stays equal to
     * reelIndex; for example, up from index 0 gives index 3 and labels 2, 3, 0.
     */
    private void handleReelKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (this.reelIndex > 0) {
                    --this.reelIndex;
                } else {
                    this.reelIndex = 3;
                }

                for(int reel = 0; reel < 3; ++reel) {
                    if (menuScreen.reelLabels[reel] > 0) {
                        --menuScreen.reelLabels[reel];
                    } else {
                        menuScreen.reelLabels[reel] = 3;
                    }
                }

                this.reelMenu0.setText(Strings.menuLabels[menuScreen.reelLabels[0]]);
                this.reelMenu1.setText(Strings.menuLabels[menuScreen.reelLabels[1]]);
                this.reelMenu2.setText(Strings.menuLabels[menuScreen.reelLabels[2]]);
                break;
            case 3:
                // Key 3 resumes the game directly.
                nextState = -5;
                break;
            case 8:
            case 56:
                if (this.reelIndex < 3) {
                    ++this.reelIndex;
                } else {
                    this.reelIndex = 0;
                }

                for(int reel = 0; reel < 3; ++reel) {
                    if (menuScreen.reelLabels[reel] < 3) {
                        ++menuScreen.reelLabels[reel];
                    } else {
                        menuScreen.reelLabels[reel] = 0;
                    }
                }

                this.reelMenu0.setText(Strings.menuLabels[menuScreen.reelLabels[0]]);
                this.reelMenu1.setText(Strings.menuLabels[menuScreen.reelLabels[1]]);
                this.reelMenu2.setText(Strings.menuLabels[menuScreen.reelLabels[2]]);
                break;
            case 10:
                // Confirm acts on the centre entry: 0 resumes the game, 1 shows this game's table
                // in mode 1, 2 opens options, and 3 opens the quit prompt.
                switch (this.reelIndex) {
                    case 0:
                        nextState = -5;
                        break;
                    case 1:
                        this.mode = 1;
                        nextState = -18;
                        break;
                    case 2:
                        nextState = -10;
                        break;
                    case 3:
                        nextState = -6;
                }
        }

    }

    private void handleReelRelease(int key) {
    }

    private void enterSoundPrompt() {
        // Yes is highlighted by default, and the prompt text is wrapped into a 112 by 44 area.
        this.optionOn = true;
        if (!this.loaded) {
            this.loaded = true;
        }

        this.titleMenu.setText(Strings.optionLabels[0]);
        this.titleMenu.setSize(112, 44);
    }

    private int updateSoundPrompt() {
        return -1;
    }

    public void drawSoundPrompt(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(65535);
        if (!this.optionOn) {
            graphics.fillRect(0, 108, Layout.SCREEN_WIDTH, 15);
        } else {
            graphics.fillRect(0, 88, Layout.SCREEN_WIDTH, 15);
        }

        fontRenderer.drawString(graphics, Strings.yesText, 66, 88, 17, spriteSheet, 7, 11);
        fontRenderer.drawString(graphics, Strings.noText, 66, 108, 17, spriteSheet, 7, 11);
        this.titleMenu.drawPageWithIcons(graphics, 10, 48, 16777215, 0, spriteSheet);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    /**
     * Up selects yes and down selects no. On confirm, a stored volume is kept and the choice sets
     * musicOn; with volume 0, yes restores level 4 and turns music on, while no leaves music off.
     * Nothing is written to record 1 here, and updateTitle applies the volume when it starts the
     * tune.
     */
    private void handleSoundPromptKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (!this.optionOn) {
                    this.optionOn = true;
                }
                break;
            case 8:
            case 56:
                if (this.optionOn) {
                    this.optionOn = false;
                }
            default:
                break;
            case 10:
                if (this.savedSound > 0) {
                    this.musicOn = this.optionOn;
                } else if (this.optionOn) {
                    this.savedSound = 4;
                    this.musicOn = this.optionOn;
                }

                nextState = -9;
        }

    }

    private void handleSoundPromptRelease(int key) {
    }

    /**
     * Shows the chosen game's name, starting 138 pixels above its resting place at y = 68.
     */
    private void enterGameSelect() {
        this.popupY = 138;
        this.titleMenu.setText(Strings.gameNames[menuOrder[selectedIndex]]);
        this.titleMenu.setSize(112, 40);
    }

    private int updateGameSelect() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        // 138 falls to 108, 78, 48 and 18, then is clamped to 0, so the slide takes five frames.
        if (this.popupY > 0) {
            this.popupY -= 30;
            if (this.popupY <= 0) {
                this.popupY = 0;
            }
        }

        return -1;
    }

    public void drawGameSelect(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        this.titleMenu.drawPageWithIcons(graphics, 10, 68 - this.popupY, 0, 0, spriteSheet);
        GraphicsUtil.drawHorizontalArrow(graphics, 0, 88, 0, 16777215);
        GraphicsUtil.drawHorizontalArrow(graphics, 125, 88, 1, 16777215);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[1], 2);
    }

    private void handleGameSelectKey(int key) {
        switch (key) {
            // Key 3 saves the profile with the current selection and returns to the main menu.
            case 3:
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);

                try {
                    output.writeBoolean(this.nameConfirmed);
                    output.writeUTF(this.playerName);
                    output.writeInt(this.level);
                    output.writeInt(selectedIndex);
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] data = buffer.toByteArray();
                recordStore.writeRecord(2, data);
                nextState = -4;
                break;
            case 4:
            case 52:
                // Left and right cycle over the six positions with wrap-around and restart the
                // slide.
                if (selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    selectedIndex = 5;
                }

                this.popupY = 138;
                this.titleMenu.setText(Strings.gameNames[menuOrder[selectedIndex]]);
                break;
            case 6:
            case 54:
                if (selectedIndex < 5) {
                    ++selectedIndex;
                } else {
                    selectedIndex = 0;
                }

                this.popupY = 138;
                this.titleMenu.setText(Strings.gameNames[menuOrder[selectedIndex]]);
                break;
            case 10:
                // Confirm shows the game's help first; from there, key 10 starts the game.
                nextState = -23;
        }

    }

    private void handleGameSelectRelease(int key) {
    }

    private void enterPause() {
        this.titleMenu.setText(Strings.pauseText);
        this.titleMenu.setSize(92, Layout.SCREEN_HEIGHT);
    }

    private int updatePause() {
        return -1;
    }

    public void drawPause(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        this.titleMenu.drawPageWithIcons(graphics, 20, 0, 16777215, 0, spriteSheet);
    }

    private void handlePauseKey(int key) {
        switch (key) {
            case 10:
                // releaseMusic may have closed and dropped the player, so it is recreated before
                // the tune is loaded.
                if (musicPlayer == null) {
                    musicPlayer = new MusicPlayer();
                }

                musicPlayer.load(0);
                // Resumes the state remembered by hideNotify, with the tune closed on hide loaded
                // again first.
                nextState = this.lastState;
                break;
            default:
        }

    }

    private void handlePauseRelease(int key) {
    }

    private void enterNameEntry() {
        this.bounce = 0;
        this.cursorColumn = 0;
        // The name is cleared here because confirm appends the three letters to it, which keeps
        // the result exactly three letters long.
        this.playerName = "";

        for(int column = 0; column < 3; ++column) {
            this.chosenLetters[column] = 0;
        }

        this.titleMenu.setText(Strings.namePrompt);
        this.titleMenu.setSize(112, 30);
    }

    private int updateNameEntry() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        // bounce flips between 0 and 2 on every even frameTick, so the arrows move two pixels
        // every other frame.
        if (frameTick % 2 == 0) {
            if (this.bounce == 0) {
                this.bounce = 2;
            } else {
                this.bounce = 0;
            }
        }

        return -1;
    }

    public void drawNameEntry(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        this.titleMenu.drawPageWithIcons(graphics, 10, 58, 16777215, 0, spriteSheet);
        if (this.cursorColumn <= 2) {
            graphics.setColor(11842740);
        }

        for(int column = 0; column < 3; ++column) {
            // Letter columns sit at x = 51, 63 and 75, 12 pixels apart.
            fontRenderer.drawString(graphics, GameData.letters[this.chosenLetters[column]], 51 + 12 * column, 98, 20, spriteSheet, 7, 11);
        }

        // The arrows sit above and below the cursor column, and bounce pushes them apart: at 91 or
        // 89 above, and at 113 or 115 below.
        GraphicsUtil.drawVerticalArrow(graphics, 52 + 12 * this.cursorColumn, 95 - this.bounce - 4, 0, 16777215);
        GraphicsUtil.drawVerticalArrow(graphics, 52 + 12 * this.cursorColumn, 115 + this.bounce - 2, 1, 16777215);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    private void handleNameEntryKey(int key) {
        switch (key) {
            // Up steps the letter index down and down steps it up, each wrapping over
            // GameData.letters.
            case 2:
            case 50:
                if (this.cursorColumn <= 2) {
                    if (this.chosenLetters[this.cursorColumn] > 0) {
                        --this.chosenLetters[this.cursorColumn];
                    } else {
                        this.chosenLetters[this.cursorColumn] = GameData.letters.length - 1;
                    }
                }
                break;
            case 4:
            case 52:
                // Left and right move over the three columns with wrap-around.
                if (this.cursorColumn > 0) {
                    --this.cursorColumn;
                } else {
                    this.cursorColumn = 2;
                }
                break;
            case 6:
            case 54:
                if (this.cursorColumn < 2) {
                    ++this.cursorColumn;
                } else {
                    this.cursorColumn = 0;
                }
                break;
            case 8:
            case 56:
                if (this.cursorColumn <= 2) {
                    if (this.chosenLetters[this.cursorColumn] < GameData.letters.length - 1) {
                        ++this.chosenLetters[this.cursorColumn];
                    } else {
                        this.chosenLetters[this.cursorColumn] = 0;
                    }
                }
                break;
            case 10:
                // Confirm builds the name, resets the selection to the first game and sets the
                // reel labels to 7, 0, 1 before going to game select. The profile is not written
                // here; leaving game select with key 3, quitting a game or saving a score writes
                // it.
                for(int column = 0; column < 3; ++column) {
                    this.playerName = this.playerName + GameData.letters[this.chosenLetters[column]];
                }

                selectedIndex = 0;
                this.nameConfirmed = true;
                menuScreen.reelLabels[0] = 7;
                menuScreen.reelLabels[1] = 0;
                menuScreen.reelLabels[2] = 1;
                MenuScreen.menuIndex = 0;
                nextState = -15;
            default:
                break;
        }

    }

    private void handleNameEntryRelease(int key) {
    }

    private void enterScoreTable() {
        this.tableIndex = 0;
        // Mode 0 starts at the first table in menuOrder, while modes 1 and 2 title the screen with
        // the current game.
        if (this.mode == 0) {
            this.titleMenu.setText(Strings.gameNames[menuOrder[this.tableIndex]]);
        } else {
            this.titleMenu.setText(Strings.gameNames[menuOrder[selectedIndex]]);
        }

        this.titleMenu.setSize(Layout.SCREEN_WIDTH, 40);
    }

    private int updateScoreTable() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        return -1;
    }

    public void drawScoreTable(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        int top = 25;
        this.titleMenu.drawPageWithIcons(graphics, 0, top, 0, 0, spriteSheet);
        if (this.mode == 2) {
            // Rows sit at y = 60, 76, 92, 108 and 124 below the 25-pixel top. In mode 2, the new
            // entry's row gets a highlight bar.
            for(int row = 0; row < this.scores[menuOrder[selectedIndex]].length; ++row) {
                if (this.scoreIndex == row) {
                    graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    graphics.setColor(65535);
                    graphics.fillRect(0, top + 35 + 16 * row, Layout.SCREEN_WIDTH, 15);
                }

                fontRenderer.drawString(graphics, row + 1 + "", 10, top + 35 + 16 * row, 0, spriteSheet, 7, 11);
                fontRenderer.drawString(graphics, this.playerNames[menuOrder[selectedIndex]][row], 25, top + 35 + 16 * row, 0, spriteSheet, 7, 11);
                fontRenderer.drawString(graphics, this.scores[menuOrder[selectedIndex]][row] + "", 122, top + 35 + 16 * row, 24, spriteSheet, 7, 11);
            }
        } else if (this.mode == 0 || this.mode == 1) {
            int table;
            if (this.mode == 0) {
                table = menuOrder[this.tableIndex];
            } else {
                table = menuOrder[selectedIndex];
            }

            for(int row = 0; row < this.scores[table].length; ++row) {
                fontRenderer.drawString(graphics, row + 1 + "", 10, top + 35 + 16 * row, 0, spriteSheet, 7, 11);
                fontRenderer.drawString(graphics, this.playerNames[table][row], 25, top + 35 + 16 * row, 0, spriteSheet, 7, 11);
                fontRenderer.drawString(graphics, this.scores[table][row] + "", 122, top + 35 + 16 * row, 24, spriteSheet, 7, 11);
            }

            // Only mode 0 shows the paging arrows, matching the key handler, which pages only in
            // that mode.
            if (this.mode == 0) {
                GraphicsUtil.drawHorizontalArrow(graphics, 0, 88, 0, 16777215);
                GraphicsUtil.drawHorizontalArrow(graphics, 125, 88, 1, 16777215);
            }
        }

        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    /**
     * Left and right page through the tables only in mode 0. Confirm returns to where the screen
     * was opened from: the main menu for mode 0, the game-over menu for mode 2, and the reel menu
     * for mode 1.
     */
    private void handleScoreTableKey(int key) {
        switch (key) {
            case 4:
            case 52:
                if (this.mode == 0) {
                    if (this.tableIndex > 0) {
                        --this.tableIndex;
                    } else {
                        this.tableIndex = menuOrder.length - 1;
                    }

                    this.titleMenu.setText(Strings.gameNames[menuOrder[this.tableIndex]]);
                }
                break;
            case 6:
            case 54:
                if (this.mode == 0) {
                    if (this.tableIndex < menuOrder.length - 1) {
                        ++this.tableIndex;
                    } else {
                        this.tableIndex = 0;
                    }

                    this.titleMenu.setText(Strings.gameNames[menuOrder[this.tableIndex]]);
                }
                break;
            case 10:
                if (this.mode == 0) {
                    nextState = -4;
                } else if (this.mode == 2) {
                    nextState = -20;
                } else if (this.mode == 1) {
                    nextState = -13;
                }
        }

    }

    private void handleScoreTableRelease(int key) {
    }

    /**
     * Serializes one table into record 3 + table as five pairs of int score and UTF name, in row
     * order. loadScores reads the same layout.
     */
    public void saveScores(int table) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);

        try {
            for(int row = 0; row < this.scores[table].length; ++row) {
                output.writeInt(this.scores[table][row]);
                output.writeUTF(this.playerNames[table][row]);
            }

            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = buffer.toByteArray();
        recordStore.writeRecord(3 + table, data);
    }

    /**
     * A missing record leaves the table as it is. If reading fails partway, rows read so far keep
     * their new values and the rest keep the old ones.
     */
    public void loadScores(int table) {
        byte[] data = recordStore.readRecord(3 + table);
        if (data != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            try {
                for(int row = 0; row < this.scores[table].length; ++row) {
                    this.scores[table][row] = input.readInt();
                    this.playerNames[table][row] = input.readUTF();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the text for one language code, or an empty string when reading throws an
     * IOException.
     */
    public String loadText(String name, int unused) {
        String text = null;
        // Reads the whole text resource, sized by available(). Zero bytes are removed before the
        // string is built.
        InputStream input = this.getClass().getResourceAsStream("text/" + name + ".txt");

        try {
            byte[] raw = new byte[input.available()];
            new DataInputStream(input).readFully(raw);
            int length = 0;

            // drop zero bytes
            int index;
            // Compacts in place: for bytes 65, 0, 66, the loop keeps 65 and 66 and length ends at
            // 2.
            for(index = 0; index < raw.length; ++index) {
                if (raw[index] != 0) {
                    raw[length++] = raw[index];
                }
            }

            byte[] packed = new byte[length];

            for(index = 0; index < packed.length; ++index) {
                packed[index] = raw[index];
            }

            input.close();
            input = null;
            // The bytes are decoded with the platform's default character encoding.
            text = new String(packed);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return text != null ? text : "";
    }

    // entries end with '$', sections end with ';'; whitespace other than a space restarts the entry
    public void parseStrings(String source) {
        int length = source.length();
        int start = 0;
        // There is room for 29 sections of 20 entries each; an entry past index 19 or a section
        // past 28 would fall outside these arrays.
        String[][] sections = new String[29][20];
        int section = 0;
        int entry = 0;
        String current = null;

        // Example: "A$B;C;" gives sections[0] = {"A", "B"} and sections[1][0] = "C". Text after
        // the last ';' is dropped, and unfilled slots stay null.
        for(int index = 0; index < length; ++index) {
            current = source.substring(index, index + 1);
            if (!current.trim().equals("") || current.indexOf(" ") != -1) {
                if (current.equals("$")) {
                    sections[section][entry] = source.substring(start, index);
                    start = index + 1;
                    ++entry;
                } else if (current.equals(";")) {
                    sections[section][entry] = source.substring(start, index);
                    start = index + 1;
                    entry = 0;
                    ++section;
                }
            } else {
                start = index + 1;
            }
        }

        // These assignments fix the section order of the text file: sections 0 to 27 map to the
        // Strings fields in this order, whole sections for lists and only the first entry for
        // single texts.
        Strings.introLines = sections[0];
        Strings.menuLabels = sections[1];
        Strings.titleText = sections[2][0];
        Strings.resumePrompt = sections[3][0];
        Strings.yesText = sections[4][0];
        Strings.noText = sections[5][0];
        Strings.loadingText = sections[6][0];
        Strings.exitPrompt = sections[7][0];
        Strings.splashText = sections[8][0];
        Strings.pauseText = sections[9][0];
        Strings.resetScoresPrompt = sections[10][0];
        Strings.continueText = sections[11][0];
        Strings.softKeys = sections[12];
        Strings.gameHelp = sections[13];
        Strings.levelText = sections[14][0];
        Strings.aboutText = sections[15][0];
        Strings.optionLabels = sections[16];
        Strings.namePrompt = sections[17][0];
        Strings.stageNames = sections[18];
        Strings.tipLines = sections[19];
        Strings.gameOverOptions = sections[20];
        Strings.resultLines = sections[21];
        Strings.winText = sections[22][0];
        Strings.loseText = sections[23][0];
        Strings.gameNames = sections[24];
        Strings.hintLines = sections[25];
        Strings.bonusLines = sections[26];
        Strings.creditLines = sections[27];
        sections = null;
    }

    /**
     * Drops every parsed text before the next language is parsed, then requests a garbage
     * collection.
     */
    public void clearStrings() {
        Strings.introLines = null;
        Strings.menuLabels = null;
        Strings.titleText = null;
        Strings.resumePrompt = null;
        Strings.yesText = null;
        Strings.noText = null;
        Strings.loadingText = null;
        Strings.exitPrompt = null;
        Strings.splashText = null;
        Strings.pauseText = null;
        Strings.resetScoresPrompt = null;
        Strings.continueText = null;
        Strings.softKeys = null;
        Strings.gameHelp = null;
        Strings.levelText = null;
        Strings.aboutText = null;
        Strings.optionLabels = null;
        Strings.namePrompt = null;
        Strings.stageNames = null;
        Strings.tipLines = null;
        Strings.gameOverOptions = null;
        Strings.resultLines = null;
        Strings.winText = null;
        Strings.loseText = null;
        Strings.gameNames = null;
        Strings.hintLines = null;
        Strings.bonusLines = null;
        Strings.creditLines = null;
        System.gc();
    }

    /**
     * Entering the game-over state ends the game: music stops, the stage is released and
     * gameActive is cleared, then pendingScore is inserted into the current game's table. Nothing
     * happens when no game is active.
     */
    private void saveScore() {
        if (gameActive) {
            if (this.musicOn) {
                musicPlayer.stop();
                this.musicMode = 2;
            }

            if (gameScreen != null) {
                gameScreen.releaseStage(menuOrder[selectedIndex]);
                gameScreen = null;
            }

            gameActive = false;
            this.newScore = pendingScore;
            this.insertIndex = -1;
            int row = 0;

            while(true) {
                if (row >= this.scores[menuOrder[selectedIndex]].length) {
                    break;
                }

                // Insertion goes before the first strictly smaller score, moving the lower rows
                // down one and dropping the last. Example: {500, 300, 300, 100, 0} with 300
                // becomes {500, 300, 300, 300, 100}, inserted at row 3, so ties rank below older
                // scores.
                if (this.newScore > this.scores[menuOrder[selectedIndex]][row]) {
                    for(int shifted = this.scores[menuOrder[selectedIndex]].length - 1; shifted > row; --shifted) {
                        this.scores[menuOrder[selectedIndex]][shifted] = this.scores[menuOrder[selectedIndex]][shifted - 1];
                        this.playerNames[menuOrder[selectedIndex]][shifted] = this.playerNames[menuOrder[selectedIndex]][shifted - 1];
                    }

                    this.scores[menuOrder[selectedIndex]][row] = this.newScore;
                    this.insertIndex = row;
                    break;
                }

                ++row;
            }

            stateTimer = 0;
            this.rowCursor = 0;
            // If the score finds no place in the table, firstRow 1 hides the view-table option and
            // nothing is saved.
            if (this.insertIndex == -1) {
                this.firstRow = 1;
                return;
            }

            this.firstRow = 0;
            this.scoreIndex = this.insertIndex;
            // The new row takes the current player's name, and then the table and the profile are
            // written.
            this.playerNames[menuOrder[selectedIndex]][this.insertIndex] = this.playerName;
            this.saveScores(menuOrder[selectedIndex]);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            try {
                output.writeBoolean(this.nameConfirmed);
                output.writeUTF(this.playerName);
                output.writeInt(this.level);
                output.writeInt(selectedIndex);
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] data = buffer.toByteArray();
            recordStore.writeRecord(2, data);
        }
    }

    private int updateSaveScore() {
        // saveScore leaves musicMode at 2 after its stop, so the first update here stops the
        // player again and sets the mode to 0.
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        return -1;
    }

    public void resetMusic() {
    }

    private void drawScoreMenu(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(65535);
        // The highlight moves 20 pixels per row, starting from y = 68.
        graphics.fillRect(0, 68 + 20 * this.rowCursor, Layout.SCREEN_WIDTH, 15);

        // Rows firstRow to 2 are drawn from the top, so with firstRow 1, option 1 appears in the
        // first slot.
        for(int row = this.firstRow; row < 3; ++row) {
            fontRenderer.drawString(graphics, Strings.gameOverOptions[row], 66, 68 + 20 * (row - this.firstRow), 17, spriteSheet, 7, 11);
        }

        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, Strings.softKeys[0], 1);
    }

    /**
     * Up and down keep rowCursor within 0 to 2 minus firstRow. Confirm maps the visible row back
     * to an option: with firstRow 0 the rows are view table (mode 2), play again and game select;
     * with firstRow 1, only play again and game select remain.
     */
    private void handleScoreMenuKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (this.rowCursor > 0) {
                    --this.rowCursor;
                }
                break;
            default:
                break;
            case 8:
            case 56:
                if (this.rowCursor < 2 - this.firstRow) {
                    ++this.rowCursor;
                }
                break;
            case 10:
                switch (this.rowCursor) {
                    case 0:
                        if (this.firstRow == 1) {
                            nextState = -5;
                        } else if (this.firstRow == 0) {
                            this.mode = 2;
                            nextState = -18;
                        }
                        break;
                    case 1:
                        if (this.firstRow == 1) {
                            if (this.musicOn) {
                                musicPlayer.stop();
                                this.musicMode = 2;
                            }

                            nextState = -15;
                        } else {
                            nextState = -5;
                        }
                        break;
                    case 2:
                        if (this.musicOn) {
                            musicPlayer.stop();
                            this.musicMode = 2;
                        }

                        nextState = -15;
                }
        }

    }

    private void handleScoreMenuRelease(int key) {
    }

    /**
     * Loads the panel image for the soft key and one image per language code, named by the code
     * plus LAN, then highlights the first language.
     */
    private void enterLanguage() {
        this.backgroundImage = imageLoader.load("aj");

        for(int language = 0; language < GameData.languageCodes.length; ++language) {
            this.titleImages[language] = imageLoader.load(GameData.languageCodes[language] + "LAN");
        }

        this.languageIndex = 0;
    }

    private int updateLanguage() {
        return -1;
    }

    private void clearTitleImages() {
        for(int language = 0; language < GameData.languageCodes.length; ++language) {
            this.titleImages[language] = null;
        }

    }

    private void drawLanguageMenu(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(16711680);
        // Each language row is 20 pixels high from y = 28, and the bar starts 3 pixels above its
        // row, at y = 25 for the first.
        graphics.fillRect(0, 28 + 20 * this.languageIndex - 3, Layout.SCREEN_WIDTH, 20);
        graphics.setColor(16777215);

        for(int language = 0; language < GameData.languageCodes.length; ++language) {
            // Anchor 17 is Graphics HCENTER|TOP, so each image is centred on x = 66.
            graphics.drawImage(this.titleImages[language], 66, 28 + 20 * language, 17);
        }

        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, "0", 1);
    }

    private void handleLanguageKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (this.languageIndex > 0) {
                    --this.languageIndex;
                }
                break;
            case 8:
            case 56:
                // The index stops at 0 and 5 without wrapping, and confirm starts loading in the
                // chosen language.
                if (this.languageIndex < 5) {
                    ++this.languageIndex;
                }
                break;
            case 10:
                nextState = -3;
        }

    }

    private void handleLanguageRelease(int key) {
    }

    private void enterHelp() {
        // Help text is indexed by game id and scrolled in a 105-pixel window.
        this.infoMenu.setText(Strings.gameHelp[menuOrder[selectedIndex]]);
        this.infoMenu.setSize(122, this.infoMenu.getTotalHeight());
        this.startScroll(this.infoMenu, 105);
    }

    private int updateHelp() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        this.updateScroll(this.infoMenu);
        return -1;
    }

    private void drawHelp(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        // Text is drawn at x = 5 from y = 21, with a 2-pixel scroll bar at x = 128. lineEnd 121 is
        // also what drawScrollList uses to centre short text.
        this.drawScrollList(graphics, this.infoMenu, 5, 21, 128, 21, 2, 16, 121);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, "0", 1);
        // The second soft key shows only when no game is active, matching handleHelpKey, which
        // accepts key 3 only then.
        if (!gameActive) {
            GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, "1", 2);
        }

    }

    /**
     * Arrow presses set the scroll flags and releases clear them, so holding a key scrolls 10
     * pixels each frame. Confirm starts or resumes the game, and key 3 goes back to game select
     * when no game is running.
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case 2:
            case 50:
                this.scrollUp = true;
                break;
            case 3:
                if (!gameActive) {
                    nextState = -15;
                }
                break;
            case 8:
            case 56:
                this.scrollDown = true;
                break;
            case 10:
                nextState = -5;
        }

    }

    private void handleHelpRelease(int key) {
        switch (key) {
            case 2:
            case 50:
                this.scrollUp = false;
                break;
            case 8:
            case 56:
                this.scrollDown = false;
        }

    }

    private void enterResetScores() {
        // No is the default answer.
        this.infoToggle = false;
        this.infoMenu.setText(Strings.resetScoresPrompt);
        this.infoMenu.setSize(122, 80);
    }

    private int updateResetScores() {
        if (this.musicOn && this.musicMode != 0) {
            musicPlayer.stop();
            this.musicMode = 0;
        }

        return -1;
    }

    public void drawResetScores(Graphics graphics) {
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(65535);
        if (!this.infoToggle) {
            // No is highlighted at y = 133 and yes at y = 113.
            graphics.fillRect(0, 133, Layout.SCREEN_WIDTH, 15);
        } else {
            graphics.fillRect(0, 113, Layout.SCREEN_WIDTH, 15);
        }

        this.infoMenu.drawPageWithIcons(graphics, 5, 28, 16777215, 0, spriteSheet);
        fontRenderer.drawString(graphics, Strings.yesText, 66, 113, 17, spriteSheet, 7, 11);
        fontRenderer.drawString(graphics, Strings.noText, 66, 133, 17, spriteSheet, 7, 11);
        GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, "0", 1);
    }

    private void handleResetScoresKey(int key) {
        switch (key) {
            case 2:
            case 50:
                if (!this.infoToggle) {
                    this.infoToggle = true;
                }
                break;
            case 8:
            case 56:
                if (this.infoToggle) {
                    this.infoToggle = false;
                }
            default:
                break;
            case 10:
                // Yes clears all six tables to "com" and 0, writes every table record and then
                // asks for a new name. No returns to the main menu.
                if (this.infoToggle) {
                    for(int table = 0; table < this.playerNames.length; ++table) {
                        for(int row = 0; row < this.playerNames[table].length; ++row) {
                            this.playerNames[table][row] = "com";
                            this.scores[table][row] = 0;
                        }
                    }

                    for(int table = 0; table < menuOrder.length; ++table) {
                        this.saveScores(table);
                    }

                    nextState = -17;
                } else {
                    nextState = -4;
                }
        }

    }

    private void handleResetScoresRelease(int key) {
    }

    /**
     * Picks one of two images from the JAR root according to wapEnabled. If creation throws,
     * wapImage is not assigned, and drawWap skips a null image.
     */
    private void loadWapImage() {
        System.out.println("1");

        try {
            if (this.wapEnabled) {
                this.wapImage = Image.createImage("/WapLink1.png");
            } else {
                this.wapImage = Image.createImage("/NoWapLink1.png");
                System.out.println("no");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int updateWap() {
        return -1;
    }

    private void clearWapImage() {
        this.wapImage = null;
    }

    private void drawWap(Graphics graphics) {
        System.out.println("2");
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        graphics.setColor(1971015);
        graphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        if (this.wapImage != null) {
            graphics.drawImage(this.wapImage, 0, 0, 0);
        }

        graphics.setColor(16777215);
        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which put yes and no in the bottom
        // corners at y = 164. Without the link, only the second soft key is drawn.
        if (this.wapEnabled) {
            graphics.drawString(Strings.yesText, 0, 164, 36);
            graphics.drawString(Strings.noText, Layout.SCREEN_WIDTH, 164, 40);
        } else {
            GraphicsUtil.drawEdgeImage(graphics, this.backgroundImage, "1", 2);
        }

        System.out.println("2");
    }

    /**
     * Key 3 returns to the main menu. Confirm asks the midlet to open the fixed URL only when the
     * link is enabled, and the screen stays as it is.
     */
    private void handleWapKey(int key) {
        switch (key) {
            case 3:
                nextState = -4;
                break;
            default:
                break;
            case 10:
                if (this.wapEnabled) {
                    this.mainMidlet.openUrl("http://portal.example/games/return");
                }
        }

    }

    private void handleWapRelease(int key) {
    }
}

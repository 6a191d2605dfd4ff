/*
 * Runs the main menu as a three-row reel. The middle row shows the entry at menuIndex, the rows
 * above and below show its neighbours, and keys turn all rows together. enterScreen must run
 * before paint or handleKey, because it builds the three WrappedText reels kept on the shared
 * GameCanvas; releaseResources drops them again. Entry 0 is offered only once the name is
 * confirmed, and entry 6 only when hasWapLink is set. Choosing an entry sets GameCanvas.nextState,
 * and entry 0 first loads saved progress from record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Each constructor sets this field, and because it is static, every instance shares it.
     */
    static GameCanvas game;
    /**
     * Kept equal to reelLabels[1], because handleKey moves both by identical rules.
     */
    public static int menuIndex;
    public static int tickCounter;
    public int itemState;
    /**
     * Indices into Strings.menuLabels for the top, middle and bottom rows.
     */
    public int[] reelLabels = new int[3];
    public int frameCounter;

    public MenuScreen(GameCanvas canvas) {
        game = canvas;
        this.frameCounter = 0;
        // Without a confirmed name the reel starts at entry 1, so entry 0 stays hidden. The top
        // row shows 7 because the order wraps.
        if (canvas.nameConfirmed) {
            this.reelLabels[0] = 7;
            this.reelLabels[1] = 0;
            this.reelLabels[2] = 1;
            menuIndex = 0;
        } else {
            this.reelLabels[0] = 7;
            this.reelLabels[1] = 1;
            this.reelLabels[2] = 2;
            menuIndex = 1;
        }

    }

    /**
     * Must follow enterScreen, since the reels are reset before being dropped. paint cannot run
     * after this call.
     */
    public void releaseResources() {
        game.reelMenu0.reset();
        game.reelMenu1.reset();
        game.reelMenu2.reset();
        game.reelMenu0 = null;
        game.reelMenu1 = null;
        game.reelMenu2 = null;
        game.reelHeight = 0;
    }

    public void handleKeyRelease(int key) {
    }

    public void enterScreen() {
        game.clearLogo();
        game.logoImage = null;
        if (GameCanvas.gameActive) {
            if (GameCanvas.gameScreen != null) {
                GameCanvas.gameScreen.releaseStage(GameCanvas.menuOrder[GameCanvas.selectedIndex]);
                GameCanvas.gameScreen = null;
            }
            GameCanvas.gameActive = false;
        }

        // With a reel height of 15 and line spacing 11, WrappedText fits (15-2)/13 = 1 line per
        // page. Each line holds 132-4 = 128 pixels, about 18 seven-pixel characters. Each setSize
        // re-lays out the text set just before it.
        game.reelHeight = 15;
        game.reelMenu0 = new WrappedText(7, 11);
        game.reelMenu1 = new WrappedText(7, 11);
        game.reelMenu2 = new WrappedText(7, 11);
        game.reelMenu0.setText(Strings.menuLabels[this.reelLabels[0]]);
        game.reelMenu0.setSize(Layout.SCREEN_WIDTH, game.reelHeight);
        game.reelMenu1.setText(Strings.menuLabels[this.reelLabels[1]]);
        game.reelMenu1.setSize(Layout.SCREEN_WIDTH, game.reelHeight);
        game.reelMenu2.setText(Strings.menuLabels[this.reelLabels[2]]);
        game.reelMenu2.setSize(Layout.SCREEN_WIDTH, game.reelHeight);
    }

    /**
     * Stops the music only while musicMode is nonzero, then clears musicMode so the stop happens
     * once. Always returns -1.
     */
    public int update() {
        if (game.musicOn && game.musicMode != 0) {
            GameCanvas.musicPlayer.stop();
            game.musicMode = 0;
        }

        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setColor(65535);
        // (176 - 15) >> 1 = 80 is the middle reel's top. The cyan (0x00FFFF) band starts at 78 and
        // is 18 rows tall. The outer reels sit 23 pixels away, at 57 and 103.
        g.fillRect(0, (Layout.SCREEN_HEIGHT - game.reelHeight >> 1) - 2, Layout.SCREEN_WIDTH, game.reelHeight + 3);
        game.reelMenu0.drawPageWithIcons(g, 0, (Layout.SCREEN_HEIGHT - game.reelHeight >> 1) - (game.reelHeight + 8), 16777215, 0, GameCanvas.spriteSheet);
        game.reelMenu1.drawPageWithIcons(g, 0, Layout.SCREEN_HEIGHT - game.reelHeight >> 1, 16777215, 0, GameCanvas.spriteSheet);
        game.reelMenu2.drawPageWithIcons(g, 0, (Layout.SCREEN_HEIGHT - game.reelHeight >> 1) + (game.reelHeight + 8), 16777215, 0, GameCanvas.spriteSheet);
        // Each 16×16 clip exposes one tile of backgroundImage. Drawing at x 42 under a clip at x
        // 58 shows the image's columns 16..31, while the lower clip shows columns 0..15.
        g.setClip(58, 43, 16, 16);
        g.drawImage(game.backgroundImage, 42, 43, 0);
        g.setClip(58, 123, 16, 16);
        g.drawImage(game.backgroundImage, 58, 123, 0);

        GraphicsUtil.drawEdgeImage(g, game.backgroundImage, Strings.softKeys[0], 1);
    }

    public void handleKey(int key) {
        switch(key) {
            case 2:
            case 50:
                int reel;
                // Keys 2 and 50 step back, wrapping from the lowest allowed entry (0, or 1 without
                // a confirmed name) to 7. The step repeats past 6 when hasWapLink is false; for
                // example, 7 goes to 5.
                if (game.nameConfirmed) {
                    if (menuIndex > 0) {
                        --menuIndex;
                        if (!game.hasWapLink && menuIndex == 6) {
                            --menuIndex;
                        }
                    } else {
                        menuIndex = 7;
                    }
                } else if (menuIndex > 1) {
                    --menuIndex;
                    if (!game.hasWapLink && menuIndex == 6) {
                        --menuIndex;
                    }
                } else {
                    menuIndex = 7;
                }

                // Every row turns by the same rule, so the rows stay neighbouring allowed entries.
                for(reel = 0; reel < 3; ++reel) {
                    if (game.nameConfirmed) {
                        if (this.reelLabels[reel] > 0) {
                            --this.reelLabels[reel];
                            if (!game.hasWapLink && this.reelLabels[reel] == 6) {
                                --this.reelLabels[reel];
                            }
                        } else {
                            this.reelLabels[reel] = 7;
                        }
                    } else if (this.reelLabels[reel] > 1) {
                        --this.reelLabels[reel];
                        if (!game.hasWapLink && this.reelLabels[reel] == 6) {
                            --this.reelLabels[reel];
                        }
                    } else {
                        this.reelLabels[reel] = 7;
                    }
                }

                game.reelMenu0.setText(Strings.menuLabels[this.reelLabels[0]]);
                game.reelMenu1.setText(Strings.menuLabels[this.reelLabels[1]]);
                game.reelMenu2.setText(Strings.menuLabels[this.reelLabels[2]]);
                break;
            default:
                break;
            case 8:
            case 56:
                // Keys 8 and 56 mirror the step back: 7 wraps to 0 (or to 1 without a confirmed
                // name), and 6 is skipped the same way, so 5 goes to 7.
                if (game.nameConfirmed) {
                    if (menuIndex < 7) {
                        ++menuIndex;
                        if (!game.hasWapLink && menuIndex == 6) {
                            ++menuIndex;
                        }
                    } else {
                        menuIndex = 0;
                    }
                } else if (menuIndex < 7) {
                    ++menuIndex;
                    if (!game.hasWapLink && menuIndex == 6) {
                        ++menuIndex;
                    }
                } else {
                    menuIndex = 1;
                }

                for(reel = 0; reel < 3; ++reel) {
                    if (game.nameConfirmed) {
                        if (this.reelLabels[reel] < 7) {
                            ++this.reelLabels[reel];
                            if (!game.hasWapLink && this.reelLabels[reel] == 6) {
                                ++this.reelLabels[reel];
                            }
                        } else {
                            this.reelLabels[reel] = 0;
                        }
                    } else if (this.reelLabels[reel] < 7) {
                        ++this.reelLabels[reel];
                        if (!game.hasWapLink && this.reelLabels[reel] == 6) {
                            ++this.reelLabels[reel];
                        }
                    } else {
                        this.reelLabels[reel] = 1;
                    }
                }

                game.reelMenu0.setText(Strings.menuLabels[this.reelLabels[0]]);
                game.reelMenu1.setText(Strings.menuLabels[this.reelLabels[1]]);
                game.reelMenu2.setText(Strings.menuLabels[this.reelLabels[2]]);
                break;
            case 10:
                switch(menuIndex) {
                    case 0:
                        // Fields are read in their stored order: name flag, name, level, selected
                        // index. A missing record still moves on to state -15. A read error is
                        // printed, and the fields read before it keep their new values.
                        byte[] data = GameCanvas.recordStore.readRecord(2);
                        if (data != null) {
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

                            try {
                                game.nameConfirmed = stream.readBoolean();
                                game.playerName = stream.readUTF();
                                game.level = stream.readInt();
                                GameCanvas.selectedIndex = stream.readInt();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        GameCanvas.nextState = -15;
                        break;
                    case 1:
                        if (!game.nameConfirmed) {
                            GameCanvas.nextState = -17;
                        } else {
                            GameCanvas.nextState = -24;
                        }
                        break;
                    case 2:
                        game.mode = 0;
                        GameCanvas.nextState = -18;
                        break;
                    case 3:
                        GameCanvas.nextState = -10;
                        break;
                    case 4:
                        GameCanvas.nextState = -21;
                        break;
                    case 5:
                        GameCanvas.nextState = -8;
                        break;
                    case 6:
                        GameCanvas.nextState = -26;
                        break;
                    case 7:
                        GameCanvas.nextState = -7;
                }
        }

    }
}

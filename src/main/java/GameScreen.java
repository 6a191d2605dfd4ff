/*
 * Runs one of six mini-game stages picked from the menu. Each stage is an inner class that this
 * object creates, drives and tears down by index. The constructor builds only the stage at
 * GameCanvas.menuOrder[selectedIndex], and callers must pass that same index to enterStage,
 * runStage, renderStage and the key handlers. Every stage is a two-state machine held in the outer
 * state and nextState fields: 40 loads resources one step per frame behind a progress bar, and 41
 * plays. The stages share outer and static fields for the intro and outro text, the level banner,
 * gauge, score and lives. paintScene, called while play is painted, starts play and later ends it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Owning canvas. It supplies the image loader, font renderer, sprite sheet and music settings,
	 * and holds pendingScore, the score that every stage reads and writes.
	 */
	GameCanvas core;
	/**
	 * After construction only the field for the selected index is non-null. The dispatch methods
	 * below dereference it without checks, so the index passed to them must match the one given to
	 * loadStage.
	 */
	public StageOne stageOne;
	public StageTwo stageTwo;
	public StageThree stageThree;
	public StageFour stageFour;
	public StageFive stageFive;
	public StageSix stageSix;

	/**
	 * Static progress counter for the loading state, painted as bar segments. StageOne's play
	 * state reuses it as its idle animation step, which is why entering state 41 sets it back to
	 * 0.
	 */
	public static int loadStep;
	/**
	 * Result of the current runState call: -1 means stay in the stage, and any other value is a
	 * code below 40 taken from nextState.
	 */
	private int stageResult;
	/**
	 * Requested state. enterState switches to it when it differs from state and is 40 or more;
	 * runState passes values below 40 out to the caller instead.
	 */
	protected int nextState;
	/**
	 * Starts at -1 so the first enterState call sees nextState 40 as a change and runs the stage's
	 * initLevel.
	 */
	protected int state;
	/**
	 * Each initLevel sets this to 19, which gives the loader 20 frames. The frames that find
	 * loadStep at 0 to 18 each advance it once, and the frame that finds 19 requests state 41.
	 */
	public int loadStepCount;

	/**
	 * Stage images held on the outer object. Each stage loads the ones it needs, and its
	 * releaseImages sets them back to null.
	 */
	public Image mapImage;
	public Image powerImage;
	public Image readyImage;
	public Image goImage;

	/**
	 * Static gauge whose meaning depends on the stage. StageOne uses it as the power level, drawn
	 * as the bar width in pixels. StageTwo uses it as the hold meter, which drains to 0 and
	 * refills to 60. The other stages only set it to 0 while loading.
	 */
	public static int gauge;

	/**
	 * Step counter for the intro and outro in paintScene: 0 to 3 slide the two intro lines, 4
	 * means play is running, and 5 and 6 time the outro.
	 */
	public int phase;
	/**
	 * Distance the current intro line has moved; its text is drawn at SCREEN_WIDTH - slideX, so a
	 * larger value places it further left.
	 */
	public int slideX;
	/**
	 * Paints left to hold a line still before it slides again. Set to 10 when a line reaches the
	 * middle.
	 */
	public int delay;
	/**
	 * Set by paintScene when the intro ends. Stage updates and most input checks require it, so
	 * nothing moves before then.
	 */
	public boolean active;
	/**
	 * Static flag a stage sets when play is over. paintScene then runs the outro, and stage
	 * updates check it to stop play.
	 */
	public static boolean finished;
	/**
	 * Outro counter that climbs the way slideX does. It only times the outro, because nothing is
	 * drawn at its position.
	 */
	public int outroX;

	/**
	 * StageFour bonus display. bonus is the number of paints left to show the label, bonusSlide is
	 * its slide-in step from 0 to 2, and rank is the count of strikes in a row.
	 */
	public static int bonus;
	public static int bonusSlide;
	public static int rank;

	/**
	 * Indexes into Strings.bonusLines for rank tiers 0 to 3, where the tier is rank / 10 capped at
	 * 3; paintHud reads them.
	 */
	public int[] rankLines = { 5, 2, 3, 4 };

	/**
	 * Strip of ten equal digit cells, loaded by StageFour to draw the rank number.
	 */
	public Image numberImage;
	/**
	 * Static life count for stages two to five, drawn as one life icon per life. Each of those
	 * stages sets it to 3 while loading, and reaching 0 ends play.
	 */
	public static int enemyCount;

	/**
	 * Level banner position and hold count. While transitionX is nonzero the banner is on screen,
	 * and several stages pause play until it clears.
	 */
	public int transitionX;
	public int transitionCount;

	public Image spareImage;
	public int spareValue;

	/**
	 * Static play state for StageOne. pendingHits is the number of fast-scroll frames left after a
	 * landing, and totalPower is the power gathered on the current roof. winFlag is set on each
	 * landing, and shakeOffset lowers the cloud and building layers.
	 */
	public static int pendingHits;
	public static int totalPower;
	public static boolean winFlag;
	public static int shakeOffset;
	/**
	 * combo counts StageTwo returned throws still waiting to score. hitCount counts StageFour hit
	 * effects still playing. placedUnits counts StageFive cards already revealed. stageCleared is
	 * set by StageSix's computeScore.
	 */
	public static int combo;
	public static int hitCount;
	public static int placedUnits;
	public static boolean stageCleared;

	/**
	 * Vertical offset added to many coordinates. Because it is a field initializer, it already
	 * holds 16 when the constructor's loadStage builds a stage whose array initializers read it.
	 */
	public int baseY = 16;

	/**
	 * Builds the selected stage but does not enter it; the caller's first enterStage moves state
	 * from -1 to 40.
	 */
	public GameScreen(GameCanvas core) {
		this.core = core;
		this.state = -1;
		this.nextState = 40;
		loadStage(GameCanvas.menuOrder[GameCanvas.selectedIndex]);
	}

	/**
	 * Indexes 0 to 5 map to the six stages in order; any other index creates nothing.
	 */
	public void loadStage(int index) {
		switch (index) {
		case 0:
			stageOne = new StageOne();
			break;
		case 1:
			stageTwo = new StageTwo();
			break;
		case 2:
			stageThree = new StageThree();
			break;
		case 3:
			stageFour = new StageFour();
			break;
		case 4:
			stageFive = new StageFive();
			break;
		case 5:
			stageSix = new StageSix();
			break;
		}
	}

	/**
	 * Forwards to the stage's enterState, which only acts when nextState differs from state.
	 */
	public void enterStage(int index) {
		switch (index) {
		case 0:
			stageOne.enterState();
			break;
		case 1:
			stageTwo.enterState();
			break;
		case 2:
			stageThree.enterState();
			break;
		case 3:
			stageFour.enterState();
			break;
		case 4:
			stageFive.enterState();
			break;
		case 5:
			stageSix.enterState();
			break;
		}
	}

	/**
	 * Returns the stage's runState result: -1 to keep running, or a code below 40 that was placed
	 * in nextState. An index outside 0 to 5 also yields -1.
	 */
	public int runStage(int index) {
		switch (index) {
		case 0:
			return stageOne.runState();
		case 1:
			return stageTwo.runState();
		case 2:
			return stageThree.runState();
		case 3:
			return stageFour.runState();
		case 4:
			return stageFive.runState();
		case 5:
			return stageSix.runState();
		}
		return -1;
	}

	/**
	 * Paints either the loading bar or the play screen, depending on the stage's current state.
	 */
	public void renderStage(int index, Graphics g) {
		switch (index) {
		case 0:
			stageOne.paintState(g);
			break;
		case 1:
			stageTwo.paintState(g);
			break;
		case 2:
			stageThree.paintState(g);
			break;
		case 3:
			stageFour.paintState(g);
			break;
		case 4:
			stageFive.paintState(g);
			break;
		case 5:
			stageSix.paintState(g);
			break;
		}
	}

	/**
	 * Routes key presses to the stage. During loading every stage ignores them, because each
	 * handleLoadingKey is empty.
	 */
	public void handleStageKey(int index, int keyCode) {
		switch (index) {
		case 0:
			stageOne.handleKey(keyCode);
			break;
		case 1:
			stageTwo.handleKey(keyCode);
			break;
		case 2:
			stageThree.handleKey(keyCode);
			break;
		case 3:
			stageFour.handleKey(keyCode);
			break;
		case 4:
			stageFive.handleKey(keyCode);
			break;
		case 5:
			stageSix.handleKey(keyCode);
			break;
		}
	}

	/**
	 * Routes key releases to the stage. Only StageThree reacts to them; the release handlers of
	 * the other stages are empty.
	 */
	public void handleStageKeyRelease(int index, int keyCode) {
		switch (index) {
		case 0:
			stageOne.handleKeyRelease(keyCode);
			break;
		case 1:
			stageTwo.handleKeyRelease(keyCode);
			break;
		case 2:
			stageThree.handleKeyRelease(keyCode);
			break;
		case 3:
			stageFour.handleKeyRelease(keyCode);
			break;
		case 4:
			stageFive.handleKeyRelease(keyCode);
			break;
		case 5:
			stageSix.handleKeyRelease(keyCode);
			break;
		}
	}

	/**
	 * Drops the stage's images, asks the VM to collect, and nulls its reference. No other dispatch
	 * call may use this index afterwards until loadStage runs again.
	 */
	public void releaseStage(int index) {
		switch (index) {
		case 0:
			stageOne.releaseImages();
			stageOne = null;
			break;
		case 1:
			stageTwo.releaseImages();
			stageTwo = null;
			break;
		case 2:
			stageThree.releaseImages();
			stageThree = null;
			break;
		case 3:
			stageFour.releaseImages();
			stageFour = null;
			break;
		case 4:
			stageFive.releaseImages();
			stageFive = null;
			break;
		case 5:
			stageSix.releaseImages();
			stageSix = null;
			break;
		}
	}

	// Intro slide-in messages before play starts, and the outro that returns to the menu.
	public void paintScene(Graphics g) {
		// Resets the clip, which the caller's sprite and bar drawing left narrowed.
		g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
		if (!active) {
			// While delay counts down the line stays put; otherwise it moves 30 pixels per paint.
			if (delay == 0) {
				slideX += 30;
			} else {
				delay--;
			}
			// Even phases slide a line into the middle. From slideX -64 it goes -34, -4, 26, 56,
			// 86, is clamped to 66, and then holds for 10 paints before the odd phase starts.
			if (phase == 0 || phase == 2) {
				if (slideX >= 66) {
					slideX = 66;
					delay = 10;
					phase++;
				}
			} else if (phase == 1 || phase == 3) {
				// Odd phases carry the line on and off the screen at 96, 126, 156, 186 and 216. At
				// 196 or more slideX resets to -64 and the next phase begins.
				if (slideX >= 196) {
					slideX = -64;
					phase++;
				}
			} else {
				// Phase 4 and later: play starts. StageOne begins with its token round and idle
				// animation, and StageFive starts showing its target cards; the other stages only
				// need active.
				active = true;
				if (GameCanvas.menuOrder[GameCanvas.selectedIndex] == 0) {
					stageOne.isWaiting = true;
					stageOne.autoJump = true;
				} else if (GameCanvas.menuOrder[GameCanvas.selectedIndex] == 4) {
					stageFive.boardState = 1;
				}
			}
			// Phases 0 and 1 draw the first intro line, and 2 and 3 draw the second. Nothing is
			// drawn in the paint that moves phase to 4.
			if (phase < 2) {
				core.fontRenderer.drawString(g, Strings.introLines[0], Layout.SCREEN_WIDTH - slideX, 88, 17, core.spriteSheet, 7, 11);
			} else if (phase < 4) {
				core.fontRenderer.drawString(g, Strings.introLines[1], Layout.SCREEN_WIDTH - slideX, 88, 17, core.spriteSheet, 7, 11);
			}
		} else {
			// The outro continues phase from 4. outroX climbs in the same way to 66, holds 10
			// paints, and then climbs through 96 up to 246, passing 228, before phase 6.
			if (finished) {
				if (delay == 0) {
					outroX += 30;
				} else {
					delay--;
				}
				if (phase == 4) {
					if (outroX >= 66) {
						outroX = 66;
						delay = 10;
						phase++;
					}
				} else if (phase == 5) {
					if (outroX >= 228) {
						phase++;
					}
				} else {
					// Phase 6 replaces the menu with a fresh MenuScreen and sets
					// GameCanvas.nextState to -20. This branch runs again on every paint until the
					// canvas acts on that request.
					GameCanvas.menuScreen = null;
					GameCanvas.menuScreen = new MenuScreen(core);
					core.reelIndex = 0;
					MenuScreen.menuIndex = 0;
					GameCanvas.nextState = -20;
				}
			}
		}
	}

	/**
	 * Scrolling roof stage, with three parts per roof. First comes a round of tokens that can
	 * refill the gauge. Then the character jumps off the roof when the ground strip passes 130.
	 * Finally come timed digit prompts, where each correct key launches another jump and adds the
	 * gauge to totalPower until thresholds[levelIndex] is met. A missed prompt or an empty gauge
	 * makes the character fall, and the fall ends the stage.
	 */
	public final class StageOne {
		public boolean spareFlag;
		public int spareCount;
		public int spareValue;
		public int spareStep;

		public Image groundImage;
		public Image takkenImage;
		public Image backgroundImage;
		public Image buildingImage;
		public Image cloudImage;

		/**
		 * Offset of the ground strip. It grows by roofSpeeds[0] each update, and its value decides
		 * when the jump and the next token round happen.
		 */
		public int groundX;
		/**
		 * X positions of three building copies, one screen width apart, recycled as they scroll
		 * off the left edge.
		 */
		public int[] columnX = new int[3];
		public boolean jumpQueued;
		/**
		 * Frames left for the current digit prompt. A value of 0 while a prompt is eligible means
		 * it was missed.
		 */
		public int promptTimer;
		/**
		 * Index into promptKeys[5] for the current prompt, or -1 when none is chosen.
		 */
		public int targetIndex;
		public int levelIndex;

		/**
		 * Only row 5 is read, by updateScroll, paintPrompt and checkTokenHit, so prompts always
		 * come from those six digits.
		 */
		public int[][] promptKeys = {
				{ 2, 8 },
				{ 2, 4, 8 },
				{ 2, 4, 6, 8 },
				{ 1, 2, 3, 4, 6, 8 },
				{ 1, 2, 3, 4, 6, 8 },
				{ 1, 2, 3, 4, 6, 8 }
				};
		/**
		 * Frames a prompt stays on screen, by levelIndex. The time shrinks from 50 at level 0 to
		 * 10 at level 5.
		 */
		public int[] promptFrames = { 50, 45, 40, 30, 20, 10 };
		/**
		 * Ground step per update. Only roofSpeeds[0] is read, so the step stays 13 at every level.
		 */
		public int[] roofSpeeds = { 13, 13, 17, 17, 20, 20 };

		public int scrollOffset;
		public int scrollTimer;
		public int scrollPos;
		/**
		 * totalPower a roof needs, by levelIndex. While totalPower is below it, prompts keep
		 * coming. Once it is reached, the ground strip may wrap around to bring in the next roof.
		 */
		public int[] thresholds = { 200, 240, 280, 300, 320, 360 };
		/**
		 * Roofs completed at this level. The fifth raises levelIndex when the next jump off a roof
		 * starts.
		 */
		public int cyclesDone;
		/**
		 * Set by paintPrompt while a prompt shows, and cleared after one digit is judged, so only
		 * one key counts per prompt.
		 */
		public boolean canHit;
		/**
		 * True during the token round, when codes 2, 4, 6 and 8 answer tokens. False while digit
		 * prompts are live.
		 */
		public boolean isWaiting;
		/**
		 * Token cells by position. Values 0 to 3 are the ones to answer, 4 marks a correct answer
		 * and 5 a wrong one. Only the first tokenCount entries are used.
		 */
		public int[] tokenValues = new int[6];
		public Image tokenImage;
		public int tokenCount;
		public int tokenIndex;
		public int tokenTimer;

		public Image characterImage;
		public int characterX;
		public int characterY;
		/**
		 * Cell of the six-frame character strip. Cell 3 is the landed pose that prompts need, cell
		 * 4 is the jump in progress, and the idle loop uses jumpFrames.
		 */
		public int frame;
		/**
		 * Offset added to characterY. It is -15 after a landing, grows by 2 per jump frame, and
		 * grows by 10 per update during a fall.
		 */
		public int jumpOffset;
		public boolean isFallen;
		/**
		 * 0 before the jump off the roof, 1 after it, and 2 once the roof has wrapped and the next
		 * token round is pending.
		 */
		public int fallStage;
		public int jumpTimer;
		/**
		 * Idle loop frames, indexed by loadStep as it cycles 1, 2, 3, 0, so the poses play in the
		 * order 5, 2, 5, 1.
		 */
		public int[] jumpFrames = { 1, 5, 2, 5 };
		public boolean autoJump;

		/**
		 * Clears the outer shared images as well as this stage's own, then asks the VM to collect.
		 */
		public void releaseImages() {
			mapImage = null;
			powerImage = null;
			readyImage = null;
			goImage = null;
			groundImage = null;
			takkenImage = null;
			backgroundImage = null;
			buildingImage = null;
			cloudImage = null;
			tokenImage = null;
			characterImage = null;
			System.gc();
		}

		/**
		 * Entering 40 prepares loading. Entering 41 sets loadStep to 0, which this stage needs
		 * because play reuses that counter. Either change restarts frameTick.
		 */
		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		/**
		 * A nextState below 40 is reported exactly once: it is copied to stageResult, and
		 * nextState is set back to state.
		 */
		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleJumpKey(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		public void updateGame() {
			// Starts track 0 only once. musicMode 1 marks it as started, so later updates skip the
			// reload.
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}

			// Scrolling and the character stay still until the intro sets active.
			if (active) {
				updateScroll();
				updateObstacles();

				// During a jump, jumpOffset grows by 2 for 5 updates. When jumpTimer reaches 0 the
				// character lands in frame 3 at offset -15, 5 fast-scroll frames start, and the
				// gauge is added to totalPower.
				if (frame == 4) {
					jumpTimer--;
					jumpOffset += 2;
					if (jumpTimer == 0) {
						frame = 3;
						jumpOffset = -15;
						pendingHits = 5;
						totalPower += gauge;
						winFlag = true;
					}
				} else if (autoJump) {
					// the shared load counter doubles as the animation step here
					if (loadStep < 3) {
						loadStep++;
					} else {
						loadStep = 0;
					}
					frame = jumpFrames[loadStep];
				}

				// A correct digit queues a jump. The jump only starts from the landed frame 3, but
				// jumpTimer is reset to 5 either way.
				if (jumpQueued) {
					if (frame == 3) {
						frame = 4;
					}
					jumpTimer = 5;
					jumpQueued = false;
				}
				// With the gauge used up, zeroing the prompt timer makes the next paintPrompt in
				// frame 3 mark a fall.
				if (frame == 3 && gauge <= 0) {
					promptTimer = 0;
				}
			}

			// During a fall the character drops 10 pixels per update until it is below 132 plus
			// its own height, and then the stage ends.
			if (isFallen) {
				if (characterY + jumpOffset < 132 + characterImage.getHeight()) {
					jumpOffset += 10;
				} else {
					finished = true;
				}
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			// Layers are drawn back to front: sky, map, clouds and buildings, ground, prompt,
			// character, tokens, banner, gauge and score, intro or outro text, and soft keys.
			paintBackground(g, scrollOffset, scrollTimer, scrollPos);
			paintGround(g);
			paintPrompt(g);

			// The clip is one sixth of the strip, and the image is shifted left by frame widths so
			// that only the current pose shows. The extra 10 lowers the sprite.
			g.setClip(characterX, characterY + jumpOffset + 10,
					characterImage.getWidth() / 6, characterImage.getHeight());
			g.drawImage(characterImage,
					characterX - characterImage.getWidth() / 6 * frame,
					characterY + jumpOffset + 10, 0);

			paintTokens(g, 68);
			paintWarning(g);
			paintScore(g);
			paintScene(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		public void updateScroll() {
			// After a landing, for 5 updates buildings move 32 and clouds 24 per update; otherwise
			// they move 16 and 8.
			if (pendingHits > 0) {
				if (winFlag) {
					winFlag = false;
				}
				for (int i = 0; i < columnX.length; i++) {
					columnX[i] -= 32;
				}
				scrollPos += 24;
				pendingHits--;
			} else {
				for (int i = 0; i < columnX.length; i++) {
					columnX[i] -= 16;
				}
				scrollPos += 8;
			}
			scrollOffset++;
			if (scrollOffset >= backgroundImage.getWidth()) {
				scrollOffset = 0;
			}

			// Recycling: once the first building is a full screen width to the left, the array
			// shifts down and the last entry moves a screen right of its neighbour. With width W,
			// positions -W, 0, W become 0, W, 2W.
			if (columnX[0] <= -Layout.SCREEN_WIDTH) {
				for (int i = 0; i < columnX.length - 1; i++) {
					columnX[i] = columnX[i + 1];
				}
				columnX[2] += Layout.SCREEN_WIDTH;
			}

			if (scrollPos >= cloudImage.getWidth()) {
				scrollPos = 0;
			}

			// A new prompt is chosen only when none is pending, play is running, there is no token
			// round or fast scroll, and the roof still needs power. Setting targetIndex to a real
			// index marks it as pending.
			if (pendingHits == 0 && active && !isWaiting && targetIndex == -1
					&& !finished && totalPower < thresholds[levelIndex]) {
				promptTimer = promptFrames[levelIndex];
				targetIndex = GraphicsUtil.randomInt(promptKeys[5].length);
			}
		}

		/**
		 * buildX is not used. Each strip is drawn twice side by side, so it tiles while its offset
		 * wraps at the strip's own width.
		 */
		public void paintBackground(Graphics g, int backX, int buildX, int cloudX) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < 2; i++) {
				g.drawImage(backgroundImage, backgroundImage.getWidth() * i - backX, 0, 0);
			}
			g.drawImage(mapImage, 0, 31, 0);
			for (int i = 0; i < 2; i++) {
				g.drawImage(cloudImage, cloudImage.getWidth() * i - cloudX, 95 + shakeOffset, 0);
			}
			for (int i = 0; i < columnX.length; i++) {
				g.drawImage(buildingImage, columnX[i],
						Layout.SCREEN_HEIGHT - buildingImage.getHeight() + shakeOffset, 0);
			}
		}

		/**
		 * Codes 2, 8, 6 and 4 answer tokens with values 0, 1, 2 and 3, but only during the token
		 * round. Digit key codes 49 to 56 ('1' to '8') answer prompts outside it. Codes 10 and 3
		 * pass a negative code to GameCanvas at any time.
		 */
		public void handleJumpKey(int keyCode) {
			switch (keyCode) {
			case 2:
				if (isWaiting) {
					checkJumpHit(0);
				}
				break;
			case 6:
				if (isWaiting) {
					checkJumpHit(2);
				}
				break;
			case 4:
				if (isWaiting) {
					checkJumpHit(3);
				}
				break;
			case 8:
				if (isWaiting) {
					checkJumpHit(1);
				}
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 49:
				if (!isWaiting) {
					checkTokenHit(1);
				}
				break;
			case 50:
				if (!isWaiting) {
					checkTokenHit(2);
				}
				break;
			case 51:
				if (!isWaiting) {
					checkTokenHit(3);
				}
				break;
			case 52:
				if (!isWaiting) {
					checkTokenHit(4);
				}
				break;
			case 54:
				if (!isWaiting) {
					checkTokenHit(6);
				}
				break;
			case 56:
				if (!isWaiting) {
					checkTokenHit(8);
				}
				break;
			default:
			}
		}

		public void handleGameKeyRelease(int eventCode) {
			switch (eventCode) {
			default:
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			// Steps 0 to 9 only advance the bar. The real work is spread over steps 10 to 13, one
			// load per frame, and steps 14 to 18 are padding.
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				characterImage = core.imageLoader.load("lee2");
				characterX = (Layout.SCREEN_WIDTH - characterImage.getWidth() / 6) >> 1;
				// characterY is 76 + 2 * baseY, which is 108.
				characterY = 76 + baseY * 2;
				frame = 0;
				jumpOffset = 0;
				isFallen = false;
				fallStage = 0;
				jumpTimer = 0;
				autoJump = false;
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map3");
				powerImage = core.imageLoader.load("nuqi");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				// Resets the intro and outro state that paintScene reads, and starts the gauge at
				// 60.
				core.pendingScore = 0;
				gauge = 60;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				groundImage = core.imageLoader.load("louding");
				takkenImage = core.imageLoader.load("takken1");
				backgroundImage = core.imageLoader.load("sky");
				buildingImage = core.imageLoader.load("building");
				cloudImage = core.imageLoader.load("building2");

				// The ground starts 20 pixels before its origin, and the buildings start at 0, W
				// and 2W.
				groundX = -20;
				for (int i = 0; i < columnX.length; i++) {
					columnX[i] = Layout.SCREEN_WIDTH * i;
				}
				jumpQueued = false;
				promptTimer = 0;
				targetIndex = -1;
				levelIndex = 0;
				scrollOffset = 0;
				scrollTimer = 0;
				scrollPos = 0;
				pendingHits = 0;
				cyclesDone = 0;
				totalPower = 0;
				canHit = false;
				winFlag = false;
				// 5 is the resting shake offset. updateObstacles only raises it toward 5 while the
				// ground is within five steps left of 0.
				shakeOffset = 5;
				transitionX = 0;
				isWaiting = false;
				tokenCount = 1;
				tokenIndex = 0;
				tokenTimer = 0;
				// The first token round asks for one random value from 0 to 3.
				for (int j = 0; j < tokenCount; j++) {
					tokenValues[j] = GraphicsUtil.randomInt(4);
				}
				tokenImage = core.imageLoader.load("takken2");
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				// Step 19 requests play; enterState will then set loadStep to 0 for the idle loop.
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				// The grey level follows a triangle wave over 16 segments: i 0 gives 64 + 32 * 4 =
				// 192, i 4 gives 128, i 8 gives 64, and i 16 wraps back to 192.
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				// Segments are 4 pixels wide starting at x 26, so 19 steps fill up to x 102,
				// inside the 79-pixel frame drawn at x 24.
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		/**
		 * Tokens are centred as a row. The first starts at x = (W - 30 * tokenCount) / 2, and each
		 * next one is a sixth of the strip plus 4 pixels further right. The clip shows cell
		 * tokenValues[i].
		 */
		public void paintTokens(Graphics g, int y) {
			if (isWaiting) {
				int step = tokenImage.getWidth() / 6 + 4;
				for (int i = 0; i < tokenCount; i++) {
					g.setClip(((Layout.SCREEN_WIDTH - 30 * tokenCount) >> 1) + i * step, y,
							tokenImage.getWidth() / 6, tokenImage.getHeight());
					g.drawImage(tokenImage, ((Layout.SCREEN_WIDTH - 30 * tokenCount) >> 1) + i * step
							- tokenValues[i] * (tokenImage.getWidth() / 6), y, 0);
				}
			}
		}

		/**
		 * Judges the answer for the token at tokenIndex and then moves on. Answering every token
		 * correctly fills the gauge to the bar image's width. With two tokens, two right answers
		 * make tokenTimer 2 and fill the gauge; one wrong answer leaves the gauge as it was.
		 */
		public void checkJumpHit(int keyValue) {
			if (tokenIndex < tokenCount) {
				if (keyValue == tokenValues[tokenIndex]) {
					tokenTimer++;
					tokenValues[tokenIndex] = 4;
				} else {
					tokenValues[tokenIndex] = 5;
				}
				if (tokenIndex < tokenCount) {
					tokenIndex++;
				}
				if (tokenTimer == tokenCount) {
					gauge = powerImage.getWidth();
				}
			}
		}

		/**
		 * Judges one digit against the prompt. A match queues a jump, scores gauge / 10 * 30 and
		 * costs 5 gauge, so a gauge of 60 earns 180 points and leaves 55. A wrong digit zeroes the
		 * timer, which makes paintPrompt start the fall.
		 */
		public void checkTokenHit(int tokenValue) {
			if (canHit && active && !isWaiting && promptTimer > 0
					&& totalPower < thresholds[levelIndex]) {
				if (tokenValue == promptKeys[5][targetIndex]) {
					jumpQueued = true;
					promptTimer = 0;
					targetIndex = -1;
					core.pendingScore += gauge / 10 * 30;
					gauge -= 5;
				} else {
					promptTimer = 0;
				}
				canHit = false;
			}
		}

		public void updateObstacles() {
			if (!active) {
				return;
			}
			// The ground strip grows by 13 per update until it reaches its image width, then stays
			// there. Once totalPower meets the target it restarts at -180 for the next roof.
			if (groundX < groundImage.getWidth()) {
				groundX += roofSpeeds[0];
				// Applies only during the last five steps before 0.
				if (groundX < 0 && groundX > -(roofSpeeds[0] * 5) && shakeOffset < 5) {
					shakeOffset++;
				}
			} else if (totalPower >= thresholds[levelIndex]) {
				groundX = -180;
				cyclesDone++;
				fallStage = 2;
			}

			// Past 130 the character jumps off the roof once per roof, moving fallStage from 0 to
			// 1. Power restarts at the current gauge, 5 fast-scroll frames begin and the token
			// round ends. Starting from -20 in steps of 13, this happens at 136 on the 12th step,
			// if the image is wider than that.
			if (groundX >= 130) {
				if (fallStage == 0) {
					frame = 3;
					jumpOffset = -15;
					fallStage = 1;
					autoJump = false;
					isWaiting = false;
					pendingHits = 5;
					totalPower = 0;
					totalPower += gauge;

					// Every fifth roof raises the level, up to level 5, and shows the banner.
					// Levels 2 and 3 ask for two tokens, and levels 4 and 5 ask for three.
					if (cyclesDone == 5 && levelIndex < 5) {
						transitionX = 32;
						transitionCount = 10;
						levelIndex++;
						cyclesDone = 0;
						if (levelIndex == 3 || levelIndex == 2) {
							tokenCount = 2;
						} else if (levelIndex == 4) {
							tokenCount = 3;
						}
					}
				}
			} else if (groundX >= 0 && fallStage == 2) {
				// A new roof has scrolled in, so the idle loop restarts and a fresh token round of
				// tokenCount random values begins.
				shakeOffset = 5;
				autoJump = true;
				jumpOffset = 0;
				fallStage = 0;
				isWaiting = true;
				tokenIndex = 0;
				tokenTimer = 0;
				for (int j = 0; j < tokenCount; j++) {
					tokenValues[j] = GraphicsUtil.randomInt(4);
				}
			}
		}

		/**
		 * The strip is drawn only while it is still moving; it scrolls left as groundX grows.
		 */
		public void paintGround(Graphics g) {
			if (groundX < groundImage.getWidth()) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				g.drawImage(groundImage, 0 - groundX, Layout.SCREEN_HEIGHT - groundImage.getHeight(), 0);
			}
		}

		public void paintPrompt(Graphics g) {
			// The prompt shows only while landed (frame 3) with no banner, no tokens and no fast
			// scroll. promptTimer counts the frames left, one per paint, and running out starts
			// the fall.
			if (transitionX == 0 && active && !isWaiting && pendingHits <= 0
					&& totalPower < thresholds[levelIndex] && frame == 3) {
				if (promptTimer > 0) {
					canHit = true;
					g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
					g.drawImage(takkenImage, (Layout.SCREEN_WIDTH - takkenImage.getWidth()) >> 1, 146, 0);
					// Shows the digit to press. For example, targetIndex 3 shows 4, which key code
					// 52 answers.
					core.fontRenderer.drawString(g, promptKeys[5][targetIndex] + "",
							65, 149, 17, core.spriteSheet, 7, 11);
					promptTimer--;
				} else {
					isFallen = true;
				}
			}
		}

		/**
		 * The bar image holds an empty frame in its top half and the filled bar in its bottom
		 * half. The frame is drawn whole, and then the bottom half is drawn clipped to gauge
		 * pixels, so a gauge of 60 shows 60 pixels filled.
		 */
		public void paintScore(Graphics g) {
			g.setClip(0, 2, powerImage.getWidth(), powerImage.getHeight() >> 1);
			g.drawImage(powerImage, 0, 2, 0);
			g.setClip(0, 2, gauge, powerImage.getHeight() >> 1);
			g.drawImage(powerImage, 0, 2 - (powerImage.getHeight() >> 1), 0);
			core.fontRenderer.drawString(g, core.pendingScore + "",
					Layout.SCREEN_WIDTH, 2, 24, core.spriteSheet, 7, 11);
		}

		// Slides the level-up banner across the screen.
		public void paintWarning(Graphics g) {
			// The banner moves 32 pixels per paint until it reaches the screen width. It holds
			// there for transitionCount paints, then slides on until 264 and sets transitionX back
			// to 0, which allows prompts again. The text is drawn at x = 198 - transitionX.
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				core.fontRenderer.drawString(g, Strings.introLines[2],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}
	}

	/**
	 * Dodge-and-catch stage. An npc walks along five lanes at the top and throws fireballs down
	 * them, while the player moves across the five matching columns. A left fireball reaching the
	 * player's column costs a life, unless the player holds to catch it and send it back for
	 * points. Right fireballs, chosen once rightSpawnWait runs out, leave flames at the bottom
	 * that also cost lives.
	 */
	public final class StageTwo {
		/**
		 * Player x at the middle column; the player may move two cellWidth steps either way.
		 */
		public int playerBaseX;
		public int spareX;
		public int cellWidth;
		/**
		 * Npc x at the middle lane; lanes sit npcStep apart.
		 */
		public int npcCenterX;
		public int spareY;
		public int npcStep;
		public boolean movingRight;
		/**
		 * Updates until the npc's next lane step.
		 */
		public int moveDelay;
		/**
		 * Updates until the next throw: spawnBase plus a random 0 to spawnRange - 1.
		 */
		public int spawnTimer;
		public int spawnBase;
		public int spawnRange;
		/**
		 * Updates left before a throw may start in the right-side slots. It only counts down once
		 * the first milestone has lowered waitLimit to 45.
		 */
		public int rightSpawnWait;
		/**
		 * True while the catch pose is held; holding drains the gauge.
		 */
		public boolean holding;
		/**
		 * Updates since the player last moved. At waitLimit the npc starts walking back above the
		 * player.
		 */
		public int waitTimer;
		public boolean returnTrip;
		public int waitLimit;
		/**
		 * An entry still true means that score milestone has not been reached yet.
		 */
		public boolean[] milestoneHit = new boolean[5];
		public Image playerImage;
		/**
		 * Player strip cell: 0 normal, 1 holding to catch, 2 hit.
		 */
		public int throwState;
		public int playerX;
		public int playerY;
		/**
		 * Column numbered 1 to 5, starting at 3. Lane arrays are indexed with playerLane - 1.
		 */
		public int playerLane;
		public Image npcImage;
		public int npcFrame;
		public int npcX;
		public int npcY;
		/**
		 * Npc lane numbered 1 to 5, like playerLane, so the two can be compared directly.
		 */
		public int npcLaneIndex;
		public Image fireballImage;
		/**
		 * Left fireballs. The frame is the step along laneCoords, with 10 meaning idle, and the
		 * lane selects the row of laneCoords.
		 */
		public int[] leftFrames = new int[5];
		public int[] leftLanes = new int[5];
		/**
		 * Right fireballs run only 7 steps and then leave a flame.
		 */
		public int[] rightFrames = new int[5];
		public int[] rightLanes = new int[5];
		public Image fire2Image;
		/**
		 * Flames. flipState alternates between the two cells, hitTimers counts updates left (it
		 * becomes -1 after release), and hitX is the flame's column x.
		 */
		public int[] flipState = new int[5];
		public int[] hitTimers = new int[5];
		public int[] hitX = new int[5];
		public Image lifeImage;

		/**
		 * For each of the five lanes, 12 (x, y) pairs from the top of the lane to the bottom. A
		 * fireball at step s is drawn at entries 2s and 2s + 1.
		 */
		public int[][] laneCoords = {
				{ 25, 14+baseY, 22,23+baseY, 19,33+baseY, 16,43+baseY, 13,53+baseY, 11,63+baseY, 9,73+baseY, 7,81+baseY, 5,91+baseY, 3,101+baseY, 1,110+baseY, -1,119+baseY },
				{ 42, 14+baseY, 41,23+baseY, 39,33+baseY, 37,43+baseY, 35,53+baseY, 34,63+baseY, 32,73+baseY, 31,81+baseY, 29,91+baseY, 28,101+baseY, 27,110+baseY, 26,119+baseY },
				{ 57, 14+baseY, 57,23+baseY, 57,33+baseY, 57,43+baseY, 57,53+baseY, 57,63+baseY, 57,73+baseY, 57,81+baseY, 57,91+baseY, 57,101+baseY, 57,110+baseY, 57,119+baseY },
				{ 74, 14+baseY, 75,23+baseY, 76,33+baseY, 77,43+baseY, 78,53+baseY, 80,63+baseY, 81,73+baseY, 81,81+baseY, 82,91+baseY, 84,101+baseY, 85,110+baseY, 86,119+baseY },
				{ 89, 14+baseY, 92,23+baseY, 94,33+baseY, 97,43+baseY, 99,53+baseY, 102,63+baseY, 104,73+baseY, 107,81+baseY, 110,91+baseY, 112,101+baseY, 112,110+baseY, 117,119+baseY }
				};

		// slots 2-6 hold left fireballs, 7-11 right fireballs, 12-16 the flames they leave
		public boolean[] slotUsed = new boolean[20];
		/**
		 * For right slots, the lane plus one at throw time, from 1 to 5; it picks the flame's
		 * column.
		 */
		public int[] slotKind = new int[20];
		/**
		 * Set when a right fireball finishes its 7 steps; spawnEnemies then turns it into a flame.
		 */
		public boolean[] slotPending = new boolean[20];
		/**
		 * For flame slots, the right slot that made the flame; the two are freed together.
		 */
		public int[] slotLane = new int[20];

		/**
		 * Updates the hit pose stays before throwState returns to 0.
		 */
		public int hitCooldown;
		public Image throwImage;
		public int throwX;
		public int throwY;
		/**
		 * Returned throw: throwPhase is 1 while rising from the player, 2 while falling onto the
		 * npc, and 0 when there is none. throwStep is the distance moved.
		 */
		public int throwPhase;
		public int throwStep;

		public void releaseImages() {
			mapImage = null;
			powerImage = null;
			readyImage = null;
			goImage = null;
			playerImage = null;
			npcImage = null;
			fireballImage = null;
			fire2Image = null;
			lifeImage = null;
			throwImage = null;
			System.gc();
		}

		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleInput(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		public void updateGame() {
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}

			if (active && !finished) {
				// The throw pose lasts only one update.
				if (npcFrame == 1) {
					npcFrame = 0;
				}
				if (hitCooldown > 0) {
					hitCooldown--;
				} else if (throwState == 2) {
					throwState = 0;
				}
				// The npc and new throws pause while the banner shows, but timers, combo scoring
				// and hits still run.
				if (transitionX == 0) {
					moveLane();
					spawnEnemies();
				}
				updateTimer();
				applyCombo();
				checkScoreLevels();
				checkHits();
			}

			// Out of lives and the hit pose is over, so the stage ends.
			if (enemyCount == 0 && hitCooldown == 0) {
				throwState = 0;
				finished = true;
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			g.drawImage(mapImage, 0, Layout.SCREEN_HEIGHT - mapImage.getHeight(), 0);

			g.setClip(npcX, npcY, npcImage.getWidth() / 3, npcImage.getHeight());
			g.drawImage(npcImage, npcX - npcFrame * npcImage.getWidth() / 3, npcY, 0);

			// Fireball steps advance here in paint, one per paint. Left ones go through steps 1 to
			// 10 and free their slot at 10.
			for (int i = 0; i < leftFrames.length; i++) {
				if (leftFrames[i] < 10) {
					leftFrames[i]++;
					g.setClip(laneCoords[leftLanes[i]][leftFrames[i] * 2],
							laneCoords[leftLanes[i]][leftFrames[i] * 2 + 1],
							fireballImage.getWidth() >> 1,
							fireballImage.getHeight());
					g.drawImage(fireballImage,
							laneCoords[leftLanes[i]][leftFrames[i] * 2],
							laneCoords[leftLanes[i]][leftFrames[i] * 2 + 1], 0);
					if (leftFrames[i] == 10) {
						slotUsed[i + 2] = false;
					}
				}
			}
			// Right ones stop at step 7 and flag their slot as pending. They are drawn from the
			// right half of the image.
			for (int i = 0; i < rightFrames.length; i++) {
				if (rightFrames[i] < 7) {
					rightFrames[i]++;
					g.setClip(laneCoords[rightLanes[i]][rightFrames[i] * 2],
							laneCoords[rightLanes[i]][rightFrames[i] * 2 + 1],
							fireballImage.getWidth() >> 1,
							fireballImage.getHeight());
					g.drawImage(fireballImage,
							laneCoords[rightLanes[i]][rightFrames[i] * 2]
									- (fireballImage.getWidth() >> 1),
							laneCoords[rightLanes[i]][rightFrames[i] * 2 + 1], 0);
					if (rightFrames[i] == 7) {
						slotPending[7 + i] = true;
					}
				}
			}

			// Each flame flips between its two cells every paint.
			for (int i = 0; i < hitTimers.length; i++) {
				if (hitTimers[i] > 0) {
					if (flipState[i] == 0) {
						flipState[i] = 1;
					} else {
						flipState[i] = 0;
					}
					g.setClip(hitX[i], playerY + 14, fire2Image.getWidth() >> 1,
							fire2Image.getHeight());
					g.drawImage(fire2Image,
							hitX[i] - flipState[i] * (fire2Image.getWidth() >> 1),
							playerY + 14, 0);
				}
			}

			g.setClip(playerX, playerY, playerImage.getWidth() / 3, playerImage.getHeight());
			g.drawImage(playerImage, playerX - throwState * playerImage.getWidth() / 3,
					playerY, 0);

			// Rising throw: it moves 10 pixels per paint from throwY. Once above the screen it
			// moves over the npc and starts to fall. From playerY 106 it rises for 11 paints,
			// until throwStep reaches 110.
			if (throwPhase == 1) {
				throwStep += 10;
				if (throwY - throwStep < 0) {
					throwPhase = 2;
					throwX = npcX + ((npcImage.getWidth() / 3 - (throwImage.getWidth() >> 1)) >> 1);
					throwStep = -1;
				}
				if (throwStep >= 0) {
					g.setClip(throwX, throwY - throwStep,
							throwImage.getWidth() >> 1, throwImage.getHeight());
					g.drawImage(throwImage, throwX, throwY - throwStep, 0);
				}
			} else if (throwPhase == 2) {
				// Falling throw: it moves 5 pixels per paint from -1. It passes npcY (19) on the
				// 5th paint, at 24, and then counts a combo.
				throwStep += 5;
				if (throwStep > npcY) {
					combo++;
					throwPhase = 0;
				}
				g.setClip(throwX, throwStep, throwImage.getWidth() >> 1,
						throwImage.getHeight());
				g.drawImage(throwImage, throwX - (throwImage.getWidth() >> 1), throwStep, 0);
			}

			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < enemyCount; i++) {
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 14, 0);
			}

			paintTransition(g);
			paintPowerBar(g);
			paintScene(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		/**
		 * A left fireball strikes at step 7 in the player's lane; playerLane 3 matches leftLanes
		 * 2. Without the hold it costs a life and shows the hit pose. With the hold it is caught,
		 * removed and sent back, and the npc pauses for 10 updates. A flame at the player's column
		 * costs a life unless the hit pose is already showing.
		 */
		public void checkHits() {
			if (active && !finished && transitionX == 0) {
				if (throwState == 0) {
					for (int i = 0; i < leftFrames.length; i++) {
						if (leftFrames[i] == 7 && leftLanes[i] == playerLane - 1) {
							enemyCount--;
							throwState = 2;
							hitCooldown = 2;
							leftFrames[i] = 10;
							slotUsed[i + 2] = false;
							break;
						}
					}
				} else if (throwState == 1) {
					for (int i = 0; i < leftFrames.length; i++) {
						if (leftFrames[i] == 7 && leftLanes[i] == playerLane - 1) {
							throwPhase = 1;
							throwStep = 0;
							throwX = playerX + ((playerImage.getWidth() / 3 - (throwImage.getWidth() >> 1)) >> 1);
							throwY = playerY;
							leftFrames[i] = 10;
							slotUsed[i + 2] = false;
							moveDelay = 10;
							break;
						}
					}
				}

				if (throwState != 2) {
					for (int i = 0; i < hitTimers.length; i++) {
						if (hitX[i] == playerX && hitTimers[i] > 0) {
							enemyCount--;
							throwState = 2;
							hitCooldown = 2;
							hitTimers[i] = 0;
							return;
						}
					}
				}
			}
		}

		/**
		 * Codes 4/52 and 6/54 step one column, but only when the player is not holding or hit;
		 * each step also resets the idle timer. Code 5 toggles the hold.
		 */
		public void handleInput(int keyCode) {
			switch (keyCode) {
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 4:
			case 52:
				if (active && !finished && transitionX == 0 && throwState == 0
						&& playerX > playerBaseX - cellWidth * 2) {
					playerX -= cellWidth;
					playerLane--;
					holding = false;
					waitTimer = 0;
				}
				break;
			case 5:
				if (active && !finished && transitionX == 0) {
					if (throwState == 0) {
						holding = true;
						throwState = 1;
					} else if (throwState == 1) {
						holding = false;
						throwState = 0;
					}
				}
				break;
			case 6:
			case 54:
				if (active && !finished && transitionX == 0 && throwState == 0
						&& playerX < playerBaseX + cellWidth * 2) {
					playerX += cellWidth;
					playerLane++;
					holding = false;
					waitTimer = 0;
				}
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			}
		}

		public void handleGameKeyRelease(int eventCode) {
			switch (eventCode) {
			default:
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			// Same step layout as StageOne, with the real work at steps 10 to 13.
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				playerImage = core.imageLoader.load("lee5");
				throwState = 0;
				playerX = ((Layout.SCREEN_WIDTH - playerImage.getWidth() / 3) >> 1) + 3;
				// playerY is 106; npcY below is 19.
				playerY = 90 + baseY;
				playerLane = 3;
				npcImage = core.imageLoader.load("npc5");
				npcFrame = 0;
				npcX = (Layout.SCREEN_WIDTH - npcImage.getWidth() / 3) >> 1;
				npcY = 3 + baseY;
				npcLaneIndex = 3;
				fireballImage = core.imageLoader.load("fireball");
				for (int i = 0; i < leftFrames.length; i++) {
					leftFrames[i] = 10;
					leftLanes[i] = 0;
					rightFrames[i] = 10;
					rightLanes[i] = 0;
					hitTimers[i] = 0;
					flipState[i] = 0;
					hitX[i] = 0;
				}
				fire2Image = core.imageLoader.load("fire2");
				lifeImage = core.imageLoader.load("life");
				cellWidth = 26;
				playerBaseX = playerX;
				npcStep = 15;
				npcCenterX = npcX;
				for (int i = 0; i < slotUsed.length; i++) {
					slotUsed[i] = false;
					slotKind[i] = 0;
					slotPending[i] = false;
					slotLane[i] = 0;
				}
				hitCooldown = 0;
				throwImage = core.imageLoader.load("fire7");
				throwX = 0;
				throwY = 0;
				throwPhase = 0;
				throwStep = 0;
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map6");
				powerImage = core.imageLoader.load("nuqi");
				readyImage = core.imageLoader.load("ready");
				goImage = core.imageLoader.load("go");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				core.pendingScore = 0;
				gauge = 60;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				movingRight = false;
				moveDelay = 3;
				spawnBase = 15;
				spawnRange = 10;
				spawnTimer = 0;
				combo = 0;
				rightSpawnWait = 50;
				holding = false;
				enemyCount = 3;
				waitTimer = 0;
				returnTrip = false;
				waitLimit = 55;
				transitionX = 0;
				for (int i = 0; i < milestoneHit.length; i++) {
					milestoneHit[i] = true;
				}
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		/**
		 * Scores one returned throw per update for 100 points, but only when the npc is in its
		 * normal pose. npcFrame 2 then holds until the next lane step sets it back to 0, so
		 * several combos score over several steps.
		 */
		public void applyCombo() {
			if (combo > 0 && npcFrame == 0) {
				npcFrame = 2;
				combo--;
				core.pendingScore += 100;
			}
		}

		/**
		 * Holding drains one gauge point per update, and at 0 the hold is dropped. Not holding
		 * refills the gauge to 60, so a full hold lasts 60 updates.
		 */
		public void updateTimer() {
			if (holding) {
				if (gauge > 0) {
					gauge--;
				} else {
					holding = false;
					throwState = 0;
				}
			} else if (gauge < 60) {
				gauge++;
			}
		}

		/**
		 * When the throw timer is 0 and the npc is in its normal pose, it throws into the lane
		 * under its x. Normally the throw uses a left slot; it uses a right slot once
		 * rightSpawnWait has run out. Then the timer is reset.
		 */
		public void spawnEnemies() {
			if (spawnTimer == 0) {
				if (npcFrame == 0) {
					npcFrame = 1;
					moveDelay = 4;
					int slot;
					if (rightSpawnWait > 0) {
						slot = 2;
					} else {
						slot = 7;
						rightSpawnWait = 25;
					}
					// Looks for a free slot from the chosen start, wrapping from 11 back to 2, so
					// a full left range spills into the right one.
					while (slotUsed[slot]) {
						if (++slot == 12) {
							slot = 2;
						}
					}
					slotUsed[slot] = true;
					// The npc's offset from centre picks the lane 0 to 4 and, for right slots,
					// slotKind 1 to 5.
					if (npcX == npcCenterX - npcStep * 2) {
						if (slot < 7) {
							leftFrames[slot - 2] = 0;
							leftLanes[slot - 2] = 0;
						} else {
							rightFrames[slot - 7] = 0;
							rightLanes[slot - 7] = 0;
							slotKind[slot] = 1;
						}
					} else if (npcX == npcCenterX - npcStep) {
						if (slot < 7) {
							leftFrames[slot - 2] = 0;
							leftLanes[slot - 2] = 1;
						} else {
							rightFrames[slot - 7] = 0;
							rightLanes[slot - 7] = 1;
							slotKind[slot] = 2;
						}
					} else if (npcX == npcCenterX) {
						if (slot < 7) {
							leftFrames[slot - 2] = 0;
							leftLanes[slot - 2] = 2;
						} else {
							rightFrames[slot - 7] = 0;
							rightLanes[slot - 7] = 2;
							slotKind[slot] = 3;
						}
					} else if (npcX == npcCenterX + npcStep) {
						if (slot < 7) {
							leftFrames[slot - 2] = 0;
							leftLanes[slot - 2] = 3;
						} else {
							rightFrames[slot - 7] = 0;
							rightLanes[slot - 7] = 3;
							slotKind[slot] = 4;
						}
					} else if (npcX == npcCenterX + npcStep * 2) {
						if (slot < 7) {
							leftFrames[slot - 2] = 0;
							leftLanes[slot - 2] = 4;
						} else {
							rightFrames[slot - 7] = 0;
							rightLanes[slot - 7] = 4;
							slotKind[slot] = 5;
						}
					}
					spawnTimer = spawnBase + GraphicsUtil.randomInt(spawnRange);
				}
			} else if (spawnTimer > 0) {
				spawnTimer--;
			}
			// rightSpawnWait only counts down after the first milestone, when waitLimit has
			// dropped to 45 or below.
			if (waitLimit <= 45 && rightSpawnWait > 0) {
				rightSpawnWait--;
			}
			// Turns each finished right fireball into a flame in the first free slot from 12. Its
			// column follows slotKind, so kind 4 gives playerBaseX + cellWidth, and it burns for
			// 30 updates.
			for (int i = 7; i < 12; i++) {
				if (slotPending[i]) {
					int free;
					for (free = 12; slotUsed[free]; free++) {
					}
					slotUsed[free] = true;
					if (slotKind[i] == 1) {
						hitX[free - 12] = playerBaseX - cellWidth * 2;
					} else if (slotKind[i] == 2) {
						hitX[free - 12] = playerBaseX - cellWidth;
					} else if (slotKind[i] == 3) {
						hitX[free - 12] = playerBaseX;
					} else if (slotKind[i] == 4) {
						hitX[free - 12] = playerBaseX + cellWidth;
					} else if (slotKind[i] == 5) {
						hitX[free - 12] = playerBaseX + cellWidth * 2;
					}
					hitTimers[free - 12] = 30;
					slotLane[free] = i;
					slotPending[i] = false;
				}
			}
			// Flames count down. At 0, both the flame slot and its right slot are freed, and the
			// timer goes to -1 so the release happens only once.
			for (int i = 12; i < 17; i++) {
				if (hitTimers[i - 12] > 0) {
					hitTimers[i - 12]--;
				} else if (hitTimers[i - 12] == 0) {
					slotUsed[i] = false;
					slotUsed[slotLane[i]] = false;
					hitTimers[i - 12]--;
				}
			}
		}

		/**
		 * The npc patrols one lane every four updates, as moveDelay counts 3 down to 0, and
		 * bounces between the end lanes. Once the player has stood still for waitLimit updates,
		 * the npc walks toward the player's lane instead. Because waitTimer stays at the limit, it
		 * keeps following until the player moves.
		 */
		public void moveLane() {
			if (waitTimer < waitLimit) {
				waitTimer++;
			} else {
				returnTrip = true;
			}
			if (moveDelay == 0) {
				npcFrame = 0;
				if (!returnTrip) {
					if (movingRight) {
						if (npcX < npcCenterX + npcStep * 2) {
							npcX += npcStep;
							npcLaneIndex++;
						}
						if (npcX == npcCenterX + npcStep * 2) {
							movingRight = false;
						}
					} else {
						if (npcX > npcCenterX - npcStep * 2) {
							npcX -= npcStep;
							npcLaneIndex--;
						}
						if (npcX == npcCenterX - npcStep * 2) {
							movingRight = true;
						}
					}
					moveDelay = 3;
				} else {
					// walk back above the player's lane
					if (npcLaneIndex < playerLane) {
						// Steps one lane at a time toward playerLane, with no delay between steps.
						npcX += npcStep;
						npcLaneIndex++;
					} else if (npcLaneIndex > playerLane) {
						npcX -= npcStep;
						npcLaneIndex--;
					}
					if (npcLaneIndex == playerLane) {
						returnTrip = false;
						moveDelay = 3;
					}
				}
			} else if (moveDelay > 0) {
				moveDelay--;
			}
		}

		/**
		 * Each milestone fires once, and at most one fires per update. It shortens the idle limit
		 * and the throw interval, clears the field and shows the banner. Past 900 points, for
		 * example, waitLimit becomes 45 and spawnBase 12, which also lets rightSpawnWait start
		 * counting down.
		 */
		public void checkScoreLevels() {
			if (core.pendingScore > 900 && milestoneHit[0]) {
				waitLimit = 45;
				spawnBase = 12;
				milestoneHit[0] = false;
				resetWave();
			} else if (core.pendingScore > 1900 && milestoneHit[1]) {
				waitLimit = 35;
				spawnBase = 10;
				milestoneHit[1] = false;
				resetWave();
			} else if (core.pendingScore > 2900 && milestoneHit[2]) {
				waitLimit = 25;
				spawnBase = 8;
				milestoneHit[2] = false;
				resetWave();
			} else if (core.pendingScore > 3900 && milestoneHit[3]) {
				waitLimit = 15;
				spawnBase = 6;
				milestoneHit[3] = false;
				resetWave();
			} else if (core.pendingScore > 4900 && milestoneHit[4]) {
				waitLimit = 10;
				spawnBase = 5;
				milestoneHit[4] = false;
				resetWave();
			}
		}

		/**
		 * Clears all fireballs, flames, slots and any returned throw, so the banner starts over an
		 * empty field.
		 */
		public void resetWave() {
			holding = false;
			transitionCount = 10;
			transitionX = 32;
			throwState = 0;
			npcFrame = 0;
			for (int i = 0; i < leftFrames.length; i++) {
				leftFrames[i] = 10;
				leftLanes[i] = 0;
				rightFrames[i] = 10;
				rightLanes[i] = 0;
				hitTimers[i] = 0;
				flipState[i] = 0;
				hitX[i] = 0;
			}
			for (int i = 0; i < slotUsed.length; i++) {
				slotUsed[i] = false;
				slotKind[i] = 0;
				slotPending[i] = false;
				slotLane[i] = 0;
			}
			hitCooldown = 0;
			throwX = 0;
			throwY = 0;
			throwPhase = 0;
			throwStep = 0;
		}

		// Slides the level-up banner across the screen.
		public void paintTransition(Graphics g) {
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				core.fontRenderer.drawString(g, Strings.introLines[2],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}

		/**
		 * Same two-half bar as StageOne's paintScore, here showing the hold meter.
		 */
		public void paintPowerBar(Graphics g) {
			g.setClip(0, 2, powerImage.getWidth(), powerImage.getHeight() >> 1);
			g.drawImage(powerImage, 0, 2, 0);
			g.setClip(0, 2, gauge, powerImage.getHeight() >> 1);
			g.drawImage(powerImage, 0, 2 - (powerImage.getHeight() >> 1), 0);
			core.fontRenderer.drawString(g, core.pendingScore + "",
					Layout.SCREEN_WIDTH, 2, 24, core.spriteSheet, 7, 11);
		}
	}

	/**
	 * Balance stage. The character leans further each update unless the player pushes the other
	 * way. tilt climbs through levelThresholds, and reaching tilt 6 or losing all lives makes the
	 * character fall. Wind waves start after 5000 points, and timed lightning after 1000; jumping
	 * avoids a strike.
	 */
	public final class StageThree {
		public Image balanceImage;
		public Image warningImage;
		/**
		 * Frame offset for each tilt. The character frame is slotIndex[tilt] + 6 * leanDir, so
		 * frames 0 to 5 lean one way, 6 to 11 the other, and 12 is upright.
		 */
		public int[] slotIndex = { 0, 1, 2, 3, 4, 5 };
		/**
		 * A balance above levelThresholds[tilt] raises tilt, and a balance below it while pushing
		 * lowers tilt. Idling from 0 at 2 per update, balance passes 17 on the 9th update.
		 */
		public int[] levelThresholds = { 17, 33, 47, 59, 68, 74 };
		public byte tilt;
		public byte leanDir;
		/**
		 * Accumulated lean. It grows when left alone and shrinks when pushed against.
		 */
		public int balance;
		/**
		 * Extra push built up by holding against the lean, up to 5. It decays by 1 per update
		 * otherwise.
		 */
		public int momentum;
		/**
		 * Counts 0 to 10 while pushing, then wraps.
		 */
		public byte tiltTimer;
		/**
		 * Held direction: 0 or 1 while a key is down, -1 after release.
		 */
		public byte pendingSide;
		/**
		 * Signed tilt used to place the marker on the beam.
		 */
		public int displayOffset;
		/**
		 * Wind side for the current wave: 0 or 1, or -1 for a calm wave.
		 */
		public int fixedSide;
		public int windStrength;
		/**
		 * hazardCountdown is the warning time in updates before the wind blows; waveTimer is the
		 * number of updates left in the wave.
		 */
		public int hazardCountdown;
		public int waveTimer;
		public boolean hazardActive;
		public int windLevel;
		/**
		 * Cells of the seven indicator lamps. Entry 3 is the centre lamp, used for lightning.
		 */
		public int[] lightFrames = { 2, 2, 2, 7, 5, 5, 5 };
		/**
		 * Updates until the next lightning strike.
		 */
		public int shiftTimer;
		public Image characterImage;
		public int characterFrame;
		public int savedFrame;
		public boolean jumping;
		public int jumpTimer;
		public int jumpHeight;
		public int horizontalShift;
		public Image shockImage;
		public int shockTimer;
		public Image lightningImage;
		public boolean lightningNow;
		public int lightningTimer;
		public Image lifeImage;

		public void releaseImages() {
			mapImage = null;
			powerImage = null;
			readyImage = null;
			goImage = null;
			balanceImage = null;
			warningImage = null;
			characterImage = null;
			shockImage = null;
			lightningImage = null;
			lifeImage = null;
			System.gc();
		}

		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleInput(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		public void updateGame() {
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}

			if (active && !finished) {
				// Balance and wind freeze while jumping and while lightning or a shock is in
				// progress.
				if (!jumping && jumpTimer == 0 && !lightningNow && lightningTimer == 0 && shockTimer == 0) {
					updateWind();
					updateBalance();
				}
				updateLightning();
				// Landing restores the frame saved at takeoff.
				if (jumping) {
					if (jumpTimer > 0) {
						jumpTimer--;
					} else {
						characterFrame = savedFrame;
						jumpHeight = 0;
						jumpHeight = 0;
						jumping = false;
					}
				}
				// A strike that finds the character on the beam shocks it for 10 paints and costs
				// a life. Jumping during that update avoids it.
				if (lightningTimer > 0 && !jumping && shockTimer == 0) {
					shockTimer = 10;
					enemyCount--;
				}
			}

			// fall off the beam when leaning too far or out of lives
			if (characterFrame == 5 || characterFrame == 11 || enemyCount == 0 && shockTimer == 0) {
				// Out of lives: the fall frame follows the current lean, 5 for frames below 5 and
				// 11 otherwise.
				if (enemyCount == 0 && shockTimer == 0) {
					if (characterFrame < 5) {
						characterFrame = 5;
					} else {
						characterFrame = 11;
					}
				}
				// The character shifts half a frame toward the fall side and sinks 10 per update,
				// down to a jumpHeight of -50.
				if (characterFrame == 5) {
					horizontalShift = -characterImage.getWidth() / 13 / 2;
				} else {
					horizontalShift = characterImage.getWidth() / 13 / 2;
				}
				finished = true;
				if (jumpHeight > -50) {
					jumpHeight -= 10;
				}
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			g.drawImage(mapImage, 0, 0, 0);

			// The character is drawn at y 88 - jumpHeight, which is 43 + 2 * baseY + 13. While
			// shocked, the shock image alternates its two cells instead.
			if (shockTimer == 0) {
				g.setClip(((Layout.SCREEN_WIDTH - characterImage.getWidth() / 13) >> 1) + horizontalShift,
						43 + baseY * 2 - jumpHeight + 13, characterImage.getWidth() / 13,
						characterImage.getHeight());
				g.drawImage(characterImage, ((Layout.SCREEN_WIDTH - characterImage.getWidth() / 13) >> 1)
						+ horizontalShift - characterFrame * characterImage.getWidth() / 13,
						43 + baseY * 2 - jumpHeight + 13, 0);
			} else {
				shockTimer--;
				g.setClip((Layout.SCREEN_WIDTH - shockImage.getWidth() / 2) >> 1, 43 + baseY * 2,
						shockImage.getWidth() / 2, shockImage.getHeight());
				g.drawImage(shockImage, ((Layout.SCREEN_WIDTH - shockImage.getWidth() / 2) >> 1)
						- shockTimer % 2 * shockImage.getWidth() / 2, 43 + baseY * 2, 0);
			}

			// A lightningTimer of 1 shows the bolt for one paint.
			if (lightningTimer > 0) {
				lightningTimer--;
				g.setClip(10, 0, lightningImage.getWidth(), lightningImage.getHeight());
				g.drawImage(lightningImage, 10, 0, 0);
			}

			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < enemyCount; i++) {
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 2, 0);
			}

			paintPlatform(g);
			paintLights(g);
			paintRain(g);
			paintTransition(g);
			paintScore(g);
			paintScene(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		/**
		 * Keys need no banner, no shock and no jump in progress. Codes 4/52 and 6/54 set the
		 * pushed side, and code 5 jumps for 5 updates at height 20.
		 */
		public void handleInput(int keyCode) {
			switch (keyCode) {
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 4:
			case 52:
				if (transitionX == 0 && shockTimer == 0 && !jumping && jumpTimer == 0
						&& active && !finished && tilt < 6) {
					pendingSide = 0;
					tiltTimer = 0;
				}
				break;
			case 5:
				if (transitionX == 0 && shockTimer == 0 && !jumping && jumpTimer == 0
						&& active && !finished && tilt < 6) {
					jumping = true;
					jumpTimer = 5;
					jumpHeight = 20;
					savedFrame = characterFrame;
					characterFrame = 12;
				}
				break;
			case 6:
			case 54:
				if (transitionX == 0 && shockTimer == 0 && !jumping && jumpTimer == 0
						&& active && !finished && tilt < 6) {
					pendingSide = 1;
					tiltTimer = 0;
				}
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			}
		}

		/**
		 * Releasing any direction key stops the push.
		 */
		public void handleGameKeyRelease(int keyCode) {
			switch (keyCode) {
			case 4:
			case 52:
			case 6:
			case 54:
				pendingSide = -1;
				break;
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				characterImage = core.imageLoader.load("lee6");
				characterFrame = 12;
				savedFrame = characterFrame;
				jumping = false;
				jumpTimer = 0;
				jumpHeight = 0;
				shockImage = core.imageLoader.load("chudian");
				shockTimer = 0;
				lightningImage = core.imageLoader.load("leidian");
				lightningNow = false;
				lightningTimer = 0;
				lifeImage = core.imageLoader.load("life");
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map7");
				powerImage = core.imageLoader.load("nuqi");
				readyImage = core.imageLoader.load("ready");
				goImage = core.imageLoader.load("go");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				core.pendingScore = 0;
				gauge = 0;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				balanceImage = core.imageLoader.load("pingheng");
				warningImage = core.imageLoader.load("jingbao");
				tilt = 0;
				leanDir = (byte) GraphicsUtil.randomInt(2);
				balance = 0;
				momentum = 0;
				tiltTimer = 0;
				pendingSide = -1;
				enemyCount = 3;
				displayOffset = 0;
				fixedSide = -1;
				windStrength = 0;
				hazardCountdown = 0;
				waveTimer = 0;
				hazardActive = false;
				windLevel = 0;
				shiftTimer = 50;
				transitionX = 0;
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		/**
		 * Each update while tilt is below 6 follows one of three cases. Pushing against the lean
		 * lowers balance by 3 + momentum + wind. Wind against the lean with no key held lowers it
		 * by wind - 3 - momentum. Otherwise balance rises by 2 (idle) or 4 (pushing with the
		 * lean), plus wind and momentum.
		 */
		public void updateBalance() {
			if (transitionX == 0) {
				int frameBase = leanDir * 6;
				int windPush = 0;
				int windSide = -1;
				if (hazardActive) {
					windSide = fixedSide;
				}
				if (tilt < 6) {
					if (pendingSide != leanDir && pendingSide != -1) {
						// pushing against the lean
						if (tiltTimer < 10) {
							// Every push update adds momentum, up to 5.
							tiltTimer++;
							if (momentum < 5) {
								momentum++;
							}
						} else {
							tiltTimer = 0;
						}
						// Wind adds windStrength to a push toward its own side and makes a push
						// against it 1 weaker.
						if (hazardActive) {
							if (windSide == pendingSide) {
								windPush = windStrength;
							} else {
								windPush = -1;
							}
						}
						balance -= 3 + momentum + windPush;
						// Dropping below the current threshold lowers tilt. At tilt 0 the
						// character straightens and the lean flips sides.
						if (tilt > 0) {
							if (balance < levelThresholds[tilt]) {
								tilt--;
								characterFrame = slotIndex[tilt] + frameBase;
							}
						} else {
							characterFrame = 12;
							if (leanDir == 0) {
								leanDir = 1;
							} else {
								leanDir = 0;
							}
						}
					} else {
						if (hazardActive) {
							windPush = windStrength;
						}
						// With windStrength 5 and momentum 0, wind lowers balance by 2 per update.
						if (windSide != leanDir && windPush > 0 && pendingSide == -1) {
							balance -= windPush - 3 - momentum;
							if (tilt > 0) {
								if (balance < levelThresholds[tilt]) {
									tilt--;
									characterFrame = slotIndex[tilt] + frameBase;
								}
							} else {
								characterFrame = 12;
								if (leanDir == 0) {
									leanDir = 1;
								} else {
									leanDir = 0;
								}
							}
						} else {
							if (pendingSide == -1) {
								balance += 2 + windPush + momentum;
							} else {
								balance += 4 + windPush + momentum;
							}
							// Crossing the threshold shows the frame for the current tilt and then
							// raises tilt. The frame for tilt 5 is 5 or 11, which updateGame
							// treats as a fall.
							if (tilt < levelThresholds.length && balance > levelThresholds[tilt]) {
								characterFrame = slotIndex[tilt] + frameBase;
								tilt++;
							}
						}
						if (momentum > 0) {
							momentum--;
						}
					}
				}
			}
		}

		/**
		 * Also acts as the score clock, adding 10 points per update while balance runs. Since
		 * nothing else adds score in this stage, exact values like 1000 are reached and show the
		 * banner.
		 */
		public void updateWind() {
			core.pendingScore += 10;
			if (core.pendingScore == 5000 ||
					core.pendingScore == 10000 ||
					core.pendingScore == 15000
					|| core.pendingScore == 1000) {
				transitionCount = 10;
				transitionX = 32;
			}

			// After 5000 points, with no banner showing, waves alternate between calm and windy. A
			// new wave lasts 40, 80 or 120 updates and warns for 20 before blowing. Its strength
			// is 5 to 7, rising with the score.
			if (transitionX == 0 && core.pendingScore > 5000) {
				if (waveTimer == 0) {
					if (fixedSide == -1) {
						fixedSide = GraphicsUtil.randomInt(2);
					} else {
						fixedSide = -1;
					}
					hazardCountdown = 20;
					waveTimer = 40 * (GraphicsUtil.randomInt(3) + 1);
					if (core.pendingScore < 10000) {
						windLevel = 1;
					} else if (core.pendingScore < 15000) {
						windLevel = GraphicsUtil.randomInt(2) + 1;
					} else {
						windLevel = GraphicsUtil.randomInt(3) + 1;
					}

					windStrength = 4 + windLevel;
					// Resets the side lamps, leaving the centre lamp to lightning.
					for (int i = 0; i < lightFrames.length; i++) {
						if (i < 3) {
							lightFrames[i] = 2;
						} else if (i > 3) {
							lightFrames[i] = 5;
						}
					}

					// light up the indicators on the windward side
					if (fixedSide == 0) {
						// windLevel lamps light next to the centre; level 2 on side 0 lights lamps
						// 1 and 2.
						for (int i = 3 - windLevel; i < 3; i++) {
							lightFrames[i] = 0;
						}
					} else if (fixedSide == 1) {
						for (int i = 3 + windLevel; i > 3; i--) {
							lightFrames[i] = 3;
						}
					}

					hazardActive = false;
				} else {
					waveTimer--;
					hazardCountdown--;
					// The countdown keeps running below 0, so the wind starts only on the update
					// that reaches exactly 0.
					if (fixedSide > -1 && hazardCountdown == 0) {
						hazardActive = true;
					}
				}
			}
		}

		/**
		 * Past 1000 points a strike comes every 100 to 500 updates. In the last 50 updates before
		 * it, the centre lamp blinks between cells 6 and 7.
		 */
		public void updateLightning() {
			if (transitionX == 0 && core.pendingScore > 1000) {
				if (shiftTimer == 0) {
					lightFrames[3] = 7;
					lightningTimer = 1;
					shiftTimer = 100 * (GraphicsUtil.randomInt(5) + 1);
				} else {
					shiftTimer--;
					if (shiftTimer > 0 && shiftTimer <= 50) {
						if (shiftTimer % 2 == 0) {
							lightFrames[3] = 7;
						} else {
							lightFrames[3] = 6;
						}
					}
				}
			}
		}

		/**
		 * The first 69 pixels of the image are the beam, and the rest is a marker drawn 4 pixels
		 * per tilt step toward the lean. Tilt 3 toward side 1 moves it 12 pixels right. At tilt 6
		 * the last offset is kept.
		 */
		public void paintPlatform(Graphics g) {
			int boardW = 69;

			if (tilt < 6) {
				if (leanDir == 0) {
					displayOffset = -tilt;
				} else {
					displayOffset = tilt;
				}
			}

			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setClip((Layout.SCREEN_WIDTH - boardW) >> 1, 58, boardW, balanceImage.getHeight());
			g.drawImage(balanceImage, (Layout.SCREEN_WIDTH - boardW) >> 1, 58, 0);
			g.setClip(((Layout.SCREEN_WIDTH - (balanceImage.getWidth() - boardW)) >> 1) + 2
					+ (displayOffset << 2), 53,
					balanceImage.getWidth() - boardW, balanceImage.getHeight());
			g.drawImage(balanceImage, ((Layout.SCREEN_WIDTH - (balanceImage.getWidth() - boardW)) >> 1) + 2
					+ (displayOffset << 2) - boardW, 53, 0);
		}

		/**
		 * Lamps are 8-pixel cells spaced 10 apart from x 31. The countdown digit shiftTimer / 10 +
		 * 1 reads 5 at 49 and 1 at 9.
		 */
		public void paintLights(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < 7; i++) {
				g.setClip(31 + i * 10, 38, 8, warningImage.getHeight());
				g.drawImage(warningImage, 31 + i * 10 - (lightFrames[i] << 3), 38, 0);
			}
			if (shiftTimer > 0 && shiftTimer < 50) {
				core.fontRenderer.drawString(g, (shiftTimer / 10 + 1) + "", 66, 28, 17,
						core.spriteSheet, 7, 11);
			}
		}

		/**
		 * 15 random streaks each paint. During wind their bottoms lean 2 * windStrength pixels
		 * downwind, so 12 pixels for strength 6.
		 */
		public void paintRain(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			int slant = 0;
			if (hazardActive) {
				if (fixedSide == 1) {
					slant = windStrength;
				} else if (fixedSide == 0) {
					slant = -windStrength;
				}
			}
			for (int i = 0; i < 15; i++) {
				int startX = GraphicsUtil.randomInt(152);
				int startY = GraphicsUtil.randomInt(196);
				g.drawLine(startX - 10, startY - 20, startX - 10 + (slant << 1), startY);
			}
		}

		public void paintScore(Graphics g) {
			core.fontRenderer.drawString(g, core.pendingScore + "",
					Layout.SCREEN_WIDTH, 2, 24, core.spriteSheet, 7, 11);
		}

		// Slides the level-up banner across the screen.
		public void paintTransition(Graphics g) {
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				core.fontRenderer.drawString(g, Strings.introLines[2],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}
	}

	/**
	 * Reaction stage. One to three skulls approach at once from six positions, each labelled with
	 * a number key, and the player must type the keys before the shrinking circles close. Each
	 * correct key plays a strike worth 80 points. Each missing key lets its skull attack and costs
	 * a life. Wave size and speed grow with the score.
	 */
	public final class StageFour {
		/**
		 * Circle position for each skull index, as (x, y) pairs.
		 */
		public int[] slotPositions = { 8, 90 + baseY * 2, 10, 68 + baseY * 2, 19,
				49 + baseY * 2, 99, 90 + baseY * 2, 97, 68 + baseY * 2, 88, 49 + baseY * 2 };
		/**
		 * Key for each skull index 0 to 5. Skull values in sequenceValues are index + 4.
		 */
		public int[] skullKeys = { 7, 4, 1, 9, 6, 3 };
		public Image markerImage;
		public int spareCount;
		public boolean spareFlag;
		/**
		 * Updates to skip after a strike lands; it is always set to 1.
		 */
		public byte hitPause;
		public int spareValue;
		/**
		 * Circles shrink once every roundSpeed frameTicks, so 1 is the fastest speed.
		 */
		public int roundSpeed;
		public int sequenceLength;
		/**
		 * Skull values 4 to 9 for the wave. Entries are set to 0 as they are matched.
		 */
		public int[] sequenceValues = new int[6];
		/**
		 * Next key position, or -1 between waves. It equals sequenceLength once the wave is being
		 * resolved.
		 */
		public int inputIndex;
		public int[] inputValues = new int[6];
		/**
		 * Resolved skulls in order: hits first as +value, then misses as -value.
		 */
		public int[] resultSlots = new int[3];
		public boolean roundPrepared;
		/**
		 * resultStep is the resolution stage, 0 to 3, and resultIndex is the position in
		 * resultSlots.
		 */
		public int resultStep;
		public int resultIndex;
		public boolean flashScreen;
		public byte shakeFrames;
		public int waveOffset;
		/**
		 * One entry per score tier, so each tier's banner shows only once.
		 */
		public boolean[] prizeClaimed = new boolean[11];
		public Image comboWordImage;
		public Image playerImage;
		public int playerFrame;
		public int playerX;
		public int playerY;
		/**
		 * True while a strike or hurt pose plays; new waves and keys wait for it to end.
		 */
		public boolean busy;
		public int busyTimer;
		public Image skullImage;
		public int[] enemyStep = new int[6];
		public int[] enemyX = new int[6];
		public int[] enemyY = new int[6];
		/**
		 * Countdown to a strike landing on that skull; -1 when idle.
		 */
		public int[] enemyState = new int[6];
		public int[] enemyTimer = new int[6];
		/**
		 * Skull cell: 0 or 2 while approaching, 1 or 3 while attacking, -1 when gone.
		 */
		public int[] enemyKind = new int[6];
		public int[] enemyDelay = new int[6];
		/**
		 * Path for each skull index as (x, y) pairs. A skull steps one point per paint and stays
		 * at the last point.
		 */
		public int[][] enemyPaths = {
				{ -19, 76 + baseY * 2, -3, 74 + baseY * 2, 12, 76 + baseY * 2 },
				{ -18, 39 + baseY * 2, -3, 50 + baseY * 2, 21, 57 + baseY * 2 },
				{ -16, 8 + baseY * 2, 1, 19 + baseY * 2, 13, 37 + baseY * 2, 21, 57 + baseY * 2 },
				{ 102, 76 + baseY * 2, 86, 74 + baseY * 2, 71, 79 + baseY * 2 },
				{ 100, 39 + baseY * 2, 85, 50 + baseY * 2, 69, 67 + baseY * 2 },
				{ 98, 8 + baseY * 2, 81, 19 + baseY * 2, 69, 37 + baseY * 2, 61, 57 + baseY * 2 }
				};
		public Image hitImage;
		/**
		 * Where the hit effect plays for each skull index. arrowFrames holds its cell, or -1 when
		 * idle.
		 */
		public int[] arrowX = { 13, 16, 23, 74, 69, 59 };
		public int[] arrowY = { 67 + baseY * 2, 55 + baseY * 2, 43 + baseY * 2, 65 + baseY * 2,
				49 + baseY * 2, 41 + baseY * 2 };
		public int[] arrowFrames = new int[6];
		public Image lifeImage;

		public void releaseImages() {
			mapImage = null;
			markerImage = null;
			readyImage = null;
			goImage = null;
			numberImage = null;
			comboWordImage = null;
			playerImage = null;
			skullImage = null;
			hitImage = null;
			lifeImage = null;
			System.gc();
		}

		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleInput(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		public void updateGame() {
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}

			// A landed strike freezes the game for one update.
			if (hitPause > 0) {
				hitPause--;
			} else {
				// busyTimer counts the pose down. At 0 the player returns to frame 0 and is free
				// again.
				if (playerFrame != 0) {
					if (busyTimer == 0) {
						playerFrame = 0;
						busy = false;
					} else {
						busyTimer--;
					}
				}
				if (active && !finished && !busy && transitionX == 0) {
					startRound();
				}
				checkRound();
			}
			// Lives are gone and the pose is done, so the stage ends.
			if (enemyCount == 0 && !busy) {
				finished = true;
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			// Screen shake: the map alternates 1 pixel up and down while shakeFrames counts down.
			if (shakeFrames % 2 == 0) {
				waveOffset = -1;
			} else {
				waveOffset = 1;
			}
			if (shakeFrames > 0) {
				shakeFrames--;
			} else {
				waveOffset = 0;
			}
			g.drawImage(mapImage, 0, Layout.SCREEN_HEIGHT - mapImage.getHeight() + waveOffset, 0);

			for (int i = 0; i < enemyStep.length; i++) {
				if (enemyStep[i] > -1) {
					g.setClip(enemyX[i], enemyY[i], skullImage.getWidth() >> 2,
							skullImage.getHeight());
					g.drawImage(skullImage,
							enemyX[i] - enemyKind[i] * (skullImage.getWidth() >> 2),
							enemyY[i], 0);

					// Advances the skull one path point per paint; a path of 6 numbers has points
					// 0 to 2.
					if (enemyStep[i] < (enemyPaths[i].length >> 1) - 1) {
						enemyStep[i]++;
						enemyX[i] = enemyPaths[i][enemyStep[i] * 2];
						enemyY[i] = enemyPaths[i][enemyStep[i] * 2 + 1];
					}

					// Attacking skulls vanish after enemyDelay paints.
					if (enemyKind[i] == 1 || enemyKind[i] == 3) {
						if (enemyDelay[i] == 0) {
							enemyStep[i] = -1;
							enemyKind[i] = -1;
						} else {
							enemyDelay[i]--;
						}
					}
				}
			}

			for (int i = 0; i < arrowFrames.length; i++) {
				if (arrowFrames[i] > -1) {
					g.setClip(arrowX[i], arrowY[i], hitImage.getWidth() >> 1,
							hitImage.getHeight());
					g.drawImage(hitImage,
							arrowX[i] - arrowFrames[i] * (hitImage.getWidth() >> 1),
							arrowY[i], 0);

					// The hit effect shows cells 0 and then 1, then releases one hitCount.
					if (arrowFrames[i] < 1) {
						arrowFrames[i]++;
					} else {
						arrowFrames[i] = -1;
						if (hitCount > 0) {
							hitCount--;
						}
					}
				}
			}

			g.setClip(playerX, playerY, playerImage.getWidth() / 5, playerImage.getHeight());
			g.drawImage(playerImage, playerX - playerFrame * playerImage.getWidth() / 5,
					playerY, 0);

			// While a strike freezes play, circles are neither drawn nor counted down.
			if (hitPause == 0) {
				paintUnits(g);
			}

			paintScore(g);
			paintScene(g);

			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < enemyCount; i++) {
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 2, 0);
			}

			// One-paint white flash.
			if (flashScreen) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				flashScreen = false;
			}

			paintHud(g);
			paintTransition(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		/**
		 * Digit key codes record one key each while a wave is open and not yet full; extra keys
		 * are ignored.
		 */
		public void handleInput(int keyCode) {
			switch (keyCode) {
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			case 49:
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 1;
					inputIndex++;
				}
				break;
			case 51: // 3 key
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 3;
					inputIndex++;
				}
				break;
			case 52: // 4 key
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 4;
					inputIndex++;
				}
				break;
			case 54: // 6 key
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 6;
					inputIndex++;
				}
				break;
			case 55: // 7 key
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 7;
					inputIndex++;
				}
				break;
			case 57: // 9 key
				if (active && !finished && !busy && inputIndex > -1 && inputIndex < sequenceLength) {
					inputValues[inputIndex] = 9;
					inputIndex++;
				}
				break;
			}
		}

		public void handleGameKeyRelease(int eventCode) {
			switch (eventCode) {
			default:
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				playerImage = core.imageLoader.load("lee8");
				playerFrame = 0;
				playerX = (Layout.SCREEN_WIDTH - playerImage.getWidth() / 5) >> 1;
				playerY = 75 + baseY * 2;
				busy = false;
				busyTimer = 0;
				skullImage = core.imageLoader.load("kulou");
				for (int i = 0; i < enemyStep.length; i++) {
					enemyStep[i] = -1;
					enemyX[i] = 0;
					enemyY[i] = 0;
					enemyTimer[i] = 0;
					enemyKind[i] = -1;
					enemyState[i] = -1;
					enemyDelay[i] = 0;
					arrowFrames[i] = -1;
				}
				hitImage = core.imageLoader.load("beiji");
				lifeImage = core.imageLoader.load("life");
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map9");
				readyImage = core.imageLoader.load("ready");
				goImage = core.imageLoader.load("go");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				core.pendingScore = 0;
				gauge = 0;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				markerImage = core.imageLoader.load("biaoji");
				numberImage = core.imageLoader.load("word2");
				comboWordImage = core.imageLoader.load("word7");
				spareCount = 0;
				spareFlag = false;
				hitPause = 0;
				spareValue = 0;
				enemyCount = 3;
				roundSpeed = 3;
				sequenceLength = 1;
				inputIndex = -1;
				for (int i = 0; i < inputValues.length; i++) {
					inputValues[i] = 0;
					sequenceValues[i] = 0;
				}
				for (int i = 0; i < resultSlots.length; i++) {
					resultSlots[i] = 0;
				}
				roundPrepared = false;
				resultStep = 0;
				resultIndex = 0;
				hitCount = 0;
				flashScreen = false;
				shakeFrames = 0;
				waveOffset = 0;
				bonus = 0;
				bonusSlide = 0;
				rank = 0;
				transitionX = 0;
				for (int i = 0; i < prizeClaimed.length; i++) {
					prizeClaimed[i] = false;
				}
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		// Resolves the entered keys against the attacking skulls, hits first, then misses.
		public void checkRound() {
			// Runs once every key is entered, or once a circle has closed.
			if (inputIndex == sequenceLength) {
				if (!roundPrepared) {
					// Matches each typed key to an unclaimed skull with that key. Keys 7 and 9
					// against skulls 4 and 7, whose keys are 7 and 9, give resultSlots 4, 7.
					for (int i = 0; i < sequenceLength; i++) {
						for (int j = 0; j < sequenceLength; j++) {
							if (sequenceValues[j] > 0 && inputValues[i] == skullKeys[sequenceValues[j] - 4]) {
								resultSlots[resultIndex] = sequenceValues[j];
								sequenceValues[j] = 0;
								resultIndex++;
							}
						}
					}
					// Unmatched skulls follow as negatives. A wave holds at most 3 skulls, so
					// resultSlots is large enough.
					for (int i = 0; i < sequenceLength; i++) {
						if (sequenceValues[i] > 0) {
							resultSlots[resultIndex] = -sequenceValues[i];
							sequenceValues[i] = 0;
							resultIndex++;
						}
					}

					resultIndex = 0;
					roundPrepared = true;
				} else {
					// Stage 0 starts one strike per hit, one at a time. Keys 1, 4 and 7 use frame
					// 1 and the others frame 2. A negative slot, or running out of slots, moves to
					// the next stage.
					if (resultStep == 0) {
						if (resultIndex < sequenceLength) {
							if (!busy) {
								if (resultSlots[resultIndex] > 0) {
									busy = true;
									enemyState[resultSlots[resultIndex] - 4] = 3;
									hitCount++;
									if (skullKeys[resultSlots[resultIndex] - 4] != 1 &&
											skullKeys[resultSlots[resultIndex] - 4] != 4 &&
											skullKeys[resultSlots[resultIndex] - 4] != 7) {
										playerFrame = 2;
									} else {
										playerFrame = 1;
									}
									busyTimer = 3;
									resultIndex++;
								} else {
									resultStep++;
								}
							}
						} else {
							resultStep++;
						}
					} else if (resultStep == 1) {
						// Stage 1 waits for every hit effect to finish. If there were no misses,
						// it clears the keys and picks the next wave.
						if (hitCount == 0 && !busy) {
							if (resultIndex == sequenceLength) {
								while (inputIndex > -1) {
									inputValues[inputIndex] = 0;
									inputIndex--;
								}
								resultIndex = 0;
								resultStep = 0;
								spawnWave();
							} else {
								resultStep++;
							}
						}
					} else if (resultStep == 2) {
						// Stage 2 handles each miss: its skull attacks, the player is hurt, a life
						// is lost and the rank resets.
						if (resultIndex < sequenceLength) {
							if (!busy && resultSlots[resultIndex] < 0) {
								// Skull indexes 0 to 2 use attack cell 1 and hurt frame 4; indexes
								// 3 to 5 use cell 3 and frame 3.
								if (Math.abs(resultSlots[resultIndex]) - 4 < 3) {
									enemyKind[Math.abs(resultSlots[resultIndex]) - 4] = 1;
									enemyDelay[Math.abs(resultSlots[resultIndex]) - 4] = 3;
									playerFrame = 4;
								} else {
									enemyKind[Math.abs(resultSlots[resultIndex]) - 4] = 3;
									enemyDelay[Math.abs(resultSlots[resultIndex]) - 4] = 3;
									playerFrame = 3;
								}
								busyTimer = 3;
								if (enemyCount > 0) {
									enemyCount--;
								}
								bonus = 10;
								bonusSlide = 0;
								rank = 0;
								resultIndex++;
							}
						} else {
							resultStep++;
						}
					} else if (resultStep == 3 && !busy && resultIndex == sequenceLength) {
						// Stage 3 runs after the misses: it clears the keys and picks the next
						// wave.
						while (inputIndex > -1) {
							inputValues[inputIndex] = 0;
							inputIndex--;
						}
						resultIndex = 0;
						resultStep = 0;
						spawnWave();
					}
					// Each started strike counts down from 3. When it reaches 0 it lands: 80
					// points, rank up, and the skull is replaced by its hit effect. The last skull
					// of a multi-skull wave also flashes the screen, and a three-skull wave shakes
					// it.
					for (int i = 0; i < sequenceLength; i++) {
						if (resultSlots[i] > 0) {
							if (enemyState[resultSlots[i] - 4] > 0) {
								enemyState[resultSlots[i] - 4]--;
							} else if (enemyState[resultSlots[i] - 4] == 0) {
								enemyState[resultSlots[i] - 4]--;
								hitPause = 1;
								if (i == sequenceLength - 1 && sequenceLength > 1) {
									flashScreen = true;
									if (sequenceLength == 3) {
										shakeFrames = 8;
									}
								}
								core.pendingScore += 80;
								rank++;
								// rank wraps from 100 back to 1. From 3 upward the rank label
								// shows.
								if (rank > 99) {
									rank = 1;
								}
								if (rank > 2) {
									bonus = 10;
									bonusSlide = 0;
								}
								enemyStep[resultSlots[i] - 4] = -1;
								enemyKind[resultSlots[i] - 4] = -1;
								arrowFrames[resultSlots[i] - 4] = 0;
							}
						}
					}
				}
			}
		}

		// Picks the next wave size and speed from the score.
		public void spawnWave() {
			// r runs from 0 to 9 and weights the wave size. In the tiers from 4800 up, r 7 to 9
			// (30%), 5 to 6 (20%) and 0 to 4 (50%) pick the three sizes in the order each tier
			// lists them. Below 800 nothing changes, leaving one skull at speed 3.
			int r = GraphicsUtil.randomInt(10);
			if (core.pendingScore >= 8800) {
				if (r > 6) {
					sequenceLength = 1;
				} else if (r > 4) {
					sequenceLength = 3;
				} else {
					sequenceLength = 2;
				}
				roundSpeed = 1;
				// Each tier's banner shows only the first time that tier is reached.
				if (!prizeClaimed[0]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[0] = true;
				}
			} else if (core.pendingScore >= 8000) {
				if (r > 6) {
					sequenceLength = 3;
				} else if (r > 4) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 1;
				if (!prizeClaimed[1]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[1] = true;
				}
			} else if (core.pendingScore >= 7200) {
				if (r > 6) {
					sequenceLength = 1;
				} else if (r > 4) {
					sequenceLength = 3;
				} else {
					sequenceLength = 2;
				}
				roundSpeed = 2;
				if (!prizeClaimed[2]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[2] = true;
				}
			} else if (core.pendingScore >= 6400) {
				if (r > 6) {
					sequenceLength = 3;
				} else if (r > 4) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 2;
				if (!prizeClaimed[3]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[3] = true;
				}
			} else if (core.pendingScore >= 5600) {
				if (r > 6) {
					sequenceLength = 1;
				} else if (r > 4) {
					sequenceLength = 3;
				} else {
					sequenceLength = 2;
				}
				roundSpeed = 3;
				if (!prizeClaimed[4]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[4] = true;
				}
			} else if (core.pendingScore >= 4800) {
				if (r > 6) {
					sequenceLength = 3;
				} else if (r > 4) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 3;
				if (!prizeClaimed[5]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[5] = true;
				}
			} else if (core.pendingScore >= 4000) {
				if (r > 6) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 1;
				if (!prizeClaimed[6]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[6] = true;
				}
			} else if (core.pendingScore >= 3200) {
				if (r > 6) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 2;
				if (!prizeClaimed[7]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[7] = true;
				}
			} else if (core.pendingScore >= 2400) {
				if (r > 6) {
					sequenceLength = 2;
				} else {
					sequenceLength = 1;
				}
				roundSpeed = 3;
				if (!prizeClaimed[8]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[8] = true;
				}
			} else if (core.pendingScore >= 1600) {
				sequenceLength = 1;
				roundSpeed = 1;
				if (!prizeClaimed[9]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[9] = true;
				}
			} else if (core.pendingScore >= 800) {
				sequenceLength = 1;
				roundSpeed = 2;
				if (!prizeClaimed[10]) {
					transitionX = 32;
					transitionCount = 10;
					prizeClaimed[10] = true;
				}
			}
		}

		/**
		 * Draws a red disc of radius r centred at (x + 12, y + 12), the key number beside it, and
		 * the marker on top. r shrinks from 12 to 1 as the timer runs.
		 */
		public void paintCircle(Graphics g, int x, int y, int r, int number) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFF0000);
			g.fillArc(x - r + 12, y - r + 12, r << 1, r << 1, 0, 360);
			core.fontRenderer.drawString(g, number + "", x + 16, y + 6, 24,
					core.spriteSheet, 7, 11);
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.drawImage(markerImage, x, y, 0);
		}

		/**
		 * Runs only between waves. It picks distinct skulls, starts each one approaching from its
		 * path start with a timer of 12, and opens key entry.
		 */
		public void startRound() {
			if (inputIndex == -1 && !busy) {
				shuffle(sequenceValues, sequenceLength);
				for (int i = 0; i < sequenceLength; i++) {
					// Indexes 0 to 2 approach in cell 0, and 3 to 5 in cell 2.
					if (sequenceValues[i] - 4 < 3) {
						enemyKind[sequenceValues[i] - 4] = 0;
					} else {
						enemyKind[sequenceValues[i] - 4] = 2;
					}
					enemyTimer[sequenceValues[i] - 4] = 12;
					enemyStep[sequenceValues[i] - 4] = 0;
					enemyX[sequenceValues[i] - 4] = enemyPaths[sequenceValues[i] - 4][enemyStep[sequenceValues[i] - 4] * 2];
					enemyY[sequenceValues[i] - 4] = enemyPaths[sequenceValues[i] - 4][enemyStep[sequenceValues[i] - 4] * 2 + 1];
				}
				inputIndex = 0;
				for (int i = 0; i < resultSlots.length; i++) {
					resultSlots[i] = 0;
				}
				roundPrepared = false;
			}
		}

		// Fills the first count entries with distinct values 4..9.
		public void shuffle(int[] indices, int count) {
			for (int i = 0; i < count; i++) {
				indices[i] = GraphicsUtil.randomInt(6) + 4;
				int j = -1;
				// The scan restarts after each redraw, so the new value is checked against all the
				// first count entries. count must not exceed 6, or no distinct value exists.
				while (j < count - 1) {
					if (i != ++j && indices[i] == indices[j]) {
						indices[i] = GraphicsUtil.randomInt(6) + 4;
						j = -1;
					}
				}
			}
		}

		/**
		 * Circle timers tick every roundSpeed frameTicks, so at speed 3 a timer of 12 lasts 36
		 * ticks. A circle reaching 0 ends key entry for the wave.
		 */
		public void paintUnits(Graphics g) {
			if (inputIndex != sequenceLength) {
				for (int i = 0; i < enemyKind.length; i++) {
					if (enemyKind[i] == 0 || enemyKind[i] == 2) {
						if (enemyTimer[i] > 0) {
							if (GameCanvas.frameTick % roundSpeed == 0) {
								enemyTimer[i]--;
							}
							paintCircle(g, slotPositions[i * 2], slotPositions[i * 2 + 1],
									enemyTimer[i], skullKeys[i]);
						} else {
							inputIndex = sequenceLength;
						}
					}
				}
			}
		}

		/**
		 * The label slides in over two paints, 30 pixels each, and bonus counts the paints it has
		 * left.
		 */
		public void paintHud(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			if (bonus > 0) {
				if (bonusSlide < 2) {
					bonusSlide++;
				}

				if (rank > 0) {
					// Tens of the rank pick the label, capped at the fourth entry of rankLines.
					int tier = rank / 10;
					if (tier > 3) {
						tier = 3;
					}
					core.fontRenderer.drawString(g, Strings.bonusLines[rankLines[tier]],
							122 - bonusSlide * 30 + 30, 20, 20, core.spriteSheet, 7, 11);
					// For rank 23, tier 2 shows bonusLines[3], then the digits 2 and 3 from the
					// strip. One-digit ranks draw only the ones cell.
					int tens = rank / 10;
					int ones = rank % 10;
					if (rank >= 10) {
						g.setClip(57, 15, numberImage.getWidth() / 10, numberImage.getHeight());
						g.drawImage(numberImage, 57 - tens * (numberImage.getWidth() / 10), 15, 0);
					}
					g.setClip(57 + numberImage.getWidth() / 10, 15,
							numberImage.getWidth() / 10, numberImage.getHeight());
					g.drawImage(numberImage, 57 + numberImage.getWidth() / 10
							- ones * (numberImage.getWidth() / 10), 15, 0);
				} else {
					// A rank of 0, set after a miss, shows bonusLines[0].
					core.fontRenderer.drawString(g, Strings.bonusLines[0],
							Layout.SCREEN_WIDTH - bonusSlide * 30 + 30, 20, 20, core.spriteSheet, 7, 11);
				}
				bonus--;
			}
		}

		// Slides the level-up banner across the screen.
		public void paintTransition(Graphics g) {
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				core.fontRenderer.drawString(g, Strings.introLines[2],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}

		public void paintScore(Graphics g) {
			core.fontRenderer.drawString(g, core.pendingScore + "",
					Layout.SCREEN_WIDTH, 2, 24, core.spriteSheet, 7, 11);
		}
	}

	/**
	 * Memory stage. Target cards are shown one at a time, then a scroll unrolls a 3 by 3 board
	 * holding them among other cards. The player must pick the targets in the order shown, and a
	 * wrong pick costs a life. A cleared round scores 50 per target, and the number of targets
	 * grows to 6.
	 */
	public final class StageFive {
		public Image cardImage;
		public Image scrollImage;
		public Image cursorImage;
		public Image markImage;
		/**
		 * Number of scroll segments currently unrolled.
		 */
		public int scrollLength;
		/**
		 * True while the scroll rolls up.
		 */
		public boolean closing;
		/**
		 * targets holds the card ids to find, in order; slotCards holds the card id in each of the
		 * 9 board cells; -1 means empty.
		 */
		public int[] targets = new int[9];
		public int[] slotCards = new int[9];
		/**
		 * Frames left for showing the current target: its number shows from 50 to 31, and the card
		 * from 30 to 1.
		 */
		public int flipTimer;
		/**
		 * Targets per round, from 1 to 6.
		 */
		public int pairCount;
		/**
		 * Targets shown so far this round.
		 */
		public int shownCount;
		/**
		 * 0 idle, 1 showing targets, 2 scroll moving, 3 board in play.
		 */
		public byte boardState;
		/**
		 * Board cell 0 to 8, with row cursorPos / 3 and column cursorPos % 3.
		 */
		public int cursorPos;
		/**
		 * Holds the cell's own index once it is picked correctly, else -1; paintMarks reads it.
		 */
		public int[] slotMatches = new int[9];
		/**
		 * Targets found so far, which is also the index of the next one to find.
		 */
		public int matchedCount;
		public boolean mismatch;
		/**
		 * Frames left on the wrong-pick blink. Input waits while mismatch is true.
		 */
		public int mismatchTimer;
		/**
		 * Updates before the board closes, either after a round or after the last life.
		 */
		public int roundEndTimer;
		public int roundsPlayed;
		public Image playerImage;
		public int playerX;
		public int playerY;
		public Image lifeImage;
		public Image[] flagImages = new Image[2];
		/**
		 * 0 for the flag at rest, 1 for the flag raised while a target is announced.
		 */
		public int flagState;
		public Image smokeImage;
		/**
		 * Reveal puff: cell 0 or 1, or -1 when none is playing.
		 */
		public int smokeStep;
		public int smokeX;
		public int smokeY;
		public Image spriteImage;
		public int spriteX;
		public int spriteY;
		public int spriteFrame;

		public void releaseImages() {
			mapImage = null;
			powerImage = null;
			readyImage = null;
			goImage = null;
			cardImage = null;
			scrollImage = null;
			cursorImage = null;
			markImage = null;
			playerImage = null;
			lifeImage = null;
			for (int i = 0; i < flagImages.length; i++) {
				flagImages[i] = null;
			}
			smokeImage = null;
			spriteImage = null;
			System.gc();
		}

		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleInput(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		public void updateGame() {
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}

			// updateRound runs before checkGameOver. The showing of targets and the board itself
			// advance in paint.
			if (active && !finished) {
				updateRound();
				checkGameOver();
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			g.drawImage(mapImage, 0, 0, 0);

			// The player figure is hidden while a target card is shown in its place.
			if (flipTimer == 0) {
				g.drawImage(playerImage, playerX, playerY, 0);
			}
			if (flagState == 0) {
				g.setClip(44, 60 + baseY * 2 + 4, flagImages[0].getWidth() >> 1,
						flagImages[0].getHeight());
				g.drawImage(flagImages[0], 44, 60 + baseY * 2 + 4, 0);
				g.setClip(84, 60 + baseY * 2 + 4, flagImages[0].getWidth() >> 1,
						flagImages[0].getHeight());
				g.drawImage(flagImages[0], 82 - (flagImages[0].getWidth() >> 1) + 2,
						60 + baseY * 2 + 4, 0);
			} else {
				g.drawImage(flagImages[1], 35, 75 + baseY * 2 + 4, 0);
			}

			paintShownCard(g);
			paintCount(g);
			paintScroll(g);
			paintScore(g);

			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			for (int i = 0; i < enemyCount; i++) {
				g.drawImage(lifeImage, 0 + lifeImage.getWidth() * i, 2, 0);
			}

			paintTransition(g);
			paintScene(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		/**
		 * Board input works only once all nine cards are revealed and the round is open. Up and
		 * down stay inside the grid. Left and right step through the cells in reading order, so
		 * they can move to the next or previous row.
		 */
		public void handleInput(int keyCode) {
			switch (keyCode) {
			case 2:
			case 50:
				if (pairCount != matchedCount && placedUnits >= slotCards.length
						&& !mismatch && cursorPos / 3 > 0) {
					cursorPos -= 3;
				}
				break;
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 4:
			case 52:
				if (pairCount != matchedCount && placedUnits >= slotCards.length
						&& !mismatch && cursorPos > 0) {
					cursorPos--;
				}
				break;
			case 5:
				if (pairCount != matchedCount && placedUnits >= slotCards.length) {
					int cy = cursorPos / 3;
					int cx = cursorPos % 3;
					// Only unmarked cells may be picked, and the pick is judged against the next
					// target.
					if (!mismatch && slotMatches[cursorPos] == -1) {
						checkCard(cursorPos, matchedCount);
					}
				}
				break;
			case 6:
			case 54:
				if (pairCount != matchedCount && placedUnits >= slotCards.length
						&& !mismatch && cursorPos < 8) {
					cursorPos++;
				}
				break;
			case 8:
			case 56:
				if (pairCount != matchedCount && placedUnits >= slotCards.length
						&& !mismatch && cursorPos / 3 < 2) {
					cursorPos += 3;
				}
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			}
		}

		public void handleGameKeyRelease(int eventCode) {
			switch (eventCode) {
			default:
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				playerImage = core.imageLoader.load("lee9");
				playerX = (Layout.SCREEN_WIDTH - playerImage.getWidth()) >> 1;
				playerY = 69 + baseY * 2;
				lifeImage = core.imageLoader.load("life");
				flagImages[0] = core.imageLoader.load("flag");
				flagImages[1] = core.imageLoader.load("flag1");
				flagState = 0;
				smokeImage = core.imageLoader.load("yanwu");
				smokeStep = -1;
				smokeX = 0;
				smokeY = 0;
				spriteImage = core.imageLoader.load("zhujuan");
				spriteX = 164;
				spriteY = 4;
				spriteFrame = 0;
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map10");
				readyImage = core.imageLoader.load("ready");
				goImage = core.imageLoader.load("go");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				core.pendingScore = 0;
				gauge = 0;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				cardImage = core.imageLoader.load("quanshu");
				scrollImage = core.imageLoader.load("zhujuan1");
				cursorImage = core.imageLoader.load("maobi");
				markImage = core.imageLoader.load("duicuo");
				scrollLength = 0;
				closing = false;
				flipTimer = 0;
				// The first round has one target, which shuffleCards picks from the 12 cards.
				pairCount = 1;
				shownCount = 0;
				for (int i = 0; i < slotCards.length; i++) {
					slotCards[i] = -1;
					targets[i] = -1;
					slotMatches[i] = -1;
				}
				shuffleCards(targets, pairCount);
				boardState = 0;
				placedUnits = 0;
				cursorPos = 0;
				matchedCount = 0;
				mismatch = false;
				mismatchTimer = 10;
				roundEndTimer = 0;
				enemyCount = 3;
				roundsPlayed = 0;
				transitionX = 0;
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		// Slides the level-up banner across the screen.
		public void paintTransition(Graphics g) {
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				core.fontRenderer.drawString(g, Strings.introLines[2],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}

		/**
		 * With no lives left, it closes the board once and ends the stage 10 updates later. A
		 * roundEndTimer of 0 is the trigger.
		 */
		public void checkGameOver() {
			if (enemyCount == 0) {
				if (roundEndTimer == 0) {
					closing = true;
					boardState = 2;
					matchedCount = 0;
					flagState = 0;
					roundEndTimer = 10;
				}
				if (roundEndTimer > 0) {
					roundEndTimer--;
					if (roundEndTimer == 0) {
						finished = true;
					}
				}
			}
		}

		/**
		 * A completed round waits 10 updates, then rolls the board up, scores pairCount * 50 and
		 * sets new targets. Rounds 2, 7, 12 and 17 add a target and show the banner, up to 6
		 * targets.
		 */
		public void updateRound() {
			if (enemyCount > 0) {
				if (matchedCount == pairCount) {
					matchedCount = 0;
					roundEndTimer = 10;
				}
				if (roundEndTimer > 0) {
					roundEndTimer--;
					if (roundEndTimer == 0) {
						closing = true;
						boardState = 2;
						core.pendingScore += pairCount * 50;
						flipTimer = 0;
						roundsPlayed++;
						// The first test covers round 2 and the second covers 7, 12 and so on, so
						// pairCount 1 becomes 2 after round 2 and 3 after round 7.
						if ((roundsPlayed == 2 || (roundsPlayed - 2) % 5 == 0) && pairCount < 6) {
							pairCount++;
							transitionCount = 10;
							transitionX = 32;
						}
						shownCount = 0;
						for (int i = 0; i < slotCards.length; i++) {
							slotCards[i] = -1;
							targets[i] = -1;
							slotMatches[i] = -1;
						}
						shuffleCards(targets, pairCount);
						placedUnits = 0;
						cursorPos = 0;
						matchedCount = 0;
						flagState = 0;
					}
				}
			}
		}

		/**
		 * Draws the left cell of the mark image on each correctly picked cell. While mismatch is
		 * on, the right cell blinks on the cursor cell on even timer values, over 10 paints.
		 */
		public void paintMarks(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			int offsetX = 0;
			int offsetY = 8;
			for (int i = 0; i < slotMatches.length; i++) {
				if (slotMatches[i] > -1) {
					int column = slotMatches[i] % 3;
					int row = slotMatches[i] / 3;
					// Cell origin: the board x is (W - 3 * cellWidth) / 2, with cellWidth a
					// quarter of the card sheet. The board y is (H - sheet height) / 2, with rows
					// a third of the sheet height.
					g.setClip(((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2) + offsetX,
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3) + offsetY,
							markImage.getWidth() >> 1, markImage.getHeight());
					g.drawImage(markImage,
							((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2) + offsetX,
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3) + offsetY, 0);
				}
			}
			if (mismatch) {
				if (mismatchTimer > 0) {
					mismatchTimer--;
				} else {
					mismatch = false;
					mismatchTimer = 10;
				}
				int column = cursorPos % 3;
				int row = cursorPos / 3;
				if (mismatchTimer % 2 == 0) {
					g.setClip(((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2) + offsetX,
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3) + offsetY,
							markImage.getWidth() >> 1, markImage.getHeight());
					g.drawImage(markImage,
							((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2) + offsetX
									- (markImage.getWidth() >> 1),
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3) + offsetY, 0);
				}
			}
		}

		/**
		 * A correct pick marks the cell with its own index. A wrong pick costs a life and starts
		 * the blink.
		 */
		public void checkCard(int cursorIndex, int cardIndex) {
			if (slotCards[cursorIndex] == targets[cardIndex]) {
				slotMatches[cursorIndex] = cursorIndex;
				if (matchedCount < pairCount) {
					matchedCount++;
				}
			} else {
				enemyCount--;
				mismatch = true;
			}
		}

		public void paintCursor(Graphics g, int cx, int cy) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.drawImage(cursorImage, cx + 12, cy, 0);
		}

		// Fills every empty (-1) entry among the first count with distinct values 0..11.
		public void shuffleCards(int[] slots, int count) {
			// With count 9 and some cells already set, each empty cell gets an id different from
			// every other entry, so no card repeats on the board.
			for (int i = 0; i < count; i++) {
				if (slots[i] == -1) {
					slots[i] = GraphicsUtil.randomInt(12);
					int j = -1;
					while (j < count - 1) {
						if (i != ++j && slots[i] == slots[j]) {
							slots[i] = GraphicsUtil.randomInt(12);
							j = -1;
						}
					}
				}
			}
		}

		/**
		 * Places the targets in random empty cells, then fills the remaining cells with other
		 * distinct cards.
		 */
		public void pickCards() {
			for (int i = 0; i < pairCount; i++) {
				int cell = GraphicsUtil.randomInt(9);
				while (slotCards[cell] > -1) {
					cell = GraphicsUtil.randomInt(9);
				}
				slotCards[cell] = targets[i];
			}
			shuffleCards(slotCards, slotCards.length);
		}

		public void paintBoard(Graphics g) {
			// Cards are revealed in cell order, each after a two-paint puff that ends by
			// increasing placedUnits. Only after all nine do the marks, cursor and remaining count
			// show.
			if (boardState == 3) {
				for (int i = 0; i < placedUnits; i++) {
					// The card sheet is 4 by 3, so id 6 is column 2, row 1.
					int cardColumn = slotCards[i] % 4;
					int cardRow = slotCards[i] / 4;
					int column = i % 3;
					int row = i / 3;
					g.setClip(((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2),
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3),
							cardImage.getWidth() >> 2, cardImage.getHeight() / 3);
					g.drawImage(cardImage,
							((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2)
									- (cardImage.getWidth() >> 2) * cardColumn,
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3)
									- cardImage.getHeight() / 3 * cardRow,
							0);
				}
				int cursorColumn = cursorPos % 3;
				int cursorRow = cursorPos / 3;
				if (placedUnits < slotCards.length && smokeStep == -1) {
					int column = placedUnits % 3;
					int row = placedUnits / 3;
					smokeX = ((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + column * (cardImage.getWidth() >> 2);
					smokeY = ((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + row * (cardImage.getHeight() / 3) + 8;
					smokeStep = 0;
				}
				if (placedUnits >= slotCards.length) {
					paintMarks(g);
					paintCursor(g, ((Layout.SCREEN_WIDTH - (cardImage.getWidth() >> 2) * 3) >> 1) + cursorColumn * (cardImage.getWidth() >> 2),
							((Layout.SCREEN_HEIGHT - cardImage.getHeight()) >> 1) + cursorRow * (cardImage.getHeight() / 3));
					core.fontRenderer.drawString(g, (pairCount - matchedCount) + "", 66, 166, 33,
							core.spriteSheet, 7, 11);
				}
				if (placedUnits < slotCards.length && smokeStep >= 0) {
					g.setClip(smokeX, smokeY, smokeImage.getWidth() >> 1, smokeImage.getHeight());
					g.drawImage(smokeImage, smokeX - smokeStep * (smokeImage.getWidth() >> 1), smokeY, 0);
					if (smokeStep < 1) {
						smokeStep++;
					} else {
						smokeStep = -1;
						placedUnits++;
					}
				}
			}
		}

		// Shows each target card in turn while the flag is raised.
		public void paintCount(Graphics g) {
			if (boardState == 1) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				// Each announcement raises the flag and sets 50 frames. The number shows above 30,
				// the flag drops at 30, and paintShownCard then shows the card down to 0. When
				// every target has been shown, the scroll starts.
				if (flipTimer == 0) {
					if (flagState == 0 && enemyCount > 0) {
						flagState = 1;
						if (shownCount < pairCount) {
							shownCount++;
							flipTimer = 50;
						} else {
							boardState = 2;
						}
					}
				} else {
					flipTimer--;
					if (flipTimer == 30 && flagState == 1) {
						flagState = 0;
					}
				}
				if (flipTimer > 30) {
					core.fontRenderer.drawString(g, shownCount + "", 66, 108 + baseY, 17,
							core.spriteSheet, 7, 11);
				}
			}
		}

		public void paintShownCard(Graphics g) {
			if (flipTimer > 0 && flipTimer <= 30) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				// shownCount is at least 1 whenever flipTimer is set, so this reads the target
				// just announced.
				int cardColumn = targets[shownCount - 1] % 4;
				int cardRow = targets[shownCount - 1] / 4;
				g.setClip(playerX, playerY, cardImage.getWidth() >> 2, cardImage.getHeight() / 3);
				g.drawImage(cardImage, playerX - (cardImage.getWidth() >> 2) * cardColumn,
						playerY - cardImage.getHeight() / 3 * cardRow, 0);
			}
		}

		// Unrolls or rolls up the scroll that holds the board.
		public void paintScroll(Graphics g) {
			if (boardState >= 2) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (boardState == 2) {
					if (!closing) {
						// Unrolls one segment per paint up to 164 / segment width, then deals the
						// cards and opens the board; with 20-pixel segments that is 8. Rolling up
						// returns to showing targets.
						if (scrollLength < 164 / scrollImage.getWidth()) {
							scrollLength++;
						} else {
							pickCards();
							placedUnits = 0;
							boardState = 3;
						}
					} else if (scrollLength > 0) {
						scrollLength--;
					} else {
						closing = false;
						boardState = 1;
					}
				}
				// Segments fill from the right edge leftward.
				for (int i = 164 / scrollImage.getWidth() - scrollLength; i < 164 / scrollImage.getWidth(); i++) {
					g.drawImage(scrollImage, i * scrollImage.getWidth(),
							(Layout.SCREEN_HEIGHT - scrollImage.getHeight()) >> 1, 0);
				}
				if (spriteFrame == 0) {
					spriteFrame = 1;
				} else {
					spriteFrame = 0;
				}
				g.setClip(spriteX, spriteY, spriteImage.getWidth() >> 1, spriteImage.getHeight());
				g.drawImage(spriteImage, spriteX - (spriteImage.getWidth() >> 1) * spriteFrame, spriteY, 0);
				// The end sprite sits one segment left of the unrolled part while opening, and one
				// segment right of it while closing.
				if (!closing) {
					spriteX = scrollImage.getWidth() * (164 / scrollImage.getWidth() - scrollLength - 1);
				} else {
					spriteX = scrollImage.getWidth() * (164 / scrollImage.getWidth() - scrollLength + 1);
				}
				paintBoard(g);
			}
		}

		public void paintScore(Graphics g) {
			core.fontRenderer.drawString(g, core.pendingScore + "",
					Layout.SCREEN_WIDTH, 2, 24, core.spriteSheet, 7, 11);
		}
	}

	/**
	 * Three-round strike stage. A crosshair sweeps a box until the first press. Then flames and a
	 * power line cycle until the second press or until the countdown runs out. The strike's score
	 * counts up beside a scrolling brick column and is added to totalScore. Play advances in the
	 * paint methods.
	 */
	public final class StageSix {
		public Image aimImage;
		public Image portraitImage;
		public Image digitImage;
		public Image brickImage;
		public Image brickImage2;
		public Image brickImage3;

		/**
		 * Box sizes in pixels: the aim box is 110 by 30, the power box 110 by 31, and the result
		 * panel 85 by 121.
		 */
		public int aimWidth;
		public int aimHeight;
		public int powerBoxWidth;
		public int powerBoxHeight;
		public int panelWidth;
		public int panelHeight;
		public int aimX;
		/**
		 * True while the aim line moves left.
		 */
		public boolean aimReturning;
		public int aimY;
		/**
		 * Power line height, 0 to 30 in steps of 5.
		 */
		public int powerLevel;
		/**
		 * Full flame cycles completed. Higher values change the flame cells and make the boxes
		 * jitter.
		 */
		public int chargeLevel;
		/**
		 * flameCount is the number of flames lit, 0 to 10. flamePause is a short wait after ten
		 * flames before charging up.
		 */
		public int flameCount;
		public int flamePause;
		public int messageTimer;
		public int[] powerColors = { 16766977, 16761857, 16755713, 16749570, 16744706 };
		public int lastPick;
		/**
		 * Counts down from 12, one step per 16 frameTicks, so 192 ticks in all.
		 */
		public int countdown;
		public int scrollSpeed;
		/**
		 * Y of each of the ten brick rows in the result panel.
		 */
		public int[] brickY = new int[10];
		/**
		 * Cells of the two sprites above the bricks.
		 */
		public int[] brickFrames = new int[2];
		/**
		 * Score shown while counting up to pendingScore.
		 */
		public int displayScore;
		/**
		 * Presses of code 5: the first locks the aim, the second locks power and scores.
		 */
		public int pressCount;
		public boolean timeUp;
		/**
		 * Rounds finished, 0 to 2.
		 */
		public byte roundIndex;
		public int totalScore;
		/**
		 * Updates to wait after the count-up before the next round.
		 */
		public byte warmup;
		public Image playerImage;
		public int playerFrame;
		public Image fireImage;
		public int[] fireFrames = new int[10];

		public void releaseImages() {
			mapImage = null;
			readyImage = null;
			goImage = null;
			aimImage = null;
			portraitImage = null;
			digitImage = null;
			brickImage = null;
			brickImage2 = null;
			brickImage3 = null;
			playerImage = null;
			fireImage = null;
			System.gc();
		}

		public void enterState() {
			if (nextState != state && nextState >= 40) {
				GameCanvas.frameTick = 0;
				switch (nextState) {
				case 40:
					initLevel();
					break;
				case 41:
					resetLoadStep();
					break;
				}
				state = nextState;
			}
		}

		public int runState() {
			stageResult = -1;
			switch (state) {
			case 40:
				loadResources();
				break;
			case 41:
				updateGame();
				break;
			}
			if (nextState < 40) {
				stageResult = nextState;
				nextState = state;
			}
			return stageResult;
		}

		public void paintState(Graphics g) {
			switch (state) {
			case 40:
				paintLoading(g);
				break;
			case 41:
				paintGame(g);
				break;
			}
		}

		public void handleKey(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKey(keyCode);
				break;
			case 41:
				handleInput(keyCode);
				break;
			}
		}

		public void handleKeyRelease(int keyCode) {
			switch (state) {
			case 40:
				handleLoadingKeyRelease(keyCode);
				break;
			case 41:
				handleGameKeyRelease(keyCode);
				break;
			}
		}

		public void resetLoadStep() {
			loadStep = 0;
		}

		/**
		 * Only starts music; the stage's play advances in paintGame.
		 */
		public void updateGame() {
			if (core.musicOn && core.musicMode != 1) {
				GameCanvas.musicPlayer.load(0);
				GameCanvas.musicPlayer.setVolume(core.savedSound);
				GameCanvas.musicPlayer.play(-1);
				core.musicMode = 1;
			}
		}

		public void paintGame(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);

			g.drawImage(mapImage, 0, 0, 0);

			g.setClip((Layout.SCREEN_WIDTH - (playerImage.getWidth() >> 1)) >> 1,
					Layout.SCREEN_HEIGHT - playerImage.getHeight() - 5,
					playerImage.getWidth() >> 1, playerImage.getHeight());
			g.drawImage(playerImage,
					((Layout.SCREEN_WIDTH - (playerImage.getWidth() >> 1)) >> 1)
							- playerFrame * (playerImage.getWidth() >> 1),
					Layout.SCREEN_HEIGHT - playerImage.getHeight() - 5, 0);

			// Aim, power and bricks pause while the round banner shows.
			if (transitionX == 0) {
				paintAim(g);
				paintPower(g);
			}

			if (transitionX == 0) {
				paintBricks(g);
			}

			paintTransition(g);
			paintTotal(g);
			paintScene(g);

			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[0], 1);
			GraphicsUtil.drawEdgeImage(g, core.backgroundImage2, Strings.softKeys[1], 2);
		}

		public void handleInput(int keyCode) {
			switch (keyCode) {
			case 3:
				GameCanvas.nextState = -23;
				break;
			case 5:
				if (active && !finished) {
					// Presses count only before a score exists, and the second press scores.
					if (core.pendingScore == 0 && transitionX == 0 && pressCount < 2) {
						pressCount++;
						if (pressCount == 2) {
							computeScore();
						}
					}
				}
				break;
			case 10:
				core.initFlag = true;
				GameCanvas.nextState = -13;
				break;
			}
		}

		public void handleGameKeyRelease(int eventCode) {
			switch (eventCode) {
			default:
			}
		}

		private void initLevel() {
			loadStepCount = 19;
			loadStep = 0;
		}

		// Loads resources a little per frame so the progress bar advances.
		private void loadResources() {
			if (loadStep <= loadStepCount - 10) {
				loadStep++;
			} else if (loadStep == loadStepCount - 9) {
				playerImage = core.imageLoader.load("lee10");
				playerFrame = 0;
				fireImage = core.imageLoader.load("fire6");
				for (int i = 0; i < 10; i++) {
					fireFrames[i] = 0;
				}
				loadStep++;
			} else if (loadStep == loadStepCount - 8) {
				mapImage = core.imageLoader.load("map11");
				readyImage = core.imageLoader.load("ready");
				goImage = core.imageLoader.load("go");
				loadStep++;
			} else if (loadStep == loadStepCount - 7) {
				core.pendingScore = 0;
				gauge = 0;
				phase = 0;
				slideX = -64;
				delay = 0;
				active = false;
				finished = false;
				outroX = -64;
				loadStep++;
			} else if (loadStep == loadStepCount - 6) {
				aimImage = core.imageLoader.load("miaozhun");
				portraitImage = core.imageLoader.load("touxiang");
				digitImage = core.imageLoader.load("word2");
				brickImage = core.imageLoader.load("zhuantou");
				brickImage2 = core.imageLoader.load("zhuantou2");
				brickImage3 = core.imageLoader.load("zhuantou3");
				aimWidth = 110;
				aimHeight = 30;
				powerBoxWidth = 110;
				powerBoxHeight = 31;
				panelWidth = 85;
				panelHeight = 121;
				aimX = 0;
				aimY = aimHeight;
				aimReturning = false;
				powerLevel = 0;
				chargeLevel = 0;
				flameCount = 0;
				flamePause = -1;
				messageTimer = 0;
				lastPick = 0;
				countdown = 12;
				for (int i = 0; i < brickY.length; i++) {
					// Bricks start stacked below the panel, half a brick apart.
					brickY[i] = ((Layout.SCREEN_HEIGHT - panelHeight) >> 1) + panelHeight + i * (brickImage.getHeight() >> 1);
				}
				brickFrames[0] = 1;
				brickFrames[1] = 3;
				scrollSpeed = 0;
				displayScore = 0;
				pressCount = 0;
				timeUp = false;
				roundIndex = 0;
				totalScore = 0;
				warmup = 10;
				loadStep++;
			} else if (loadStep == loadStepCount - 5) {
				loadStep++;
			} else if (loadStep == loadStepCount - 4) {
				loadStep++;
			} else if (loadStep == loadStepCount - 3) {
				loadStep++;
			} else if (loadStep == loadStepCount - 2) {
				loadStep++;
			} else if (loadStep == loadStepCount - 1) {
				loadStep++;
			} else {
				nextState = 41;
			}
		}

		private void paintLoading(Graphics g) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(0xFFFFFF);
			g.drawRect(24, 24 + 54, 79, 12);
			for (int i = 0; i < loadStep; i++) {
				int intensity = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
				g.setColor(intensity, intensity, intensity);
				g.fillRect(26 + (i << 2), 24 + 56, 4, 9);
			}
			core.fontRenderer.drawString(g, Strings.loadingText, 66, 146, 17,
					core.spriteSheet, 7, 11);
		}

		private void handleLoadingKey(int keyCode) {
		}

		private void handleLoadingKeyRelease(int keyCode) {
		}

		// Scores the strike from the aim position, the flames and the power line.
		public void computeScore() {
			// Centre-weighted tables: 10 at the middle and 1 at the edges.
			int[] xScores = { 1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1 };
			int[] yScores = { 1, 3, 5, 7, 10, 7, 5, 3, 1 };
			int xStep = aimWidth / 10;
			int yStep = aimHeight / 8;
			// When the countdown has run out, the score is a random 5 to 14.
			if (countdown <= 0) {
				core.pendingScore = 5 + GraphicsUtil.randomInt(10);
			} else {
				// aimX 55 and aimY 12 give indexes 5 and 4, both worth 10. With 6 flames, power 15
				// and charge 1, the score is (10 + 10 + 6 + 15) * 5 + 10 = 215.
				int xIndex = aimX / xStep;
				int yIndex = aimY / yStep;
				// aimX 110 gives index 10, which is in range; aimY 30 gives 10, which is clamped
				// to 8.
				if (aimX / xStep > xScores.length - 1) {
					xIndex = xScores.length - 1;
				}
				if (aimY / yStep > yScores.length - 1) {
					yIndex = yScores.length - 1;
				}
				core.pendingScore = (xScores[xIndex] + yScores[yIndex] + flameCount + powerLevel) * 5
						+ chargeLevel * 10;
			}
			stageCleared = true;
			playerFrame = 1;
		}

		// Returns the point nudged by offset in a random direction different from the last one.
		public int[] pickPoints(int x, int y, int offset) {
			int[] outPoints = new int[2];
			outPoints[0] = x;
			outPoints[1] = y;
			int previousPick = lastPick;
			// Draws until a direction other than the last one comes up. A pick of 8 leaves the
			// point unmoved.
			while (lastPick == previousPick) {
				lastPick = GraphicsUtil.randomInt(9);
			}
			switch (lastPick) {
			case 0: {
				outPoints[0] = x - offset;
				outPoints[1] = y - offset;
				break;
			}
			case 1: {
				outPoints[0] = x + offset;
				outPoints[1] = y + offset;
				break;
			}
			case 2: {
				outPoints[0] = x - offset;
				outPoints[1] = y + offset;
				break;
			}
			case 3: {
				outPoints[0] = x + offset;
				outPoints[1] = y - offset;
				break;
			}
			case 4: {
				outPoints[0] = x - offset;
				break;
			}
			case 5: {
				outPoints[0] = x + offset;
				break;
			}
			case 6: {
				outPoints[1] = y - offset;
				break;
			}
			case 7: {
				outPoints[1] = y + offset;
				break;
			}
			}
			return outPoints;
		}

		/**
		 * Draws a 1-pixel border of outerColor around a box of innerColor.
		 */
		public void fillBox(Graphics g, int x, int y, int w, int h,
				int outerColor, int innerColor) {
			g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			g.setColor(outerColor);
			g.fillRect(x - 1, y - 1, w + 2, h + 2);
			g.setColor(innerColor);
			g.fillRect(x, y, w, h);
		}

		/**
		 * Before the first press, the vertical line sweeps 11 pixels per paint over 0 to 110 and
		 * back. The horizontal line rises 1 pixel per paint from 30 and wraps when it reaches 0.
		 */
		public void paintAim(Graphics g) {
			if (active) {
				int top = 4 + baseY;
				int xStep = aimWidth / 10;
				int yStep = aimHeight / 8;
				if (pressCount == 0 && !timeUp) {
					if (!aimReturning) {
						if (aimX < aimWidth) {
							aimX += xStep;
							if (aimX == aimWidth) {
								aimReturning = true;
							}
						}
					} else if (aimX > 0) {
						aimX -= xStep;
						if (aimX == 0) {
							aimReturning = false;
						}
					}
					if (aimY > 0) {
						aimY -= yStep >> 1;
					} else {
						aimY = aimHeight;
					}
				}
				fillBox(g, (Layout.SCREEN_WIDTH - aimWidth) >> 1, top, aimWidth, aimHeight, 0xFFFFFF, 0);
				g.setColor(0xFF0000);
				// The image sits under the box, anchored at its bottom-left (36 is BOTTOM | LEFT).
				g.drawImage(aimImage, (Layout.SCREEN_WIDTH - aimImage.getWidth()) >> 1, top + aimHeight, 36);
				g.drawLine((Layout.SCREEN_WIDTH - aimWidth) >> 1, top + aimY, Layout.SCREEN_WIDTH - ((Layout.SCREEN_WIDTH - aimWidth) >> 1) - 1, top + aimY);
				g.drawLine(((Layout.SCREEN_WIDTH - aimWidth) >> 1) + aimX, top, ((Layout.SCREEN_WIDTH - aimWidth) >> 1) + aimX, top + aimHeight - 1);
				// After the first press a dot marks the locked point.
				if (pressCount > 0) {
					g.fillArc(((Layout.SCREEN_WIDTH - aimWidth) >> 1) + aimX - 5, top + aimY - 5, 10, 10, 0, 360);
					g.setColor(0xFFFF00);
					g.fillArc(((Layout.SCREEN_WIDTH - aimWidth) >> 1) + aimX - 3, top + aimY - 3, 6, 6, 0, 360);
				}
			}
		}

		public void paintPower(Graphics g) {
			if (pressCount > 0) {
				int top = 62;
				int barTop = top + powerBoxHeight + 4;
				int[] point = new int[2];
				// From charge 2 on, the box jitters one pixel each paint until the second press.
				if (chargeLevel >= 2 && pressCount <= 1 && !timeUp) {
					point = pickPoints((Layout.SCREEN_WIDTH - powerBoxWidth) >> 1, top, 1);
				} else {
					point[0] = (Layout.SCREEN_WIDTH - powerBoxWidth) >> 1;
					point[1] = top;
				}
				fillBox(g, point[0], point[1], powerBoxWidth, powerBoxHeight, 0xFFFFFF, 0);
				if (pressCount == 1) {
					g.drawImage(portraitImage, point[0], point[1] + powerBoxHeight, 36);
				}
				if (messageTimer > 0) {
					messageTimer--;
					core.fontRenderer.drawString(g, Strings.introLines[2], 66, top + 10, 17,
							core.spriteSheet, 7, 11);
				}
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				g.setColor(0xFFFFFF);
				// Ten small rings mark the flame slots.
				for (int i = 10; i > 0; i--) {
					g.drawArc(powerBoxWidth - 55 + 5 * i, top + powerBoxHeight - 6, 3, 3, 0, 360);
				}
				if (pressCount == 1 && !timeUp) {
					// Flame cells come in pairs by charge: 0 and 1 at charge 0, 2 and 3 at charge
					// 1 or 2, and 4 and 5 from 3 up. Each flame flips its cell every paint.
					for (int i = 0; i < flameCount; i++) {
						if (chargeLevel < 1) {
							if (fireFrames[i] == 0) {
								fireFrames[i] = 1;
							} else {
								fireFrames[i] = 0;
							}
						} else if (chargeLevel < 3) {
							if (fireFrames[i] == 2) {
								fireFrames[i] = 3;
							} else {
								fireFrames[i] = 2;
							}
						} else if (fireFrames[i] == 4) {
							fireFrames[i] = 5;
						} else {
							fireFrames[i] = 4;
						}
						g.setClip(powerBoxWidth - 7 - 5 * i, top + powerBoxHeight - 16,
								fireImage.getWidth() / 6, fireImage.getHeight());
						g.drawImage(fireImage, powerBoxWidth - 7 - 5 * i - fireFrames[i] * fireImage.getWidth() / 6,
								top + powerBoxHeight - 14, 0);
					}
					// A flame is added every 3 frameTicks. After ten, two paints pass, and on the
					// third the flames restart one charge higher with a message.
					if (flameCount < 10) {
						if (GameCanvas.frameTick % 3 == 0) {
							flameCount++;
						}
					} else if (flamePause < 1) {
						flamePause++;
					} else {
						flameCount = 0;
						chargeLevel++;
						flamePause = -1;
						messageTimer = 10;
					}
				} else if (flamePause < 2) {
					flamePause++;
				}
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				int[] barPoint = new int[2];
				if (chargeLevel >= 2 && pressCount <= 1 && !timeUp) {
					barPoint = pickPoints((Layout.SCREEN_WIDTH - powerBoxWidth) >> 1, barTop, 1);
				} else {
					barPoint[0] = (Layout.SCREEN_WIDTH - powerBoxWidth) >> 1;
					barPoint[1] = barTop;
				}
				// Five colour bands of 6 pixels fill the 30-pixel bar.
				for (int i = 0; i < powerColors.length - 1; i++) {
					g.setColor(powerColors[i]);
					g.fillRect(barPoint[0], barPoint[1] + i * 6, 15, 6);
				}
				g.setColor(powerColors[powerColors.length - 1]);
				g.fillRect(barPoint[0], barPoint[1] + (powerColors.length - 1) * 6, 15,
						30 - (powerColors.length - 1) * 6);
				g.setColor(0xFFFFFF);
				g.drawRect(barPoint[0] - 1, barPoint[1] - 1, 16, 31);
				// The power line climbs 5 per paint and wraps to 0 when it would pass 30.
				if (pressCount == 1 && !timeUp) {
					powerLevel += 5;
					if (powerLevel > 30) {
						powerLevel = 0;
					}
				}
				g.setColor(0xFF0000);
				g.drawLine(barPoint[0], barPoint[1] + 30 - 1 - powerLevel,
						barPoint[0] + 15 - 1, barPoint[1] + 30 - 1 - powerLevel);
			}
		}

		/**
		 * Moves all bricks up by scrollSpeed, or by 20 when scrollSpeed is 5 or more, until the
		 * top brick reaches yStart. Then it drops the top row and appends a new one half a brick
		 * below the last.
		 */
		public void scrollBoard(int yStart) {
			if (brickY[0] > yStart) {
				for (int i = brickY.length - 1; i > -1; i--) {
					if (scrollSpeed / 5 > 0) {
						brickY[i] -= 20;
					} else {
						brickY[i] -= scrollSpeed;
					}
				}
			} else {
				for (int i = 0; i < brickY.length - 1; i++) {
					brickY[i] = brickY[i + 1];
				}
				brickY[brickY.length - 1] += brickImage.getHeight() >> 1;
			}
		}

		/**
		 * Draws cell index of a four-cell strip.
		 */
		public void paintSprite(Graphics g, Image img, int x, int y, int index) {
			g.setClip(x, y, img.getWidth() >> 2, img.getHeight());
			g.drawImage(img, x - index * (img.getWidth() >> 2), y, 0);
		}

		public void paintBricks(Graphics g) {
			int panelX = (Layout.SCREEN_WIDTH - panelWidth) >> 1;
			int panelY = (Layout.SCREEN_HEIGHT - panelHeight) >> 1;
			int timerY = 63 + powerBoxHeight + 30;
			// The countdown steps once per 16 frameTicks until the second press, and reaching 0
			// scores a timed-out strike.
			if (active && countdown > 0) {
				if (countdown > 0 && pressCount < 2) {
					if (GameCanvas.frameTick % 16 == 0) {
						countdown--;
					}
				}
				if (countdown == 0) {
					computeScore();
					timeUp = true;
				}
				paintNumber(g, countdown, Layout.SCREEN_WIDTH - (((Layout.SCREEN_WIDTH - powerBoxWidth) >> 1) + 40) + 20, timerY - 30, false);
			}
			// Result panel, which jitters while the shown score is more than 15 behind.
			if (pressCount == 2 || timeUp) {
				updateBricks();
				int[] point = new int[2];
				if (!timeUp) {
					if (displayScore < core.pendingScore - 15 && !finished) {
						point = pickPoints(panelX, panelY, 1);
					} else {
						point[0] = panelX;
						point[1] = panelY;
					}
				} else {
					point[0] = panelX;
					point[1] = panelY;
				}
				fillBox(g, point[0], point[1], panelWidth, panelHeight, 0xFFFFFF, 0);
				// Bricks scroll only while the score is still counting.
				if (!finished && displayScore != core.pendingScore) {
					scrollBoard(panelY + 80 - scrollSpeed);
				}
				g.setClip(panelX, panelY, panelWidth, panelHeight);
				for (int i = 9; i > -1; i--) {
					if (i % 2 == 0) {
						g.drawImage(brickImage, panelX + (panelWidth >> 1) - 1, brickY[i], 17);
					} else {
						g.drawImage(brickImage, panelX + (panelWidth >> 1) + 1, brickY[i], 17);
					}
				}
				paintSprite(g, brickImage2, panelX + ((panelWidth - (brickImage2.getWidth() >> 2)) >> 1),
						panelY + 80 - 20 - scrollSpeed, brickFrames[1]);
				paintSprite(g, brickImage3, panelX + ((panelWidth - (brickImage3.getWidth() >> 2)) >> 1),
						panelY + 80 - 40 - scrollSpeed, brickFrames[0]);
				if (displayScore < core.pendingScore - 15 && !finished) {
					paintNumber(g, displayScore, panelX + (panelWidth >> 1) + 8, panelY, true);
				} else {
					paintNumber(g, displayScore, panelX + (panelWidth >> 1) + 8, panelY, false);
				}
			}
		}

		// Counts the shown score up to the strike score, then starts the next round or ends the stage.
		public void updateBricks() {
			if (!finished) {
				// Count-up speeds: more than 10 behind adds 10 per update, 6 to 10 behind adds 1
				// every 4 ticks, and 1 to 5 behind adds 1 every 8 ticks. A score of 215 goes 0, 10
				// up to 210 in 21 updates, then finishes slowly.
				if (displayScore < core.pendingScore - 10) {
					for (int i = 0; i < 2; i++) {
						if (i == 1) {
							if (brickFrames[i] == 3) {
								brickFrames[i] = 2;
							} else {
								brickFrames[i] = 3;
							}
						} else if (brickFrames[i] == 1) {
							brickFrames[i] = 3;
						} else {
							brickFrames[i] = 1;
						}
					}
					scrollSpeed = 15;
					displayScore += 10;
				} else if (displayScore < core.pendingScore - 5) {
					for (int i = 0; i < 2; i++) {
						if (brickFrames[i] < 3) {
							brickFrames[i]++;
						} else {
							brickFrames[i] = 0;
						}
					}
					scrollSpeed = 5;
					if (GameCanvas.frameTick % 4 == 0) {
						displayScore++;
					}
				} else if (displayScore < core.pendingScore) {
					if (GameCanvas.frameTick % 2 == 0) {
						for (int i = 0; i < 2; i++) {
							if (brickFrames[i] < 3) {
								brickFrames[i]++;
							} else {
								brickFrames[i] = 0;
							}
						}
					}
					scrollSpeed = 2;
					if (GameCanvas.frameTick % 8 == 0) {
						displayScore++;
					}
				} else {
					for (int i = 0; i < 2; i++) {
						brickFrames[i] = -1;
					}
					// After the count-up, the third round ends the stage with the total as
					// pendingScore. Earlier rounds wait 10 updates, then reset for the next round
					// and show the banner.
					if (core.pendingScore > 0) {
						if (roundIndex >= 2) {
							finished = true;
							totalScore = totalScore + core.pendingScore;
							core.pendingScore = totalScore;
						} else if (warmup == 0) {
							transitionCount = 10;
							transitionX = 32;
							roundIndex++;
							totalScore = totalScore + core.pendingScore;
							playerFrame = 0;
							for (int i = 0; i < 10; i++) {
								fireFrames[i] = 0;
							}
							aimX = 0;
							aimY = aimHeight;
							aimReturning = false;
							powerLevel = 0;
							chargeLevel = 0;
							flameCount = 0;
							flamePause = -1;
							messageTimer = 0;
							lastPick = 0;
							countdown = 12;
							for (int i = 0; i < brickY.length; i++) {
								brickY[i] = ((Layout.SCREEN_HEIGHT - panelHeight) >> 1) + panelHeight + i * (brickImage.getHeight() >> 1);
							}
							brickFrames[0] = 1;
							brickFrames[1] = 3;
							scrollSpeed = 0;
							displayScore = 0;
							pressCount = 0;
							timeUp = false;
							core.pendingScore = 0;
							warmup = 10;
						} else {
							warmup--;
						}
					}
				}
			}
		}

		// Slides the round banner across the screen.
		public void paintTransition(Graphics g) {
			if (transitionCount > 0 || transitionX != 0) {
				g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (transitionCount > 0) {
					if (transitionX < Layout.SCREEN_WIDTH) {
						transitionX += 32;
					} else {
						transitionX = Layout.SCREEN_WIDTH;
						transitionCount--;
					}
				} else {
					if (transitionX < 264) {
						transitionX += 32;
					} else {
						transitionX = 0;
					}
				}
				// The banner text advances with the round: introLines[3] after round 1 and
				// introLines[4] after round 2.
				core.fontRenderer.drawString(g, Strings.introLines[2 + roundIndex],
						198 - transitionX, 88, 17, core.spriteSheet, 7, 11);
			}
		}

		// Draws value with digit sprites, skipping leading zeros.
		public void paintNumber(Graphics g, int value, int x, int y, boolean shadow) {
			int[] digits = new int[4];
			boolean hasDigit = false;
			digits[0] = value / 1000;
			digits[1] = (value % 1000) / 100;
			digits[2] = (value % 100) / 10;
			digits[3] = value % 10;
			// A digit is drawn once any digit up to it is nonzero, so 215 draws 2, 1, 5 with the
			// last digit at x, and 0 draws nothing.
			for (int i = 0; i < digits.length; i++) {
				for (int j = i; j > -1; j--) {
					if (digits[j] > 0) {
						hasDigit = true;
						break;
					}
				}
				if (hasDigit) {
					int[] points = new int[2];
					if (!shadow) {
						points[0] = x - (digits.length - 1 - i) * (digitImage.getWidth() / 10);
						points[1] = y;
					} else {
						// shadow jitters each digit by one pixel.
						points = pickPoints(x - (digits.length - 1 - i) * (digitImage.getWidth() / 10), y, 1);
					}
					g.setClip(points[0], points[1], digitImage.getWidth() / 10, digitImage.getHeight());
					g.drawImage(digitImage, points[0] - digits[i] * (digitImage.getWidth() / 10),
							points[1], 0);
				}
			}
		}

		public void paintTotal(Graphics g) {
			core.fontRenderer.drawString(g, totalScore + "", Layout.SCREEN_WIDTH, 0, 24,
					core.spriteSheet, 7, 11);
		}
	}
}

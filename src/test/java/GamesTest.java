/*
 * Plays each of the six games through Emulator.playGame, which starts a new MIDlet with the player
 * name AAA. Each test reads the stage object's public fields to time its key presses to the game's
 * own moments. Each test scores once, then misses or waits until the game ends and the results
 * state (-20) shows. It then checks that the score landed in row 0 of that game's table.
 * Game-select slots and score tables run in different orders: slots 0, 4, 1, 5, 2 and 3 fill
 * tables 0 to 5 in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs 11-17: each game, started from the menu, plays with its keys to its end and its score reaches its table. */
public class GamesTest {
    /**
     * Stops this class's last MIDlet so its frame loop does not run on into the next test class.
     */
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /** Direction keys by token value: 0 up, 1 down, 2 right, 3 left. */
    private static final int[] TOKEN_KEYS = {Emulator.UP, Emulator.DOWN, Emulator.RIGHT, Emulator.LEFT};

    @Test
    public void rooftopRunScoresAJumpAndEndsOnAWrongDigit() throws Exception {
        GameScreen.StageOne run = Emulator.playGame(0).stageOne;
        // Answers the first direction token with its key while the run waits for it.
        Emulator.until(() -> run.isWaiting, 5);
        Emulator.press(TOKEN_KEYS[run.tokenValues[0]]);
        Emulator.until(() -> run.canHit && run.targetIndex >= 0, 10);
        // A digit key's code is its character, so '0' + 3 sends the key 3; one right digit scores
        // 180.
        Emulator.press('0' + run.promptKeys[5][run.targetIndex]);
        assertEquals(180, GameCanvas.pendingScore);
        Emulator.until(() -> run.canHit && run.targetIndex >= 0, 10);
        // Presses '2' when 1 is wanted and '1' otherwise, so this press is always wrong and ends
        // the run.
        Emulator.press(run.promptKeys[5][run.targetIndex] == 1 ? '2' : '1');
        Emulator.waitFor(-20, 10);
        assertEquals(180, Emulator.canvas.scores[0][0]);
        assertEquals("AAA", Emulator.canvas.playerNames[0][0]);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-18);
        // Opened from the results, the tables run in mode 2 on table 0, and SELECT goes back to
        // the results.
        assertEquals(2, Emulator.canvas.mode);
        assertEquals(0, Emulator.canvas.scoreIndex);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-20);
    }

    @Test
    public void lanesBlockSendsAFireballBackAndThreeHitsEndIt() throws Exception {
        GameScreen.StageTwo lanes = Emulator.playGame(4).stageTwo;
        // Waits up to 20 s for a left fireball in the player's lane inside the window that
        // incoming checks; blocking it with 5 scores 100.
        Emulator.until(() -> incoming(lanes, 3), 20);
        Emulator.press('5');
        Emulator.until(() -> GameCanvas.pendingScore == 100, 10);
        Emulator.press('5');
        // Nothing more is pressed, so the game runs until it ends by itself; the test allows it 60
        // s.
        Emulator.until(() -> GameScreen.finished, 60);
        Emulator.waitFor(-20, 10);
        assertEquals(100, Emulator.canvas.scores[1][0]);
        // From the results, DOWN then SELECT starts the same game again: a new screen with three
        // enemies and no pending score.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-5);
        Emulator.until(() -> GameCanvas.gameScreen != null && GameCanvas.gameScreen.active, 10);
        assertEquals(3, GameScreen.enemyCount);
        assertEquals(0, GameCanvas.pendingScore);
    }

    /** A left fireball in the player's lane, at least at point from of its way down. */
    private static boolean incoming(GameScreen.StageTwo lanes, int from) {
        for (int i = 0; i < lanes.leftFrames.length; i++) {
            // playerLane counts one higher than leftLanes, so playerLane 2 matches a leftLanes
            // value of 1; frames from `from` up to 5 count as incoming.
            if (lanes.leftLanes[i] == lanes.playerLane - 1 && lanes.leftFrames[i] >= from && lanes.leftFrames[i] < 6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void beamPushAgainstTheLeanThenAFallEndsIt() throws Exception {
        GameScreen.StageThree beam = Emulator.playGame(1).stageThree;
        // Pushes against the lean: '6' (side 1) when leanDir is 0, else '4' (side 0).
        int side = beam.leanDir == 0 ? 1 : 0;
        // The key is held, not tapped, until the beam takes the side, then released until
        // pendingSide is back to -1. With no further pushes the beam falls and ends the game, and
        // its table receives the final pending score.
        Emulator.canvas.keyPressed(side == 1 ? '6' : '4');
        Emulator.until(() -> beam.pendingSide == side, 2);
        Emulator.canvas.keyReleased(side == 1 ? '6' : '4');
        Emulator.until(() -> beam.pendingSide == -1, 2);
        Emulator.until(() -> GameScreen.finished, 20);
        Emulator.waitFor(-20, 10);
        assertTrue(Emulator.canvas.scores[2][0] > 0);
        assertEquals(Emulator.canvas.scores[2][0], GameCanvas.pendingScore);
    }

    @Test
    public void skullsRightDigitScoresAndThreeMissesEndIt() throws Exception {
        GameScreen.StageFour skulls = Emulator.playGame(5).stageFour;
        Emulator.until(() -> skulls.inputIndex == 0, 10);
        // sequenceValues hold skull numbers from 4 up, so a value of 4 selects skullKeys[0]; the
        // right digit for the first skull scores 80.
        Emulator.press('0' + skulls.skullKeys[skulls.sequenceValues[0] - 4]);
        Emulator.until(() -> GameCanvas.pendingScore == 80, 5);
        // Each later round gets a digit that no skull wants. After each press the loop waits for
        // inputIndex to leave 0, so only one press counts per round, and it stops when enemyCount
        // reaches 0.
        while (GameScreen.enemyCount > 0) {
            Emulator.until(() -> skulls.inputIndex == 0 || GameScreen.enemyCount == 0, 10);
            if (GameScreen.enemyCount > 0) {
                Emulator.press('0' + wrongDigit(skulls));
                Emulator.until(() -> skulls.inputIndex != 0, 5);
            }
        }
        Emulator.waitFor(-20, 10);
        assertEquals(80, Emulator.canvas.scores[3][0]);
    }

    /** A skull digit that no skull of this round wants. */
    private static int wrongDigit(GameScreen.StageFour skulls) {
        for (int digit : skulls.skullKeys) {
            boolean wanted = false;
            for (int i = 0; i < skulls.sequenceLength; i++) {
                // Entries not above 0 are skipped, so the -4 offset is never applied to them.
                wanted |= skulls.sequenceValues[i] > 0 && skulls.skullKeys[skulls.sequenceValues[i] - 4] == digit;
            }
            if (!wanted) {
                return digit;
            }
        }
        throw new AssertionError("every digit is wanted");
    }

    @Test
    public void cardsPickTheTargetThenThreeWrongPicksEndIt() throws Exception {
        GameScreen.StageFive cards = Emulator.playGame(2).stageFive;
        // Waits up to 20 s for a dealt board, boardState 3 with at least nine cards placed;
        // picking the target scores 50.
        Emulator.until(() -> cards.boardState == 3 && GameScreen.placedUnits >= 9, 20);
        pick(cards, cell(cards, true));
        Emulator.until(() -> GameCanvas.pendingScore == 50, 5);
        while (GameScreen.enemyCount > 0) {
            // Each wrong pick waits for the previous mismatch to clear, then waits for the new
            // mismatch or for the game's end.
            Emulator.until(() -> cards.boardState == 3 && GameScreen.placedUnits >= 9 && !cards.mismatch, 20);
            pick(cards, cell(cards, false));
            Emulator.until(() -> cards.mismatch || GameScreen.enemyCount == 0, 5);
        }
        Emulator.waitFor(-20, 10);
        assertEquals(50, Emulator.canvas.scores[4][0]);
    }

    /** The board cell holding the next target, or one that holds no target. */
    private static int cell(GameScreen.StageFive cards, boolean target) {
        for (int n = 0; n < cards.slotCards.length; n++) {
            // The next target is targets[matchedCount]; cells already matched hold a slotMatches
            // value other than -1 and are passed over.
            boolean isTarget = cards.slotCards[n] == cards.targets[cards.matchedCount];
            if (isTarget == target && cards.slotMatches[n] == -1) {
                return n;
            }
        }
        throw new AssertionError("no such cell");
    }

    /** Moves the cursor to cell with the direction keys and picks it with 5. */
    private static void pick(GameScreen.StageFive cards, int cell) throws InterruptedException {
        // RIGHT and LEFT move the cursor one cell along a single index, so the loop steps until it
        // reaches cell.
        while (cards.cursorPos != cell) {
            Emulator.press(cards.cursorPos < cell ? Emulator.RIGHT : Emulator.LEFT);
        }
        Emulator.press('5');
    }

    @Test
    public void bricksTwoPressesScoreEachOfThreeRoundsAndTheyAddUp() throws Exception {
        GameScreen screen = Emulator.playGame(3);
        GameScreen.StageSix bricks = screen.stageSix;
        int total = 0;
        for (int round = 0; round < 3; round++) {
            // A round starts when no score is pending, transitionX is back at 0 and nothing has
            // been pressed. The two presses of 5 that follow finish the round, and its score is
            // already pending when the second press returns.
            Emulator.until(() -> GameCanvas.pendingScore == 0 && screen.transitionX == 0 && bricks.pressCount == 0, 15);
            Emulator.press('5');
            Emulator.press('5');
            assertEquals(2, bricks.pressCount);
            total += GameCanvas.pendingScore;
            // The next round waits until the shown score has caught up with the pending one, or
            // until the game has ended.
            Emulator.until(() -> bricks.displayScore == GameCanvas.pendingScore || GameScreen.finished, 15);
        }
        Emulator.waitFor(-20, 15);
        assertEquals(total, Emulator.canvas.scores[5][0]);
        // From the results, the third option (two DOWNs) goes back to game select.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(-15);
    }
}

/*
 * Checks the rules of six mini-games by building each game through game(), setting its fields by
 * hand, calling one rule method at a time and asserting the counters that result. One emulated
 * MIDlet serves every test: it is brought to the main menu once before the tests and stopped after
 * all of them. Tests read and set static fields that all games share, such as GameScreen.gauge,
 * GameScreen.enemyCount, GameScreen.finished and GameCanvas.pendingScore, right after building
 * their game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules each game rests on, run on a game built by GameScreen as the canvas builds it, with the
 * MIDlet waiting in the main menu and the tune off.
 */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The canvas must reach the main menu before any test, because every game() call builds
        // its GameScreen on Emulator.canvas.
        Emulator.toMainMenu(0);
        // Set once on the shared canvas that every game built later is given.
        Emulator.canvas.musicOn = false;
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /** Game select slot's game, loaded and past its intro. */
    private static GameScreen game(int slot) {
        // The slot goes into selectedIndex and is mapped through menuOrder to the stage number
        // that enterStage and runStage take.
        GameCanvas.selectedIndex = slot;
        int stage = GameCanvas.menuOrder[slot];
        GameScreen screen = new GameScreen(Emulator.canvas);
        // enterStage and runStage alternate until state reaches 41; if state never gets there, the
        // loop does not end.
        while (screen.state != 41) {
            screen.enterStage(stage);
            screen.runStage(stage);
        }
        // The screen is marked active and returned, and the tests then call its stage objects'
        // methods directly rather than through key events.
        screen.active = true;
        return screen;
    }

    @Test
    public void rooftopLandingTokensRefillTheGaugeOnlyWhenAllAreRight() {
        GameScreen.StageOne run = game(0).stageOne;
        run.tokenCount = 2;
        run.tokenValues[0] = 1;
        run.tokenValues[1] = 3;
        GameScreen.gauge = 20;
        // Landings 1 then 0 against tokens 1 and 3 are expected to leave the gauge at 20 and turn
        // the tokens into 4 and 5.
        run.checkJumpHit(1);
        run.checkJumpHit(0);
        assertEquals(4, run.tokenValues[0]);
        assertEquals(5, run.tokenValues[1]);
        assertEquals(20, GameScreen.gauge);
        // tokenIndex and tokenTimer are zeroed so the second pair of landings is checked from the
        // first token again; landings 2 then 0 against tokens 2 and 0 raise the gauge from 20 to
        // 60.
        run.tokenIndex = 0;
        run.tokenTimer = 0;
        run.tokenValues[0] = 2;
        run.tokenValues[1] = 0;
        run.checkJumpHit(2);
        run.checkJumpHit(0);
        assertEquals(60, GameScreen.gauge);
    }

    @Test
    public void rooftopFiveRoofsRaiseTheLevelAndAddALandingToken() {
        GameScreen screen = game(0);
        GameScreen.StageOne run = screen.stageOne;
        // With level 1, five cycles done and groundX at 120, one updateObstacles call is expected
        // to give level 2, a second token, a cycle count of 0 and a transitionCount of 10.
        run.levelIndex = 1;
        run.cyclesDone = 5;
        run.groundX = 120;
        run.updateObstacles();
        assertEquals(2, run.levelIndex);
        assertEquals(2, run.tokenCount);
        assertEquals(0, run.cyclesDone);
        assertEquals(10, screen.transitionCount);
    }

    @Test
    public void lanesAFireballHitsAStandingPlayerAndIsSentBackByABlock() {
        GameScreen.StageTwo lanes = game(4).stageTwo;
        // A fireball in left slot 0 at frame 7, one lane below the player's, with throwState 1 is
        // expected to take a life (3 left), set throwPhase to 1 and moveDelay to 10.
        lanes.leftFrames[0] = 7;
        lanes.leftLanes[0] = lanes.playerLane - 1;
        lanes.throwState = 1;
        lanes.checkHits();
        assertEquals(3, GameScreen.enemyCount);
        assertEquals(1, lanes.throwPhase);
        assertEquals(10, lanes.moveDelay);
        // The same hit from slot 1 with throwState 0 takes another life and sets throwState to 2.
        lanes.leftFrames[1] = 7;
        lanes.leftLanes[1] = lanes.playerLane - 1;
        lanes.throwState = 0;
        lanes.checkHits();
        assertEquals(2, GameScreen.enemyCount);
        assertEquals(2, lanes.throwState);
        lanes.throwState = 0;
        // A hit marker at the player's x with timer 5 takes a third life, leaving 1.
        lanes.hitX[0] = lanes.playerX;
        lanes.hitTimers[0] = 5;
        lanes.checkHits();
        assertEquals(1, GameScreen.enemyCount);
    }

    @Test
    public void lanesPassing900SpeedsTheOpponentUpOnceAndClearsTheField() {
        GameScreen.StageTwo lanes = game(4).stageTwo;
        // Slot 2 starts at frame 4 so the test can see it set to 10 when the field is cleared.
        lanes.leftFrames[2] = 4;
        GameCanvas.pendingScore = 1000;
        lanes.checkScoreLevels();
        assertEquals(45, lanes.waitLimit);
        assertEquals(12, lanes.spawnBase);
        assertEquals(10, lanes.leftFrames[2]);
        // A second call at the same score must leave spawnBase at 99, which shows the speed-up is
        // applied once.
        lanes.spawnBase = 99;
        lanes.checkScoreLevels();
        assertEquals(99, lanes.spawnBase);
    }

    @Test
    public void beamLightningCostsALifeUnlessThePlayerHops() {
        GameScreen.StageThree beam = game(1).stageThree;
        GameCanvas.pendingScore = 2000;
        beam.handleInput(5);
        beam.shiftTimer = 0;
        beam.updateGame();
        assertEquals(3, GameScreen.enemyCount);
        // The strike's frame is painted, which ends it.
        beam.lightningTimer = 0;
        // updateGame is stepped until the hop ends, and the lives must still be 3 afterwards.
        while (beam.jumping) {
            beam.updateGame();
        }
        assertEquals(3, GameScreen.enemyCount);
        // Zeroing shiftTimer with no hop running costs a life, leaving 2, and sets shockTimer to
        // 10.
        beam.shiftTimer = 0;
        beam.updateGame();
        assertEquals(2, GameScreen.enemyCount);
        assertEquals(10, beam.shockTimer);
    }

    @Test
    public void beamPushingPastUprightFlipsTheLeanAndTheLastTiltIsAFall() {
        GameScreen.StageThree beam = game(1).stageThree;
        // With leanDir 0, a push to side 1 is expected to give leanDir 1 and characterFrame 12.
        beam.leanDir = 0;
        beam.pendingSide = 1;
        beam.updateBalance();
        assertEquals(1, beam.leanDir);
        assertEquals(12, beam.characterFrame);
        // From tilt 5 with balance 80, a push to side -1 steps tilt to 6, and that step is
        // expected to set finished.
        beam.pendingSide = -1;
        beam.tilt = 5;
        beam.balance = 80;
        beam.updateGame();
        assertEquals(6, beam.tilt);
        assertTrue(GameScreen.finished);
    }

    @Test
    public void skullsARoundSortsRightKeysFromMissedSkulls() {
        GameScreen.StageFour skulls = game(5).stageFour;
        // Sequence 9, 4 against inputs 7, 1 is expected to give 4 in result slot 0 and -9 in
        // result slot 1.
        skulls.sequenceLength = 2;
        skulls.sequenceValues[0] = 9;
        skulls.sequenceValues[1] = 4;
        skulls.inputValues[0] = 7;
        skulls.inputValues[1] = 1;
        skulls.inputIndex = 2;
        skulls.checkRound();
        assertEquals(4, skulls.resultSlots[0]);
        assertEquals(-9, skulls.resultSlots[1]);
    }

    @Test
    public void skulls800PointsStepUpTheSpeedWithOneBanner() {
        GameScreen screen = game(5);
        GameScreen.StageFour skulls = screen.stageFour;
        // At 800 points one spawnWave is expected to leave sequenceLength 1, roundSpeed 2 and
        // transitionX 32; a second call after transitionX is zeroed must leave it at 0.
        GameCanvas.pendingScore = 800;
        skulls.spawnWave();
        assertEquals(1, skulls.sequenceLength);
        assertEquals(2, skulls.roundSpeed);
        assertEquals(32, screen.transitionX);
        screen.transitionX = 0;
        skulls.spawnWave();
        assertEquals(0, screen.transitionX);
    }

    @Test
    public void cardsTargetsMustBePickedInTheOrderShown() {
        GameScreen.StageFive cards = game(2).stageFive;
        // Targets are 3 then 7, with card 3 in slot 4 and card 7 in slot 0, so picking slot 0
        // first is out of order and costs a life.
        cards.pairCount = 2;
        cards.targets[0] = 3;
        cards.targets[1] = 7;
        cards.slotCards[4] = 3;
        cards.slotCards[0] = 7;
        cards.checkCard(0, cards.matchedCount);
        assertEquals(2, GameScreen.enemyCount);
        assertTrue(cards.mismatch);
        // The right pick counts one match, records 4 in slotMatches[4] and leaves the lives at 2.
        cards.checkCard(4, cards.matchedCount);
        assertEquals(1, cards.matchedCount);
        assertEquals(4, cards.slotMatches[4]);
        assertEquals(2, GameScreen.enemyCount);
    }

    @Test
    public void cardsTheSecondSolvedRoundScoresAndAddsATarget() {
        GameScreen.StageFive cards = game(2).stageFive;
        // After one round played, with all pairs matched, 11 frames of updateRound are expected to
        // score 50, raise pairCount to 2, set boardState to 2 and clear matchedCount.
        cards.roundsPlayed = 1;
        cards.matchedCount = cards.pairCount;
        for (int frame = 0; frame < 11; frame++) {
            cards.updateRound();
        }
        assertEquals(50, GameCanvas.pendingScore);
        assertEquals(2, cards.pairCount);
        assertEquals(2, cards.boardState);
        assertEquals(0, cards.matchedCount);
    }

    @Test
    public void bricksScoreFromAimFlamesAndPowerOrARandomOneWhenTimeIsUp() {
        GameScreen.StageSix bricks = game(3).stageSix;
        // Aim (55, 12), 10 flames, power 30 and charge 2 give (10 + 10 + 10 + 30) * 5 + 20 = 320.
        bricks.aimX = 55;
        bricks.aimY = 12;
        bricks.flameCount = 10;
        bricks.powerLevel = 30;
        bricks.chargeLevel = 2;
        bricks.computeScore();
        assertEquals((10 + 10 + 10 + 30) * 5 + 20, GameCanvas.pendingScore);
        // With countdown at 0, the score is expected to be any value from 5 to 14.
        bricks.countdown = 0;
        bricks.computeScore();
        assertTrue(GameCanvas.pendingScore >= 5 && GameCanvas.pendingScore < 15);
    }

    @Test
    public void bricksACountedRoundStartsTheNextAndTheThirdEndsWithTheTotal() {
        GameScreen screen = game(3);
        GameScreen.StageSix bricks = screen.stageSix;
        // A round worth 40 with warmup 0 and two presses is counted: roundIndex 1, totalScore 40,
        // and both pendingScore and pressCount back to 0.
        GameCanvas.pendingScore = 40;
        bricks.displayScore = 40;
        bricks.warmup = 0;
        bricks.pressCount = 2;
        bricks.updateBricks();
        assertEquals(1, bricks.roundIndex);
        assertEquals(40, bricks.totalScore);
        assertEquals(0, GameCanvas.pendingScore);
        assertEquals(0, bricks.pressCount);
        // At roundIndex 2, a further 25 is expected to set finished with pendingScore 65, which is
        // 40 + 25, and to keep roundIndex from passing 2.
        bricks.roundIndex = 2;
        GameCanvas.pendingScore = 25;
        bricks.displayScore = 25;
        bricks.updateBricks();
        assertTrue(GameScreen.finished);
        assertEquals(65, GameCanvas.pendingScore);
        assertFalse(bricks.roundIndex > 2);
    }
}

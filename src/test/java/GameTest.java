/*
 * Starts the MIDlet Main headless before each test, takes the shown MermaidCanvas, and sends key
 * codes through DisplayAccess. Every wait polls the canvas's static state with waitFor instead of
 * stepping the game, so the game runs on its own timer. play(kinds) finds a Random seed whose
 * first draws of nextInt(9) are the wanted kinds and gives it to the game's shared random, so the
 * first objects thrown are known. After each test, stopGame is called and the test waits until the
 * MIDlet is gone so the next start is fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode and plays it with the keys. */
public class GameTest {
    MermaidCanvas canvas;

    @Before
    public void start() throws InterruptedException {
        // The default arguments pass no --rms option; soundSettingIsKeptToTheNextStart adds "--rms
        // file" so that settings outlast a restart.
        start(new String[] {"--usesystemclassloader", "Main"});
    }

    void start(String arguments[]) throws InterruptedException {
        Headless.main(arguments);
        // The canvas becomes current asynchronously after Headless.main, so the test waits for it
        // before the cast.
        waitFor("canvas shown", () -> Display.getDisplay(Main.instance).getCurrent() != null);
        canvas = (MermaidCanvas) Display.getDisplay(Main.instance).getCurrent();
    }

    @After
    public void exit() throws InterruptedException {
        Main.instance.stopGame();
        waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, then asserts the condition once more so a
     * timeout fails with the message what.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.holds());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The release follows at once, and the game's keyReleased sets moveDir to 0, so a press moves
     * the prince for at most one tick.
     */
    void press(int gameAction) {
        display().keyPressed(canvas.getKeyCode(gameAction));
        display().keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * Keeps the key down until until holds, so the prince walks 8 pixels per play tick.
     */
    void hold(int gameAction, Condition until) throws InterruptedException {
        display().keyPressed(canvas.getKeyCode(gameAction));
        waitFor("moved", until);
        display().keyReleased(canvas.getKeyCode(gameAction));
    }

    /** From the title to play, with the first objects thrown of the given kinds. */
    void play(int... kinds) throws InterruptedException {
        waitFor("title ready", () -> MermaidCanvas.titleReady);
        // Seeds are tried from 0 upward until the first draws match kinds in order; three kinds
        // take about 729 seeds on average. This works because throwObject is the game's only draw
        // from random and the seed is set before FIRE.
        for (long seed = 0; ; seed++) {
            Random random = new Random(seed);
            boolean fits = true;
            for (int kind : kinds) {
                fits &= random.nextInt(9) == kind;
            }
            if (fits) {
                MermaidCanvas.random.setSeed(seed);
                break;
            }
        }
        press(Canvas.FIRE);
        waitFor("play chosen", () -> canvas.playing);
        waitFor("story panel over", () -> !MermaidCanvas.showingStoryPanel);
        // The first throw goes into slot 0 because throwObject fills the first free slot.
        waitFor("first throw", () -> MermaidCanvas.enemies[0] != null);
    }

    @Test
    public void startShowsTitleAndIgnoresKeysUntilReady() throws InterruptedException {
        assertTrue(canvas.isShown());
        // FIRE before titleReady is ignored, so 200 ms later the game must still be on the title.
        press(Canvas.FIRE);
        Thread.sleep(200);
        assertFalse(MermaidCanvas.titleReady);
        assertFalse(canvas.playing);
        waitFor("title ready", () -> MermaidCanvas.titleReady);
        press(Canvas.FIRE);
        waitFor("play chosen", () -> canvas.playing);
        assertTrue(MermaidCanvas.showingStoryPanel);
        waitFor("play begins", () -> !MermaidCanvas.showingStoryPanel);
        assertEquals(3, MermaidCanvas.lives);
    }

    @Test
    public void objectBouncedTwiceScores() throws InterruptedException {
        play(0);
        Enemy thrown = MermaidCanvas.enemies[0];
        waitFor("first bounce", () -> thrown.phase == 1);
        // After the first bounce, moving right to x ≥ 72 places the prince under the second
        // bounce; the object then leaves in phase 2 and scores 10.
        hold(Canvas.RIGHT, () -> MermaidCanvas.playerX >= 72);
        waitFor("second bounce", () -> thrown.phase == 2);
        waitFor("scored", () -> MermaidCanvas.totalScore == 10);
    }

    @Test
    public void missedObjectCostsALife() throws InterruptedException {
        play(0);
        Enemy thrown = MermaidCanvas.enemies[0];
        // Moving away before the first bounce lets the object leave in phase 0, which costs a life
        // and gives no score.
        hold(Canvas.RIGHT, () -> MermaidCanvas.playerX >= 72);
        waitFor("life lost", () -> MermaidCanvas.lives == 2);
        assertEquals(0, thrown.phase);
        assertEquals(0, MermaidCanvas.totalScore);
    }

    @Test
    public void pauseFreezesUntilAKey() throws InterruptedException {
        play(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        // elapsedTime is read only after a 150 ms settle and must then stay fixed for 300 ms. The
        // LEFT key first clears the pause, and the game time starts growing again.
        Thread.sleep(150);
        long frozen = MermaidCanvas.elapsedTime;
        Thread.sleep(300);
        assertEquals(frozen, MermaidCanvas.elapsedTime);
        press(Canvas.LEFT);
        waitFor("resumed", () -> MermaidCanvas.elapsedTime > frozen);
    }

    @Test
    public void exitKeyOnTitleLeavesTheGame() throws InterruptedException {
        waitFor("title ready", () -> MermaidCanvas.titleReady);
        // The raw KEY_POUND code is sent, which on the title releases the sounds and stops the
        // game.
        display().keyPressed(Canvas.KEY_POUND);
        waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
        assertFalse(canvas.playing);
    }

    @Test
    public void caughtBonusScoresAndShowsTheBanner() throws InterruptedException {
        play(5);
        // A caught kind-5 object must give 50 points and set the banner, and the banner must later
        // clear.
        waitFor("bonus caught", () -> MermaidCanvas.totalScore == 50);
        assertTrue(MermaidCanvas.bonusBannerActive);
        waitFor("banner over", () -> !MermaidCanvas.bonusBannerActive);
    }

    /** Steps per tick that the first object makes over the given time after the item is caught. */
    double speedAfterCatching(int item, long millis) throws InterruptedException {
        play(0, item);
        Enemy first = MermaidCanvas.enemies[0];
        waitFor("item caught", () -> MermaidCanvas.fastCount + MermaidCanvas.slowCount > 0);
        int steps = first.fallFrames;
        long time = MermaidCanvas.elapsedTime;
        Thread.sleep(millis);
        assertEquals(1, first.phase);
        return (first.fallFrames - steps) * 70.0 / (MermaidCanvas.elapsedTime - time);
    }

    @Test
    public void fastItemDoublesTheSpeedForAWhile() throws InterruptedException {
        assertTrue(speedAfterCatching(6, 500) > 0.75);
        // fastCount drops by one per 1000 ms of game time, so the speed-up ends on its own.
        waitFor("fast over", () -> MermaidCanvas.fastCount == 0);
    }

    @Test
    public void slowItemHalvesTheSpeed() throws InterruptedException {
        assertTrue(speedAfterCatching(7, 1000) < 0.375);
        // The slow object has left by now, and its exit clears slowActive.
        assertFalse(MermaidCanvas.slowActive);
    }

    @Test
    public void caughtHazardCostsALifeAndHurts() throws InterruptedException {
        play(8);
        waitFor("hazard caught", () -> MermaidCanvas.lives == 2);
        // Catching a kind-8 object must cost a life and show frame 3 on the prince, with no score.
        assertEquals(3, MermaidCanvas.princeSprite.frameIndex);
        assertEquals(0, MermaidCanvas.totalScore);
    }

    @Test
    public void everyHundredPointsLevelsUp() throws InterruptedException {
        // Two bonuses of 50 reach 100 points: frame 8 is set, and throwInterval drops from 40 to
        // 34.
        play(5, 5);
        waitFor("level up", () -> MermaidCanvas.levelingUp);
        assertEquals(100, MermaidCanvas.totalScore);
        assertEquals(8, MermaidCanvas.princeSprite.frameIndex);
        assertTrue(canvas.throwInterval < 40);
        waitFor("level up played", () -> !MermaidCanvas.levelingUp);
    }

    @Test
    public void gameOverShowsTheEndScreenThenTheTitle() throws InterruptedException {
        // Three hazards use up the lives, so play sets the prince to frame 7 and throws stop. Any
        // key then returns to the title, and a new game must restore 3 lives.
        play(8, 8, 8);
        waitFor("lives gone", () -> MermaidCanvas.lives == 0);
        assertEquals(7, MermaidCanvas.princeSprite.frameIndex);
        waitFor("end screen", () -> MermaidCanvas.creditsVisible);
        assertTrue(MermaidCanvas.isIdle());
        press(Canvas.LEFT);
        waitFor("title", () -> !canvas.playing);
        play(0);
        assertEquals(3, MermaidCanvas.lives);
        assertFalse(MermaidCanvas.creditsVisible);
    }

    @Test
    public void soundsPlayOnTheirEvents() throws InterruptedException {
        waitFor("title music", () -> SoundPlayer.players[0].getState() == Player.STARTED);
        play(0, 0);
        // newGame stops the title music, which leaves player 0 PREFETCHED.
        assertEquals(Player.PREFETCHED, SoundPlayer.players[0].getState());
        Enemy first = MermaidCanvas.enemies[0];
        waitFor("first bounce", () -> first.phase == 1);
        waitFor("bounce sound", () -> SoundPlayer.players[1].getState() != Player.PREFETCHED);
        waitFor("second object thrown", () -> MermaidCanvas.enemies[1] != null);
        Enemy second = MermaidCanvas.enemies[1];
        waitFor("second object's bounce", () -> second.phase == 1);
        // playSound(3) runs when a life is lost with lives left, so player 3 leaves PREFETCHED.
        waitFor("life lost sound", () -> SoundPlayer.players[3].getState() != Player.PREFETCHED);
        assertEquals(2, MermaidCanvas.lives);
    }

    @Test
    public void soundSettingIsKeptToTheNextStart() throws InterruptedException {
        // The default instance is stopped first so each run below can start with "--rms file".
        exit();
        String kept[] = {"--usesystemclassloader", "--rms", "file", "Main"};
        // Each run toggles the flag with star, exits with pound, restarts and expects the flipped
        // value; two runs return the flag to where it began.
        for (int run = 0; run < 2; run++) {
            start(kept);
            boolean enabled = MermaidCanvas.soundEnabled;
            waitFor("title ready", () -> MermaidCanvas.titleReady);
            display().keyPressed(Canvas.KEY_STAR);
            waitFor("sound key", () -> MermaidCanvas.soundEnabled != enabled);
            display().keyPressed(Canvas.KEY_POUND);
            waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
            start(kept);
            assertEquals(!enabled, MermaidCanvas.soundEnabled);
            exit();
        }
        // Leaves a running MIDlet for the @After exit to stop.
        start(kept);
    }
}

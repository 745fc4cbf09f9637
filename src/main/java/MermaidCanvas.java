/*
 * Runs a full-screen MIDP catch-and-bounce game. The constructor loads images, sprite sheets, the
 * saved sound flag and five MIDI sounds, then shows the title. Each call to tick does one of three
 * things: it animates the title, animates the story panel, or advances play by 70 ms of game time,
 * and then it repaints synchronously. play throws objects into eight Enemy slots, updates them,
 * and turns their exits into points, lost lives and level-ups; paint draws from the same state.
 * keyPressed moves between title, play and end screen and sets the prince's move direction. Most
 * state sits in static fields, which GameTest reads directly.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MermaidCanvas extends Canvas {

    /**
     * Loads assets only for the states in DRAWN_STATES, so sprites holds SpriteAnim objects at
     * indexes 0, 1, 3, 5, 6 and 8 only; the other slots stay null. It then reads the sound flag,
     * loads the sounds and finishes on the title screen.
     */
    public MermaidCanvas() {
        setFullScreenMode(true);
        images = new Image[29];
        spriteSets = new SpriteRenderer[10];
        sprites = new SpriteAnim[9];
        for (int i = 0; i < DRAWN_STATES.length; i++) {
            int state = DRAWN_STATES[i];
            // FRAME_TABLE holds one pair per state: the image index at 2*state and the sheet index
            // at 2*state+1. For example, state 3 reads entries 6 and 7, which give "/<image>.png"
            // and "/<sheet>.bin".
            int imageIndex = SpriteAnim.FRAME_TABLE[state << 1];
            int sheetIndex = SpriteAnim.FRAME_TABLE[(state << 1) + 1];
            // A failed load is only printed; the loop goes on and still creates the state's
            // SpriteAnim.
            try {
                images[imageIndex] = Image.createImage("/" + imageIndex + ".png");
                spriteSets[sheetIndex] = new SpriteRenderer();
                spriteSets[sheetIndex].load(new DataInputStream(getClass().getResourceAsStream("/" + sheetIndex + ".bin")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sprites[state] = new SpriteAnim();
            sprites[state].setAnimation(state);
            sprites[state].reset();
        }
        // The prince is the state-8 sprite, so princeSprite and sprites[8] are the same object.
        princeSprite = sprites[8];
        princeSprite.y = 126;
        soundEnabled = true;
        // Byte 0 of record 1 holds the flag, and any nonzero value means on. If the store does not
        // exist yet, opening it with create=false throws, and soundEnabled keeps its default of
        // true.
        try {
            RecordStore store = RecordStore.openRecordStore("settings", false);
            soundEnabled = store.getRecord(1)[0] != 0;
            store.closeRecordStore();
        } catch (Exception ex) {
            //nothing kept yet: sound on
        }
        sound = new SoundPlayer(this);
        // Sounds 0 to 4 come from "/0.mid" to "/4.mid". Only index 0, the title music, is loaded
        // with the flag true, and playSound reloads with the same flag.
        for (int i = 0; i < 5; i++) {
            sound.load("/" + i + ".mid", i == 0, i);
        }
        showTitle();
    }

    /**
     * Returns to the title by clearing playing and creditsVisible and resetting titleReady to
     * false; keyPressed ignores title keys until titleReady is true again.
     */
    final void showTitle() {
        creditsVisible = false;
        playing = false;
        titleReady = false;
        sprites[5].reset();
        playSound(0);
    }

    /**
     * Puts up the story panel (sprites[6] at frame 5) and makes fresh 8-slot enemy arrays, which
     * drops any objects left from the last game. It also resets timers, lives and score and stops
     * the title music.
     */
    final void newGame() {
        sprites[6].reset();
        sprites[6].setFrame(5);
        showingStoryPanel = true;
        playing = true;
        sound.stopPlaying();
        enemies = new Enemy[8];
        enemySprites = new SpriteAnim[8];
        // The first throw comes after 10 play ticks (30 up to 40), and after that one comes every
        // throwInterval ticks.
        throwTimer = 30;
        throwInterval = 40;
        moveDir = 0;
        playerX = 24;
        lives = 3;
        totalScore = 0;
        elapsedTime = 0L;
        fastCount = 0;
        slowCount = 0;
        slowActive = false;
        bonusBannerActive = false;
        levelingUp = false;
        princeSprite.reset();
    }

    /**
     * Title, story panel and play are mutually exclusive, chosen by playing and showingStoryPanel.
     * While paused, no state changes but the screen is still repainted, so PAUSED stays visible.
     */
    final void tick() {
        if (!Main.paused) {
            if (!playing) {
                sprites[5].step();
            } else if (showingStoryPanel) {
                sprites[6].step();
            } else {
                play();
            }
        }
        repaint();
        serviceRepaints();
    }

    final void play() {
        // Each play call counts as 70 ms of game time, whatever the real time between ticks.
        elapsedTime += 70L;
        // Because the time grows by 70, exactly one tick in each 1000 ms span lands in [0,70). For
        // example, 1050 % 1000 = 50, so the fast and slow counters each drop by one per game
        // second and stop at 0.
        if (elapsedTime % 1000L < 70L) {
            fastCount = Math.max(0, fastCount - 1);
            slowCount = Math.max(0, slowCount - 1);
        }
        // The prince moves 8 pixels per tick and playerX stays within 0..103. For example, 100 + 8
        // = 108 is clamped to 103.
        playerX = Math.max(0, Math.min(128 - 25, playerX + moveDir * 8));
        princeSprite.x = playerX;
        // Because of the short-circuit, throwTimer stops counting once lives reach 0, so nothing
        // more is thrown.
        if (lives > 0 && ++throwTimer >= throwInterval) {
            throwTimer = 0;
            int kind = random.nextInt(9);
            // kind is 0..8; while slowActive is set, a draw of 7 becomes kind 0.
            throwObject(kind == 7 && slowActive ? 0 : kind);
        }
        // With fastCount > 0 each object updates twice. With slowCount > 0 it updates on alternate
        // ticks: elapsedTime 140 gives 2&1 = 0 updates, and 210 gives 3&1 = 1. Otherwise it
        // updates once.
        int updates = fastCount > 0 ? 2 : slowCount > 0 ? (int) (elapsedTime / 70L) & 1 : 1;
        // The level is taken before the loop so a crossing of a 100-point boundary can be
        // detected: a score of 90 gives level 0, and after +10 the score of 100 gives level 1.
        int level = totalScore / 100;
        int livesBefore = lives;
        for (int i = 0; i < enemies.length; i++) {
            Enemy enemy = enemies[i];
            if (enemy == null) {
                continue;
            }
            // A phase change on a live object counts as a bounce and plays sound 1.
            int phase = enemy.phase;
            for (int u = 0; u < updates; u++) {
                enemy.update();
            }
            if (enemy.phase != phase && enemy.alive) {
                playSound(1);
            }
            // An object leaves its slot when it is no longer alive or goes past the bottom (160)
            // or the right edge (128).
            if (!enemy.alive || enemy.pixelY > 160 || enemy.pixelX > 128) {
                if (!enemy.alive && enemy.kind == 5) {
                    bonusBannerActive = true;
                    sprites[6].reset();
                    playSound(2);
                } else if (enemy.alive && enemy.kind < 5) {
                    if (enemy.phase == 2) {
                        totalScore += 10;
                    } else if (lives > 0) {
                        lives--;
                    }
                }
                // Whenever a kind-7 object leaves, for any reason, slowActive is cleared.
                if (enemy.kind == 7) {
                    slowActive = false;
                }
                enemies[i] = null;
            }
        }
        // Each level-up cuts the throw interval by 6, down to a floor of 16: 40, 34, 28, 22, 16.
        if (totalScore / 100 > level) {
            levelingUp = true;
            princeSprite.setFrame(8);
            throwInterval = Math.max(16, throwInterval - 6);
            playSound(2);
        }
        // Sound 3 plays for a lost life and sound 4 when it was the last one; this happens at most
        // once per tick, however many lives fell.
        if (lives < livesBefore) {
            playSound(lives > 0 ? 3 : 4);
        }
        if (lives <= 0) {
            princeSprite.setFrame(7);
        }
        if (bonusBannerActive) {
            sprites[6].step();
        }
        sprites[3].step();
        princeSprite.step();
    }

    /**
     * Fills the first free slot and pairs it with a new animation-1 sprite whose frame is the
     * kind. If all eight slots are taken, nothing is thrown.
     */
    final void throwObject(int kind) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                enemySprites[i] = new SpriteAnim();
                enemySprites[i].setAnimation(1);
                enemySprites[i].setFrame(kind);
                enemies[i] = new Enemy(kind, enemySprites[i]);
                sprites[3].setFrame(1);
                return;
            }
        }
    }

    final void playSound(int index) {
        if (sound.getPlayerState(index) == Player.CLOSED) {
            //MicroEmulator closes a MIDI player at its end: load it again
            sound.load("/" + index + ".mid", index == 0, index);
        }
        sound.play(index);
    }

    /**
     * Returns true when all eight enemy slots are empty.
     */
    static final boolean isIdle() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the store if needed. With no records, addRecord makes record 1, which the
     * constructor reads; otherwise record 1 is overwritten.
     */
    final void saveSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte setting[] = {(byte) (soundEnabled ? 1 : 0)};
            if (store.getNumRecords() == 0) {
                store.addRecord(setting, 0, 1);
            } else {
                store.setRecord(1, setting, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While paused, any key only unpauses and is used up. While the end screen shows, any key
     * returns to the title.
     */
    protected final void keyPressed(int keyCode) {
        if (Main.paused) {
            Main.paused = false;
            return;
        }
        int action = getGameAction(keyCode);
        if (creditsVisible) {
            showTitle();
        } else if (!playing) {
            // Title keys do nothing until titleReady is set.
            if (!titleReady) {
                return;
            }
            if (action == FIRE) {
                newGame();
            } else if (keyCode == KEY_STAR) {
                soundEnabled = !soundEnabled;
                sound.stopPlaying();
                playSound(0);
            } else if (keyCode == KEY_POUND) {
                // The players are released before stopGame ends the MIDlet.
                sound.releasePlayers();
                Main.instance.stopGame();
            }
        } else if (action == LEFT) {
            moveDir = -1;
        } else if (action == RIGHT) {
            moveDir = 1;
        }
    }

    /**
     * Releasing any key stops the prince, even if another key is still held.
     */
    protected final void keyReleased(int keyCode) {
        moveDir = 0;
    }

    protected final void paint(Graphics g) {
        // g is kept in the static graphics field before any sprite is drawn; the drawAndAdvance
        // calls take no Graphics argument.
        graphics = g;
        g.setColor(0xffffff);
        if (!playing) {
            sprites[5].drawAndAdvance(0, 0);
            if (titleReady) {
                g.drawString("MERMAID", 64, 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("5/FIRE: start", 64, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString("*: sound " + (soundEnabled ? "on" : "off"), 64, 90, Graphics.TOP | Graphics.HCENTER);
                g.drawString("#: exit", 64, 110, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Later draws cover earlier ones: sprites[0], sprites[3], the objects, the prince, the
            // score line, then the banners and the PAUSED text.
            sprites[0].drawAndAdvance(0, 0);
            sprites[3].drawAndAdvance(0, 0);
            for (int i = 0; i < enemies.length; i++) {
                Enemy enemy = enemies[i];
                if (enemy != null) {
                    // Object sprites take the Enemy's pixel position at paint time, so one play
                    // step moves both.
                    enemySprites[i].x = enemy.pixelX;
                    enemySprites[i].y = enemy.pixelY;
                    enemySprites[i].drawAndAdvance(0, 0);
                }
            }
            princeSprite.drawAndAdvance(0, 0);
            g.drawString("Score " + totalScore, 2, 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("Lives " + lives, 126, 2, Graphics.TOP | Graphics.RIGHT);
            if (bonusBannerActive) {
                sprites[6].drawAndAdvance(0, 0);
                g.setColor(0);
                g.drawString("BONUS +50", 64, 30, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
            }
            if (creditsVisible) {
                g.drawString("GAME OVER", 64, 50, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Score " + totalScore, 64, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString("any key: title", 64, 90, Graphics.TOP | Graphics.HCENTER);
            }
            if (showingStoryPanel) {
                sprites[6].drawAndAdvance(0, 0);
                g.setColor(0);
                g.drawString("Bounce them", 64, 50, Graphics.TOP | Graphics.HCENTER);
                g.drawString("across! 4/6:", 64, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString("move the prince", 64, 90, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
            }
        }
        if (Main.paused) {
            g.drawString("PAUSED", 64, 70, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The animation states whose image and sheet the constructor loads.
     */
    static final int DRAWN_STATES[] = {0, 1, 3, 5, 6, 8};
    static final Random random = new Random();
    static SpriteRenderer spriteSets[];
    static Image images[];
    static Graphics graphics;
    static SpriteAnim princeSprite;
    static boolean soundEnabled;
    static boolean titleReady;
    static boolean bonusBannerActive;
    static boolean showingStoryPanel;
    static boolean levelingUp;
    static boolean creditsVisible;
    static boolean slowActive;
    static long elapsedTime;
    static int playerX;
    static int fastCount;
    static int slowCount;
    static int totalScore;
    static int lives;
    /**
     * Eight slots, where null means free; slot i is drawn with enemySprites[i].
     */
    static Enemy enemies[];
    SoundPlayer sound;
    SpriteAnim sprites[];
    SpriteAnim enemySprites[];
    boolean playing;
    /**
     * Play ticks since the last throw, and the number of ticks that starts the next throw.
     */
    int throwTimer;
    int throwInterval;
    int moveDir;
}

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MermaidCanvas extends Canvas {

    public MermaidCanvas() {
        setFullScreenMode(true);
        images = new Image[29];
        spriteSets = new SpriteRenderer[10];
        sprites = new SpriteAnim[9];
        for (int i = 0; i < DRAWN_STATES.length; i++) {
            int state = DRAWN_STATES[i];
            int imageIndex = SpriteAnim.FRAME_TABLE[state << 1];
            int sheetIndex = SpriteAnim.FRAME_TABLE[(state << 1) + 1];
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
        princeSprite = sprites[8];
        princeSprite.y = 126;
        playing = false;
        titleReady = false;
    }

    final void newGame() {
        sprites[6].reset();
        sprites[6].setFrame(5);
        showingStoryPanel = true;
        playing = true;
        enemies = new Enemy[8];
        enemySprites = new SpriteAnim[8];
        throwTimer = 30;
        moveDir = 0;
        playerX = 24;
        lives = 3;
        totalScore = 0;
        elapsedTime = 0L;
    }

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
        elapsedTime += 70L;
        playerX = Math.max(0, Math.min(128 - 25, playerX + moveDir * 8));
        princeSprite.x = playerX;
        if (++throwTimer >= 40) {
            throwTimer = 0;
            throwObject(random.nextInt(5));
        }
        for (int i = 0; i < enemies.length; i++) {
            Enemy enemy = enemies[i];
            if (enemy == null) {
                continue;
            }
            enemy.update();
            if (enemy.tileY > 160 || enemy.tileX > 128) {
                if (enemy.phase == 2) {
                    totalScore += 10;
                } else {
                    lives--;
                }
                enemies[i] = null;
            }
        }
        sprites[3].step();
        princeSprite.step();
    }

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

    static final boolean isIdle() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                return false;
            }
        }
        return true;
    }

    final void saveSoundSetting() {
    }

    protected final void keyPressed(int keyCode) {
        if (Main.paused) {
            Main.paused = false;
            return;
        }
        int action = getGameAction(keyCode);
        if (!playing) {
            if (!titleReady) {
                return;
            }
            if (action == FIRE) {
                newGame();
            } else if (keyCode == KEY_POUND) {
                Main.instance.stopGame();
            }
        } else if (action == LEFT) {
            moveDir = -1;
        } else if (action == RIGHT) {
            moveDir = 1;
        }
    }

    protected final void keyReleased(int keyCode) {
        moveDir = 0;
    }

    protected final void paint(Graphics g) {
        graphics = g;
        g.setColor(0xffffff);
        if (!playing) {
            sprites[5].drawAndAdvance(0, 0);
            if (titleReady) {
                g.drawString("MERMAID", 64, 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("5/FIRE: start", 64, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString("#: exit", 64, 90, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            sprites[0].drawAndAdvance(0, 0);
            sprites[3].drawAndAdvance(0, 0);
            for (int i = 0; i < enemies.length; i++) {
                Enemy enemy = enemies[i];
                if (enemy != null) {
                    enemySprites[i].x = enemy.tileX;
                    enemySprites[i].y = enemy.tileY;
                    enemySprites[i].drawAndAdvance(0, 0);
                }
            }
            princeSprite.drawAndAdvance(0, 0);
            g.drawString("Score " + totalScore, 2, 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("Lives " + lives, 126, 2, Graphics.TOP | Graphics.RIGHT);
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

    static final int DRAWN_STATES[] = {0, 1, 3, 5, 6, 8};
    static final Random random = new Random();
    static SpriteRenderer spriteSets[];
    static Image images[];
    static Graphics graphics;
    static SpriteAnim princeSprite;
    static boolean soundEnabled = true;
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
    static Enemy enemies[];
    SpriteAnim sprites[];
    SpriteAnim enemySprites[];
    boolean playing;
    int throwTimer;
    int moveDir;
}

/**
 * Moves one falling, bouncing object in 1/16-pixel fixed point and applies its effect when it
 * lands on the player. The constructor places it at the start point on a downward arc. update
 * advances the arc only on every second call, checks isHitting, and on a hit applies the kind's
 * effect and launches the next, lower bounce from ground level, the same transition advancePhase
 * performs. Position, phase and counters belong to each instance, while hits read and write shared
 * static state on MermaidCanvas such as playerX, lives, totalScore and elapsedTime.
 */
public final class Enemy {


    public Enemy(int kind, SpriteAnim anim) {
        // prevX and prevY already hold their initializers (352 and 960) here, so the object starts
        // at pixel (22, 60) and falls from rest. With velocityY 0 and gravity 10 it first passes
        // groundLevel 110 (1760 in fixed point) on step 13, where posY = 960 + 10*169/2 = 1805.
        posX = prevX;
        posY = prevY;
        velocityX = 16;
        velocityY = 0;
        gravity = 10;
        pixelX = posX >> 4;
        pixelY = posY >> 4;
        elapsedFrames = 0;
        fallFrames = 0;
        phase = 0;
        frameCounter = 0;
        groundLevel = 110;
        alive = true;
        phaseStart = 0L;
        if (kind == 7) {
            MermaidCanvas.slowActive = true;
        }
        this.kind = kind;
        // kind picks the effect on a hit, and variant picks the bounce profile used by
        // advancePhase and update. Kind 0 gives variant 1, kinds 2 and 3 give variant 2, and every
        // other kind gives variant 0.
        switch (this.kind) {
            case 0:
                variant = 1;
                break;

            case 1:
            case 4:
                variant = 0;
                break;

            case 2:
            case 3:
                variant = 2;
                break;

            default:
                variant = 0;
                break;
        }
    }

    /**
     * Starts the next bounce. From phase 0 it records the start time and launches the first
     * bounce. From phase 1 it turns phaseStart into the time spent in phase 1 and launches a lower
     * second bounce. In phase 2 or later nothing changes. Each launch restarts the arc from the
     * current x at ground level (groundLevel << 4 = 1760) with both step counters at zero, so
     * update's formulas begin from that point.
     */
    final void advancePhase() {
        if (phase == 0) {
            phaseStart = MermaidCanvas.elapsedTime;
            // Launch speeds per variant, with upward negative: variant 1 jumps highest (-150), and
            // variant 2 jumps lowest but moves fastest sideways (-100, 41).
            switch (variant) {
                case 0:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -135;
                    velocityX = 30;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    break;
                case 1:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -150;
                    velocityX = 27;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    break;
                case 2:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -100;
                    velocityX = 41;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 1) {
            phaseStart = MermaidCanvas.elapsedTime - phaseStart;
            switch (variant) {
                default:
                    break;

                case 0:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -85;
                    velocityX = 25;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    return;

                case 1:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -115;
                    velocityX = 26;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    return;

                case 2:
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -85;
                    velocityX = 25;
                    prevX = posX;
                    prevY = groundLevel << 4;
                    break;
            }
        }
    }

    /**
     * A hit needs the object's centre (pixelX + 8) strictly inside the player's 25-pixel span,
     * with the object at or below groundLevel. Phase also limits the player's side: phase 0 hits
     * only with playerX below 50, phase 1 only above 50, and phase 2 never. At playerX exactly 50,
     * neither phase counts. Example: playerX 30 and pixelX 35 give centre 43, inside 30..55, so in
     * phase 0 at ground level it hits.
     */
    final boolean isHitting() {
        int left = MermaidCanvas.playerX;
        int right = left + 25;
        int hitX = pixelX + 8;
        if (left < hitX && right > hitX && pixelY >= groundLevel) {
            if (phase == 0) {
                if (MermaidCanvas.playerX < 50) {
                    return true;
                }
            } else if (phase == 1) {
                if (MermaidCanvas.playerX > 50) {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Lets update run on alternate calls. The counter goes to 1 (false), then to 2 (reset to 0,
     * true), so the physics moves at half the call rate.
     */
    final boolean shouldUpdate() {
        if (++frameCounter > 1) {
            frameCounter = 0;
            return true;
        }
        return false;
    }

    final void update() {
        if (shouldUpdate()) {
            // The arc is computed in closed form from the launch point rather than integrated step
            // by step, so each position depends only on the counters. For variant 0's first bounce
            // (prevY 1760, velocityY -135, gravity 10), posY returns to 1760 at step 27, since
            // -135*27 + 10*729/2 = 0. The apex is near step 13.
            posX = prevX + velocityX * elapsedFrames;
            posY = prevY + velocityY * fallFrames + gravity * (fallFrames * fallFrames) / 2;
            pixelX = posX >> 4;
            pixelY = posY >> 4;
            // Variants 0 and 1 stop moving right past pixel 113. The arc's x origin moves to the
            // current point and the speed becomes -1, but elapsedFrames keeps counting. The next
            // step therefore lands elapsedFrames + 1 sixteenths of a pixel left of that point and
            // drifts further left each step.
            if (variant == 1 || variant == 0) {
                if (pixelX > 113) {
                    prevX = posX;
                    velocityX = -1;
                }
            }
            // The effect clears alive for kinds 5 to 8, while other kinds only bounce. The phase
            // change below repeats advancePhase's transitions, so at most two hits relaunch the
            // object.
            if (isHitting()) {
                switch (kind) {
                    case 6:
                        MermaidCanvas.fastCount = 2;
                        alive = false;
                        break;

                    case 5:
                        MermaidCanvas.totalScore += 50;
                        alive = false;
                        break;

                    case 8:
                        MermaidCanvas.lives--;
                        MermaidCanvas.princeSprite.setFrame(3);
                        alive = false;
                        break;

                    case 7:
                        MermaidCanvas.slowCount = 3;
                        alive = false;
                        break;
                }
                if (phase == 0) {
                    phaseStart = MermaidCanvas.elapsedTime;
                    switch (variant) {
                        case 0:
                            phase++;
                            elapsedFrames = 0;
                            fallFrames = 0;
                            velocityY = -135;
                            velocityX = 30;
                            prevX = posX;
                            prevY = groundLevel << 4;
                            break;

                        case 1:
                            phase++;
                            elapsedFrames = 0;
                            fallFrames = 0;
                            velocityY = -150;
                            velocityX = 27;
                            prevX = posX;
                            prevY = groundLevel << 4;
                            break;

                        case 2:
                            phase++;
                            elapsedFrames = 0;
                            fallFrames = 0;
                            velocityY = -100;
                            velocityX = 41;
                            prevX = posX;
                            prevY = groundLevel << 4;
                            break;
                    }
                } else if (phase == 1) {
                    phaseStart = MermaidCanvas.elapsedTime - phaseStart;
                    switch (variant) {
                        case 0:
                        case 2:
                            phase++;
                            elapsedFrames = 0;
                            fallFrames = 0;
                            velocityY = -85;
                            velocityX = 25;
                            prevX = posX;
                            prevY = groundLevel << 4;
                            break;

                        case 1:
                            phase++;
                            elapsedFrames = 0;
                            fallFrames = 0;
                            velocityY = -115;
                            velocityX = 26;
                            prevX = posX;
                            prevY = groundLevel << 4;
                            break;
                    }
                }
            }
            // Both counters advance together, so an arc relaunched by a hit is at step 1 on the
            // next update.
            elapsedFrames++;
            fallFrames++;
        } else if (kind == 8 || kind == 5) {
            if (phase == 0) {
                if (pixelY >= 141) {
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -115;
                    velocityX = 30;
                    prevX = posX;
                    prevY = 1920;
                }
            } else if (phase == 1) {
                if (pixelY >= 141) {
                    phase++;
                    elapsedFrames = 0;
                    fallFrames = 0;
                    velocityY = -85;
                    velocityX = 25;
                    prevX = posX;
                    prevY = 1920;
                }
            }
        }
    }

    /**
     * Ground row in pixels, where hits count and where hit bounces are launched from.
     */
    int groundLevel;
    /**
     * Bounces done so far: 0 before the first, then 1 and 2. Neither advancePhase nor update moves
     * it past 2.
     */
    int phase;
    int gravity;
    boolean alive;
    int kind;
    int variant;
    /**
     * Holds the elapsedTime at which phase 0 ended, and after the second bounce the time spent in
     * phase 1.
     */
    long phaseStart;
    int pixelX;
    int pixelY;
    int frameCounter;
    /**
     * Update steps since the current arc began. elapsedFrames drives x, fallFrames drives y, and
     * every relaunch clears both.
     */
    int elapsedFrames;
    int fallFrames;
    int velocityX;
    int velocityY;
    /**
     * Position in 1/16 pixels; pixelX and pixelY are these values shifted right by 4.
     */
    int posX;
    /**
     * Origin of the current arc in 1/16 pixels. The initial values are the spawn point (pixel 22,
     * 60).
     */
    int prevX = 352;
    int posY;
    int prevY = 960;
}

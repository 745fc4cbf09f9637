/**
 * Plays one animated sprite from a sprite set held by MermaidCanvas and moves it with per-frame
 * motion. setAnimation chooses the image and sprite set, and setFrame selects an animation and
 * loads its motion. step applies state-specific transitions and then the motion, while
 * drawAndAdvance draws the current cell and advances the cell timer. Some transitions set shared
 * MermaidCanvas flags when an animation finishes.
 */
public final class SpriteAnim {


    final void setFrame(int frame) {
        // Calling with the current animation does nothing, so a running sequence is not restarted.
        if (frame == frameIndex) {
            return;
        }
        finished = false;
        frameIndex = frame;
        frameNumber = 0;
        frameTimer = 0;
        frameId = MermaidCanvas.spriteSets[sheetIndex].getCell(frameIndex, frameNumber);
        loadFrameFlags();
    }

    final void draw(int drawX, int drawY) {
        try {
            int screenX = x - drawX;
            int screenY = y - drawY;
            MermaidCanvas.spriteSets[sheetIndex].drawFrame(MermaidCanvas.graphics, imageIndex, screenX, screenY, false, false, frameId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void reset() {
        finished = true;
        // The value -1 forces setFrame(0) past its same-frame check; setFrame then clears finished
        // again.
        frameIndex = -1;
        setFrame(0);
    }

    final void loadFrameFlags() {
        velocityX = 0;
        velocityY = 0;
        deltaX = 0;
        deltaY = 0;
        // Each flag bit enables one of four motion values stored at frameIndex*4: bit 1 is x speed
        // (negated when flipFlags[0] is set), bit 2 is y speed, bit 4 is x acceleration and bit 8
        // is y acceleration. Cleared bits leave the value at zero.
        byte flags = MermaidCanvas.spriteSets[sheetIndex].animFlags[frameIndex];
        if ((flags & 1) != 0) {
            velocityX = MermaidCanvas.spriteSets[sheetIndex].motion[frameIndex << 2];
            if (flipFlags[0]) {
                velocityX = -velocityX;
            }
        }
        if ((flags & 2) != 0) {
            velocityY = MermaidCanvas.spriteSets[sheetIndex].motion[(frameIndex << 2) + 1];
        }
        if ((flags & 4) != 0) {
            deltaX = MermaidCanvas.spriteSets[sheetIndex].motion[(frameIndex << 2) + 2];
        }
        if ((flags & 8) != 0) {
            deltaY = MermaidCanvas.spriteSets[sheetIndex].motion[(frameIndex << 2) + 3];
        }
    }

    final void advanceFrame() {
        frameTimer++;
        // frameCells holds (cell, duration) pairs, so the duration of cell frameNumber is at index
        // frameNumber*2+1. With a duration of 3, the cell changes on the third call. After the
        // last cell it wraps to 0 and sets finished.
        if (frameTimer < MermaidCanvas.spriteSets[sheetIndex].frameCells[frameIndex][(frameNumber << 1) + 1]) {
            return;
        }
        frameNumber++;
        if (frameNumber > MermaidCanvas.spriteSets[sheetIndex].frameCounts[frameIndex] - 1) {
            frameNumber = 0;
            finished = true;
        }
        frameId = MermaidCanvas.spriteSets[sheetIndex].getCell(frameIndex, frameNumber);
        frameTimer = 0;
    }

    final void setAnimation(int state) {
        this.state = state;
        y = 0;
        x = 0;
        // FRAME_TABLE holds one (image, sprite set) pair per state. State 4 reads entries 8 and 9,
        // giving image 20 and set 5.
        imageIndex = FRAME_TABLE[state << 1];
        sheetIndex = FRAME_TABLE[(state << 1) + 1];
    }

    final void drawAndAdvance(int drawX, int drawY) {
        draw(drawX, drawY);
        advanceFrame();
    }

    final void step() {
        switch (state) {
            case 3:
                handleIdle();
                break;

            case 5:
                checkStart();
                break;

            case 6:
                updateBanner();
                break;

            case 8:
                updateCharacter();
                break;
        }
        // Acceleration is added before position, so a frame with deltaX 1 and zero speed moves 1,
        // then 2, then 3 pixels per step.
        velocityX += deltaX;
        velocityY += deltaY;
        x += velocityX;
        y += velocityY;
    }

    final void checkStart() {
        if (finished && 0 == frameIndex) {
            setFrame(1);
            MermaidCanvas.titleReady = true;
        }
    }

    final void updateBanner() {
        if (finished) {
            if (0 == frameIndex) {
                setFrame(1);
            } else if (1 == frameIndex) {
                MermaidCanvas.bonusBannerActive = false;
            } else if (5 == frameIndex) {
                MermaidCanvas.showingStoryPanel = false;
            }
        }
    }

    final void handleIdle() {
        if (finished) {
            setFrame(0);
        }
    }

    final void updateCharacter() {
        if (finished) {
            // The checks run in sequence, but after any switch frameIndex matches no later test in
            // the same call.
            if (1 == frameIndex) {
                setFrame(6);
            }
            if (2 == frameIndex) {
                setFrame(0);
            }
            if (3 == frameIndex) {
                setFrame(0);
            }
            if (4 == frameIndex) {
                setFrame(0);
            }
            if (8 == frameIndex) {
                setFrame(0);
                MermaidCanvas.levelingUp = false;
            }
            // setFrame(7) on animation 7 returns at once, so finished stays true and the credits
            // check repeats on every step.
            if (7 == frameIndex) {
                if (MermaidCanvas.isIdle()) {
                    MermaidCanvas.creditsVisible = true;
                }
                setFrame(7);
            }
        }
    }

    boolean flipFlags[];
    byte frameTimer;
    boolean finished;
    int state;
    int velocityX;
    int velocityY;
    int deltaX;
    int deltaY;
    int x;
    int y;
    int frameIndex;
    int frameId;
    int frameNumber;
    int imageIndex;
    int sheetIndex;



    static final int FRAME_TABLE[] = {
            2, 2, 1, 1, 19, 3, 18, 4, 20, 5, 
            22, 6, 23, 7, 5, 8, 28, 9
    };

    public SpriteAnim() {
        flipFlags = new boolean[4];
    }
}

/*
 * Loads a sprite set from a binary stream and draws its frames as stacks of image regions. load
 * fills the region table, the per-frame part lists, and the per-animation cell and motion tables.
 * getCell turns an animation and cell position into a frame number, and drawFrame draws that
 * frame's parts from MermaidCanvas.images with mirroring and screen culling.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
    short regionData[];
    byte frameParts[][];
    byte frameOffsetX[];
    byte frameOffsetY[];
    byte frameCounts[];
    byte frameCells[][];
    byte animFlags[];
    short motion[];

    public SpriteRenderer() {
    }

    public final void drawFrame(Graphics graphics, int imageIndex, int x, int y, boolean flipX, boolean flipY, int frame) {
        // Each part is 4 bytes: region number, flip bits, and signed x and y offsets from the
        // frame origin.
        byte parts[] = frameParts[frame];
        for (int p = 0; p < parts.length; p += 4) {
            int regionIndex = (parts[p] & 0xff) << 2;
            int partFlags = parts[p + 1] & 0xff;
            short regX = regionData[regionIndex];
            short regY = regionData[regionIndex + 1];
            short regW = regionData[regionIndex + 2];
            short regH = regionData[regionIndex + 3];
            // A part's own flip bits are XORed with the requested flip, so a part already mirrored
            // in the data draws unmirrored when the whole frame is mirrored.
            boolean drawFlipX = flipX ^ (partFlags & 1) != 0;
            boolean drawFlipY = flipY ^ (partFlags & 2) != 0;
            int px;
            if (flipX) {
                px = x - parts[p + 2];
            } else {
                px = x + parts[p + 2];
            }
            int py;
            if (flipY) {
                py = y - parts[p + 3];
            } else {
                py = y + parts[p + 3];
            }
            // A flipped region is shifted back by its size so that it ends at the mirrored offset.
            // With x 50, offset 10, width 20 and flipX, it spans 20..40, the mirror of 60..80.
            int dx = px - (drawFlipX ? regW : 0);
            int dy = py - (drawFlipY ? regH : 0);
            // Parts lying wholly outside a 128x160 area are skipped.
            if (dy <= 160 && dy + regH >= 0 && dx <= 128 && dx + regW >= 0) {
                int flip = transform(drawFlipX, drawFlipY);
                graphics.drawRegion(MermaidCanvas.images[imageIndex], regX, regY, regW, regH, flip, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public final int getCell(int frameIndex, int frameNumber) {
        if (frameIndex < 0 || frameIndex >= frameCounts.length) {
            return -1;
        } else if (frameNumber < 0 || frameNumber >= frameCounts[frameIndex]) {
            return -1;
        } else {
            // Cells are stored as (cell, duration) pairs. The cell is read unsigned, so values up
            // to 255 are valid, and -1 marks an out-of-range request.
            return frameCells[frameIndex][frameNumber << 1] & 0xff;
        }
    }

    public final void load(DataInputStream stream) throws Exception {
        stream.readUnsignedShort();
        stream.readUnsignedShort();
        int regionCount = stream.readUnsignedShort();
        regionData = new short[regionCount * 4];
        for (int i = 0; i < regionCount; i++) {
            // Each region is x, y, width and height, one unsigned byte each.
            regionData[4 * i] = (short) (stream.readByte() & 0xff);
            regionData[4 * i + 1] = (short) (stream.readByte() & 0xff);
            regionData[4 * i + 2] = (short) (stream.readByte() & 0xff);
            regionData[4 * i + 3] = (short) (stream.readByte() & 0xff);
        }

        int partCount = stream.readUnsignedShort();
        frameOffsetY = new byte[partCount * 4];
        frameOffsetX = new byte[partCount * 4];
        frameParts = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            // Each frame record holds one skipped byte, the part count and the parts, followed by
            // 4 bytes each into frameOffsetY and frameOffsetX.
            stream.readUnsignedByte();
            int partLength = stream.readUnsignedByte();
            frameParts[i] = new byte[partLength * 4];
            stream.read(frameParts[i], 0, partLength * 4);
            stream.read(frameOffsetY, i << 2, 4);
            stream.read(frameOffsetX, i << 2, 4);
        }

        int frameCount = stream.readUnsignedShort();
        frameCounts = new byte[frameCount];
        frameCells = new byte[frameCount][];
        animFlags = new byte[frameCount];
        motion = new short[frameCount * 4];
        for (int i = 0; i < frameCount; i++) {
            int totalLen = stream.readUnsignedByte();
            int cellCount = stream.readUnsignedByte();
            frameCounts[i] = (byte) cellCount;
            frameCells[i] = new byte[cellCount * 2];
            stream.read(frameCells[i], 0, cellCount * 2);
            animFlags[i] = (byte) stream.readUnsignedByte();
            // The record's length byte covers the cell count byte, the cell pairs, the flags byte
            // and the motion shorts. A length of 12 with 3 cells therefore leaves (12-1-6-1)/2 = 2
            // shorts. Only each short's high byte is kept, sign-extended.
            int extra = (totalLen - 1 - cellCount * 2 - 1) / 2;
            for (int j = 0; j < extra; j++) {
                motion[i * 4 + j] = (short) (stream.readShort() >> 8);
            }

        }

        stream.close();
    }

    /**
     * Maps horizontal and vertical flips to a Sprite transform. A vertical flip alone is a mirror
     * followed by a 180-degree turn.
     */
    static final int transform(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) {
            return Sprite.TRANS_NONE;
        }
        if (flipX && !flipY) {
            return Sprite.TRANS_MIRROR;
        }
        if (!flipX && flipY) {
            return Sprite.TRANS_MIRROR_ROT180;
        } else {
            return Sprite.TRANS_ROT180;
        }
    }
}

/*
 * Loads composite sprites from a binary stream into parallel arrays and draws them. load reads
 * three sections in order: per-image ids and banks; parts made of five-short pieces plus four
 * bytes, four shorts and four extra bytes each; and entries of short pairs with seven flag bytes
 * each. drawWith walks one part's pieces, fetches each piece's frame data from GameView.modTable
 * by the image's bank, and draws it relative to a point, mirrored when asked.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {
    public short[] ids;
    public short[] banks;
    public short[][] entries;
    public byte[] entryCounts;
    public byte[] flags;
    public short[][] parts;
    public byte[] partBytes;
    public short[] partValues;
    public byte[] partExtra;

    public void load(InputStream input) throws Exception {
        // The count is one unsigned byte, so at most 255 image ids and banks are read.
        int count = GameView.readUnsignedByte(input);
        this.ids = new short[count];
        this.banks = new short[count];
        for (int i = 0; i < count; i++) {
            this.ids[i] = (short) GameView.readInt16(input);
            this.banks[i] = (short) GameView.readInt16(input);
        }

        int partsCount = GameView.readInt16(input);
        // These arrays are flat with four slots per part, so part i owns indices 4i to 4i+3.
        this.partBytes = new byte[partsCount * 4];
        this.partValues = new short[partsCount * 4];
        this.partExtra = new byte[partsCount * 4];
        this.parts = new short[partsCount][];
        for (int i = 0; i < partsCount; i++) {
            int n = GameView.readUnsignedByte(input);
            // Each piece takes five shorts: image id, frame, flags, x offset and y offset, as
            // drawWith reads them.
            this.parts[i] = new short[n * 5];
            for (int j = 0; j < n * 5; j++) {
                this.parts[i][j] = (short) GameView.readInt16(input);
            }

            GameView.readFully(input, this.partBytes, i << 2, 4);
            for (int j = 0; j < 4; j++) {
                this.partValues[(i << 2) + j] = (short) GameView.readInt16(input);
            }

            GameView.readFully(input, this.partExtra, i << 2, 4);
        }

        int entryCount = GameView.readInt16(input);
        this.entryCounts = new byte[entryCount];
        this.entries = new short[entryCount][];
        this.flags = new byte[entryCount * 7];
        for (int i = 0; i < entryCount; i++) {
            int frameCount = GameView.readUnsignedByte(input);
            int len = frameCount * 2;
            this.entryCounts[i] = (byte) frameCount;
            this.entries[i] = new short[len];
            int offset = i * 7;
            for (int j = 0; j < len; j++) {
                this.entries[i][j] = (short) GameView.readInt16(input);
            }

            for (int j = 0; j < 7; j++) {
                this.flags[offset + j] = (byte) input.read();
            }
        }
    }

    public int getEntry(int index, int subIndex) {
        if (index < 0 || index >= this.entryCounts.length) {
            return -1;
        }
        if (subIndex < 0 || subIndex >= this.entryCounts[index]) {
            return -1;
        }
        // Returns the first short of the pair at subIndex as an unsigned value, or -1 when either
        // index is out of range. For example, entry 3 with subIndex 2 reads entries[3][4].
        return this.entries[index][subIndex << 1] & 0xFFFF;
    }

    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int index) {
        drawWith(g, x, y, flipX, flipY, index, this.ids);
    }

    /**
     * map turns each piece's image id into an index into GameView.tileImages, and ids mapped to -1
     * are skipped. draw passes ids as that map. Any exception ends the whole draw and prints the
     * last computed index.
     */
    public void drawWith(Graphics g, int x, int y, boolean flipX, boolean flipY, int index, short[] map) {
        int imgIdx = -1;
        int id = 0;
        try {
            short[] part = this.parts[index];
            for (int i = 0; i < part.length; i += 5) {
                int pid = part[i] & 0xFFFF;
                id = pid;
                if (map[pid] == -1) {
                    continue;
                }
                imgIdx = map[pid];
                if (imgIdx > 54) {
                    imgIdx -= 46;
                }

                // Each frame takes four shorts in its bank's modTable row, so frame 3 reads
                // indices 12 to 15.
                int frame = (part[i + 1] & 0xFFFF) << 2;
                int flags = part[i + 2] & 0xFF;
                int w = GameView.modTable[this.banks[pid]][frame] & 0xFFFF;
                int h = GameView.modTable[this.banks[pid]][frame + 1] & 0xFFFF;
                int sx = GameView.modTable[this.banks[pid]][frame + 2] & 0xFFFF;
                int sy = GameView.modTable[this.banks[pid]][frame + 3] & 0xFFFF;
                int originX = x;
                int originY = y;
                int px, py;
                // Mirroring on X toggles flag bit 1 and moves the piece to the far side of the
                // origin by its offset plus its extent. sx and sy sit in drawClippedRegion's width
                // and height slots, and when flag bit 4 is set the other extent is used. Offset
                // 10, sx 16 and origin 100 give px 74.
                if (flipX) {
                    flags ^= 1;
                    px = originX - (part[i + 3] + (isFlipped(flags) ? sy : sx));
                } else {
                    px = originX + part[i + 3];
                }
                if (flipY) {
                    flags ^= 2;
                    py = originY - (part[i + 4] + (isFlipped(flags) ? sx : sy));
                } else {
                    py = originY + part[i + 4];
                }
                GameView.drawClippedRegion(px, py, sx, sy, w, h, GameView.tileImages[map[pid]], g, flags);
            }
        } catch (Exception e) {
            System.out.println("imgId[imgID]:" + imgIdx + e);
        }
    }

    public static boolean isFlipped(int flags) {
        return (flags & 4) != 0;
    }

    public int size() {
        return this.ids.length;
    }

    public void release() {
        this.ids = null;
        this.banks = null;
        this.entries = null;
        this.entryCounts = null;
        this.flags = null;
        this.parts = null;
        this.partBytes = null;
        this.partValues = null;
        this.partExtra = null;
    }
}

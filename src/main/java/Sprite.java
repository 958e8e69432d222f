/*
 * Loads a sprite sheet image plus a binary layout file, then draws composed pictures and steps
 * through animations built from them. The data file fills three tables: source rectangles in the
 * image, lists of placed rectangles (each list also carrying four anchor values), and sequences
 * whose steps name one such list with an extra offset. draw renders one list, and drawCurrent
 * renders the list named by a sequence's current step. nextFrame, advanceFrame and resetFrame move
 * the per-sequence step counters, so load must succeed before any drawing or query.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    private Image image = null;
    private String imagePath;
    private String dataPath;
    private short[][] frames;   // x, y, w, h
    private short[][][] modules;
    private int[][] anchors;
    private short[][][] sequences;
    private short[] currentFrames;
    private int formatVersion;
    /**
     * Indexed by a placed rectangle's fourth value; the chosen entry is passed unchanged as
     * drawRegion's transform argument, so indices outside 0..7 throw.
     */
    private static byte[] transforms = new byte[]{0, 5, 3, 6, 2, 7, 1, 4};

    public Sprite(String imagePath, String dataPath) {
        this.imagePath = imagePath;
        this.dataPath = dataPath;
    }

    /**
     * Both loads run before the results are combined, so a failed image load still leaves the
     * tables filled.
     */
    public final boolean load() {
        boolean imgResult = loadImage();
        boolean dataResult = loadData();
        return imgResult && dataResult;
    }

    public final boolean unload() {
        image = null;
        frames = null;
        modules = null;
        sequences = null;
        currentFrames = null;
        System.gc();
        return true;
    }

    /**
     * Reads a little-endian signed 16-bit value: the high byte is shifted to the top of the int
     * and back down to sign-extend it, e.g. bytes 0xFE, 0xFF give -2. An IOException yields 0.
     */
    private int readShort(InputStream in) {
        try {
            byte[] data = new byte[2];
            in.read(data, 0, 2);
            return data[0] & 0xFF | (data[1] & 0xFF) << 8 << 16 >> 16;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A second call after success returns at once; on failure the path is retried with a leading
     * slash.
     */
    private boolean loadImage() {
        if (image != null) {
            return true;
        }
        try {
            image = Image.createImage(imagePath);
        } catch (Exception e1) {
            try {
                image = Image.createImage("/" + imagePath);
            } catch (Exception e2) {
                System.out.println("Exception while loading Sprite Image:" + e2.toString());
                return false;
            }
        }
        return true;
    }

    private boolean loadData() {
        InputStream in = null;
        try {
            int count;
            int listLength;
            in = Class.forName("Sprite").getResourceAsStream(dataPath);
            // The layout starts with a version that must be 1; any other value closes the stream
            // and reports failure.
            formatVersion = readShort(in);
            if (formatVersion != 1) {
                in.close();
                return false;
            }
            readShort(in); // skip an unused value
            count = readShort(in);
            // Each source rectangle holds x, y, width and height in image pixels.
            frames = new short[count][4];
            for (int i = 0; i < count; i++) {
                frames[i][0] = (short) readShort(in);
                frames[i][1] = (short) readShort(in);
                frames[i][2] = (short) readShort(in);
                frames[i][3] = (short) readShort(in);
            }
            count = readShort(in);
            modules = new short[count][][];
            anchors = new int[count][4];
            for (int i = 0; i < count; i++) {
                listLength = readShort(in);
                // Each placed entry holds a source rectangle index, x and y offsets, and a
                // transforms index.
                modules[i] = new short[listLength][4];
                for (int l = 0; l < listLength; l++) {
                    modules[i][l][0] = (short) readShort(in);
                    modules[i][l][1] = (short) readShort(in);
                    modules[i][l][2] = (short) readShort(in);
                    modules[i][l][3] = (short) readShort(in);
                }
                anchors[i][0] = readShort(in);
                anchors[i][1] = readShort(in);
                anchors[i][2] = readShort(in);
                anchors[i][3] = readShort(in);
            }
            count = readShort(in);
            sequences = new short[count][][];
            currentFrames = new short[count];
            for (int i = 0; i < count; i++) {
                currentFrames[i] = 0;
                listLength = readShort(in);
                // Each step holds a placed-list index, then dx and dy added when the step is
                // drawn.
                sequences[i] = new short[listLength][3];
                for (int l = 0; l < listLength; l++) {
                    sequences[i][l][0] = (short) readShort(in);
                    sequences[i][l][1] = (short) readShort(in);
                    sequences[i][l][2] = (short) readShort(in);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Exception while loading Sprite Data:" + e.toString());
            e.printStackTrace();
            try {
                in.close();
            } catch (Exception closing) {
            }
            return false;
        }
        return true;
    }

    public final int getFrameWidth(int frameIdx) {
        return frames[frameIdx][2];
    }

    public final int getFrameHeight(int frameIdx) {
        return frames[frameIdx][3];
    }

    public final int getMinX(int animIdx) {
        // Starts at 1000, so an empty list or one whose offsets are all 1000 or more returns 1000.
        short minX = 1000;
        for (int i = 0; i < modules[animIdx].length; i++) {
            if (minX > modules[animIdx][i][1]) {
                minX = modules[animIdx][i][1];
            }
        }
        return minX;
    }

    public final int getMinY(int animIdx) {
        short minY = 1000;
        for (int i = 0; i < modules[animIdx].length; i++) {
            if (minY > modules[animIdx][i][2]) {
                minY = modules[animIdx][i][2];
            }
        }
        return minY;
    }

    /**
     * Right edge of the rightmost entry minus the leftmost offset, ignoring rotation; e.g. widths
     * 10 at x=-4 and 6 at x=8 give 14 - (-4) = 18.
     */
    public final int getWidth(int animIdx) {
        int maxX = 0;
        for (int i = 0; i < modules[animIdx].length; i++) {
            int frameW = getFrameWidth(modules[animIdx][i][0]);
            if (maxX < frameW + modules[animIdx][i][1]) {
                maxX = frameW + modules[animIdx][i][1];
            }
        }
        // maxX starts at 0, so if every right edge is negative the result is just -minX.
        return maxX - getMinX(animIdx);
    }

    public final int getHeight(int animIdx) {
        int maxY = 0;
        for (int i = 0; i < modules[animIdx].length; i++) {
            int frameH = getFrameHeight(modules[animIdx][i][0]);
            if (maxY < frameH + modules[animIdx][i][2]) {
                maxY = frameH + modules[animIdx][i][2];
            }
        }
        return maxY - getMinY(animIdx);
    }

    /**
     * Shifts the origin to (x, y) for the loop and shifts it back afterwards, leaving the caller's
     * translation unchanged.
     */
    public final void draw(Graphics g, int animIdx, int x, int y) {
        g.translate(x, y);
        for (int i = 0; i < modules[animIdx].length; i++) {
            short[] module = modules[animIdx][i];
            short frIdx = module[0];
            short mx = module[1];
            short my = module[2];
            short trIdx = module[3];
            // A failing entry is logged and skipped so the rest of the list still draws.
            try {
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the destination is the rectangle's
                // centre: offset plus half the size, e.g. mx=4 and width 10 put the centre at 9
                // and an untransformed left edge at 4, with transforms turning about that centre.
                g.drawRegion(
                        image,
                        frames[frIdx][0],
                        frames[frIdx][1],
                        frames[frIdx][2],
                        frames[frIdx][3],
                        transforms[trIdx],
                        mx + (frames[frIdx][2] >> 1),
                        my + (frames[frIdx][3] >> 1),
                        3);
            } catch (Exception e) {
                System.out.println(imagePath + " error:" + e + "in module no:" + frIdx);
            }
        }
        g.translate(-x, -y);
    }

    public final int getCurrentFrame(int animIdx) {
        return currentFrames[animIdx];
    }

    /**
     * Returns a copy, so callers may change the result without touching the stored anchors.
     */
    public final int[] getAnchor(int i) {
        int[] result = new int[4];
        System.arraycopy(anchors[i], 0, result, 0, result.length);
        return result;
    }

    /**
     * Combines the anchor of the list named by the current step with that step's dx and dy; the
     * third and fourth values are returned unchanged.
     */
    public final int[] getFrameOffset(int animIdx) {
        int seqIdx = sequences[animIdx][currentFrames[animIdx]][0];
        int[] result = getAnchor(seqIdx);
        int mdx = getSequenceDx(animIdx, currentFrames[animIdx]);
        int mdy = getSequenceDy(animIdx, currentFrames[animIdx]);
        result[0] += mdx;
        result[1] += mdy;
        return result;
    }

    public final int getSequenceModule(int animIdx, int frameIdx) {
        return sequences[animIdx][frameIdx][0];
    }

    public final int getSequenceDx(int animIdx, int frameIdx) {
        return sequences[animIdx][frameIdx][1];
    }

    public final int getSequenceDy(int animIdx, int frameIdx) {
        return sequences[animIdx][frameIdx][2];
    }

    public final void nextFrame(int animIdx) {
        if (sequences[animIdx].length == 0) {
            return;
        }
        // Wraps to the start, e.g. with three steps, step 2 becomes 0.
        currentFrames[animIdx] = (byte) ((currentFrames[animIdx] + 1) % sequences[animIdx].length);
    }

    /**
     * The step's dx and dy become draw's x and y, so the list lands at (x + dx, y + dy).
     */
    public final void drawCurrent(Graphics g, int animIdx, int x, int y) {
        g.translate(x, y);
        if (sequences[animIdx].length != 0) {
            draw(g, sequences[animIdx][currentFrames[animIdx]][0],
                    sequences[animIdx][currentFrames[animIdx]][1],
                    sequences[animIdx][currentFrames[animIdx]][2]);
        }
        g.translate(-x, -y);
    }

    /**
     * Moves one step without wrapping; returns false once the last step is reached, and true for
     * an empty sequence.
     */
    public final boolean advanceFrame(int animIdx) {
        if (sequences[animIdx].length == 0) {
            return true;
        }
        boolean advanced = false;
        if (currentFrames[animIdx] < sequences[animIdx].length - 1) {
            currentFrames[animIdx]++;
            advanced = true;
        }
        return advanced;
    }

    public final void resetFrame(int animIdx) {
        currentFrames[animIdx] = 0;
    }
}

/*
 * Sprite gives one class several layouts of its parts array, chosen by the constructor used, and
 * adds static fixed-point helpers in which 4096 stands for 1.0, since fixedMul and fixedDiv shift
 * by 12. build reads a packed frame table and its tile images into a three-slot sprite, and
 * drawParts draws one frame of it by copying transformed image regions from those tiles. The
 * four-slot animated constructor wraps such a sprite, or a depth-level set made by the
 * six-argument constructor, and setAnimation and advanceAnimation step its current frame against
 * Main.game.currentTime. loadTable fills Game.shapes with vector shape records that paintShapes
 * projects into the shared projected buffer, while loadSequence registers bitmap fonts that the
 * two-int constructor and drawText use. Static state must be ready first: clearCache before build,
 * intPool and poolTop before acquireInts, loadSequence before a font sprite is made, and loadTable
 * before paintShapes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Set only by the effect constructor; every other constructor leaves it null.
     */
    Game game;

    /**
     * Tile sprites made by build, keyed by tile path, an underscore and the level index. Only
     * clearCache creates the table, and build both reads and fills it, so a later build with the
     * same path and index gets the stored tile whatever scale or tint it asks for.
     */
    private static Hashtable cache;
    /**
     * Screen points of the shape being painted, stored as x, y pairs with point n at 2n and 2n +
     * 1. loadTable sizes it from the last short of the shape stream. Line and triangle records
     * look points up by number, so the point records of types 4 and 5 must come before them in a
     * shape's parts.
     */
    private static int[] projected;

    /**
     * Last square root found by computeTrig, reused as the starting
     * guess of the next call when asked for.
     */
    public static int lastScale;

    /**
     * Lookup table read by interpolateTable.
     */
    public static long[] sqrtTable;

    /**
     * Pool of three-element arrays handed out by acquireInts.
     */
    public static int[][] intPool;

    /**
     * Index of the next free array in intPool.
     */
    public static int poolTop;

    /**
     * Loaded bitmap font sequences, shared by all text sprites.
     */
    private static Vector sequences;

    /**
     * Vertical position taken relative to game.originY, set only by the effect constructor.
     */
    public int offset;
    public String tag;
    public String hint;
    public String text;
    public String note;
    public String label;
    public Image image;
    public Object[] parts;

    /**
     * Like the other slot accessors, this casts a fixed slot, so on a sprite of another layout it
     * throws ClassCastException or returns null. Slot 5 is filled by setAltText in the eight-slot
     * text layout.
     */
    public char[] getAltTextChars() {
        return (char[])parts[5];
    }

    /**
     * The same slot as getStateInts: the int[15] state of an animated sprite or the int[12] state
     * of a text sprite.
     */
    public int[] getStateArray() {
        return (int[])parts[0];
    }

    /**
     * The frame-table sprite passed to the animated constructor; it is null when that sprite was
     * given a level set instead.
     */
    public Sprite getPrimary() {
        return (Sprite)parts[2];
    }

    /**
     * Reads the int[] in slot 2 at the position held in state element 2, so slot 2 must hold an
     * int[] here and not the Sprite the animated layout keeps there.
     */
    public int getCurrentFrame() {
        return ((int[])parts[2])[getStateInts()[2]];
    }

    public char[][][] getCharBlocks() {
        return (char[][][])parts[1];
    }

    public int[] getStateInts() {
        return (int[])parts[0];
    }

    /**
     * An animated sprite over game.effectSprite, created and started on a random sequence by the
     * effect constructor.
     */
    Sprite overlay;

    /**
     * Holds the x position in the effect constructor and the text anchor in the font constructor.
     * drawCharsAt and drawCharsRange hand it to drawLabel in its color slot.
     */
    int anchor;

    /**
     * The flip byte given to the effect constructor.
     */
    byte flags;

    /**
     * Runs drawText with a null Graphics and anchor 0, so it only adds up widths, with no flag
     * bits or alignment. It needs a font sprite whose slot 0 holds a loaded sequence.
     */
    public int measureText(char[] res) {
        return drawText(null, res, 0, res.length, 0, 0, 0);
    }

    private static int wrapAngle(int angle, int mod) {
        // Removes whole multiples of mod so the result lies in 0 to mod - 1. For 30000 with mod
        // 25735, fixedDiv gives 4774, and shifting by 12 gives quotient 1, so 30000 - 25735 =
        // 4265. For -1000, fixedDiv gives -159 and the arithmetic shift floors it to -1, so the
        // result is -1000 + 25735 = 24735.
        return angle - fixedMul((fixedDiv(angle, mod) >> 12) << 12, mod);
    }

    /**
     * Sets the drawing color from a packed pair of values,
     * shaded by the given amount.
     */
    private static void applyColor(Graphics g, int shade, int high, int low) {
        // Packs high into the upper 16 bits and the low 16 bits of low below it; high 0x12 and low
        // 0x3456 give 0x123456.
        int color = high << 16 | low & 0xffff;
        // The shade goes to Game.blendColor together with Game.colors[16], 0 and 4096; the mix
        // that results is decided by that method.
        color = Game.blendColor(color, Game.colors[16], 0, shade, 4096);
        g.setColor(color);
    }

    /**
     * Draws a region of this sprite's image, ignoring any failure.
     */
    public void drawFrame(Graphics g, int fx, int fy, int fw, int fh, int transform, int tx, int ty) {
        try {
            // With the TOP|LEFT anchor, (tx, ty) is the top-left corner of the region after the
            // transform. Any exception is swallowed, such as the IllegalArgumentException
            // drawRegion throws for a region outside the image, so a bad part draws nothing and
            // the caller goes on with the next part.
            g.drawRegion(image, fx, fy, fw, fh, transform, tx, ty, Graphics.TOP|Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the total length of the first "blockCount" char blocks.
     */
    int sumBlockLengths(int blockCount) {
        // blockCount must not be more than the number of blocks, and 0 gives 0. setFrame uses this
        // to turn a block index into the char offset where that block starts.
        int length = 0;
        char[][][] blocks = getCharBlocks();
        for (int i = 0; i < blockCount; i++) {
            length += blocks[i].length;
        }
        return length;
    }

    /**
     * Scales a coordinate, rounding up so that scaling back reaches it,
     * and keeps it below "count" when count is not negative.
     */
    static int findFrameIndex(int requested, int scale, int count) {
        // Scales by the fixed-point factor and cuts the result to a short. For requested 11 and
        // scale 2048 this gives 22528 >> 12 = 5.
        int index = (short)(requested * scale >> 12);
        // The inverse factor, so that index * corrective >> 12 maps the index back; scale 0 makes
        // fixedDiv throw ArithmeticException. Scale 2048 gives 8192.
        int corrective = fixedDiv(4096, scale);
        // Rounds up until mapping back reaches the request. In the example above, 5 maps back to
        // 10, which is below 11, so the index becomes 6, which maps back to 12.
        while ((index * corrective >> 12) < requested) {
            index++;
        }
        // build passes the tile width or height here, or -1 when no tile is loaded or the value is
        // an offset, and -1 skips the clamp.
        if (count >= 0) {
            if (index > count - 1) {
                return count - 1;
            }
        }
        return index;
    }

    int getExtent(boolean vertical) {
        // Only shape sprites fit here, because each part is cast to short[]. The first type 4
        // record decides the result: vertically the distance between the y of its points 0 and 1,
        // horizontally between the x of its points 0 and 2, each times 16. With no type 4 record
        // the result is 0.
        int count = parts.length;
        for (int i = 0; i < count; i++) {
            short[] stats = (short[])parts[i];
            if (stats != null) {
                if (stats[0] == 4) {
                    if (vertical) {
                        return Math.abs((stats[5] << 4) - (stats[7] << 4));
                    }
                    return Math.abs((stats[4] << 4) - (stats[8] << 4));
                }
            }
        }
        return 0;
    }

    public static boolean intersects(int tx, int ty, int tw, int th, int rx, int ry, int rw, int rh) {
        // Rectangles are half-open, so ones that only touch do not count. A target at (0, 0, 10,
        // 10) and a rectangle at x 10 return false.
        if (rx >= tx + tw || rx + rw <= tx || ry >= ty + th || ry + rh <= ty) {
            return false;
        }
        return true;
    }

    public static boolean isSpecialId(int id) {
        // True only for the ids 45 to 53, inclusive.
        if (45 != id && 46 != id && 47 != id && 48 != id && 49 != id && 50 != id && 51 != id && 52 != id && 53 != id) {
            return false;
        }
        return true;
    }

    static int getLinkedShape(int id) {
        // Reads the low 12 bits of element 2 of the shape's first part, which loadTable fills from
        // the header record's second byte. Gives -1 for an id outside Game.shapes or an empty
        // slot.
        if (id >= 0 && id < Game.shapes.length) {
            Sprite shape = Game.shapes[id];
            if (shape != null) {
                return ((short[])shape.parts[0])[2] & 0xfff;
            }
        }
        return -1;
    }

    public static int validateFrame(int id) {
        int linked = getLinkedShape(id);
        // loadTable stores shape i at id i + 22, so this holds when a shape's linked value equals
        // its own load index and is above 0. Id 30 with linked value 8 returns 30, and with any
        // other value it returns -1.
        if (linked > 0 && linked + 22 == id) {
            return id;
        }
        return -1;
    }

    public Sprite() {
    }

    public static void clearCache() {
        // Cached tiles are dropped together with the table, and System.gc asks the VM to free
        // them.
        cache = new Hashtable();
        System.gc();
    }

    public char[][] getCharRows() {
        return (char[][])parts[6];
    }

    public int drawLevel(Graphics g, int frame, int sequence, int x, int y, int depth) {
        // Picks the level sprite whose depth band covers depth and returns drawParts' bit result,
        // with bit 1 for tiles drawn and bit 2 for tiles missing.
        Sprite subSprite = (Sprite)parts[selectPart(depth)];
        return subSprite.drawParts(g, frame, -1, x, y);
    }

    public void drawString(Graphics g, String str, int x, int y, int a) {
        char[] text = str.toCharArray();
        // Draws through drawText with the bitmap font, not the system font.
        drawCharsAligned(g, text, 0, text.length, x, y, a);
    }

    /**
     * Draws the whole char array with the sprite font.
     */
    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        drawText(g, text, 0, text.length, x, y, anchor);
    }

    public void drawCharsAligned(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        drawText(g, text, offset, length, x, y, anchor);
    }

    /**
     * Draws a range of chars with the current system font.
     */
    public void drawCharsRange(Graphics g, char[] text, int offset, int length, int x, int y, int align) {
        // Copies just the range into a String, then draws it with the current system font through
        // drawLabel, where align is used as the anchor.
        String s = new String(text, offset, length);
        drawLabel(g, s, x, y, anchor, align);
    }

    /**
     * Draws all chars with the current system font.
     */
    public void drawCharsAt(Graphics g, char[] text, int x, int y, int align) {
        String s = new String(text);
        drawLabel(g, s, x, y, this.anchor, align);
    }

    /**
     * Returns a pooled copy of a three-element vector.
     */
    public static int[] copyInts(int[] v) {
        // Comes from the pool; the caller must give it back with releaseInts, or the pool runs
        // out.
        int[] three = acquireInts();
        three[0] = v[0];
        three[1] = v[1];
        three[2] = v[2];
        return three;
    }

    public static int[] newVec3(int x, int y, int z) {
        int[] three = acquireInts();
        three[0] = x;
        three[1] = y;
        three[2] = z;
        return three;
    }

    /**
     * The product is made in a long, so it does not overflow before the division; mulDiv(3,
     * 1000000000, 4) gives 750000000. The division truncates toward zero, and b of 0 throws
     * ArithmeticException.
     */
    public static int mulDiv(int scale, int a, int b) {
        long c = a;
        c *= scale;
        c /= b;
        return (int)c;
    }

    /**
     * Multiplies two ints together and shifts the result
     * right by 12.
     */
    public static int fixedMul(int cc, int scale) {
        // Doubled in fixed point: fixedMul(8192, 6144) is 2 times 1.5 = 12288. The shift floors,
        // so fixedMul(-1, 1) is -1, and the cast to int drops high bits of a product that does not
        // fit.
        long c = cc;
        c *= scale;
        c >>= 12;
        return (int)c;
    }

    /**
     * Shifts the first int left by 12 and divides it
     * by the second.
     */
    public static int fixedDiv(int cc, int dd) {
        // fixedDiv(4096, 8192) gives 2048, which is 1 / 2. The long keeps the shifted value from
        // overflowing, and dd of 0 throws ArithmeticException.
        long c = cc;
        c <<= 12;
        c /= dd;
        return (int)c;
    }

    /**
     * Takes a three-element array from the pool and clears it.
     */
    public static int[] acquireInts() {
        // The pool works as a stack: this takes the slot at poolTop and moves down, so poolTop
        // must be 0 or more, and an empty pool throws ArrayIndexOutOfBoundsException. The slot
        // keeps its reference, and releaseInts overwrites it later.
        int[] three = intPool[poolTop];
        three[0] = 0;
        three[1] = 0;
        three[2] = 0;
        poolTop--;
        return three;
    }

    public static void releaseInts(int[] three) {
        // Puts the array back one slot above the top. Each call must match one acquireInts, or the
        // index runs past the array.
        poolTop++;
        intPool[poolTop] = three;
    }

    /**
     * Rotates a 3D point around the x axis.
     */
    public static int[] rotateX(int[] v, int angle, int[] three) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        // y is held in a local and three[2] is written before three[1], so v and three may be the
        // same array. three[0] is not written, so a separate three must already hold the x value.
        int y = fixedMul(v[1], cos) - fixedMul(v[2], sin);
        three[2] = fixedMul(v[1], sin) + fixedMul(v[2], cos);
        three[1] = y;
        return three;
    }

    /**
     * Rotates a 3D point around the y axis.
     */
    public static int[] rotateY(int[] v, int angle, int[] three) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        // As in rotateX, v and three may be the same array. three[1] is left as it was.
        int z = fixedMul(v[2], cos) - fixedMul(v[0], sin);
        three[0] = fixedMul(v[2], sin) + fixedMul(v[0], cos);
        three[2] = z;
        return three;
    }

    /**
     * Scales a 3D point by a fixed point factor.
     */
    public static int[] scale3(int[] v, int scale, int[] three) {
        // Each element reads only its own index, so v and three may be the same array.
        three[0] = fixedMul(v[0], scale);
        three[2] = fixedMul(v[2], scale);
        three[1] = fixedMul(v[1], scale);
        return three;
    }

    /**
     * Scales a 2D point by a fixed point factor.
     */
    public static int[] scale2(int[] v, int scale, int[] two) {
        two[0] = fixedMul(v[0], scale);
        two[1] = fixedMul(v[1], scale);
        return two;
    }

    /**
     * Stores the difference of two 2D vectors in "two" and returns it.
     */
    public static int[] subtract2(int[] a, int[] b, int[] two) {
        two[0] = a[0] - b[0];
        two[1] = a[1] - b[1];
        return two;
    }

    /**
     * Stores the sum of two 2D vectors in "two" and returns it.
     */
    public static int[] add2(int[] a, int[] b, int[] two) {
        two[0] = a[0] + b[0];
        two[1] = a[1] + b[1];
        return two;
    }

    /**
     * Stores the sum of two 3D vectors in "three" and returns it.
     */
    public static int[] add3(int[] a, int[] b, int[] three) {
        three[0] = a[0] + b[0];
        three[2] = a[2] + b[2];
        three[1] = a[1] + b[1];
        return three;
    }

    /**
     * Stores the difference of two 3D vectors in "three" and returns it.
     */
    public static int[] subtract3(int[] a, int[] b, int[] three) {
        three[0] = a[0] - b[0];
        three[2] = a[2] - b[2];
        three[1] = a[1] - b[1];
        return three;
    }

    /**
     * Copies the contents of 3D vector "a" into "three".
     */
    public static void copyVec3(int[] a, int[] three) {
        three[0] = a[0];
        three[1] = a[1];
        three[2] = a[2];
    }

    /**
     * Copies the contents of 2D vector "a" into "two".
     */
    public static void copyVec2(int[] a, int[] two) {
        two[0] = a[0];
        two[1] = a[1];
    }

    public static int[] newVec2(int u, int v) {
        // Not pooled, so it must not be passed to releaseInts.
        return new int[] {u, v};
    }

    public Sprite(byte[] buffer) {
        // Image.createImage throws IllegalArgumentException when the bytes cannot be decoded as an
        // image.
        this(Image.createImage(buffer, 0, buffer.length));
    }

    public Sprite(byte[] source, int scaleX, int scaleY, int key, int index, boolean flag) {
        // The bytes are scaled first and then tinted with key and index before being decoded.
        byte[] buffer = Game.scaleImage(source, scaleX, scaleY);
        Game.tintImage(buffer, key, index);
        this.image = Image.createImage(buffer, 0, buffer.length);
    }

    public Sprite(Game game, int x, int y, byte flip) {
        this.game = game;
        // The overlay wraps game.effectSprite as its primary frame table.
        overlay = new Sprite(game.effectSprite, null, 0, true);
        int seq = Game.random(0, 5);
        // Mode 1 loops, and the random start index is used as the first step of the sequence.
        overlay.setAnimation(seq, 1, Game.random(0, 16), true);
        // In this layout anchor holds the x position.
        this.anchor = x;
        offset = y - game.originY;
        this.flags = flip;
    }

    private Sprite(Image img) {
        image = img;
    }

    public Sprite(int parts) {
        // Every slot starts empty; the callers fill in the layout they need.
        this.parts = new Object[parts];
    }

    public Sprite(boolean laddered, boolean seq) {
        // Both arguments are ignored and the result has no parts; loadTable then gives it a parts
        // array of its own.
        this(0);
    }

    private Sprite(short[] data, int[] width, Sprite[] tiles) {
        // Frame-table layout: the short table in slot 0, slot 1 empty, and the tile sprites in
        // slot 2, which drawParts indexes by tile number.
        this(3);
        parts[0] = data;
        parts[1] = null;
        parts[2] = tiles;
    }

    public Sprite(boolean linked) {
        this(8);
        {
            // Text state used by the setters below: 3 and 4 are the text indexes, 5 the timer, 6
            // the delay, and 10 and 11 the offset.
            int[] intlets = new int[12];
            parts[0] = intlets;
        }
    }

    public void setText(char[] text, int index) {
        // Stores the index next to the array, so indexOfPart can map the array back to it.
        int[] intlets = (int[])parts[0];
        intlets[3] = index;
        parts[4] = text;
    }

    public void setAltText(char[] text, int index) {
        int[] intlets = (int[])parts[0];
        intlets[4] = index;
        parts[5] = text;
    }

    public void setDelay(int delay) {
        int[] intlets = (int[])parts[0];
        intlets[6] = delay;
    }

    public static int calcHeaderSize(short[] data) {
        // Three header shorts plus seven per frame record; a table with 10 frames gives 73, where
        // the animation index begins.
        return 3 + data[1]*7;
    }

    public static int measureWidth(char[] text) {
        // Uses the system font of Game.textGraphics, not the bitmap font that drawText uses.
        String str = new String(text);
        return Game.textGraphics.getFont().stringWidth(str);
    }

    public int measureSubstring(char[] text, int offset, int length) {
        String str = new String(text, offset, length);
        return Game.textGraphics.getFont().stringWidth(str);
    }

    public int getFontHeight() {
        return Game.textGraphics.getFont().getHeight();
    }

    public int countAllChars() {
        // Adds up the lengths of all char blocks in slot 1.
        return sumBlockLengths(getCharBlocks().length);
    }

    public void setTimer(int timer) {
        int[] intlets = (int[])parts[0];
        intlets[5] = timer;
    }

    public void setOffsetXY(int x, int y) {
        int[] intlets = (int[])parts[0];
        intlets[10] = x;
        intlets[11] = y;
    }

    public int indexOfPart(Object part) {
        int[] intlets = (int[])parts[0];
        // Checks only slots 4 and 5, by identity and not by content. When the same array is in
        // both, the index from setText wins because slot 4 is checked first.
        for (int j = 0; j < 2; j++) {
            Object compare = parts[4 + j];
            if (compare == part) {
                return intlets[3 + j];
            }
        }
        return -1;
    }

    public int getIndexedValue(int index) {
        // Wraps one time only: with 10 chars, 12 becomes 2 and -3 becomes 7, but 25 stays out of
        // range. The value is read from the int[] in slot 2.
        if (index >= 0) {
            if (index >= countAllChars()) {
                index -= countAllChars();
            }
        } else {
            index += countAllChars();
        }
        return ((int[])parts[2])[index];
    }

    void resetLoop() {
        int[] intlets = getStateInts();
        // Mode 10 in state element 1 starts from block 1 and every other mode from block 0. The
        // char offset in element 7 is set back to 0 either way.
        if (intlets[1] == 10) {
            intlets[2] = 1;
        } else {
            intlets[2] = 0;
        }
        intlets[7] = 0;
    }

    public static Sprite load(String in, String sub) {
        // Scale and tint are 0 and scaled is 0, so build takes the unscaled path and
        // findFrameIndex never sees a zero scale. Tiles are cached under level index 0.
        return build(in, sub, null, null, 0, 0, 0, 0, 0, null, 0);
    }

    public void setFrame(int index) {
        int[] intlets = getStateInts();
        intlets[2] = index;
        // In mode 2 only the block index changes and the char offset is left as it was.
        if (intlets[1] == 2) {
            return;
        }
        // The offset is the char count of all blocks before the new one; with block lengths 3, 4
        // and 5, index 2 gives 7.
        intlets[7] = sumBlockLengths(intlets[2]);
    }

    public void drawOverlay(Graphics g, int x, int y, int z) {
        // Flag 2 is set when the animated constructor finishes and when a play-once animation
        // ends, and setAnimation clears it, so a hidden sprite draws nothing.
        if (getFlags()[2]) {
            return;
        }
        // A level set, when present, takes the place of the primary and chooses its level by z.
        Sprite fallback = getFallback();
        if (fallback != null) {
            fallback.drawLevel(g, getStateArray()[2], -1, x, y, z);
            return;
        }
        getPrimary().drawParts(g, getStateArray()[2], -1, x, y);
    }

    public boolean[] getFlags() {
        // Flag 0 lets advanceAnimation run and flag 2 hides the sprite from drawOverlay; the
        // constructor sets flags 0 and 1.
        return (boolean[])parts[1];
    }

    public Sprite getFallback() {
        return (Sprite)parts[3];
    }

    public char[] getTextChars() {
        return (char[])parts[4];
    }

    public short[] getShortData() {
        return (short[])parts[0];
    }

    /**
     * Picks the part whose depth band contains the given depth.
     */
    int selectPart(int depth) {
        int length = parts.length;
        // The bands grow linearly: band k is (k + 1) units wide, so n bands use n(n + 1)/2 units
        // of the range from Game.nearDepth to 286720.
        int unit = (286720 - Game.nearDepth) / (length*(length + 1)/2);
        int start = Game.nearDepth;
        int index = 0;
        int middle = start;
        int end = start + unit;
        // Moves to the next band while the current band's middle is not past depth, and stops at
        // the last part. With 4 parts and nearDepth 0, the unit is 28672 and the middles are 14336
        // and 57344, so depth 50000 picks part 1.
        while (index < length - 1) {
            middle = start + ((end - start)/2);
            if (middle > depth) {
                break;
            }
            start = end;
            index++;
            // The next band is one unit wider than the one just passed.
            end += unit*(index + 1);
        }
        return index;
    }

    public void copyFrames(Sprite source) {
        int size = parts.length;
        for (int i = 0; i < size; i++) {
            // source must have at least as many levels as this sprite. Each level keeps its own
            // tiles but takes the frame table of the matching source level.
            short[] data = ((Sprite)source.parts[i]).getShortData();
            Sprite part = (Sprite)parts[i];
            part.parts[0] = data;
        }
    }

    public short[] getShortFrame() {
        Sprite fallback = getFallback();
        if (fallback != null) {
            // For a level set, timing and frame records always come from level 0, whatever level
            // is being drawn.
            Sprite frame = (Sprite)fallback.parts[0];
            return frame.getShortData();
        }
        return getPrimary().getShortData();
    }

    public int[] getFrameBoxAt(int frame, int[] box, int depth) {
        Sprite fallback = getFallback();
        if (fallback != null) {
            // The level is chosen by depth in the same way as drawLevel, so the box matches the
            // frame that is drawn.
            int index = fallback.selectPart(depth);
            Sprite sprite = (Sprite)fallback.parts[index];
            return sprite.getFrameBox(frame, box);
        }
        return getPrimary().getFrameBox(frame, box);
    }

    /**
     * Returns the bounding box of one frame, or an empty box
     * when the index is out of range.
     */
    public int[] getFrameBox(int index, int[] box) {
        if (box == null) {
            // With a null box a new array is allocated, so callers should use the return value.
            box = new int[4];
        }
        short[] data = getShortData();
        if (index < 0 || index >= data[1]) {
            // Out of range, this returns a new array, not "box", so callers must use the return
            // value.
            return new int[] { 0, 0, 0, 0 };
        }
        // Each frame record holds x, y, width and height first; elements 4 to 6 hold the frame
        // drawn beneath, the offset of its part entries and their count.
        int offset = 3 + index*7;
        box[0] = data[offset];
        box[1] = data[offset + 1];
        box[2] = data[offset + 2];
        box[3] = data[offset + 3];
        return box;
    }

    private void updateFrameBounds() {
        // When the primary is not null, the primary's own table is used, because getShortFrame
        // prefers it when no level set is given.
        short[] data = getShortFrame();
        if (getPrimary() != null) {
            int index = 3 + getStateArray()[2]*7;
            // Elements 3 and 4 become the sprite position plus the frame's x and y offset, and 5
            // and 6 the frame's width and height.
            getStateArray()[3] = getStateArray()[0] + data[index];
            getStateArray()[4] = getStateArray()[1] + data[index + 1];
            getStateArray()[5] = data[index + 2];
            getStateArray()[6] = data[index + 3];
        } else {
            // Without a primary, only the position is copied, and the width and height stay as
            // they were.
            getStateArray()[3] = getStateArray()[0];
            getStateArray()[4] = getStateArray()[1];
        }
    }

    public Sprite(Sprite primary, Sprite levels, int frame, boolean j) {
        this(4);
        {
            // State: 0 and 1 position, 2 current frame, 3 to 6 frame box, 7 mode, 8 queued mode, 9
            // animation, 10 queued animation or -1, 11 step, 12 queued step, 13 step start time,
            // 14 step direction.
            int[] intlets = new int[15];
            parts[0] = intlets;
            boolean[] toggles = new boolean[4];
            parts[1] = toggles;
            // A primary wins; levels is stored only when primary is null.
            if (primary != null) {
                parts[2] = primary;
            } else {
                parts[3] = levels;
            }
            getFlags()[0] = true;
            getFlags()[1] = true;
            // Starts animation 0 looping at step 0. This needs Main.game and a table with at least
            // one animation, and it clears flag 2.
            setAnimation(0, 1, 0, true);
            if (primary != null) {
                getStateArray()[0] = 0;
                getStateArray()[1] = 0;
                updateFrameBounds();
            }
            // Sets flag 2 again, so a fresh sprite stays hidden until setAnimation is called.
            getFlags()[2] = true;
        }
    }

    /**
     * Advances the current animation by the time passed since its last
     * frame, switching to the queued animation when the current one
     * wraps or ends.
     */
    public void advanceAnimation() {
        int[] intlets = getStateArray();
        if (!getFlags()[0]) {
            return;
        }
        // Steps whose time is up are consumed in a loop, so one call catches up over several
        // steps. For a step that started at 1000 with duration 100, a time of 1250 passes two
        // steps, stops at the one due at 1300, and leaves element 13 at 1200.
        int co = Main.game.currentTime;
        short[] data = getShortFrame();
        int header = calcHeaderSize(data);
        // Each entry of the animation index holds the offset of the step list and its step count.
        int index = header + (intlets[9] << 1);
        int max = data[index + 1];
        int offset = data[index];
        int t2 = intlets[11];
        while (true) {
            int c2 = data[offset + (t2 << 1) + 1];
            // A step with duration 0 holds forever, so the loop stops.
            if (c2 == 0) {
                break;
            }
            int eco = intlets[13] + c2;
            // Comparing the difference rather than the values keeps the test correct when the time
            // counter wraps past the int range.
            if (eco - co > 0) {
                break;
            }
            // The direction is +1, -1 or 0, set by setAnimation and reversed by mode 2.
            t2 += intlets[14];
            int wrap = 0;
            switch (intlets[7]) {
            case 0: // plays once, then stops
                if (t2 >= max) {
                    getFlags()[2] = true;
                    t2 = max - 1;
                    wrap = 1;
                }
                break;
            case 1: // loops
                if (t2 >= max) {
                    t2 = 0;
                    wrap = 1;
                }
                break;
            case 2: // plays back and forth
                if (t2 > 0) {
                    if (t2 >= max - 1) {
                        t2 = max - 1;
                        intlets[14] = -1;
                        wrap = 1;
                    }
                    break;
                }
                t2 = 0;
                intlets[14] = 1;
                wrap = 1;
                break;
            case 3: // plays once in reverse, then stops
                if (t2 < 0) {
                    getFlags()[2] = true;
                    wrap = 1;
                    t2 = 0;
                }
                break;
            case 4: // loops in reverse
                if (t2 < 0) {
                    t2 = max - 1;
                    wrap = 1;
                }
                break;
            default:
                // Any other mode counts every step as an end, so a queued animation takes over at
                // the first due step.
                wrap = 1;
                break;
            }
            // On an end, a queued animation starts right away with its queued mode and step, and
            // the frame update is left to setAnimation.
            if (wrap != 0 && intlets[10] != -1) {
                setAnimation(intlets[10], intlets[8], intlets[12], true);
                return;
            }
            // The next step is timed from when the old one ended, not from now, so lateness does
            // not add up.
            intlets[13] = eco;
        }
        intlets[11] = t2;
        // Each step is a pair of frame number and duration, and the frame is the first of the two.
        int frame = data[data[header + (intlets[9] << 1)] + (t2 << 1)];
        getStateArray()[2] = frame;
        updateFrameBounds();
    }

    /**
     * Starts an animation now, or queues it to follow the current
     * one when "now" is false.
     */
    public void setAnimation(int animation, int mode, int index, boolean now) {
        if (animation < 0) {
            return;
        }
        // Even a queued start shows the sprite again.
        getFlags()[2] = false;
        int[] intlets = getStateArray();
        // A queued animation only takes over when advanceAnimation reaches an end of the current
        // one.
        if (!now) {
            intlets[10] = animation;
            intlets[8] = mode;
            intlets[12] = index;
            return;
        }
        // Starting now drops anything queued.
        intlets[10] = -1;
        intlets[9] = animation;
        intlets[11] = index;
        intlets[13] = Main.game.currentTime;
        getStateArray()[7] = mode;

        switch (mode) {
        case 0:
        case 1:
        case 2:
            intlets[14] = 1;
            break;
        case 3:
        case 4:
            intlets[14] = -1;
            break;
        default:
            intlets[14] = 0;
            break;
        }
        short[] data = getShortFrame();
        int index2 = calcHeaderSize(data);
        int loffset = data[index2 + (getStateArray()[9] << 1)];
        // Only the current frame is set here; the box in elements 3 to 6 is updated by the next
        // advanceAnimation.
        short c0 = data[loffset + (index << 1)];
        getStateArray()[2] = c0;
    }

    private static void drawLabel(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(color);
        int dx = 0;
        int dy = 0;
        int width = g.getFont().stringWidth(text);
        int height = g.getFont().getHeight();
        // LEFT wins over HCENTER, and HCENTER wins over RIGHT; for a width of 60, HCENTER shifts
        // the text 30 to the left.
        if ((Graphics.LEFT & anchor) == 0) {
            if ((Graphics.HCENTER & anchor) == 0) {
                if ((Graphics.RIGHT & anchor) != 0) {
                    dx = -width;
                }
            } else {
                dx = -width / 2;
            }
        } else {
            dx = 0;
        }
        // TOP wins over VCENTER, and VCENTER wins over BOTTOM; BASELINE alone leaves dy at 0.
        if ((Graphics.TOP & anchor) == 0) {
            if ((Graphics.VCENTER & anchor) == 0) {
                if ((Graphics.BOTTOM & anchor) != 0) {
                    dy = -height;
                }
            } else {
                dy = -height / 2;
            }
        } else {
            dy = 0;
        }
        // The offsets are already applied, so the anchor is 0, which MIDP treats as TOP|LEFT.
        g.drawString(text, x + dx, y + dy, 0);
    }

    /**
     * Collects, for each of the 135 frames, the coordinates of
     * its parts of type 108.
     */
    public static void buildIndexLists(short[] data, int[][] lists, int count, int limit) {
        // Always reads 135 frame records, so data must hold at least that many.
        for (int block = 0; block < 135; block++) {
            int blocklen = 0;
            int index = 3 + block*7;
            int tableOffset = data[index + 5];
            int tableSize = data[index + 6];
            for (int i = 0; i < tableSize; i++) {
                // The first pass counts the matching entries, so the second pass fills an array of
                // the exact size. A frame with none gets an empty array.
                if (data[tableOffset + (i << 2)] == 108) {
                    blocklen++;
                }
            }
            lists[block] = new int[blocklen << 1];
            int index2 = 0;
            for (int i = 0; i < tableSize; i++) {
                int i2 = tableOffset + (i << 2);
                if (data[i2] == 108) {
                    // Each list stores the dx and dy of a match as a pair, in entry order.
                    lists[block][index2 << 1] = data[i2 + 1];
                    lists[block][(index2 << 1) + 1] = data[i2 + 2];
                    index2++;
                }
            }
        }
    }

    public Sprite(int sequence, int anchor) {
        // uses the font sequence registered for this id, if any
        this(1);
        this.anchor = anchor;
        Object[] seq = null;
        // sequences must already exist, so loadSequence has to run before this constructor. The
        // first sequence in load order whose id list holds the id is used.
        int size = sequences.size();
        for (int t = 0; t < size; t++) {
            seq = (Object[])sequences.elementAt(t);
            int[] intlets = (int[])seq[3];
            for (int i = 0; i < intlets.length; i++) {
                if (intlets[i] == sequence) {
                    parts[0] = seq;
                    return;
                }
            }
        }
        // With no match, slot 0 stays null, and drawText then cannot run on this sprite.
        parts[0] = null;
    }

    /**
     * Returns the rectangular area given by the header part of a shape,
     * or an empty box at the position when there is none.
     */
    public void computeBox(int[] box, int y, int x) {
        // The first header record decides the box. Its elements 3 to 6 are the extents loadTable
        // computes, times 16, and are added as 3 and 5 to x and 4 and 6 to y; note that y comes
        // before x in the parameter list.
        int length = parts.length;
        for (int j = 0; j < length; j++) {
            short[] stats = (short[])parts[j];
            if (stats != null) {
                switch (stats[0]) {
                case 0:
                    box[0] = (stats[3] << 4) + x;
                    box[1] = (stats[4] << 4) + y;
                    box[2] = (stats[5] << 4) + x;
                    box[3] = (stats[6] << 4) + y;
                    return;
                default:
                    break;
                }
            }
        }
        // Without a header record, the box shrinks to the single point.
        box[0] = x;
        box[1] = y;
        box[2] = x;
        box[3] = y;
    }

    /**
     * Draws a range of chars with the bitmap font and returns the width.
     * With a null Graphics it only measures. Flag 0x80 underlines,
     * 0x100 adds an inverted shadow to the underline, 0x200 strikes through.
     */
    public int drawText(Graphics g, char[] text, int offset, int length, int offx, int offy, int anchor) {
        // Flag bits sit above the MIDP anchor bits and are removed before alignment.
        boolean underline = (anchor & 0x80) != 0;
        boolean drawBackground = (anchor & 0x100) != 0;
        boolean strikethrough = (anchor & 0x200) != 0;
        // A sequence holds metrics in slot 0, the char map in 1, the glyph start offsets in 2, the
        // ids in 3, the image in 4 and the row gaps in 5.
        Object[] seq = (Object[])parts[0];
        int[] intlets = (int[])seq[0];
        int xspacing = intlets[2];
        int defaultWidth = intlets[3];
        String map = (String)seq[1];
        int accum = 0;
        short[] offsettable = (short[])seq[2];
        Image image = (Image)seq[4];
        anchor &= ~0x380;
        int clipw = 0;
        int cliph = 0;
        int lineHeight = 0;
        // Glyph offsets run along one strip that wraps across the rows of the image, so a glyph's
        // row is offset / width and its column offset % width.
        int wrapWidth = image.getWidth();
        int clipy = 0;
        int clipx = 0;
        if (g != null) {
            clipx = g.getClipX();
            clipy = g.getClipY();
            clipw = g.getClipWidth();
            cliph = g.getClipHeight();
            lineHeight = intlets[0];
            // The switch matches exact values, so a mixed anchor such as TOP|VCENTER falls to
            // default and is not shifted.
            switch (anchor & (Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM|Graphics.BASELINE)) {
            case Graphics.VCENTER:
                offy -= lineHeight / 2;
                break;
            case Graphics.BOTTOM:
                offy -= lineHeight;
                break;
            case Graphics.BASELINE:
                offy -= intlets[1];
                break;
            default:
                break;
            }
            int lineoffset = 2;

            // HCENTER turns the factor 2 into 1 and falls through on purpose, so a 50-wide text
            // moves 25 left when centered and 50 left when right-aligned. The width comes from a
            // recursive measuring call with a null Graphics.
            switch (anchor & (Graphics.LEFT|Graphics.RIGHT|Graphics.HCENTER)) {
            case Graphics.HCENTER:
                lineoffset /= 2;
            case Graphics.RIGHT:
                offx -= lineoffset*drawText(null, text, offset, length, offx, offy, anchor) / 2;
                break;
            default:
                break;
            }
        }
        int limit = offset + length;
        for (int i = offset; i < limit; i++) {
            // An exact match is tried first and then the uppercase char, so a map without
            // lowercase still draws lowercase text.
            int charaddress = map.indexOf(text[i], 0);
            if (charaddress < 0) {
                charaddress = map.indexOf(Character.toUpperCase(text[i]), 0);
            }
            int advance;
            if (charaddress >= 0) {
                // A glyph's end is the next glyph's start offset.
                advance = offsettable[charaddress + 1];
                if (advance % wrapWidth == 0) {
                    // a glyph ending on the image edge continues on the next row
                    advance -= ((short[])seq[5])[(advance - 1)/wrapWidth];
                }
                // The width is the end minus the start, and the 0xffff mask keeps it unsigned.
                advance = advance - offsettable[charaddress];
                advance = advance & 0xffff;
                if (g != null) {
                    // The saved clip is restored before each glyph is clipped to its cell, so
                    // cells do not shrink each other.
                    g.setClip(clipx, clipy, clipw, cliph);
                    int x1 = offx + accum;
                    g.clipRect(x1, offy, advance, lineHeight);
                    int dy = offsettable[charaddress] / wrapWidth,
                    dx = offsettable[charaddress] % wrapWidth;
                    // The whole image is drawn shifted so that only the glyph's cell shows through
                    // the clip.
                    g.drawImage(image, x1 - dx, offy - (dy * lineHeight), Graphics.LEFT|Graphics.TOP);
                }
            } else {
                // A char missing from the map advances by the space width and draws nothing.
                advance = defaultWidth;
            }
            accum += advance + xspacing;
        }
        // The spacing after the last glyph is removed: widths 5 and 6 with spacing 1 give 12.
        if (length > 0) {
            accum -= xspacing;
        }
        if (g != null) {
            g.setClip(clipx, clipy, clipw, cliph);
            int color;
            if (underline) {
                color = g.getColor();
                if (drawBackground) {
                    // The shadow line uses the inverted color one pixel down and right, and the
                    // original color is restored for the underline.
                    g.setColor(color^0xffffff);
                    g.fillRect(offx + 1, offy + lineHeight + 1, accum, 1);
                    g.setColor(color);
                }
                g.fillRect(offx, offy + lineHeight, accum, 1);
            }
            if (strikethrough) {
                // The strike line is 2 pixels wider on each side.
                g.fillRect(offx - 2, offy + lineHeight/2, accum + 4, 1);
            }
        }
        return accum;
    }

    /**
     * Projects and draws the vector parts of this shape.
     * Projected points are kept in the shared "projected" buffer;
     * -21555 marks a point behind the viewer.
     */
    public void paintShapes(Graphics g, int angHor, int angVer, int cf, Sprite[] generic, int r1, int r2, int invert, int c1, int c2) {
        int parts = this.parts.length;
        // x2 and y2 are where offset 0 projects, so after subtracting them a point at horizontal 0
        // and vertical 0 lands on (angHor, angVer).
        int x2 = Game.projectX(r1, cf);
        int y2 = Game.projectY(0, cf);
        int baseY = angVer - y2;
        int mirror = 1;
        int baseX = angHor - x2;
        for (int j = 0; j < parts; j++) {
            short[] data = (short[])this.parts[j];
            if (data == null) {
                continue;
            }
            // Records run in stored order, so the header's mirror setting applies only to the
            // records after it.
            switch (data[0]) {
            case 0:
                // A header value of the opposite sign to r1 mirrors the horizontal coordinates of
                // later records.
                if (data[1] * r1 < 0) {
                    mirror = -1;
                }
                break;
            case 2:
            case 11: {
                applyColor(g, c2, data[1], data[2]);
                int x = baseX + Game.projectX(mirror * (data[3] << 4) + r1, cf);
                int ex = baseX + Game.projectX(mirror * (data[5] << 4) + r1, cf);
                int y = baseY + Game.projectY(data[4] << 4, cf);
                int ey = baseY + Game.projectY(data[6] << 4, cf);
                // Whichever x is smaller becomes the left edge, so the width is positive; type 11
                // outlines and type 2 fills.
                if (ex > x) {
                    if (data[0] == 11) {
                        g.drawRect(x, ey, ex - x, y - ey);
                    } else {
                        g.fillRect(x, ey, ex - x, y - ey);
                    }
                } else {
                    if (data[0] != 11) {
                        g.fillRect(ex, ey, x - ex, y - ey);
                    } else {
                        g.drawRect(ex, ey, x - ex, y - ey);
                    }
                }
                break;
            }
            case 4: {
                // When r2 is not the marker, the points come from the record's box and from r2,
                // invert and c1, and not from its own point list.
                if (r2 != -21555) {
                    int ox = Game.projectX(r1, cf);
                    int oy = Game.projectY(0, cf);
                    int left = Game.projectX((data[8] << 4) + r1, cf) + angHor - ox;
                    int top = Game.projectY(data[9] << 4, cf) + angVer - oy;
                    int right = Game.projectX((data[10] << 4) + r1, cf) + angHor - ox;
                    int bottom = Game.projectY(data[11] << 4, cf) + angVer - oy;
                    // Points 2 and 3 are the projected corners of the box, and points 0 and 1 lie
                    // r2 to the right of its left edge at heights invert and c1.
                    projected[4] = left;
                    projected[5] = top;
                    projected[6] = right;
                    projected[7] = bottom;
                    projected[0] = left + r2;
                    projected[1] = top + invert;
                    projected[2] = left + r2;
                    projected[3] = top + c1;
                    // The rest of the points are placed by Game.interpolate from their stored
                    // coordinates relative to the box.
                    for (int part = 4; part < data[3]; part++) {
                        int t0 = 4 + (part << 1);
                        projected[part << 1] = left + Game.interpolate(0, r2, data[8] << 4, data[t0] << 4, data[4] << 4);
                        int edge = Game.interpolate(0, bottom - top, data[9] << 4, data[t0 + 1] << 4, data[11] << 4);
                        int side = Game.interpolate(invert, c1, data[5] << 4, data[t0 + 1] << 4, data[7] << 4);
                        projected[(part << 1) + 1] = top + Game.interpolate(edge, side, data[8] << 4, data[t0] << 4, data[4] << 4);
                    }
                    break;
                }
                // Plain points are all projected at depth cf, two coordinates each.
                int dex = data[3] << 1;
                int t = 4;
                for (int s = 0; s < dex; s += 2) {
                    int px = baseX + Game.projectX(mirror * (data[t] << 4) + r1, cf);
                    int py = baseY + Game.projectY(data[t + 1] << 4, cf);
                    projected[s] = px;
                    projected[s + 1] = py;
                    t += 2;
                }
                break;
            }
            case 5: {
                int dex = data[3] << 1;
                int t = 4;
                for (int s = 0; s < dex; s += 2) {
                    // Each point carries its own depth, added to cf, and a depth of 0 or less
                    // cannot be projected.
                    int zv = (data[t + 2] << 4) + cf;
                    if (zv > 0) {
                        int px = baseX + Game.projectX(mirror * (data[t] << 4) + r1, zv);
                        int py = baseY + Game.projectY(data[t + 1] << 4, zv);
                        projected[s] = px;
                        projected[s + 1] = py;
                    } else {
                        projected[s] = -21555;
                        projected[s + 1] = -21555;
                    }
                    t += 3;
                }
                break;
            }
            case 6:
            case 7: {
                applyColor(g, c2, data[1], data[2]);
                int t = 4;
                for (int part = 0; part < data[3]; part++) {
                    int from = data[t] << 1;
                    int to = data[t + 1] << 1;
                    g.drawLine(projected[from], projected[from + 1], projected[to], projected[to + 1]);
                    t += 2;
                }
                break;
            }
            case 8:
            case 9: {
                applyColor(g, c2, data[1], data[2]);
                int t = 4;
                for (int part = 0; part < data[3]; part++) {
                    int p0 = data[t] << 1;
                    int p1 = data[t + 1] << 1;
                    int p2 = data[t + 2] << 1;
                    // A triangle with any corner behind the viewer is skipped as a whole.
                    if (projected[p0] != -21555 && projected[p1] != -21555 && projected[p2] != -21555) {
                        Game.fillTriangle(g, projected[p0], projected[p0 + 1], projected[p1], projected[p1 + 1], projected[p2],
                                projected[p2 + 1]);
                    }
                    t += 3;
                }
                break;
            }
            case 10:
                // Draws a frame of another sprite at the projected anchor point, choosing its
                // level by cf as the depth.
                if ((generic[data[1]] != null) && (data[2] >= 0)) {
                    int x = baseX + Game.projectX(mirror * (data[3] << 4) + r1, cf);
                    int y = baseY + Game.projectY(data[4] << 4, cf);
                    generic[data[1]].drawLevel(g, data[2], -1, x, y, cf);
                }
                break;
            case 12: {
                int x0 = baseX + Game.projectX(mirror * (data[5] << 4) + r1, cf);
                int x1 = baseX + Game.projectX(mirror * (data[7] << 4) + r1, cf);
                int y0 = baseY + Game.projectY(data[6] << 4, cf);
                int y1 = baseY + Game.projectY(data[8] << 4, cf);
                // d is the projected horizontal thickness and d2 the projected vertical one.
                int d = Game.projectX((data[9] << 4) + r1, cf) - x2;
                int d2 = Math.abs(Game.projectY(data[10] << 4, cf) - y2);
                applyColor(g, c2, data[1], data[2]);
                // The side bars use the first color; the top and bottom bars use the second and
                // span both side bars.
                g.fillRect(x0 - d, y1, d, y0 - y1);
                g.fillRect(x1, y1, d, y0 - y1);
                applyColor(g, c2, data[3], data[4]);
                int span = x1 - x0 + (d << 1);
                g.fillRect(x0 - d, y1 - d2, span, d2);
                g.fillRect(x0 - d, y0, span, d2);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Loads the vector shapes into Game.shapes, sizes the projection
     * buffer and returns the scale values the shapes declare.
     */
    public static int[] loadTable(Game g) {
        DataInputStream in = null;
        // Up to four scale values, which a header record can negate for the entries that follow
        // it.
        int[] scale = new int[4];
        try {
            in = Game.openStream("?326?");
            short count = in.readShort();
            // Shape i goes to slot i + 22, so the slots below 22 stay empty.
            Game.shapes = new Sprite[count + 22];
            for (int index = 0; index < count; index++) {
                boolean negate = false;
                // Both arguments are ignored; parts is replaced once the part count is read.
                Sprite loop = new Sprite(false, false);
                try {
                    byte loops = in.readByte();
                    // One slot per record in the stream, and type 1 records leave theirs null.
                    loop.parts = new Object[loops];
                    for (int part = 0; part < loops; part++) {
                        // The type is read as a signed byte, and an unknown type reads nothing
                        // more, so every later record of the shape is read out of place.
                        short type = in.readByte();
                        switch (type) {
                        case 0:
                            // header; mode 2 mirrors the scale values
                            {
                                short[] data = new short[7];
                                data[0] = type;
                                data[1] = in.readByte();
                                data[2] = in.readByte();
                                // negate holds for the rest of this shape only and resets to false
                                // for the next one.
                                if (data[1] == 2) {
                                    negate = true;
                                }
                                loop.parts[part] = data;
                                break;
                            }
                        case 1:
                            // scale entry, not kept as a part
                            {
                                short block = in.readShort();
                                // The value is stored times 16, and block must be 0 to 3.
                                int value = in.readShort() << 4;
                                if (!negate) {
                                    scale[block] = value;
                                } else {
                                    scale[block] = -value;
                                }
                                break;
                            }
                        case 2:
                        case 11:
                            {
                                short[] data = new short[7];
                                data[0] = type;
                                data[1] = in.readShort();
                                data[2] = in.readShort();
                                data[3] = in.readShort();
                                data[4] = in.readShort();
                                data[5] = in.readShort();
                                data[6] = in.readShort();
                                loop.parts[part] = data;
                                break;
                            }
                        case 4:
                        case 6:
                        case 7:
                            // two values per entry
                            {
                                short block = in.readShort();
                                short shading = in.readShort();
                                short total = in.readShort();
                                // Two shorts per entry, with the entry count in element 3.
                                short[] data = new short[4 + (total << 1)];
                                data[0] = type;
                                data[1] = block;
                                data[2] = shading;
                                data[3] = total;
                                for (int v = 0; v < total << 1; v++) {
                                    data[4 + v] = in.readShort();
                                }
                                loop.parts[part] = data;
                                break;
                            }
                        case 5:
                        case 8:
                        case 9:
                            // three values per entry
                            {
                                short block = in.readShort();
                                short shading = in.readShort();
                                short total = in.readShort();
                                // Three shorts per entry.
                                short[] data = new short[4 + 3 * total];
                                data[0] = type;
                                data[1] = block;
                                data[2] = shading;
                                data[3] = total;
                                for (int v = 0; v < 3 * total; v++) {
                                    data[4 + v] = in.readShort();
                                }
                                loop.parts[part] = data;
                                break;
                            }
                        case 12:
                            {
                                short[] data = new short[11];
                                data[0] = type;
                                data[1] = in.readShort();
                                data[2] = in.readShort();
                                data[3] = in.readShort();
                                data[4] = in.readShort();
                                data[5] = in.readShort();
                                data[6] = in.readShort();
                                data[7] = in.readShort();
                                data[8] = in.readShort();
                                data[9] = in.readShort();
                                data[10] = in.readShort();
                                loop.parts[part] = data;
                                break;
                            }
                        case 10:
                            // reference to a shape of another sprite
                            {
                                short[] data = new short[5];
                                data[0] = type;
                                data[1] = in.readShort();
                                data[2] = in.readShort();
                                data[3] = in.readShort();
                                data[4] = in.readShort();
                                loop.parts[part] = data;
                                // A referenced block without a scale of its own gets 4096, or
                                // -4096 after a mirroring header.
                                if (scale[data[1]] == 0) {
                                    if (negate) {
                                        scale[data[1]] = -4096;
                                    } else {
                                        scale[data[1]] = 4096;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                // A shape that failed part way is still stored, with the records read before the
                // failure.
                Game.shapes[index + 22] = loop;
                // Linked shapes take their type 4 extent from the x of points 0 to 3 and store it
                // in elements 4 and 6 of the header.
                boolean linked = validateFrame(index + 22) >= 0;
                int minx = Integer.MAX_VALUE;
                int miny = Integer.MAX_VALUE;
                int maxx = Integer.MIN_VALUE;
                int maxy = Integer.MIN_VALUE;
                int j = 0;
                int dex = loop.parts.length;
                int t = 0;
                short[] box = null;
                while (j < dex) {
                    short[] data = (short[])loop.parts[j];
                    if (data == null) {
                        j++;
                        continue;
                    }
                    switch (data[0]) {
                    case 0:
                        box = data;
                        break;
                    case 2:
                    case 11:
                        // Type 2 and 11 records give the horizontal extent from both corner x
                        // values.
                        miny = Math.min(miny, data[3]);
                        maxy = Math.max(maxy, data[3]);
                        miny = Math.min(miny, data[5]);
                        maxy = Math.max(maxy, data[5]);
                        break;
                    // Type 5 adds its first coordinate to the horizontal extent and its depth to
                    // the other pair.
                    case 5:
                        {
                            t = 4;
                            for (int s = 0; s < (data[3] << 1); s += 2) {
                                miny = Math.min(miny, data[t]);
                                maxy = Math.max(maxy, data[t]);
                                minx = Math.min(minx, data[t + 2]);
                                maxx = Math.max(maxx, data[t + 2]);
                                t += 3;
                            }
                            break;
                        }
                    case 4:
                        t = 4;
                        if (!linked) {
                            for (int s = 0; s < data[3]*2; s += 2) {
                                miny = Math.min(miny, data[t]);
                                maxy = Math.max(maxy, data[t]);
                                t += 2;
                            }
                        } else {
                            t = 4;
                            for (int s = 0; s < 4; s++) {
                                minx = Math.min(minx, data[t]);
                                maxx = Math.max(maxx, data[t]);
                                t += 2;
                            }
                        }
                        break;
                    // Type 12 widens the horizontal extent by the bar thickness on both sides.
                    case 12:
                        miny = Math.min(miny, data[5] - data[9]);
                        maxy = Math.max(maxy, data[5] - data[9]);
                        miny = Math.min(miny, data[7] + data[9]);
                        maxy = Math.max(maxy, data[7] + data[9]);
                        break;
                    default:
                        break;
                    }

                    j++;
                }
                // A pair with no values becomes 0 instead of the start values.
                if (minx == Integer.MAX_VALUE) {
                    minx = 0;
                }
                if (maxx == Integer.MIN_VALUE) {
                    maxx = 0;
                }
                if (miny == Integer.MAX_VALUE) {
                    miny = 0;
                }
                if (maxy == Integer.MIN_VALUE) {
                    maxy = 0;
                }
                // The header's elements 3 to 6 take the minimum and maximum of the first pair and
                // then of the second, which computeBox reads back.
                box[3] = (short)miny;
                box[4] = (short)minx;
                box[5] = (short)maxy;
                box[6] = (short)maxx;
            }
            // The stream ends with the point count for the largest shape, and the buffer holds two
            // ints per point.
            projected = new int[in.readShort() << 1];
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return scale;
    }

    /**
     * Loads a sprite's frame table and the images named in the
     * comma separated list, caching the images by name and index.
     * When "scaled" is 1 the images and coordinates are scaled.
     */
    public static Sprite build(String resource, String textFiles, byte[][] b, Sprite[] cached, int scale, int scaleInit, int tintColor, int tintAmount, int scaled, short[] data, int index) {
        // An identity scale with no tint skips the scaling path, so images are created straight
        // from their bytes.
        if (scale == 4096 && scaleInit == 4096 && tintAmount == 0) {
            scaled = 0;
        }
        Sprite core = null;
        DataInputStream in = null;
        try {
            Sprite[] tiles;
            // One tile per comma-separated name, so "a.png,b.png" gives 2, and a null or empty
            // list gives no tiles.
            int fileCount = 0;
            if (textFiles != null && textFiles.length() != 0) {
                fileCount = 1;
                int offset = -1;
                while (true) {
                    offset = textFiles.indexOf(',', offset + 1);
                    if (offset == -1) {
                        break;
                    }
                    fileCount++;
                }
            }
            if (fileCount != 0) {
                tiles = new Sprite[fileCount];
            } else {
                tiles = null;
            }

            int offset = 0;
            for (int i = 0; i < fileCount; i++) {
                int off = textFiles.indexOf(',', offset);
                if (off == -1) {
                    off = textFiles.length();
                }
                String tilePath = textFiles.substring(offset, off);
                offset = off + 1;
                try {
                    System.gc();
                    // Each level index has its own cache entry, because the same path is scaled
                    // differently per level.
                    String cache2 = tilePath + "_" + index;
                    tiles[i] = (Sprite)cache.get(cache2);
                    if (tiles[i] == null) {
                        byte[] buffer;
                        // Preloaded bytes are copied, so the caller's arrays are never passed to
                        // the image code and stay as they were for the next level.
                        if (b != null && b[i] != null) {
                            buffer = new byte[b[i].length];
                            System.arraycopy(b[i], 0, buffer, 0, b[i].length);
                        } else {
                            buffer = Game.loadBytes(tilePath);
                        }
                        if (scaled != 1) {
                            tiles[i] = new Sprite(buffer);
                        } else {
                            tiles[i] = new Sprite(buffer, scale, scaleInit, tintColor, tintAmount, false);
                        }
                        cache.put(cache2, tiles[i]);
                    }
                } catch (Exception e) {
                }
            }
            in = Game.openStream(resource);
            // The first packed value is the table size beyond the 3 header shorts.
            short[] table = new short[3 + Game.readPacked(in, 1)];
            // the header packs the byte widths of the following fields
            short stuff = Game.readPacked(in, 1);
            int[] t;
            if (fileCount == 0) {
                t = null;
            } else {
                t = new int[fileCount];
            }
            // Bits 0 and 1 give the width code for part indexes, 2 and 3 for tile positions, 4 and
            // 5 for tile sizes, and 6 and 7 for frame numbers; bits 8 to 15 are read later for the
            // frame fields.
            int l1 = stuff >>> 6 & 3;
            int l2 = stuff & 3;
            short parts = Game.readPacked(in, l2);
            table[0] = parts;
            short expressions = Game.readPacked(in, l1);
            table[1] = expressions;
            int matches = in.readUnsignedShort();
            // Tile-part records come right after the frame records and the animation index.
            int index0 = 3 + 7*expressions + (matches << 1);
            int index2 = index0;
            int stuff2 = stuff >>> 2 & 3;
            table[2] = (short)matches;
            int frameController = stuff >>> 4 & 3;
            // Tile-part records hold five shorts: tile number, x, y, width and height within the
            // tile image.
            for (int i = 0; i < parts; i++) {
                int width = -1;
                int height = -1;
                short c0 = Game.readPacked(in, 0);
                table[index2++] = c0;
                // The tile's size clamps the scaled source rectangle, and a missing tile leaves
                // -1, which skips the clamp.
                if (tiles != null && c0 < tiles.length && tiles[c0] != null) {
                    width = tiles[c0].image.getWidth();
                    height = tiles[c0].image.getHeight();
                }
                short j1 = Game.readPacked(in, stuff2);
                short x = j1;
                if (scaled == 1) {
                    x = (short)findFrameIndex(j1, scale, width);
                }
                table[index2++] = x;
                short j2 = Game.readPacked(in, stuff2);
                short y = j2;
                if (scaled == 1) {
                    y = (short)findFrameIndex(j2, scaleInit, height);
                }
                table[index2++] = y;
                short k1 = Game.readPacked(in, frameController);
                short w = k1;
                if (scaled == 1) {
                    // The end is scaled, not the size, so the rectangles of neighbouring parts
                    // still meet after rounding.
                    w = (short)(findFrameIndex(j1 + k1, scale, width) - x);
                }
                table[index2++] = w;
                short k2 = Game.readPacked(in, frameController);
                short h = k2;
                if (scaled == 1) {
                    h = (short)(findFrameIndex(j2 + k2, scaleInit, height) - y);
                }
                table[index2++] = h;
            }
            // Frame records are written from element 3, while their part entries go on at index2
            // after the tile-part records.
            int count = 3;
            int width = stuff >>> 10 & 3;
            int eat = stuff >>> 12 & 3;
            frameController = stuff >>> 8 & 3;
            int box = stuff >>> 14 & 3;
            for (int i = 0; i < expressions; i++) {
                short shape = Game.readPacked(in, eat);
                short fx = Game.readPacked(in, frameController);
                short x = fx;
                if (scaled == 1) {
                    x = (short)findFrameIndex(fx, scale, -1);
                }
                table[count++] = x;
                short fy = Game.readPacked(in, frameController);
                short y = fy;
                if (scaled == 1) {
                    y = (short)findFrameIndex(fy, scaleInit, -1);
                }
                table[count++] = y;
                short wwidth = Game.readPacked(in, width);
                short w = wwidth;
                if (scaled == 1) {
                    w = (short)(findFrameIndex(fx + wwidth, scale, -1) - x);
                }
                table[count++] = w;
                short wheight = Game.readPacked(in, width);
                short h = wheight;
                if (scaled == 1) {
                    h = (short)(findFrameIndex(fy + wheight, scaleInit, -1) - y);
                }
                table[count++] = h;
                table[count++] = Game.readPacked(in, l1);
                // Element 5 stores where this frame's part entries begin, and element 6 how many
                // there are.
                table[count++] = (short)index2;
                table[count++] = shape;
                for (short j = 0; j < shape; j++) {
                    short part = Game.readPacked(in, l2);
                    table[index2++] = part;
                    short dx = Game.readPacked(in, box);
                    short px = dx;
                    if (scaled == 1) {
                        px = (short)findFrameIndex(dx, scale, -1);
                    }
                    table[index2++] = px;
                    short dy = Game.readPacked(in, box);
                    short py = dy;
                    if (scaled == 1) {
                        py = (short)findFrameIndex(dy, scaleInit, -1);
                    }
                    table[index2++] = py;
                    short atc = Game.readPacked(in, 0);
                    short foundIndex = table[index0 + part*5];
                    if (t != null && foundIndex < t.length) {
                        t[foundIndex] = t[foundIndex] | atc;
                    }
                    int transform;
                    // Codes 2 to 128 map to the MIDP transforms; 0, combinations and any other
                    // value draw untransformed.
                    switch (atc) {
                    case 2:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                        break;
                    case 4:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                        break;
                    case 8:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                        break;
                    case 16:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                        break;
                    case 32:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
                        break;
                    case 64:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 128:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
                        break;
                    default:
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        break;
                    }
                    // The MIDP constant is stored, so drawParts passes it straight to drawRegion.
                    table[index2++] = (short)transform;
                }
            }

            // Each animation index entry is the offset and count of its steps; each step is a
            // frame and a duration.
            for (int i = 0; i < matches; i++) {
                short lays1 = Game.readPacked(in, 1);
                table[count++] = (short)index2;
                table[count++] = lays1;
                for (short j = 0; j < lays1; j++) {
                    table[index2++] = Game.readPacked(in, l1);
                    table[index2++] = Game.readPacked(in, 1);
                }
            }
            // The table is stored only when reading finished; after any exception the result is
            // null.
            core = new Sprite(table, null, tiles);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return core;
    }

    public Sprite(String path, String filestring, int scale, int scaleX, int scaleY, int levels) {
        this(levels);
        // The same band unit as selectPart, so each level matches one of its depth bands.
        int denom = 286720 - Game.nearDepth;
        int numer = levels * (levels + 1) / 2;
        int m = denom / numer;
        int fileCount = 0;
        if (filestring != null && filestring.length() != 0) {
            fileCount = 1;
            int offset = -1;
            while (true) {
                offset = filestring.indexOf(',', offset + 1);
                if (offset == -1) {
                    break;
                }
                fileCount++;
            }
        }
        int offset = 0;
        // Tile bytes are loaded once and reused by every level's build.
        byte[][] raw = new byte[fileCount][];
        for (int i = 0; i < fileCount; i++) {
            int off = filestring.indexOf(',', offset);
            if (off == -1) {
                off = filestring.length();
            }
            byte[] b = Game.loadBytes(filestring.substring(offset, off));
            raw[i] = b;
            offset = off + 1;
        }
        int trueOffset = Game.nearDepth;
        for (int j = 0; j < levels; j++) {
            Sprite sprite = null;
            int zoom = 4096;
            int delta = m * j;
            // Level j starts at nearDepth plus j(j + 1)/2 units, the start of band j in
            // selectPart.
            trueOffset += delta;
            if (j != 0) {
                // Level 0 keeps full size. The other levels take Game.depthScale at their band
                // start times a blend toward scale, capped at 4096 so they never grow.
                zoom = fixedMul(Game.depthScale(Game.nearDepth, trueOffset), Game.interpolate(4096, scale, 0, j, levels - 1));
                zoom = (zoom > 4096) ? 4096 : zoom;
            }
            int tint;
            // The first half of the levels get 0. The rest ramp in steps of 1024 / (levels / 2);
            // with four levels, level 3 gets 512. This value reaches build as "tintAmount" and so
            // feeds the image tint.
            if (j >= (levels/2)) {
                tint = ((j - levels/2) << 10)/(levels/2);
            } else {
                tint = 0;
            }
            // When both scales are negative, only level 0 is built, at the absolute scales, and
            // the other slots stay null.
            if (scaleX < 0 && scaleY < 0) {
                sprite = build(path, filestring, raw, null, fixedMul(-scaleX, zoom), fixedMul(-scaleY, zoom), Game.colors[16], tint, 1, null, j);
                parts[j] = sprite;
                break;
            }
            sprite = build(path, filestring, raw, null, fixedMul(scaleX, zoom), fixedMul(scaleY, zoom), Game.colors[16], tint, 1, null, j);
            parts[j] = sprite;
        }
    }

    /**
     * Returns bit 1 when a tile was drawn and bit 2 when one was missing, and just 2 for a
     * negative frame.
     */
    public int drawParts(Graphics g, int frame, int sequence, int tx, int ty) {
        int result = 0;
        if (frame < 0) {
            return 2;
        }
        short[] headerData = getShortData();
        if (sequence == -1) {
            sequence = frame;
        }
        int index = 3 + (frame) * 7;

        // a frame may first draw another frame beneath it
        int prims = headerData[index + 4];
        // The base frame is drawn first, with its bits merged, so it lies beneath this frame's
        // parts.
        if (prims != -1) {
            result |= drawParts(g, prims, sequence, tx, ty);
        }

        int boxDataOffset = headerData[index + 5];
        int boxPartCount = headerData[index + 6];
        Sprite[] kidSprites = (Sprite[])parts[2];
        // Tile-part records start after the frame records and the animation index.
        int pindex = 3 + (headerData[1])*7 + (headerData[2] << 1);

        for (int pp = 0; pp < boxPartCount; pp++) {

            int partOffset = boxDataOffset + (pp << 2);
            int partType = headerData[partOffset + 3];
            // Part entries point to five-short tile-part records: tile number, then the source
            // rectangle.
            int partOff = pindex + headerData[partOffset]*5;
            int ix = headerData[partOff + 1];
            int iy = headerData[partOff + 2];
            int iwidth = headerData[partOff + 3];
            int iheight = headerData[partOff + 4];
            int number = headerData[partOff];

            // A tile number beyond the loaded tiles ends the loop, so the rest of this frame's
            // parts are skipped without setting a bit.
            if (number >= kidSprites.length) {
                break;
            }
            Sprite sprite = kidSprites[number];
            // The entry's offset is added to the draw position.
            int dx = headerData[partOffset + 1] + tx;
            int dy = headerData[partOffset + 2] + ty;

            if (sprite != null) {
                result |= 1;
                sprite.drawFrame(g, ix, iy, iwidth, iheight, partType, dx, dy);
            } else {
                result |= 2;
            }
        }
        return result;
    }

    /**
     * Registers a bitmap font sequence for the given ids, unless one
     * with the same first id is already loaded.
     */
    public static void loadSequence(int[] id, String path, String image) {
        // Checks only the first id of each list, so a list that repeats only later ids is still
        // added.
        if (sequences == null) {
            sequences = new Vector();
        }
        for (int i = 0; i < sequences.size(); i++) {
            Object[] object = (Object[])sequences.elementAt(i);
            int[] i2 = (int[])object[3];
            if (i2[0] == id[0]) {
                return;
            }
        }
        Object[] seq = null;

        System.gc();
        Image glyphs = Game.loadImage(image);
        DataInputStream in = null;
        try {
            in = Game.openStream(path);
            int lineHeight;
            int baseline;
            int spaceWidth;
            byte spacing;
            String map;
            short[] maplets;
            short[] gaps;
            try {
                // The first byte of the font file is skipped.
                in.readUnsignedByte();
                lineHeight = in.readUnsignedByte();
                baseline = in.readUnsignedByte();
                spaceWidth = in.readUnsignedByte();
                spacing = in.readByte();
                map = in.readUTF();
                // One more start than chars, so glyph i spans start i to start i + 1.
                maplets = new short[map.length() + 1];
                // One gap slot per row of glyphs in the image.
                gaps = new short[glyphs.getHeight() / lineHeight];
                int width = glyphs.getWidth();
                for (int i = 1; i < maplets.length; i++) {
                    // Each byte is a glyph width, added up into start offsets.
                    maplets[i] = (short)(in.readUnsignedByte() + maplets[i - 1]);
                    // A glyph passing the row's right edge moves to the next row. With a width of
                    // 100, an end of 94 and a new width of 10, the gap is 6 and the glyph's start
                    // becomes 100 and its end 110.
                    if (maplets[i] > width) {
                        // a glyph past the right edge starts the next row
                        short gap = (short)(width - maplets[i - 1]);
                        // drawText finds a glyph ending exactly on the row edge and subtracts this
                        // gap to get its true width.
                        gaps[(width - 1) / glyphs.getWidth()] = gap;
                        width += glyphs.getWidth();
                        maplets[i] = (short)(maplets[i] + gap);
                        maplets[i - 1] = (short)(maplets[i - 1] + gap);
                    }
                }
            } finally {
                in.close();
            }
            seq = new Object[6];
            seq[5] = gaps;
            // Spacing sits at index 2 and space width at 3, which is the order drawText reads.
            seq[0] = new int[] { lineHeight, baseline, spacing, spaceWidth };
            seq[1] = map;
            seq[2] = maplets;
            seq[4] = glyphs;
        } catch (Exception e) {
        }
        seq[3] = id;
        sequences.addElement(seq);
    }

    /**
     * Fixed point square root of a long by Newton's method, starting
     * from "scale" when positive.
     */
    public static int sqrtLong(long a, int scale) {
        int limit;
        // Larger inputs get more Newton rounds.
        if (a < 409600L) {
            limit = 8;
        } else if (a < 4096000L) {
            limit = 12;
        } else if (a < 40960000L) {
            limit = 16;
        } else if (a < 409600000L) {
            limit = 20;
        } else if (a < 4096000000L) {
            limit = 24;
        } else if (a < 40960000000L) {
            limit = 28;
        } else if (a < 4096000000000L) {
            limit = 32;
        } else {
            limit = 40;
        }
        long xn;
        if (scale > 0) {
            xn = scale;
        } else {
            // The default first guess is (a + 4096) / 2.
            xn = a + 4096 >> 1;
        }
        for (int position = 0; position < limit; position++) {
            // This is the fixed-point Newton step for the root of a * 4096. For a = 16384 the
            // guesses run 10240, 8396, 8194 and 8191, and the last average gives 8190, close to
            // 8192, which is 2.0.
            long correction = (a << 12) / xn;
            xn = xn + correction >> 1;
            // Once guess and quotient are within 3, they are averaged once more and the loop
            // stops.
            if (xn > correction) {
                if (xn - correction <= 3) {
                    xn = xn + correction >> 1;
                    break;
                }
            } else if (correction - xn <= 3) {
                xn = xn + correction >> 1;
                break;
            }
        }
        return (int)xn;
    }

    /**
     * Fixed point square root by interpolating sqrtTable.
     */
    private static int interpolateTable(int a) {
        int exp = 0x40000000;
        int shift = 0;
        if (a > 0) {
            int tablepos;
            // In the range 4096 to 1044480 the integer part of a is the table index; sqrtTable
            // needs an entry at index + 1 too.
            if (a <= 1044480 && a >= 4096) {
                tablepos = a >> 12;
            } else {
                int i = 30;
                // find the highest set bit pair
                for (; i >= 0 && (a & exp) < 1; exp = exp >> 1 | exp >> 2, i -= 2) {
                }
                // Outside that range a is shifted by an even number of bits into table range, and
                // the result is shifted back by half as many, since the root of a value times 4 to
                // the k is the root times 2 to the k.
                shift = i - 18 >> 1;
                if (i >= 8) {
                    tablepos = a >> -6 + i;
                } else {
                    tablepos = a << 6 - i;
                }
            }
            // The low 12 bits, shifted right by 5, give a weight from 0 to 127 between two
            // neighbouring entries.
            long fraction = ((a & 0xfff) << 4) >> 9;
            long x = (sqrtTable[tablepos] * (128 - fraction) + sqrtTable[tablepos + 1] * fraction) / 128;
            if (shift <= 0) {
                if (shift < 0) {
                    // For a negative shift, 1 + ~shift equals -shift.
                    x >>= 1 + ~shift;
                }
            } else {
                x <<= shift;
            }
            // Entries carry 4 extra fraction bits, which this shift removes.
            return (int)(x >> 4);
        }
        // Zero and negative inputs give 0.
        return 0;
    }

    /**
     * Fixed point square root, by table for mid-range values and by
     * Newton's method otherwise.
     */
    public static int sqrtInt(int cc, int scale) {
        // Uses the table strictly between the bounds; the bounds themselves and everything outside
        // go to Newton's method.
        if (cc > 4096 && cc < 1044480) {
            return interpolateTable(cc);
        }
        int limit = 8;
        if (cc > 409600) {
            limit = 12;
        }
        if (cc > 4096000) {
            limit = 16;
        }
        long x = cc;
        // A guess of 0 or less is replaced by (cc + 4096) / 2.
        if (scale <= 0) {
            scale = cc + 4096 >> 1;
        }
        for (int position = 0; position < limit; position++) {
            // The long keeps cc << 12 from overflowing.
            int correction = (int)((x << 12) / scale);
            scale = scale + correction >> 1;
            if (scale <= correction) {
                if (correction - scale <= 3) {
                    return scale + correction >> 1;
                }
            } else if (scale - correction <= 3) {
                return scale + correction >> 1;
            }
        }
        return scale;
    }

    /**
     * Approximates the arc sine of a 12-bit fixed point value.
     */
    public static int computeTrig(int iangle, boolean refreshLookup) {
        // The root is taken of 1 minus the input, in fixed point.
        int angle = 4096 - iangle;
        int scale;
        // With refreshLookup false, the search starts fresh and lastScale is left as it was.
        if (!refreshLookup) {
            scale = -1;
        } else {
            scale = lastScale;
        }
        // The bound keeps angle below 2 to the 19th, so angle << 12 still fits in an int; larger
        // values go to sqrtInt, which shifts in a long.
        if (angle + 4096 <= 524287) {
            // The table path ignores the starting guess.
            if (angle > 4096 && angle < 1044480) {
                scale = interpolateTable(angle);
            } else {
                int xn = 8;
                if (angle > 409600) {
                    xn = 12;
                }
                if (angle > 4096000) {
                    xn = 16;
                }
                if (scale <= 0) {
                    scale = angle + 4096 >> 1;
                }
                for (int position = 0; position < xn; position++) {
                    int correction = (angle << 12) / scale;
                    scale = scale + correction >> 1;
                    if (scale > correction) {
                        if (scale - correction <= 3) {
                            scale = scale + correction >> 1;
                            break;
                        }
                    } else if (correction - scale <= 3) {
                        scale = scale + correction >> 1;
                        break;
                    }
                }
            }
        } else {
            scale = sqrtInt(angle, scale);
        }
        // Only a refreshing call stores its root as the next starting guess.
        if (refreshLookup) {
            lastScale = scale;
        }
        // Returns 6433 minus the root times the cubic 6433 - 868x + 304x^2 - 76x^3. For input 0
        // the root of 4096 is 4096, so the result is 6433 - 6433 = 0.
        return 6433 - (scale * ((((((-76 * iangle >> 12) + 304) * iangle >> 12) - 868) * iangle >> 12) + 6433) >> 12);
    }

    public static int cosFixed(int x) {
        // Folds into 0 to 6433, a quarter of the wrap period, with a sign. Above 6433 up to 12867
        // becomes 12867 - x, which is negative; up to 19300 becomes x - 12867; beyond that becomes
        // 25734 - x.
        int tempx = wrapAngle(x, 25735);
        int flip = 1;
        if (tempx > 6433 && tempx <= 12867) {
            tempx = 12867 - tempx;
            flip = -1;
        } else if (tempx > 6433 && tempx <= 19300) {
            tempx -= 12867;
            flip = -1;
        } else if (tempx > 19300) {
            tempx = 25734 - tempx;
        }
        // An even polynomial 4096 + x^2(145x^2 - 2034), so cosFixed(0) is 4096.
        int c0 = (tempx*tempx) >> 12;
        int c1 = c0*145 >> 12;
        int c2 = c0*(c1 - 2034) >> 12;
        int c3 = 4096 + c2;
        return c3*flip;
    }

    public static int sinFixed(int x) {
        int tempx = wrapAngle(x, 25735);
        int flip = 1;
        // Folding as in cosFixed, but the sign flips only in the second half of the period.
        if (tempx > 6433 && tempx <= 12867) {
            tempx = 12867 - tempx;
        } else if (tempx > 12867 && tempx <= 19300) {
            tempx -= 12867;
            flip = -1;
        } else if (tempx > 19300) {
            tempx = 25734 - tempx;
            flip = -1;
        }
        // An odd polynomial x(4096 + x^2(31x^2 - 680)). For 6433, c0 is 10103, c1 is 76 and c2 is
        // -1490, so the result is 2606 * 6433 >> 12 = 4092.
        int c0 = (tempx*tempx) >> 12;
        int c1 = c0*31 >> 12;
        int c2 = c0*(c1 - 680) >> 12;
        int c3 = (4096 + c2)*tempx;
        return flip*(c3 >> 12);
    }
}

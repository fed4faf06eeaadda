package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Sprite's uses in the started MIDlet. Main.game is then a Game that no loop drives, so the
 * tests set its clock.
 */
public class SpriteTest {

    static Game clock;

    /**
     * The started Game's effect sprite: 17 frames, 5 animations of 16 steps.
     */
    static Sprite fx;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.Main" });
        fx = Main.game.effectSprite;
        clock = new Game();
        // the started loop ends once Main.game names another Game
        Main.game = clock;
        Thread.sleep(500);
    }

    static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        image.getGraphics().fillRect(0, 0, w, h);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Returns the left, top, right and bottom of what is not black.
     */
    static int[] ink(Image image) {
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) != 0) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void frameTableSpriteDrawsPartsOverItsBaseFrame() {
        Sprite first = Sprite.load("fx.bin", "fx.png");
        Sprite again = Sprite.load("fx.bin", "fx.png");
        // tile images are cached by name and level
        assertSame(((Sprite[])first.parts[2])[0], ((Sprite[])again.parts[2])[0]);
        assertEquals(122, Sprite.calcHeaderSize(again.getShortData()));
        assertArrayEquals(new int[] { -4, -4, 8, 8 }, again.getFrameBox(16, null));
        Image image = blank(40, 40);
        assertEquals(1, again.drawParts(image.getGraphics(), 0, -1, 20, 20));
        // frame 0: the red block right of its base frame 16, the white block
        assertEquals(0xffffff, pixel(image, 20, 20));
        assertEquals(0xff4040, pixel(image, 28, 18));

        // 135 frames; frame 0 has two parts, one of type 108
        short[] data = new short[3 + 135*7 + 8];
        data[1] = 135;
        data[8] = 3 + 135*7;
        data[9] = 2;
        data[data[8]] = 108;
        data[data[8] + 1] = 5;
        data[data[8] + 2] = 6;
        int[][] lists = new int[135][];
        Sprite.buildIndexLists(data, lists, 0, 0);
        assertArrayEquals(new int[] { 5, 6 }, lists[0]);
        assertEquals(0, lists[1].length);
    }

    @Test
    public void depthLevelsAreScaledAndTinted() {
        Sprite.clearCache();
        Sprite half = Sprite.build("fx.bin", "fx.png", null, null, 2048, 2048, 0, 0, 1, null, 5);
        assertArrayEquals(new int[] { -2, -2, 4, 4 }, half.getFrameBox(16, null));
        assertEquals(16, ((Sprite[])half.parts[2])[0].image.getWidth());

        Sprite levels = new Sprite("fx.bin", "fx.png", 40000, 4096, 4096, 4);
        Image image = blank(40, 40);
        levels.drawLevel(image.getGraphics(), 16, -1, 10, 10, Game.nearDepth);
        levels.drawLevel(image.getGraphics(), 16, -1, 30, 30, 280000);
        // level 0 as it is; level 3 smaller and tinted halfway toward colors[16]
        assertEquals(0xffffff, pixel(image, 10, 10));
        assertEquals(Game.blendColor(0xffffff, Game.colors[16], 0, 512, 1024), pixel(image, 30, 30));
        assertTrue(((Sprite[])((Sprite)levels.parts[3]).parts[2])[0].image.getWidth() < 32);

        Sprite source = new Sprite("fx.bin", "fx.png", 40000, 4096, 4096, 4);
        levels.copyFrames(source);
        assertSame(((Sprite)source.parts[3]).getShortData(), ((Sprite)levels.parts[3]).getShortData());
    }

    @Test
    public void animatedInstanceStepsOnTheClock() {
        clock.currentTime = 1000;
        Sprite anim = new Sprite(fx, null, 0, true);
        anim.setAnimation(0, 1, 0, true);
        clock.currentTime = 1085;
        anim.advanceAnimation();
        // animation 0 shows frame s at step s, 40 ms a step
        assertEquals(2, anim.getStateArray()[2]);
        Image image = blank(40, 40);
        anim.drawOverlay(image.getGraphics(), 20, 20, Game.nearDepth);
        // frame 2: the cyan block down and right
        assertEquals(0x00dcff, pixel(image, 27, 27));
        assertArrayEquals(new int[] { -14, -14, 28, 28 }, anim.getFrameBoxAt(2, null, Game.nearDepth));
    }

    @Test
    public void effectInstanceLoopsARandomEffectAnimation() {
        clock.effectSprite = fx;
        clock.originY = 30;
        Sprite effect = new Sprite(clock, 50, 80, (byte)1);
        assertEquals(50, effect.offset);
        int[] state = effect.overlay.getStateArray();
        assertTrue(state[9] >= 0 && state[9] < 5);
        assertTrue(state[11] >= 0 && state[11] < 16);
        assertEquals(1, state[7]);
        Image image = blank(40, 40);
        effect.overlay.drawOverlay(image.getGraphics(), 20, 20, 0);
        assertEquals(0xffffff, pixel(image, 20, 20));
    }

    @Test
    public void bitmapFontDrawsAndMeasuresText() {
        Sprite font = new Sprite(0, 0);
        assertEquals(11, font.measureText("AB".toCharArray()));
        Image image = blank(40, 20);
        font.drawString(image.getGraphics(), "AB", 2, 2, 0);
        assertEquals(0xffff28, pixel(image, 4, 4));
        assertEquals(0, pixel(image, 7, 4));
        assertEquals(0xfff92d, pixel(image, 10, 4));
    }

    @Test
    public void drawTextAnchorsStylesAndGlyphRows() {
        Sprite font = new Sprite(0, 0);
        // L ends on the image edge and M starts the next row; their widths stay 5 and 7
        assertEquals(5, font.measureText("L".toCharArray()));
        assertEquals(7, font.measureText("M".toCharArray()));
        // "?" is missing and advances by the space width; "a" is found as "A"
        assertEquals(16, font.measureText("a?A".toCharArray()));
        Image image = blank(20, 10);
        font.drawChars(image.getGraphics(), "M".toCharArray(), 0, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 6, 6 }, ink(image));
        assertEquals(0xffb764, pixel(image, 3, 3));

        char[] ab = "AB".toCharArray();
        int[] anchors = { Graphics.RIGHT|Graphics.TOP, Graphics.HCENTER|Graphics.VCENTER, Graphics.BOTTOM, Graphics.BASELINE };
        int[][] boxes = { { 19, 20, 29, 26 }, { 25, 16, 35, 22 }, { 30, 12, 40, 18 }, { 30, 13, 40, 19 } };
        for (int i = 0; i < anchors.length; i++) {
            image = blank(60, 40);
            font.drawCharsAligned(image.getGraphics(), ab, 0, 2, 30, 20, anchors[i]);
            assertArrayEquals(boxes[i], ink(image));
        }

        image = blank(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        font.drawText(g, ab, 0, 2, 10, 10, 0x380);
        // underline, its inverted shadow below and right, and the strike-through
        assertEquals(0xff0000, pixel(image, 20, 18));
        assertEquals(0x00ffff, pixel(image, 21, 19));
        assertEquals(0xff0000, pixel(image, 8, 14));
        assertEquals(0xff0000, pixel(image, 22, 14));
    }

    @Test
    public void systemFontTextOnTextGraphics() {
        Font font = Game.textGraphics.getFont();
        char[] text = "iiiWWW".toCharArray();
        assertEquals(font.stringWidth("iiiWWW"), Sprite.measureWidth(text));
        // its anchor is the text colour
        Sprite label = new Sprite(0, 0xffffff);
        assertEquals(font.stringWidth("WWW"), label.measureSubstring(text, 3, 3));
        assertEquals(font.getHeight(), label.getFontHeight());

        Image range = blank(80, 40);
        Image whole = blank(80, 40);
        label.drawCharsRange(range.getGraphics(), text, 3, 3, 40, 20, Graphics.HCENTER|Graphics.VCENTER);
        label.drawCharsAt(whole.getGraphics(), "WWW".toCharArray(), 40, 20, Graphics.HCENTER|Graphics.VCENTER);
        int[] box = ink(whole);
        assertArrayEquals(box, ink(range));
        assertTrue(box[0] < 40 && box[2] > 40);
        assertTrue(box[1] >= 20 - font.getHeight()/2 && box[3] < 20 - font.getHeight()/2 + font.getHeight());
    }

    @Test
    public void textSpriteStateOverCharBlocks() {
        Sprite text = new Sprite(true);
        text.parts[1] = new char[][][] { new char[3][], new char[5][], new char[2][] };
        text.parts[2] = new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        int[] state = text.getStateInts();
        assertEquals(10, text.countAllChars());
        text.setFrame(2);
        assertEquals(8, state[7]);
        assertEquals(12, text.getCurrentFrame());
        // wrapped once by the char count either way
        assertEquals(12, text.getIndexedValue(12));
        assertEquals(17, text.getIndexedValue(-3));
        // mode 2 keeps the char position
        state[1] = 2;
        text.setFrame(1);
        assertEquals(8, state[7]);
        // mode 10 restarts at block 1
        state[1] = 10;
        text.resetLoop();
        assertEquals(1, state[2]);
        assertEquals(0, state[7]);

        char[] main = "abc".toCharArray();
        char[] alt = "abc".toCharArray();
        text.setText(main, 4);
        text.setAltText(alt, 6);
        assertEquals(4, text.indexOfPart(main));
        assertEquals(6, text.indexOfPart(alt));
        assertEquals(-1, text.indexOfPart("abc".toCharArray()));
    }

    static Image paintShape(int id, Sprite[] levels, int shade) {
        Image image = blank(100, 100);
        Game.shapes[id].paintShapes(image.getGraphics(), 50, 50, Game.nearDepth, levels, 0, -21555, 0, 0, shade);
        return image;
    }

    @Test
    public void vectorShapesPaintTheirParts() {
        Sprite levels = new Sprite("fx.bin", "fx.png", 4096, 4096, 4096, 2);
        Sprite[] refs = { levels, levels };
        // shape 22: a filled rectangle inside an outline, 16 pixels a unit
        Image image = paintShape(22, refs, 0);
        assertEquals(0x30c060, pixel(image, 50, 50));
        assertEquals(0xffffff, pixel(image, 18, 50));
        image = paintShape(22, refs, 2048);
        assertEquals(Game.blendColor(0x30c060, Game.colors[16], 0, 2048, 4096), pixel(image, 50, 50));
        // shape 23: 2D points, lines and a triangle
        image = paintShape(23, refs, 0);
        assertEquals(0x8040ff, pixel(image, 50, 70));
        assertEquals(0xff8000, pixel(image, 66, 50));
        // shape 24: 3D points, the far side narrower, and a reference to frame 0
        image = paintShape(24, refs, 0);
        assertEquals(0x40ff40, pixel(image, 50, 34));
        assertEquals(0x206020, pixel(image, 70, 75));
        assertEquals(0xffffff, pixel(image, 50, 50));
        assertEquals(0xff4040, pixel(image, 60, 50));
        // shape 25: a frame of two colours around a reference to frame 16
        image = paintShape(25, refs, 0);
        assertEquals(0xc04040, pixel(image, 25, 50));
        assertEquals(0xffc000, pixel(image, 50, 25));
        assertEquals(0xffffff, pixel(image, 50, 50));

        int[] box = new int[4];
        Game.shapes[22].computeBox(box, 200, 100);
        assertArrayEquals(new int[] { 68, 200, 132, 200 }, box);
        assertEquals(32, Game.shapes[23].getExtent(false));
        assertEquals(0, Game.shapes[22].getExtent(false));
        assertEquals(1, Sprite.getLinkedShape(23));
        assertEquals(23, Sprite.validateFrame(23));
        assertEquals(-1, Sprite.validateFrame(22));
    }

    @Test
    public void loadTableBoundsAndDeclaredScales() {
        int[] scales = Sprite.loadTable(clock);
        // shape 24's reference has no scale entry and takes 1.0; mode 2 negates shape 25's entry
        assertArrayEquals(new int[] { 4096, -4096, 0, 0 }, scales);
        assertEquals(26, Game.shapes.length);
        assertNull(Game.shapes[21]);
        // header slots 3 to 6: rectangles' x, a linked shape's first four points' x, a frame's x
        short[] header = Game.shapes[22].getShortData();
        assertArrayEquals(new short[] { -2, 0, 2, 0 }, new short[] { header[3], header[4], header[5], header[6] });
        header = Game.shapes[23].getShortData();
        assertArrayEquals(new short[] { 0, -2, 0, 2 }, new short[] { header[3], header[4], header[5], header[6] });
        // 3D points: their x, then their z
        header = Game.shapes[24].getShortData();
        assertArrayEquals(new short[] { -2, 0, 2, 1024 }, new short[] { header[3], header[4], header[5], header[6] });
        header = Game.shapes[25].getShortData();
        assertArrayEquals(new short[] { -2, 0, 2, 0 }, new short[] { header[3], header[4], header[5], header[6] });
    }

    @Test
    public void fixedPointMath() {
        assertEquals(4096, Sprite.fixedMul(8192, 2048));
        assertEquals(2048, Sprite.fixedDiv(4096, 8192));
        assertEquals(7, Sprite.mulDiv(3, 10, 4));
        assertEquals(8192, Sprite.sqrtLong(16384, 0), 3);
        assertEquals(8192, Sprite.sqrtInt(16384, 0));
        assertEquals(0, Sprite.computeTrig(0, false));
        assertEquals(4092, Sprite.sinFixed(6433));
        assertEquals(-4096, Sprite.cosFixed(12867));
    }

    @Test
    public void squareRootsByTableAndNewtonAndTheKeptRoot() {
        // 1.5 by the table lies on the line between sqrt(1) and sqrt(2)
        assertEquals(4944, Sprite.sqrtInt(6144, 0));
        // 400.0 and 0.25 by Newton's method
        assertEquals(81920, Sprite.sqrtInt(1638400, 0), 3);
        assertEquals(2048, Sprite.sqrtInt(1024, 0), 3);
        // 0.5 lies below the table: its root 0.5 ^ 0.5 is kept only when asked
        Sprite.lastScale = 0;
        int angle = Sprite.computeTrig(2048, false);
        assertEquals(0, Sprite.lastScale);
        assertEquals(angle, Sprite.computeTrig(2048, true));
        assertEquals(2896, Sprite.lastScale, 3);
        // arc sine of 0.5 is pi/6
        assertEquals(2144, angle, 8);
    }

    @Test
    public void vectorsOnTheIntPool() {
        int top = Sprite.poolTop;
        int[] x = Sprite.newVec3(4096, 0, 0);
        int[] y = Sprite.copyInts(new int[] { 0, 4096, 0 });
        assertEquals(top - 2, Sprite.poolTop);
        // a quarter turn about y takes x to -z, about x takes y to z
        Sprite.rotateY(x, 6433, x);
        assertEquals(-4092, x[2]);
        assertEquals(0, x[0], 64);
        Sprite.rotateX(y, 6433, y);
        assertEquals(4092, y[2]);
        assertEquals(0, y[1], 64);
        Sprite.releaseInts(y);
        Sprite.releaseInts(x);
        assertEquals(top, Sprite.poolTop);

        int[] a = { 1, 2, 3 };
        int[] b = { 4, 6, 8 };
        int[] out = new int[3];
        assertArrayEquals(new int[] { 5, 8, 11 }, Sprite.add3(a, b, out));
        assertArrayEquals(new int[] { -3, -4, -5 }, Sprite.subtract3(a, b, out));
        assertArrayEquals(new int[] { 2, 3, 4 }, Sprite.scale3(b, 2048, out));
        Sprite.copyVec3(a, out);
        assertArrayEquals(a, out);
        int[] u = Sprite.newVec2(1, 2);
        int[] v = Sprite.newVec2(4, 6);
        int[] two = new int[2];
        assertArrayEquals(new int[] { 5, 8 }, Sprite.add2(u, v, two));
        assertArrayEquals(new int[] { -3, -4 }, Sprite.subtract2(u, v, two));
        assertArrayEquals(new int[] { 2, 3 }, Sprite.scale2(v, 2048, two));
        Sprite.copyVec2(u, two);
        assertArrayEquals(u, two);
    }

    @Test
    public void intPoolHandsOutClearedArraysUntilEmpty() {
        int top = Sprite.poolTop;
        int[] a = Sprite.acquireInts();
        a[0] = 7;
        Sprite.releaseInts(a);
        assertSame(a, Sprite.acquireInts());
        assertEquals(0, a[0]);
        Sprite.releaseInts(a);
        int[][] taken = new int[top + 1][];
        for (int i = 0; i <= top; i++) {
            taken[i] = Sprite.acquireInts();
        }
        try {
            Sprite.acquireInts();
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        for (int i = top; i >= 0; i--) {
            Sprite.releaseInts(taken[i]);
        }
        assertEquals(top, Sprite.poolTop);
    }

    @Test
    public void plainImageSpriteAndChecks() {
        Sprite tiles = new Sprite(Game.loadBytes("fx.png"));
        Image image = blank(10, 10);
        tiles.drawFrame(image.getGraphics(), 8, 0, 8, 8, 0, 1, 1);
        // past the image: ignored
        tiles.drawFrame(image.getGraphics(), 30, 0, 8, 8, 0, 0, 0);
        assertEquals(0xffdc00, pixel(image, 4, 4));
        assertEquals(0, pixel(image, 0, 0));
        assertTrue(Sprite.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        // edges that only touch
        assertFalse(Sprite.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(Sprite.isSpecialId(45) && Sprite.isSpecialId(53));
        assertFalse(Sprite.isSpecialId(44) || Sprite.isSpecialId(54));
    }

    @Test
    public void depthBandsPickLevelsAndNegativeSizesBuildLevelZeroOnly() {
        // three bands from 16384, switching at their midpoints
        Sprite three = new Sprite(3);
        assertEquals(0, three.selectPart(38911));
        assertEquals(1, three.selectPart(38912));
        assertEquals(1, three.selectPart(106495));
        assertEquals(2, three.selectPart(106496));
        Sprite near = new Sprite("fx.bin", "fx.png", 2048, -4096, -4096, 3);
        assertNotNull(near.parts[0]);
        assertNull(near.parts[1]);
        assertNull(near.parts[2]);
    }

    @Test
    public void drawPartsResultBitsAndFrameBoxRange() {
        Graphics g = blank(10, 10).getGraphics();
        Sprite missing = Sprite.build("fx.bin", "none.png", null, null, 0, 0, 0, 0, 0, null, 0);
        assertEquals(2, missing.drawParts(g, 0, -1, 0, 0));
        assertEquals(2, fx.drawParts(g, -1, -1, 0, 0));
        // out of range: a new empty box, "box" untouched
        int[] box = { 1, 2, 3, 4 };
        int[] out = fx.getFrameBox(17, box);
        assertNotSame(box, out);
        assertArrayEquals(new int[4], out);
        assertArrayEquals(new int[4], fx.getFrameBox(-1, box));
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, box);
    }

    /**
     * Three frames and two animations, 100 ms a step: 0 shows frames 0, 1 and 2; 1 shows frame 2,
     * then holds frame 0 with a zero duration.
     */
    static Sprite animation() {
        short[] table = new short[38];
        table[1] = 3;
        table[2] = 2;
        short[] records = { 28, 3, 34, 2, 0, 100, 1, 100, 2, 100, 2, 100, 0, 0 };
        System.arraycopy(records, 0, table, 24, records.length);
        Sprite primary = new Sprite(3);
        primary.parts[0] = table;
        return new Sprite(primary, null, 0, true);
    }

    static void play(Sprite anim, int animation, int mode, int step) {
        clock.currentTime = 0;
        anim.setAnimation(animation, mode, step, true);
    }

    static void advance(Sprite anim, int time) {
        clock.currentTime = time;
        anim.advanceAnimation();
    }

    @Test
    public void animationModesQueueAndHold() {
        Sprite anim = animation();
        int[] state = anim.getStateArray();
        boolean[] flags = anim.getFlags();
        // mode 0 plays once and ends on its last step
        play(anim, 0, 0, 0);
        advance(anim, 250);
        assertEquals(2, state[11]);
        assertFalse(flags[2]);
        advance(anim, 1000);
        assertEquals(2, state[11]);
        assertTrue(flags[2]);
        // mode 1 loops
        play(anim, 0, 1, 0);
        advance(anim, 350);
        assertEquals(0, state[11]);
        // mode 2 turns back at the last step
        play(anim, 0, 2, 0);
        advance(anim, 350);
        assertEquals(1, state[11]);
        assertEquals(-1, state[14]);
        // mode 3 plays once in reverse
        play(anim, 0, 3, 2);
        advance(anim, 250);
        assertEquals(0, state[11]);
        assertFalse(flags[2]);
        advance(anim, 300);
        assertEquals(0, state[11]);
        assertTrue(flags[2]);
        // mode 4 loops in reverse
        play(anim, 0, 4, 0);
        advance(anim, 100);
        assertEquals(2, state[11]);

        // a queued animation starts, at its step, when the current one ends
        play(anim, 0, 0, 0);
        anim.setAnimation(1, 1, 1, false);
        advance(anim, 1000);
        assertEquals(1, state[9]);
        assertEquals(1, state[11]);
        assertEquals(0, state[2]);
        assertFalse(flags[2]);
        // and its zero duration holds that step
        advance(anim, 100000);
        assertEquals(1, state[11]);

        // times are compared as differences, so the clock may wrap
        clock.currentTime = Integer.MAX_VALUE - 50;
        anim.setAnimation(0, 1, 0, true);
        advance(anim, Integer.MAX_VALUE - 10);
        assertEquals(0, state[11]);
        advance(anim, Integer.MIN_VALUE + 60);
        assertEquals(1, state[11]);
    }
}

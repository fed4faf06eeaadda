package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. It sets up what Sprite shares, loads the shipped shapes, font and effect
 * sprite, and runs the clock loop that advances and paints the effect instances.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Colours by index; [16] is the background, which shading and far levels fade toward.
     */
    public static int[] colors = new int[17];

    /**
     * Vector shapes filled by Sprite.loadTable; the file's shapes start at slot 22.
     */
    public static Sprite[] shapes;

    /**
     * Its font measures the system-font text.
     */
    public static Graphics textGraphics;

    /**
     * Depth that projects 1:1; farther depths shrink.
     */
    public static int nearDepth = 16384;

    private static Random generator = new Random();

    /**
     * CRC-32 of each byte value, made on first use.
     */
    private static int[] crcTable;

    public Sprite effectSprite;

    /**
     * Screen y of the effects' origin.
     */
    public int originY;

    /**
     * Clock in milliseconds, set by the loop.
     */
    public int currentTime;

    /**
     * Depth-level sets that the shapes' references draw, one per declared scale.
     */
    private Sprite[] levelSets = new Sprite[4];

    /**
     * Effect instances that the loop advances and paint draws.
     */
    Sprite[] effects = new Sprite[4];

    /**
     * Sets up Sprite's shared state and loads the shipped data.
     */
    void init() {
        currentTime = (int)System.currentTimeMillis();
        Sprite.clearCache();
        Sprite.sqrtTable = new long[257];
        for (int k = 0; k < 257; k++) {
            // sqrt(k) in 16-bit fixed point
            Sprite.sqrtTable[k] = (long)(Math.sqrt(k) * 65536);
        }
        Sprite.intPool = new int[16][3];
        Sprite.poolTop = 15;
        textGraphics = Image.createImage(1, 1).getGraphics();
        colors[16] = 0x203040;
        int[] scales = Sprite.loadTable(this);
        for (int k = 0; k < 4; k++) {
            if (scales[k] != 0) {
                levelSets[k] = new Sprite("fx.bin", "fx.png", 2048, scales[k], scales[k], 4);
            }
        }
        Sprite.loadSequence(new int[] { 0 }, "font.bin", "font.png");
        effectSprite = Sprite.load("fx.bin", "fx.png");
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Sprite(this, random(16, getWidth() - 16), random(24, getHeight() - 16), (byte)0);
        }
    }

    public void run() {
        while (Main.game == this) {
            currentTime = (int)System.currentTimeMillis();
            for (int i = 0; i < effects.length; i++) {
                effects[i].overlay.advanceAnimation();
            }
            repaint();
            try {
                // about 25 frames a second
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(colors[16]);
        g.fillRect(0, 0, w, h);
        for (int i = 22; i < shapes.length; i++) {
            // Two shapes a row, at the near depth. -21555 in r2 projects type-4 points plainly.
            int x = w*(2*(i % 2) + 1)/4;
            int y = h*(2*((i - 22)/2) + 1)/4;
            shapes[i].paintShapes(g, x, y, nearDepth, levelSets, 0, -21555, 0, 0, 0);
        }
        for (int i = 0; i < effects.length; i++) {
            Sprite effect = effects[i];
            effect.overlay.drawOverlay(g, effect.anchor, effect.offset + originY, nearDepth);
        }
        new Sprite(0, 0).drawString(g, "Ready", w/2, 4, Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Returns a resource of the jar as a stream.
     */
    static DataInputStream openStream(String name) {
        return new DataInputStream(Game.class.getResourceAsStream("/" + name));
    }

    /**
     * Returns all bytes of a resource, or null when it cannot be read.
     */
    static byte[] loadBytes(String name) {
        try {
            DataInputStream in = openStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads one field of a packed sprite table, its size chosen by a two-bit code.
     */
    static short readPacked(DataInputStream in, int code) throws IOException {
        switch (code) {
        case 0: // unsigned byte
            return (short)in.readUnsignedByte();
        case 1: // signed short
            return in.readShort();
        case 2: // signed byte
            return in.readByte();
        default: // nothing stored
            return 0;
        }
    }

    /**
     * Returns a number from lo up to, but not including, hi.
     */
    static int random(int lo, int hi) {
        return lo + generator.nextInt(hi - lo);
    }

    /**
     * Goes linearly from a at x0 to b at x1.
     */
    static int interpolate(int a, int b, int x0, int x, int x1) {
        return a + Sprite.mulDiv(x - x0, b - a, x1 - x0);
    }

    /**
     * Interpolates red, green and blue each from c1 at x0 to c2 at x1.
     */
    static int blendColor(int c1, int c2, int x0, int x, int x1) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            color |= (interpolate(c1 >> shift & 0xff, c2 >> shift & 0xff, x0, x, x1) & 0xff) << shift;
        }
        return color;
    }

    /**
     * Returns the scale of depth z against depth near, 4096 meaning 1.0.
     */
    static int depthScale(int near, int z) {
        return Sprite.fixedDiv(near, z);
    }

    static int projectX(int x, int z) {
        return Sprite.mulDiv(nearDepth, x, z);
    }

    /**
     * Projects like projectX, turning the shapes' upward y into screen y.
     */
    static int projectY(int y, int z) {
        return -Sprite.mulDiv(nearDepth, y, z);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Returns a new PNG of the image scaled by sx/4096 across and sy/4096 down, nearest pixel.
     * It is written with a palette, at most 256 colours, so that tintImage can tint it.
     */
    static byte[] scaleImage(byte[] png, int sx, int sy) {
        Image source = Image.createImage(png, 0, png.length);
        int w = source.getWidth();
        int h = source.getHeight();
        int[] argb = new int[w*h];
        source.getRGB(argb, 0, w, 0, 0, w, h);
        int w2 = Sprite.findFrameIndex(w, sx, -1);
        int h2 = Sprite.findFrameIndex(h, sy, -1);
        // Source steps as in findFrameIndex, so scaled tile rectangles meet without gaps.
        int stepx = Sprite.fixedDiv(4096, sx);
        int stepy = Sprite.fixedDiv(4096, sy);
        int[] palette = new int[256];
        int colorCount = 0;
        // Each row is filter byte 0, then a palette index per pixel.
        byte[] raw = new byte[(w2 + 1)*h2];
        int p = 0;
        for (int y = 0; y < h2; y++) {
            raw[p++] = 0;
            int row = (y*stepy >> 12)*w;
            for (int x = 0; x < w2; x++) {
                int c = argb[row + (x*stepx >> 12)];
                int k = 0;
                while (k < colorCount && palette[k] != c) {
                    k++;
                }
                if (k == colorCount) {
                    palette[colorCount++] = c;
                }
                raw[p++] = (byte)k;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] { (byte)137, 80, 78, 71, 13, 10, 26, 10 });
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeInt(w2);
            data.writeInt(h2);
            // bit depth 8, colour type 3 (palette), then no compression, filter or interlace options
            data.write(new byte[] { 8, 3, 0, 0, 0 });
            writeChunk(out, "IHDR", header.toByteArray());
            byte[] rgb = new byte[colorCount*3];
            byte[] alpha = new byte[colorCount];
            for (int k = 0; k < colorCount; k++) {
                rgb[k*3] = (byte)(palette[k] >> 16);
                rgb[k*3 + 1] = (byte)(palette[k] >> 8);
                rgb[k*3 + 2] = (byte)palette[k];
                alpha[k] = (byte)(palette[k] >>> 24);
            }
            writeChunk(out, "PLTE", rgb);
            writeChunk(out, "tRNS", alpha);
            // zlib with stored deflate blocks of at most 65535 bytes, then the Adler-32 of raw
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            zlib.write(0x78);
            zlib.write(0x01);
            int offset = 0;
            do {
                int length = Math.min(65535, raw.length - offset);
                zlib.write(offset + length == raw.length ? 1 : 0);
                zlib.write(length);
                zlib.write(length >> 8);
                zlib.write(~length);
                zlib.write(~length >> 8);
                zlib.write(raw, offset, length);
                offset += length;
            } while (offset < raw.length);
            int a = 1;
            int b = 0;
            for (int i = 0; i < raw.length; i++) {
                a = (a + (raw[i] & 0xff)) % 65521;
                b = (b + a) % 65521;
            }
            data = new DataOutputStream(zlib);
            data.writeInt(b << 16 | a);
            writeChunk(out, "IDAT", zlib.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Blends each palette colour of the PNG toward "color" by amount/1024, in place.
     */
    static void tintImage(byte[] png, int color, int amount) {
        int p = 8;
        while (p < png.length) {
            int length = (png[p] & 0xff) << 24 | (png[p + 1] & 0xff) << 16 | (png[p + 2] & 0xff) << 8 | png[p + 3] & 0xff;
            int end = p + 8 + length;
            if (new String(png, p + 4, 4).equals("PLTE")) {
                for (int q = p + 8; q < end; q += 3) {
                    int c = (png[q] & 0xff) << 16 | (png[q + 1] & 0xff) << 8 | png[q + 2] & 0xff;
                    c = blendColor(c, color, 0, amount, 1024);
                    png[q] = (byte)(c >> 16);
                    png[q + 1] = (byte)(c >> 8);
                    png[q + 2] = (byte)c;
                }
                int crc = crc(png, p + 4, length + 4);
                for (int k = 0; k < 4; k++) {
                    png[end + k] = (byte)(crc >> (24 - 8*k));
                }
            }
            // length, type, data and CRC
            p = end + 4;
        }
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] chunk = new byte[4 + data.length];
        System.arraycopy(type.getBytes(), 0, chunk, 0, 4);
        System.arraycopy(data, 0, chunk, 4, data.length);
        out.writeInt(data.length);
        out.write(chunk);
        out.writeInt(crc(chunk, 0, chunk.length));
    }

    /**
     * Returns the CRC-32 of a range of bytes, as PNG chunks carry it.
     */
    private static int crc(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = offset; i < offset + length; i++) {
            c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }
}

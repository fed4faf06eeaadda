package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class MainTest {

    @Test
    public void startRunsTheClockAndPaintsShapesEffectsAndText() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.Main" });
        Game game = Main.game;
        int started = game.currentTime;
        Thread.sleep(300);
        assertTrue(game.currentTime != started);
        int w = game.getWidth();
        int h = game.getHeight();
        Image screen = Image.createImage(w, h);
        game.paint(screen.getGraphics());
        int[] pixels = new int[w*h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        assertEquals(Game.colors[16], pixels[(h - 1)*w] & 0xffffff);
        int filled = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0x30c060) {
                filled++;
            }
        }
        // the 32x32 filled rectangle of the first shape, less what effects may cover
        assertTrue(filled > 500);
        // the last effect drawn shows its white base frame at its position
        Sprite effect = game.effects[3];
        assertEquals(0xffffff, pixels[(effect.offset + game.originY)*w + effect.anchor] & 0xffffff);
        // "Ready" centred at the top: its A in the middle
        assertEquals(0xffff28, pixels[6*w + w/2] & 0xffffff);
    }
}

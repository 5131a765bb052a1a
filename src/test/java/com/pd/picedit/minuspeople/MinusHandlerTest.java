/*
 * Exercises MinusHandler in two steps. initMinusBitmap takes image paths and returns an error
 * text, or an empty string when the shots are usable, and handleMinusPeople then returns the
 * merged Bitmap. Shots are written as PNGs into a temporary folder, and too few or unequal-sized
 * shots are checked for rejection before the pixel result.
 */
package com.pd.picedit.minuspeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** "Minus people" as MinusPeopleShutter drives it: three shots of a scene, one with a passer-by. */
@RunWith(RobolectricTestRunner.class)
public class MinusHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String shot(String name, int w, int h, boolean person) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Every pixel is green except that, with person set, the two left columns (x 0 and 1) are
        // red.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, person && x < 2 ? 0xFF0000 : 0x00FF00);
        File f = tmp.newFile(name + ".png");
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    @Test
    public void theMedianOfThreeShotsLeavesThePasserByOut() throws Exception {
        String a = shot("a", 4, 4, false), b = shot("b", 4, 4, true), c = shot("c", 4, 4, false);
        assertEquals("size<3", new MinusHandler().initMinusBitmap(new ArrayList<>(Arrays.asList(a, b))));
        assertEquals("sizeDifferent", new MinusHandler().initMinusBitmap(
                new ArrayList<>(Arrays.asList(a, b, shot("d", 5, 4, false)))));

        MinusHandler handler = new MinusHandler();
        assertEquals("", handler.initMinusBitmap(new ArrayList<>(Arrays.asList(a, b, c))));
        Bitmap result = handler.handleMinusPeople();
        assertNotNull(result);
        assertEquals(4, result.getWidth());
        // Pixel (0,0) is red only in b and green in a and c, so two of three shots agree on opaque
        // green, 0xFF00FF00.
        assertEquals(0xFF00FF00, result.getPixel(0, 0));
    }
}

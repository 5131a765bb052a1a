/*
 * Checks that panorama metadata can be applied to a JPEG twice without stacking. A blank 200x100
 * JPEG is written to the cache directory and the metadata step runs on it twice. The raw bytes
 * must then hold exactly one projection attribute and one width/height pair, and ImageIO must
 * still read the picture back at its first size.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PanoramaMetadataTest {

    @Test
    public void photoGetsOneGPanoBlockAndStaysReadable() throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pano.jpg");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        // The second call on the same file must not add a second GPano block.
        MediaInfoUtil.applyPanoramaMetadataFromFile(jpeg.getPath());
        MediaInfoUtil.applyPanoramaMetadataFromFile(jpeg.getPath());

        // ISO-8859-1 maps every byte to one char, so the XMP text can be searched in the raw bytes
        // without any decoding errors.
        String text = new String(Files.readAllBytes(jpeg.toPath()), "ISO-8859-1");
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // one match gives two pieces.
        assertEquals(1, text.split("GPano:ProjectionType=\"equirectangular\"", -1).length - 1);
        assertEquals(1, text.split("GPano:FullPanoWidthPixels=\"200\" GPano:FullPanoHeightPixels=\"100\"", -1).length - 1);
        BufferedImage back = ImageIO.read(jpeg);
        assertEquals(200, back.getWidth());
        assertEquals(100, back.getHeight());
    }
}

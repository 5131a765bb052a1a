/*
 * Checks, under Robolectric, that PicStickerView's delete callback reports each sticker's position
 * in the current sticker list. It adds stickers by file name, clicks their cancel views, and
 * collects every index passed to onDelete.
 */
package com.pd.picedit;

import static org.junit.Assert.assertEquals;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicStickerViewTest {
    @Test
    public void stickerAddedAfterADeleteReportsItsOwnListPosition() {
        PicStickerView view = new PicStickerView(RuntimeEnvironment.getApplication(), null);
        final List<Integer> deleted = new ArrayList<>();
        view.setOnChangeListener(new PicStickerView.OnPasterViewChangeListener() {
            public void onChange(int index, float width, float height, float rotate) {
            }

            public void onDelete(int index) {
                deleted.add(index);
            }

            public void onMove(int index, int x, int y) {
            }
        });
        view.addImageView("a.png");
        view.addImageView("b.png");
        view.addImageView("c.png");
        view.getChildAt(1).findViewById(R.id.img_cancel_view).performClick();
        // d is the fourth sticker added but only the third still present, so deleting it must
        // report 2, not 3.
        view.addImageView("d.png");
        view.getChildAt(2).findViewById(R.id.img_cancel_view).performClick();
        view.getChildAt(1).findViewById(R.id.img_cancel_view).performClick();
        // PicSticker's list is [a, c, d] after the first delete and [a, c] after the second.
        assertEquals(Arrays.asList(1, 2, 1), deleted);
    }
}

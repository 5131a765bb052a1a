/*
 * Runs LocalPicEditActivity on a generated 200 x 100 PNG in a temporary DCIM folder, covering one
 * editing job per test. The jobs are rotate and save, crop by dragging, server-provided stickers
 * and their asset fallback, AI styles processed by an EditServer, one-key beautify, HDR and whiten
 * effects, and the quit confirmation. The open helper starts the activity with pic_path and an
 * is_international flag and returns only once the app holds the decoded bitmap; most checks then
 * read that bitmap through getApp().getBmpedit(). Processing happens off the main thread, so
 * waitFor alternates between advancing the main looper and sleeping until a condition holds, and
 * fails after 30 seconds. Tests that start an EditServer point the editor at it before opening,
 * and tearDown stops it.
 */
package com.pd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briralin.camera.stub.editor.EditServer;
import com.pd.R;
import com.pd.fragment.ConfirmDialog;
import com.pd.picedit.crop.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The picture editor as the album opens it (request 129, extra pic_path), one tab job per test. */
@RunWith(RobolectricTestRunner.class)
public class LocalPicEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The source image. pictureNamedEditWithoutDateOpens replaces it, and
     * hdrAndWhitenChangeTheSavedPicture rewrites it in place, both before open reads it.
     */
    private File picture;
    /**
     * Set only by tests that need the server; tearDown stops it when it is set.
     */
    private EditServer server;

    @Before
    public void setUp() throws Exception {
        // GPUImage needs GLES 2 reported; on-screen GL drawing itself is not run here.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        // A single-colour 200 x 100 picture named pano.png; the saved file's name Edit_pano_... is
        // derived from it.
        picture = png(new File(tmp.newFolder("DCIM"), "pano.png"), 200, 100, 0x3366CC);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Fills a w by h RGB image with one colour, creates missing parent folders and writes it as
     * PNG, returning the same file. It is used both for the edited picture and for server content
     * folders.
     */
    private static File png(File f, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Loops while the condition is false and 30 s have not passed. Each pass advances the main
     * looper by 20 ms and sleeps 5 ms of real time so background work can progress. The final
     * assertTrue evaluates the condition once more and turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The argument becomes the is_international extra, and china is always 0. Servers and panels
     * that need network content are used with 0; the other tests pass 1.
     */
    private LocalPicEditActivity open(int international) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalPicEditActivity.class)
                .putExtra("pic_path", picture.getAbsolutePath()).putExtra("is_international", international)
                .putExtra("china", 0);
        final LocalPicEditActivity activity = Robolectric.buildActivity(LocalPicEditActivity.class, intent).setup().get();
        waitFor(() -> activity.getApp().getBmpedit() != null);
        return activity;
    }

    /**
     * Searches under R.id.content so the lookup stays within the activity's content view.
     */
    private static void clickItem(Activity activity, int listId, int position) throws Exception {
        clickItem(activity.findViewById(R.id.content), listId, position);
    }

    /**
     * Lists fill asynchronously, so this waits until the item at the position is bound, then
     * clicks its whole item view.
     */
    private static void clickItem(View root, int listId, int position) throws Exception {
        final RecyclerView list = (RecyclerView) root.findViewById(listId);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Opens the image tool panel and taps its first entry. It then waits until the bitmap width is
     * 100, meaning the 200 x 100 picture has turned into 100 x 200.
     */
    private void rotate(final LocalPicEditActivity activity) throws Exception {
        activity.findViewById(R.id.btImageTool).performClick();
        clickItem(activity, R.id.rvPaster, 0);
        waitFor(() -> activity.getApp().getBmpedit().getWidth() == 100);
    }

    @Test
    public void rotateThenSaveWritesEditedJpegNextToSourceAndReturnsItsPath() throws Exception {
        final LocalPicEditActivity activity = open(1);
        rotate(activity);
        // A height of 200 confirms a quarter turn rather than a flip.
        assertEquals(200, activity.getApp().getBmpedit().getHeight());
        // The save action must be visible after the rotation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSave).getVisibility());

        // Saving must finish the activity with RESULT_OK and return the new file's path in the
        // pic_path extra.
        activity.findViewById(R.id.tvSave).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(shadowOf(activity).getResultIntent().getStringExtra("pic_path"));
        assertEquals(picture.getParentFile(), saved.getParentFile());
        // The saved file sits in the source's folder and is named Edit_, the source base name, an
        // underscore, 14 digits and .jpg.
        assertTrue(saved.getName(), saved.getName().matches("Edit_pano_\\d{14}\\.jpg"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void pictureNamedEditWithoutDateOpens() throws Exception {
        // A source already named Edit_pano, without the 14-digit suffix, must still open; a width
        // of 200 shows it was decoded.
        picture = png(new File(picture.getParentFile(), "Edit_pano.png"), 200, 100, 0x3366CC);
        assertEquals(200, open(1).getApp().getBmpedit().getWidth());
    }

    @Test
    public void cropDraggedToARectangleGivesThatSize() throws Exception {
        final LocalPicEditActivity activity = open(1);
        activity.findViewById(R.id.btImageTool).performClick();
        // Entry 1 of the image tool list opens the crop view.
        clickItem(activity, R.id.rvPaster, 1);
        final CropImageView crop = (CropImageView) activity.findViewById(R.id.crop_image);
        final TextView size = (TextView) activity.findViewById(R.id.size);
        // highlightViews is read directly; exactly one crop frame must exist before dragging.
        waitFor(() -> crop.getWidth() > 0 && crop.highlightViews.size() == 1);
        // The default frame is a 100 x 100 square, the picture's full height.
        assertEquals("100*100", size.getText().toString());

        // drag the right edge of the default square (x 50..150 of the picture) to the left
        RectF onScreen = new RectF(50, 0, 150, 100);
        // Maps the frame from picture coordinates to view coordinates, so the touch lands on the
        // frame's right edge as drawn on screen.
        crop.getUnrotatedMatrix().mapRect(onScreen);
        // The target x is 40 % of the frame width from its left edge, so the frame shrinks from
        // 100 to 40 picture pixels. Using the vertical centre means only the right edge is
        // grabbed.
        float y = onScreen.centerY(), from = onScreen.right, to = onScreen.left + onScreen.width() * 0.4f;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
        // The size label shows width*height and must update from the drag alone, before
        // confirming.
        assertEquals("40*100", size.getText().toString());

        // Confirming applies the crop, so the bitmap becomes 40 x 100.
        activity.findViewById(R.id.ivOk).performClick();
        waitFor(() -> activity.getApp().getBmpedit().getWidth() == 40);
        assertEquals(100, activity.getApp().getBmpedit().getHeight());
    }

    /**
     * Lays out one sticker category folder, 7_fun, with a cover image and one sticker, 31_heart.
     * Each call creates a new server folder, which TemporaryFolder allows only once per test.
     */
    private File stickerFolder() throws Exception {
        File root = tmp.newFolder("server");
        png(new File(root, "stickers/7_fun/cover.png"), 8, 8, 0xFFC107);
        png(new File(root, "stickers/7_fun/31_heart.png"), 20, 20, 0xE91E63);
        return root;
    }

    @Test
    public void stickerListComesFromTheServerAndIsCompositedOnOk() throws Exception {
        // The editor is pointed at the server before open, so the sticker data is fetched from
        // this folder.
        server = new EditServer(stickerFolder()).start().pointEditorHere();
        final LocalPicEditActivity activity = open(0);
        // catlistitem is read directly and becomes non-null once the category data has loaded.
        waitFor(() -> activity.catlistitem != null);

        activity.findViewById(R.id.btImageDecoration).performClick();
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content);
        // The decoration panel is taken as the last child added to the content view.
        final View panel = content.getChildAt(content.getChildCount() - 1);
        final RecyclerView stickers = (RecyclerView) panel.findViewById(R.id.rvPaster);
        // rvPaster must hold the single entry from the server folder before the category in
        // rvPaster_Total is tapped.
        waitFor(() -> stickers.getAdapter().getItemCount() == 1);
        clickItem(panel, R.id.rvPaster_Total, 0);
        // The displayed category name is the folder name after its numeric prefix, so 7_fun shows
        // as fun.
        assertEquals("fun", ((TextView) panel.findViewById(R.id.tv_new)).getText().toString());
        // The sticker's preview is cached as 31_v.png under the app's external files directory,
        // named after the sticker's numeric prefix.
        waitFor(() -> new File(activity.getExternalFilesDir(null), "edit_sticker_preview/31_v.png").length() > 0);

        // Keeps the bitmap reference so the wait below detects a replacement by object identity
        // rather than by pixels.
        final Bitmap before = activity.getApp().getBmpedit();
        clickItem(panel, R.id.rvPaster, 0);
        panel.findViewById(R.id.ivOk).performClick();
        // Compositing installs a new bitmap object with the same width as before.
        waitFor(() -> activity.getApp().getBmpedit() != before);
        Bitmap after = activity.getApp().getBmpedit();
        assertEquals(before.getWidth(), after.getWidth());
        // legacy graphics keeps what was drawn into a bitmap as its description
        assertTrue(shadowOf(after).getDescription(), shadowOf(after).getDescription().contains("31_v.png"));
    }

    @Test
    public void stickerListFallsBackToTheAssetWhenTheServerIsDown() throws Exception {
        server = new EditServer(stickerFolder()).start().pointEditorHere();
        // The server is stopped right away, so the address the editor was given no longer answers.
        server.stop();
        final LocalPicEditActivity activity = open(0);

        activity.findViewById(R.id.btImageDecoration).performClick();
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content);
        final View panel = content.getChildAt(content.getChildCount() - 1);
        final RecyclerView stickers = (RecyclerView) panel.findViewById(R.id.rvPaster);
        // Without the server, the list shows the two entries bundled as an asset, and the category
        // is named basic.
        waitFor(() -> stickers.getAdapter().getItemCount() == 2);
        clickItem(panel, R.id.rvPaster_Total, 0);
        assertEquals("basic", ((TextView) panel.findViewById(R.id.tv_new)).getText().toString());
        // The failed fetch is reported with a toast asking the user to check the connection.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.pic_edit_check_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aiStyleTappedIsProcessedByTheServiceAndCached() throws Exception {
        // A styles folder with two style images, negative and sketch, served to the AI panel.
        File root = tmp.newFolder("styles-server");
        png(new File(root, "styles/negative.png"), 8, 8, 0x444444);
        png(new File(root, "styles/sketch.png"), 8, 8, 0x888888);
        server = new EditServer(root).start().pointEditorHere();
        final LocalPicEditActivity activity = open(0);

        activity.findViewById(R.id.btImageAI).performClick();
        final RecyclerView styles = (RecyclerView) activity.findViewById(R.id.llBottomBar).findViewById(R.id.rvPaster);
        // Waits until both styles are listed and the progress overlay has cleared before tapping.
        waitFor(() -> styles.getAdapter().getItemCount() == 2
                && activity.findViewById(R.id.rlprogress).getVisibility() != View.VISIBLE);
        clickItem(activity, R.id.rvPaster, 1);
        // A style's result is cached as algEdit/<style>.jpg in the external cache directory.
        final File result = new File(activity.getExternalCacheDir(), "algEdit/sketch.jpg");
        waitFor(() -> result.length() > 0 && activity.findViewById(R.id.rlprogress).getVisibility() != View.VISIBLE);
        int pixel = BitmapFactory.decodeFile(result.getPath()).getPixel(10, 10);
        // Red and blue of the sketch result at (10, 10) must differ by less than 8.
        assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8);

        // a second style reuses the upload (signed-URL step) and gets that style's result
        clickItem(activity, R.id.rvPaster, 0);
        final File second = new File(activity.getExternalCacheDir(), "algEdit/negative.jpg");
        waitFor(() -> second.length() > 0 && activity.findViewById(R.id.rlprogress).getVisibility() != View.VISIBLE);
        // Red of the negative result must lie within 8 of 255 minus the sketch's red. For example,
        // a sketch red of 100 expects a value between 147 and 163.
        assertEquals(255 - Color.red(pixel), Color.red(BitmapFactory.decodeFile(second.getPath()).getPixel(10, 10)), 8);
    }

    @Test
    public void oneKeyBeautifyTogglesOnAndBackOff() throws Exception {
        final LocalPicEditActivity activity = open(1);
        final int before = activity.getApp().getBmpedit().getPixel(5, 5);
        // With no panel opened, entry 0 of the default list is the beautify toggle.
        clickItem(activity, R.id.rvPaster, 0);
        waitFor(() -> activity.getApp().getBmpedit().getPixel(5, 5) != before);
        // The first tap must change pixel (5, 5) and mark the app as edited.
        assertTrue(activity.getApp().isEdited());
        clickItem(activity, R.id.rvPaster, 0);
        // The second tap must restore the original pixel and clear the edited flag.
        waitFor(() -> activity.getApp().getBmpedit().getPixel(5, 5) == before);
        assertFalse(activity.getApp().isEdited());
    }

    /**
     * Taps an effect, waits for the processing overlay to clear, then confirms with adjust_save.
     */
    private static void applyEffect(final LocalPicEditActivity activity, int position) throws Exception {
        clickItem(activity, R.id.rvPaster, position);
        waitFor(() -> activity.findViewById(R.id.rlprogress).getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.adjust_save).performClick();
    }

    @Test
    public void hdrAndWhitenChangeTheSavedPicture() throws Exception {
        // a second tone on the left half gives HDR an edge to lift
        BufferedImage img = ImageIO.read(picture);
        // Paints the left 100 x 100 half in a second colour and leaves the right half unchanged,
        // so the boundary between x 99 and 100 forms an edge.
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, 0xCC9966);
        ImageIO.write(img, "png", picture);
        final LocalPicEditActivity activity = open(1);
        // Samples x 99, at the edge of the painted half, and x 150, in the flat right half, before
        // any effect is applied.
        final int edge = activity.getApp().getBmpedit().getPixel(99, 50), flat = activity.getApp().getBmpedit().getPixel(150, 50);
        // Effect 1 must change the edge pixel; effect 2 must then change the flat pixel.
        applyEffect(activity, 1);
        waitFor(() -> activity.getApp().getBmpedit().getPixel(99, 50) != edge);
        applyEffect(activity, 2);
        waitFor(() -> activity.getApp().getBmpedit().getPixel(150, 50) != flat);

        activity.findViewById(R.id.tvSave).performClick();
        waitFor(activity::isFinishing);
        // The saved JPEG is decoded and the same flat pixel compared; its red must exceed the
        // original's by more than 4.
        int saved = ImageIO.read(new File(shadowOf(activity).getResultIntent().getStringExtra("pic_path"))).getRGB(150, 50);
        assertTrue(Integer.toHexString(saved), Color.red(saved) > Color.red(flat) + 4);
    }

    @Test
    public void quitAfterAnEditAsksToConfirm() throws Exception {
        final LocalPicEditActivity activity = open(1);
        // With no edit, back finishes the activity at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        final LocalPicEditActivity edited = open(1);
        rotate(edited);
        edited.onBackPressed();
        // After an edit, back must not finish the activity; idling the looper lets the
        // confirmation dialog's transaction run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(edited.isFinishing());
        DialogFragment dialog = null;
        // The dialog is found by type among the support fragments; if several matched, the last
        // one would be kept.
        for (android.support.v4.app.Fragment f : edited.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) dialog = (DialogFragment) f;
        }
        assertNotNull(dialog);
        assertEquals(edited.getString(R.string.pic_edit_quit_confirm),
                ((TextView) dialog.getView().findViewById(R.id.title_tv)).getText().toString());
        // Confirming quits without RESULT_OK, so no path is returned to the caller.
        dialog.getView().findViewById(R.id.confirm_tv).performClick();
        assertTrue(edited.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(edited).getResultCode());
    }
}

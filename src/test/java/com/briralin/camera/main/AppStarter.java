package com.briralin.camera.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.stub.update.UpdateServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starts the app the way its host does, with the stand-ins of stubs/ on 127.0.0.1, and reads its
 * screen. Used by the start launcher (AppStart) and by the tests of the main shell.
 */
public class AppStarter {
    public UpdateServer updateServer;
    public CommunityServer communityServer;
    public StandInCamera camera;

    /** Starts the policy/firmware, community and camera stand-ins and points the app's settings at them. */
    public static AppStarter withStandIns() throws Exception {
        AppStarter s = new AppStarter();
        s.updateServer = UpdateServer.start();
        CommunityUrls.vrPolicyUrl = s.updateServer.policyUrl();
        WebUrls.firmwareDownloadUrl = s.updateServer.firmwareCheckUrl();
        s.communityServer = CommunityServer.start();
        CommunityUrls.setBaseUrl(s.communityServer.getBaseUrl());
        File card = Files.createTempDirectory("sd-card").toFile();
        s.camera = new StandInCamera(card).start().pointClientHere();
        return s;
    }

    public void stop() {
        updateServer.stop();
        communityServer.stop();
        camera.stop();
    }

    /** The manifest's launcher activity, launched with the launcher's intent (ACTION_MAIN, CATEGORY_LAUNCHER). */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (replies of the stand-ins arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts the user sees in the window (shown TextViews; hints of empty fields). */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 || !(tv instanceof EditText) ? tv.getText() : tv.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * A hidden view still holding its ended animation (the splash, filled after) is drawn by its parent
     * with that animation's last frame; here the animation ended outside a frame, without that frame,
     * so it is dropped before drawing (on a device the view is drawn transparent).
     */
    private static void dropEndedAnimations(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!child.isShown() && child.getAnimation() != null && child.getAnimation().hasEnded()) {
                    child.clearAnimation();
                }
                dropEndedAnimations(child);
            }
        }
    }

    /**
     * Draws the window to a PNG. Returns false when Robolectric can't draw here (no NATIVE graphics:
     * the picture would hold one colour only).
     */
    public static boolean drawWindow(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        dropEndedAnimations(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 0; x < bitmap.getWidth(); x += 8) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        if (colours.size() < 3) {
            return false;
        }
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return true;
    }
}

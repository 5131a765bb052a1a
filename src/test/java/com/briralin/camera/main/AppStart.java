package com.briralin.camera.main;

import android.app.Activity;
import android.view.View;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The app's start (not a test; README "Start"): `mvn -q test -Dtest=AppStart`. Robolectric, the
 * app's host here, creates CameraApplication and launches the manifest's launcher activity with
 * the stand-ins of stubs/ on 127.0.0.1; the main looper runs past the splash, the first-run guide
 * is tapped away, and each screen's visible texts are printed and its picture is saved to
 * target/app-start-*.png (where Robolectric can draw: NATIVE graphics, x86_64 only).
 */
@RunWith(AppStart.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Robolectric with its native graphics where they exist (x86_64), so the window can be drawn. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch", "");
            if (arch.equals("amd64") || arch.equals("x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        AppStarter standIns = AppStarter.withStandIns();
        try {
            Activity activity = AppStarter.launch();
            show(activity, "1-splash");
            AppStarter.idleFor(2500);
            AppStarter.waitFor(() -> !standIns.updateServer.requests.isEmpty());
            AppStarter.idleFor(500);
            show(activity, "2-guide");
            View guide = activity.findViewById(R.id.RlGuide);
            if (guide.isShown()) {
                guide.performClick();
                AppStarter.idleFor(100);
            }
            show(activity, "3-home");
        } finally {
            standIns.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        File png = new File("target/app-start-" + name + ".png");
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        for (String text : AppStarter.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        System.out.println(AppStarter.drawWindow(activity, png)
                ? "   picture: " + png.getAbsolutePath()
                : "   (no picture: Robolectric draws only with NATIVE graphics, on x86_64)");
    }
}

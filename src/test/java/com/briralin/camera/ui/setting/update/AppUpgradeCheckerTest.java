package com.briralin.camera.ui.setting.update;

import static org.junit.Assert.assertEquals;

import com.briralin.camera.main.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckerTest {
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void newerPolicyVersionOffersTheUpdate() throws Exception {
        standIns.updateServer.setAppPolicy(15, true, "修复", "Fixes", "http://127.0.0.1/app.apk");
        assertEquals("[update force=true Fixes http://127.0.0.1/app.apk]", check());
    }

    @Test
    public void samePolicyVersionOffersNothing() throws Exception {
        standIns.updateServer.setAppPolicy(14, false, "修复", "Fixes", "http://127.0.0.1/app.apk");
        assertEquals("[no update]", check());
    }

    private String check() throws Exception {
        final List<String> result = new ArrayList<>();
        AppUpgradeChecker.getInstance().checkUpgrade(new AppUpgradeChecker.UpgradeCallback() {
            @Override
            public void onNoUpdate() {
                result.add("no update");
            }

            @Override
            public void onUpdateAvailable(boolean force, String note, String link) {
                result.add("update force=" + force + " " + note + " " + link);
            }
        });
        AppStarter.waitFor(() -> !result.isEmpty());
        return result.toString();
    }
}

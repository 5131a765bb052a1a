package com.briralin.camera.ui.community;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.stub.community.CommunityServer;

import java.util.List;
import java.util.concurrent.Callable;

/** Starts the community stand-in for a test and points the app's client at it. */
public class CommunityTestSupport {

    /** Also signs out: ProfilePrefs keeps its preferences across tests. */
    public static CommunityServer startServer() throws Exception {
        LoginManager.getInstance().logout();
        CommunityServer server = CommunityServer.start();
        CommunityUrls.setBaseUrl(server.getBaseUrl());
        return server;
    }

    public static void stopServer(CommunityServer server) {
        CommunityUrls.setBaseUrl(null);
        server.stop();
    }

    /** Signs the app in as this account of the stand-in, as a login stores it. */
    public static void signIn(CommunityServer.User user) {
        ProfilePrefs prefs = ProfilePrefs.getInstance();
        prefs.setAccountServerId(user.userId);
        prefs.setAccountToken(user.token);
        prefs.setSecret(user.secret);
        prefs.setName(user.name);
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Clicks the button of the dialog (DimPanelFragment family) the activity shows last. */
    public static void clickDialogButton(Activity activity, int buttonId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> dialogs = activity.getFragmentManager().getFragments();
        dialogs.get(dialogs.size() - 1).getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

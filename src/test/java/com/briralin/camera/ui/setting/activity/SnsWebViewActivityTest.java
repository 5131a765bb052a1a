/*
 * Opens SnsWebViewActivity with url and title extras and checks four things: the WebView loads
 * that url, it sends an Accept-Language header equal to the default locale, the title bar shows
 * the title, and the back key finishes the activity.
 */
package com.briralin.camera.ui.setting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SnsWebViewActivityTest {

    @Test
    public void pageOfTheIntentLoadsUnderItsTitleAndBackLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnsWebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/help").putExtra("title", "Help");
        SnsWebViewActivity activity = Robolectric.buildActivity(SnsWebViewActivity.class, intent).setup().get();

        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());
        // The expected header is Locale.toString(), which uses underscores as in en_US, not a
        // hyphenated language tag.
        assertEquals(Locale.getDefault().toString(), shadowOf(web).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals("Help", ((TextView) activity.findViewById(R.id.tvMiddleTitle)).getText().toString());

        // Back is sent straight to onKeyDown. Only one page has been loaded, so the key must
        // finish the activity rather than navigate within the WebView.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}

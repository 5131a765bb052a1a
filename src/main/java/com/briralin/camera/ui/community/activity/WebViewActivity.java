/*
 * Shows one web page in a WebView, taking the page URL and the title text from the intent extras
 * "url" and "title". JavaScript and DOM storage are enabled, and the request sends the default
 * locale as Accept-Language. Back first steps through the WebView's history and finishes the
 * activity only when nothing is left.
 */
package com.briralin.camera.ui.community.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends BaseActivity {

    protected WebView webView;
    private CustomTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        final String url = getIntent().getStringExtra("url");

        final String title = getIntent().getStringExtra("title");

        titleBar.setMiddleTitle(title);

        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {
                // nothing to do
            }

            @Override
            public void onRightClick() {
                // nothing to do
            }
        });

        webView = (WebView)findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // The whole user-agent string is replaced by this fixed text, not appended to the default
        // one.
        webSettings.setUserAgentString("User-Agent:Android");
        webView.setWebViewClient(new LoadUrlWebViewClient());

        Map<String, String> extraHeaders = new HashMap<>();
        // Locale.toString uses an underscore form such as en_US; the header is sent only with this
        // first load, not with pages opened from links.
        extraHeaders.put("Accept-Language", Locale.getDefault().toString());

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url,extraHeaders);
        }
    }


    /**
     * Back is always consumed here, so the base back handling never runs for it; all other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;

            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }

    }

    /**
     * Every link is loaded again inside this same WebView and true is returned, so no link is
     * handed to another app.
     */
    private class LoadUrlWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //如果不需要其他对点击链接事件的处理返回true，否则返回false
            view.loadUrl(url);
            return true;
        }
    }
}

/*
 * Shows a web page in a WebView under a title bar, with the url and title taken from intent
 * extras. ButterKnife binds the title bar and progress bar, while the WebView is looked up
 * directly. Links open inside the same WebView, the progress bar follows page loading, and the
 * back key walks the page history before closing the screen. Subclasses use the protected webView
 * and the package-visible titleBar after onCreate.
 */
package com.briralin.camera.ui.setting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SnsWebViewActivity extends BaseActivity {

    @Bind(R.id.titleBar)
    CustomTitleBar titleBar;
    @Bind(R.id.progressBar)
    ProgressBar progressBar;
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_webview_activity);
        ButterKnife.bind(this);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        titleBar.setMiddleTitle(title);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
               onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });

        webView = (WebView)findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // Replaces the whole user agent string rather than appending to the default one.
        webSettings.setUserAgentString("User-Agent:Android");

        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient());
        Map<String, String> map=new HashMap<String, String>();
        // Locale.toString gives forms such as en_US. This header is sent only with the first load,
        // not with pages reached later.
        map.put("Accept-Language", Locale.getDefault().toString());
        // A null or empty url loads nothing, leaving the page blank for a subclass to fill.
        if(!TextUtils.isEmpty(url)){
            webView.loadUrl(url,map);
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Every back key press is consumed here; other keys fall through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            navigateBack();
            handle = true;
        }else {
            handle = super.onKeyDown(keyCode,event);
        }
        return handle;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding after super.onDestroy clears the bound view fields.
        ButterKnife.unbind(this);
    }

    private void navigateBack() {
        if(webView.canGoBack()){
            webView.goBack();
        }else {
            finish();
        }
    }

    /**
     * Returning true after loading the url itself keeps every link in this WebView instead of
     * handing it to another app.
     */
    private class UrlLoadingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(progressBar!=null){
                // At 100 the bar is hidden. Any lower value shows it again if a new load started
                // after it was hidden.
                if(newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                }else {
                    if(progressBar.getVisibility() == View.GONE){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        }
    }
}

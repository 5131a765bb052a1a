package com.briralin.camera.v10.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.tencent.c.b.d.a_2;
import com.tencent.c.b.f.c;
import com.tencent.c.b.h.b_2;
import com.briralin.camera.common.community.event.WeChatResultEvent;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.v10.R;

public class WXEntryActivity extends WechatHandlerActivity {

    private com.tencent.c.b.h.a_2 api;

    private b_2 wxCallback = new b_2() {

        @Override
        public void a(a_2 req) {
            Log.d("weixin", "onReq:" + req);
        }

        @Override
        public void a(com.tencent.c.b.d.b_2 resp) {
            Log.d("weixin", "onResp:" + resp);
            // Codes -3, -2 and 0 are handled the same way: a c.b_2 response posts its e value with
            // the code. Other codes or response types post nothing, but the activity still
            // finishes.
            switch (resp.a) {
                case -3:
                    if (resp instanceof c.b_2) {
                        String code= ((c.b_2) resp).e;
                        org.greenrobot.eventbus.c.a().c(new WeChatResultEvent(code, resp.a));
                    }
                    break;
                case -2:
                    if (resp instanceof c.b_2) {
                        String code= ((c.b_2) resp).e;
                        org.greenrobot.eventbus.c.a().c(new WeChatResultEvent(code, resp.a));
                    }
                    break;
                case 0:
                    if (resp instanceof c.b_2) {
                        String code= ((c.b_2) resp).e;
                        org.greenrobot.eventbus.c.a().c(new WeChatResultEvent(code, resp.a));
                    }
                    break;
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per instance on the application context, so it holds no reference to this
        // activity.
        if (api == null) {
            api = com.tencent.c.b.h.d.a(this.getApplicationContext(), "WECHAT_APP_ID_PLACEHOLDER",
                    false);
        }
        // Reports failure with code 1 and a null value before finishing.
        if (!api.b()) {
            //未安装微信客户端
            ToastUtils.showToast(this.getApplicationContext(), this
                    .getResources().getString(R.string.share_community_fail_app_not_install));
            //失败
            org.greenrobot.eventbus.c.a().c(new WeChatResultEvent(null, 1));
            finish();
        } else {
            api.a(this.getIntent(), wxCallback);
            api.a("WECHAT_APP_ID_PLACEHOLDER");

            boolean isLogin = getIntent().getBooleanExtra("is_login", false);
            // A login request finishes right after sending; no callback is waited for here.
            if (isLogin) {
                sendLoginRequest();
                finish();
                return;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set first so later getIntent calls return the new intent, not the launching one.
        setIntent(intent);
        api.a(intent, wxCallback);
    }

    private void sendLoginRequest() {

        c.a_2 req= new c.a_2();
        req.c = "snsapi_userinfo";
        req.d = "xiaoyi_wx_login";
        api.a(req);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.a();
        // Posted on every destroy, even after a result was already posted, so listeners always
        // receive a final event with code -1.
        org.greenrobot.eventbus.c.a().c(new WeChatResultEvent("", -1));
    }
}

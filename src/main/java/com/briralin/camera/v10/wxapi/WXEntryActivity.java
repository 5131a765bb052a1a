/*
 * Acts as the WeChat entry point, both starting a login and receiving WeChat responses, and
 * reports results over EventBus as LoginResultEvent. In onCreate, when WeChat is not installed, it
 * shows a toast, posts an event with a null code and status 1, and finishes. Otherwise it passes
 * the launch intent to wxCallback and registers the app. If the "is_login" extra is set, it sends
 * a SendAuth request and finishes. Responses arrive through wxCallback in onCreate or onNewIntent,
 * and every response finishes the activity. onDestroy always posts an event with an empty code and
 * -1, so subscribers also see that event after any result event.
 */
package com.briralin.camera.v10.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.briralin.camera.common.community.data.LoginResultEvent;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.v10.R;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends WechatHandlerActivity {

    private IWXAPI api;

    /**
     * Only SendAuth responses produce an event; any other response type is just logged before the
     * activity finishes.
     */
    private IWXAPIEventHandler wxCallback = new IWXAPIEventHandler() {

        @Override
        public void onReq(BaseReq req) {
            Log.d("weixin", "onReq:" + req);
        }

        @Override
        public void onResp(BaseResp resp) {
            Log.d("weixin", "onResp:" + resp);
            // Only error codes -3, -2 and 0 post an event, carrying the auth code and the raw
            // errCode; any other code posts nothing.
            switch (resp.errCode) {
                case -3:
                    if (resp instanceof SendAuth.Resp) {
                        String code= ((SendAuth.Resp) resp).code;
                        EventBus.getDefault().post(new LoginResultEvent(code, resp.errCode));
                    }
                    break;
                case -2:
                    if (resp instanceof SendAuth.Resp) {
                        String code= ((SendAuth.Resp) resp).code;
                        EventBus.getDefault().post(new LoginResultEvent(code, resp.errCode));
                    }
                    break;
                case 0:
                    if (resp instanceof SendAuth.Resp) {
                        String code= ((SendAuth.Resp) resp).code;
                        EventBus.getDefault().post(new LoginResultEvent(code, resp.errCode));
                    }
                    break;
            }
            // Runs for every response, including codes not listed above and non-auth responses.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is created lazily and kept for onNewIntent and onDestroy, which both use
        // it without a null check.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this.getApplicationContext(), "WECHAT_APP_ID_PLACEHOLDER",
                    false);
        }
        if (!api.isWXAppInstalled()) {
            //未安装微信客户端
            ToastUtils.showToast(this.getApplicationContext(), this
                    .getResources().getString(R.string.share_community_fail_app_not_install));
            //失败
            EventBus.getDefault().post(new LoginResultEvent(null, 1));
            // The failure event is posted before finish, and onDestroy later posts its own -1
            // event as well.
            finish();
        } else {
            // The intent is handled before the login check, so a launch that carries a WeChat
            // response reaches wxCallback first.
            api.handleIntent(this.getIntent(), wxCallback);
            api.registerApp("WECHAT_APP_ID_PLACEHOLDER");

            boolean isLogin = getIntent().getBooleanExtra("is_login", false);
            if (isLogin) {
                // The activity finishes straight after sending the request; the response comes
                // back later through a new launch of this activity.
                sendLoginRequest();
                finish();
                return;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery before the response is
        // handled.
        setIntent(intent);
        api.handleIntent(intent, wxCallback);
    }

    private void sendLoginRequest() {

        SendAuth.Req req= new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // OAuth returns this state value with the response.
        req.state = "xiaoyi_wx_login";
        api.sendReq(req);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.detach();
        // Posted on every destroy, after any result event posted earlier by this activity.
        EventBus.getDefault().post(new LoginResultEvent("", -1));
    }
}

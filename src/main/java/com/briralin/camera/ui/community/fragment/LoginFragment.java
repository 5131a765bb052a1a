/*
 * Runs the login screen. Each provider button leads to a string that openWebPage exchanges through
 * CommunityHttpClient.login for a server token, secret and user id. fetchUserInfo then loads the
 * profile, stores the account in ProfilePrefs and finishes the activity, either setting RESULT_OK
 * when it was opened for sharing or posting ErrorCode(0) on EventBus. The Mi path gets its string
 * from a background AsyncTask, the Weibo path from onActivityResult with request code 118, and the
 * WeChat path from a LoginResultEvent delivered through EventBus. For that reason the fragment
 * registers in onCreate and unregisters in onDestroy. While server calls run, blockLayout covers
 * the screen and consumes touches.
 */
package com.briralin.camera.ui.community.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xiaomi.account.openauth.e;
import com.xiaomi.account.openauth.g;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.community.data.LoginResultEvent;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.community.activity.login.WeiboLoginActivity;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.camera.v10.wxapi.WXEntryActivity;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseTrackFragment implements View.OnClickListener {


    private TextView miLoginView;
    private TextView wechatLoginView;
    private TextView sinaLoginView;
    private RelativeLayout blockLayout;

    /**
     * Read from the host intent's login_to_share extra. It decides whether a successful login ends
     * with setResult(RESULT_OK) or an EventBus post.
     */
    private boolean fromShare;
    private e authResult;

    //登录类型，对应服务器的登录接口，mi，wechat，sina
    private String loginTypeMi = "1";
    private String loginTypeWeChat = "2";
    private String loginTypeWeibo = "3";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than per view, so the LoginResultEvent handler stays
        // subscribed for the whole fragment lifetime, matching the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // A missing extra defaults to false, which selects the EventBus path after login.
        fromShare = getActivity().getIntent().getBooleanExtra("login_to_share", false);

        miLoginView = (TextView) rootView.findViewById(R.id.tvMiLogin);
        wechatLoginView = (TextView) rootView.findViewById(R.id.tvWeChatLogin);
        sinaLoginView = (TextView) rootView.findViewById(R.id.tvSinaLogin);
        blockLayout = (RelativeLayout) rootView.findViewById(R.id.rlBlock);

        miLoginView.setOnClickListener(this);
        wechatLoginView.setOnClickListener(this);
        sinaLoginView.setOnClickListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);

        // Returning true consumes every touch, so nothing beneath the layer gets input while it is
        // visible.
        blockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView tvPermission = (TextView) rootView.findViewById(R.id.about_permission);
        tvPermission.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPermission.setOnClickListener(this);
        TextView tvPolicy = (TextView) rootView.findViewById(R.id.about_policy);
        tvPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPolicy.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivBack:
                getActivity().finish();
                break;
            case R.id.tvMiLogin:
                // Every login path disables the buttons first. They are enabled again in
                // onPostExecute for Mi, onEvent for WeChat and onActivityResult for Weibo.
                setButtonsEnabled(false);
                startMiLogin();
                StatisticsFacade.onResult(getActivity(), "MySettingEvent", "loginByMi");
                break;
            case R.id.tvWeChatLogin: {
                setButtonsEnabled(false);
                // The WeChat outcome does not come back through onActivityResult. It arrives as a
                // LoginResultEvent handled by onEvent.
                Intent intent = new Intent(getActivity(), WXEntryActivity.class);
                intent.putExtra("is_login", true);
                startActivity(intent);
                StatisticsFacade.onResult(getActivity(), "MySettingEvent", "loginByWechat");
            }
            break;
            case R.id.tvSinaLogin: {
                setButtonsEnabled(false);
                Intent intent = new Intent(getActivity(), WeiboLoginActivity.class);
                intent.putExtra("GOTO_WEIBO_LOGIN", true);
                // Request code 118 is matched in onActivityResult to pick out the Weibo result.
                startActivityForResult(intent, 118);
                StatisticsFacade.onResult(getActivity(), "MySettingEvent", "loginByWeibo");
            }
            break;
            case R.id.about_permission:
                openUrl(WebUrls.getTermsOfUseUrl(), getString(R.string.about_permission));
                break;
            case R.id.about_policy:
                openUrl(WebUrls.getPrivacyPolicyUrl(), getString(R.string.about_policy));
                break;
        }
    }

    private void startMiLogin() {

        int[] scope = new int[]{1};
        runAuthTask(new g()
                .a(0L) // 小米开放平台AppId（占位）
                .a("http://app.example/auth/redirect")
                .a(scope)
                .c(false)
                .b(false)
                .a(false)
                .a(getActivity()));

    }

    //小米sdk获取结果是阻塞调用，需在子线程执行，结果回到主线程处理
    private <V> void runAuthTask(final com.xiaomi.account.openauth.c<V> task) {
        // The blocking call runs in doInBackground, off the main thread. Any exception is printed
        // and yields null, which onPostExecute handles by only re-enabling the buttons.
        new AsyncTask<Void, Void, V>() {
            @Override
            protected V doInBackground(Void... voids) {
                V result = null;
                try {
                    result = task.a();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                // The buttons come back on whatever the result, so the user can try again.
                setButtonsEnabled(true);
                // Only a non-null result of type e whose a() string is non-empty goes on to the
                // server login. Any other result ends silently, with no toast.
                if (result != null && result instanceof e) {
                    authResult = (e) result;
                    if (authResult != null) {
                        String accessToken = authResult.a();
                        if (accessToken != null && accessToken.length() > 0) {
                            openWebPage(accessToken, loginTypeMi);
                        }
                    }
                }
            }
        }.execute();
    }


    /**
     * 根据token访问服务器进行登陆。\n
     * loginType为登陆类型\n
     * 回调登陆结果\n
     */
    public void openWebPage(String token, String loginType) {
        // The block layer stays up until a failure path hides it or fetchUserInfo finishes the
        // activity.
        showBlockLayer();
        new CommunityHttpClient().login(token, loginType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppLogger.logDebugWithTag("LoginFragment", "loginAppServer response received, statusCode=" + statusCode, new Object[0]);
                CommunityHttpClient.logSuccess("loginAppServer", statusCode, headers, response);
                if (response != null) {
                    // A code of 1 marks success. A missing code reads as -1 and falls through to
                    // the failure toast.
                    if (response.optInt("code", -1) == 1) {
                        try {
                            // result is read as a string and parsed again. A missing required key
                            // or bad JSON throws JSONException, which also ends in the failure
                            // toast below.
                            JSONObject resultObj = new JSONObject(response.getString("result"));
                            JSONObject tokenObj = resultObj.getJSONObject("tokenData");
                            String accessToken = tokenObj.optString("token");
                            // tokenSecret is read from the result object, not from tokenData.
                            String secret = resultObj.optString("tokenSecret");
                            // userId uses getString, so it must be present. pid and tokenSecret
                            // fall back to empty strings through optString.
                            String serverUserId = resultObj.getString("userId");
                            ProfilePrefs.getInstance().putString("userPid", resultObj.optString("pid"));
                            fetchUserInfo(serverUserId, accessToken, secret);
                            // Returning here skips the failure handling; hiding the block layer is
                            // left to fetchUserInfo.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                hideBlockLayer();
                // The toast uses the application context, so it does not depend on getActivity().
                ToastUtils.showToast(CameraApplication.getInstance().getApplicationContext(), R.string.account_login_fail);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("loginAppServer", statusCode, headers, responseString, throwable);
                hideBlockLayer();
                ToastUtils.showToast(CameraApplication.getInstance().getApplicationContext(), R.string.account_login_fail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error responses are passed to the string variant with the body turned into
                // text by String.valueOf, so both kinds of failure log, hide the layer and toast
                // the same way.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });


    }

    /**
     * Second step of every login. The server account is stored only after the profile request
     * succeeds, so a failed profile call leaves the token, secret and id unsaved; userPid was
     * already written by openWebPage.
     */
    private void fetchUserInfo(final String userId, final String accessToken, final String secret) {
        new CommunityHttpClient().getUser(userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("loginAppServer,get user info", statusCode, headers, response);
                // getActivity() is checked because the activity is used below to set the result
                // and finish. If it is gone, the flow falls through to the failure toast.
                if (response != null && getActivity() != null && response.optJSONObject("result") != null) {
                    JSONObject userObject = response.optJSONObject("result");

                    try {
                        // icon and name are required through getString. isv and sign default to
                        // empty strings.
                        String icon = userObject.getString("icon");
                        String name = userObject.getString("name");
                        ProfilePrefs prefs = ProfilePrefs.getInstance();
                        //accessToken是登陆服务器的token，userId为服务器上的用户Id
                        prefs.setAccountServerId(userId);
                        prefs.setAccountToken(accessToken);
                        ProfilePrefs.getInstance().setSecret(secret);

                        prefs.setAccountIcon(icon);
                        prefs.setIsV(userObject.optString("isv"));
                        prefs.setName(name);
                        prefs.setSign(userObject.optString("sign"));

                        // When opened for sharing, the caller receives RESULT_OK. Otherwise,
                        // EventBus subscribers get ErrorCode(0).
                        if (fromShare) {
                            getActivity().setResult(Activity.RESULT_OK);
                        } else {
                            EventBus.getDefault().post(new ErrorCode(0));
                        }
                        ToastUtils.showToast(getActivity().getApplicationContext(), R.string.account_login_success);
                        getActivity().finish();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                hideBlockLayer();
                ToastUtils.showToast(CameraApplication.getInstance().getApplicationContext(), R.string.account_login_fail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("loginAppServer", statusCode, headers, responseString, throwable);
                hideBlockLayer();
                ToastUtils.showToast(CameraApplication.getInstance().getApplicationContext(), R.string.account_login_fail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The buttons are re-enabled for every result, whatever its request or result code.
        setButtonsEnabled(true);
        //新浪登陆成功回调
        if (requestCode == 118 && resultCode == 1003) {
            // Reached only when the request code is 118 and the result code is 1003, the only pair
            // treated as a Weibo success.
            String weiboToken = data.getStringExtra("WEIBO_LOGIN_TOKEN");
            openWebPage(weiboToken, loginTypeWeibo);
        }
    }


    /**
     * 微信返回项
     *
     * @param loginResultEvent 微信登录结果
     */
    @Subscribe
    public void onEvent(LoginResultEvent loginResultEvent) {
        setButtonsEnabled(true);
        String weixinToken = loginResultEvent.getCode();
        int errCode = loginResultEvent.getErrorCode();
        // errCode 0 with a non-empty code logs in, and -3 shows the failure toast. Any other code
        // ends with only the buttons re-enabled.
        if ((errCode == 0) && !TextUtils.isEmpty(weixinToken)) { // 登陆成功，用token登录服务器
            openWebPage(weixinToken, loginTypeWeChat);
        } else if (errCode == -3) { // 登陆失败
            ToastUtils.showToast(getActivity(), R.string.account_login_fail);
        }
    }

    /**
     * Covers only the three provider buttons; the back button and the two links stay active.
     */
    private void setButtonsEnabled(boolean enabled) {
        miLoginView.setEnabled(enabled);
        wechatLoginView.setEnabled(enabled);
        sinaLoginView.setEnabled(enabled);
    }

    // while activited we should block all screen popup
    private void showBlockLayer() {
        // Shown for the length of the server login. Touches on it are consumed by the listener set
        // in onCreateView.
        blockLayout.setVisibility(View.VISIBLE);
    }

    private void hideBlockLayer() {
        // Called on every failure path. On success the activity finishes instead.
        blockLayout.setVisibility(View.GONE);
    }


}

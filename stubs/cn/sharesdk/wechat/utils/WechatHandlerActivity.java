// Stand-in for ShareSDK's WeChat callback activity base (not served): a plain Activity, as the
// WeChat open SDK (served) does the work in the subclass.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {
}

/*
 * Callback that checks the platform envelope's code and passes the whole JSON object on. Codes 200
 * and 20000 go to onSuccess. Every other code goes to onFailure with the full JSON text, and
 * unreadable or non-JSON bodies go to onError.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;

import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 回调中返回响应的是 json 数据体的响应
 * json 要满足平台的标准
 * <p/>
 * Platform Http Protocol = {code: 200, data: response}
 */
public abstract class StringResultCallback extends Callback<String> {

    private static final String TAG = "GetResultCallback";


    @Override
    public final String parseNetworkResponse(Response response) {
        String responseStr = null;
        try {
            // A failed read leaves null, which onResponse reports through onError as a decoding
            // error.
            responseStr = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseStr;
    }

    @Override
    public final void onResponse(String body) {
        if (TextUtils.isEmpty(body)) {
            onError(new UnsupportedEncodingException("Error decoding string"));
        } else {
            try {
                JSONObject jsonObject = new JSONObject(body);

                // A missing or non-numeric code reads as 0, so such a response goes to onFailure.
                int code = jsonObject.optInt("code");
                if (code == 200 || code == 20000) {
                    onSuccess(jsonObject);
                } else {
                    // The reason is the whole JSON text, e.g. {"code":500,"msg":"x"} gives
                    // onFailure(500, "{\"code\":500,\"msg\":\"x\"}").
                    onFailure(code, jsonObject.toString());
                }
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }

    public abstract void onError(Exception e);

    public abstract void onSuccess(JSONObject jsonObject);

    public abstract void onFailure(int errorCode, String reason);

}

/*
 * Callback that logs the raw response body and hands any body that parses as a JSON object to
 * onSuccess, without checking a code field. An empty body, including a body that could not be
 * read, and a body that is not a JSON object both go to onError.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;
import android.util.Log;

import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 回调中返回响应的是 json 数据体的响应
 */
public abstract class JsonCallback extends Callback<String> {

    private static final String TAG = "JsonCallback";


    @Override
    public final String parseNetworkResponse(Response response) {
        String responseStr = null;
        try {
            // Any read failure is swallowed and leaves null, which onResponse reports as a
            // decoding error.
            responseStr = response.body().string();
            Log.d(TAG, "---Http response--" + responseStr);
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
                // Text that is not a JSON object, such as "[1]", makes the constructor throw, and
                // the catch sends it to onError.
                JSONObject jsonObject = new JSONObject(body);

                if (jsonObject != null) {
                    onSuccess(jsonObject);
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

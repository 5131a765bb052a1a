/*
 * Callback that reads the whole response body and ETag into a ResponseHolder, then expects the
 * platform JSON envelope {code, data}. Codes 200 and 20000 count as success, and data is parsed
 * with Gson into the subclass's type argument T. Any other code goes to onFailure with the raw
 * data text. A read or parse error goes to onError. Subclasses implement the three abstract hooks;
 * the library-facing methods are final.
 */
package com.priberex.common.http.callback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 回调中返回响应的是 json 数据体的响应
 * <p/>
 * T:
 * fetching data from "data" field of response json,
 * json must meet the standard
 * Platform Http Protocol = {code: 200, data: response}
 */
public abstract class GsonResultCallback<T> extends Callback<ResponseHolder> {

    @Override
    public final ResponseHolder parseNetworkResponse(Response response) {
        ResponseHolder holder = null;
        try {

            if (response != null) {
                holder = new ResponseHolder();
                // Uses the ETag header, or a response header named if-none-match when ETag is
                // absent; the value is null if neither is present.
                holder.etag = response.header("ETag", response.header("if-none-match"));
                holder.body = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed body read yields a null holder, which onResponse turns into onError.
            holder = null;
        }
        return holder;
    }

    @Override
    public final void onResponse(ResponseHolder holder) {
        if (holder == null) {
            onError(new UnsupportedEncodingException("Error response"));
        } else {
            T t = null;
            int code = -1;
            String data = null;

            try {
                JSONObject jsonObject = new JSONObject(holder.body);

                code = jsonObject.optInt("code");
                // A missing or JSON-null data field gives null; an object or array value comes
                // back as its JSON text, ready for Gson.
                data = jsonObject.isNull("data") ? null : jsonObject.optString("data", null);

                if (code == 200 || code == 20000) {
                    if (!TextUtils.isEmpty(data)) {
                        // T is read from the direct generic superclass, so the subclass must
                        // extend GsonResultCallback<Foo> directly; otherwise the cast fails and
                        // the catch reports onError.
                        Type mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                        t = new Gson().fromJson(data, mType);
                    }
                } else {
                    onFailure(code, data);
                }
            } catch (Exception e) {
                onError(e);
            }

            // Success goes out only after parsing: empty data gives onSuccess with a null T, and a
            // failed Gson parse leaves t null, so only onError was sent.
            if (code == 200 || code == 20000) {
                if (TextUtils.isEmpty(data)) {
                    onSuccess(code, holder.etag, null);
                } else if (t != null) {
                    onSuccess(code, holder.etag, t);
                }
            }
        }
    }


    @Override
    public final void onError(Call call, Exception e) {
        onError(e);
    }

    public abstract void onError(Exception e);

    public abstract void onSuccess(int code, String h, T t);

    public abstract void onFailure(int errorCode, String reason);


}

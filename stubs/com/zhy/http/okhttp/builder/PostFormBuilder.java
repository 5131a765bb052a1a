/* Stand-in for okhttputils' POST form builder (see OkHttpUtils): params go in a url-encoded form body. */
package com.zhy.http.okhttp.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    @Override
    protected Request.Builder request() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), String.valueOf(e.getValue()));
        return new Request.Builder().url(url).post(form.build());
    }
}

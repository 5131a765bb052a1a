/* Stand-in for okhttputils' POST file builder (see OkHttpUtils): posts the given body as it is. */
package com.zhy.http.okhttp.builder;

import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileBuilder extends OkHttpRequestBuilder<PostFileBuilder> {
    private RequestBody body;

    public PostFileBuilder requestBody(RequestBody body) {
        this.body = body;
        return this;
    }

    @Override
    protected Request.Builder request() {
        return new Request.Builder().url(url).post(body);
    }
}

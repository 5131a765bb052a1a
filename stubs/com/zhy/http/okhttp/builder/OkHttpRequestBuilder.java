/* Stand-in for okhttputils' request builders (see OkHttpUtils): url, tag, headers and form/query params. */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public abstract class OkHttpRequestBuilder<B extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public B url(String url) {
        this.url = url;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B tag(Object tag) {
        this.tag = tag;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B addHeader(String key, String value) {
        // A null value is skipped here, whereas okhttputils keeps it and okhttp throws on it when
        // the request is built.
        if (value != null) headers.put(key, value);
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B params(Map<String, String> params) {
        if (params != null) this.params.putAll(params);
        return (B) this;
    }

    protected abstract Request.Builder request();

    public RequestCall build() {
        Request.Builder builder = request().tag(tag);
        for (Map.Entry<String, String> e : headers.entrySet()) builder.addHeader(e.getKey(), e.getValue());
        return new RequestCall(builder.build());
    }
}

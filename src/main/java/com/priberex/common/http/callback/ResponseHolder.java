/*
 * Carries the raw body and ETag from parsing to the JSON dispatch.
 */
package com.priberex.common.http.callback;

class ResponseHolder {
    public String body;
    public String etag;
}

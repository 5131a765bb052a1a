/*
 * Generic callback delivering either a typed result or an error message.
 */
package com.priberex.common.http;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(String errorMsg);
}

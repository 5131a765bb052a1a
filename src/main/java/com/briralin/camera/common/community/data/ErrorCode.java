/*
 * Wraps a single integer error code, set at construction and publicly writable.
 */
package com.briralin.camera.common.community.data;

public class ErrorCode {

    public int code = -1;

    public ErrorCode(int code) {
        this.code = code;
    }
}

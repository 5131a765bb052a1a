package com.briralin.camera.common.community.data;

/**
 * The answer of a third-party (WeChat) login, posted by WXEntryActivity to the login screens:
 * the authorization code and the SDK's error code (0 = success).
 */
public class LoginResultEvent {

    private final String code;
    private final int errorCode;

    public LoginResultEvent(String code, int errorCode) {
        this.code = code;
        this.errorCode = errorCode;
    }

    public String getCode() {
        return code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Wraps each RegisterApi call in a JSON response handler and reports the outcome through one
 * Callback shape: a success flag, a code and an optional result. For replies parsed as JSON, only
 * a code field of 1 counts as success, and that server code, not the HTTP status, is passed on.
 * HTTP-level failures pass the HTTP status and a null result. Each entry point makes a fresh
 * RegisterApi, so requests share only its static client. Calls return at once, and the callback
 * runs later from the handler.
 */
package com.briralin.camera.libxiaoyiregister;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterManager {
    private static final String LOG_TAG = "RegisterManager";

    /**
     * httpCode holds the server's JSON code on the success path and the HTTP status on the failure
     * paths; result is null except in getValidationCode and loginByMobileOrEmail.
     */
    public interface Callback<T> {
        void onResult(boolean isSuccess, int httpCode, T result);
    }

    /**
     * A failure whose body is not JSON (an error page, an empty body) ends the request as a JSON
     * failure does: the callback gets statusCode and a null result.
     */
    private abstract static class RegisterResponseHandler extends JsonHttpResponseHandler {
        /**
         * A raw type, so the typed callbacks of getValidationCode and loginByMobileOrEmail pass
         * through without type checks.
         */
        private final Callback callback;

        RegisterResponseHandler(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.d(LOG_TAG, "onYiFailure responseString=" + responseString);
            callback.onResult(false, statusCode, null);
        }
    }

    public static void registerByMobile(String mobile, String validationCode, String pwd,
                                        final Callback callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.registerByMobile(mobile, validationCode, pwd, new RegisterResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, "statusCode=" + statusCode);
                // A reply with no code gets -1 and so counts as a failure; on success the callback
                // receives 1, the server code, and no result.
                int resultCode = response.optInt("code", -1);
                if (resultCode == 1) {
                    callback.onResult(true, resultCode, null);
                } else {
                    callback.onResult(false, resultCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.d(LOG_TAG, "userRegisterByMobile onYiFailure response=" + response);
                // A JSON error body ends here with the HTTP status, for example 400, and a null
                // result.
                callback.onResult(false, statusCode, null);
            }
        });
    }


    public static void getValidationCode(final Context context, final Callback<CaptchaData> callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.getValidationCode(new RegisterResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, "statusCode=" + statusCode);
                Log.d(LOG_TAG, "getValidationCode onYiSuccess response=" + response);
                int resultCode = response.optInt("code", -1);
                if (resultCode == 1) {
                    // When code is 1, result must be present, because it is read on the next line
                    // with no null check.
                    JSONObject result = response.optJSONObject("result");
                    String uniqueCode = result.optString("uniqueCode");
                    String validateCode = result.optString("valCode");
                    // valCode carries the captcha image as Base64 text; the bytes become a
                    // Drawable through the given context's resources, so that context must still
                    // be usable when the reply arrives.
                    byte[] imageBytes = Base64Util.decode(validateCode);
                    Resources resources = context.getResources();
                    Drawable validationDrawable = RegisterValidator.decodeDrawable(resources, imageBytes);
                    if (validationDrawable != null) {
                        CaptchaData data = new CaptchaData(uniqueCode, validationDrawable);
                        callback.onResult(true, resultCode, data);
                    } else {
                        // An image that fails to decode is reported as a failure even though the
                        // server code was 1, so the caller sees false together with 1.
                        callback.onResult(false, resultCode, null);
                    }
                } else {
                    callback.onResult(false, resultCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.d(LOG_TAG, "getValidationCode onYiFailure response=" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    public static void getSmsValidationCode(String mobile, String clientCode, String uniqueCode,
                                            final Callback callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.getSmsValidationCode(mobile, clientCode, uniqueCode, new RegisterResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, "statusCode=" + statusCode);
                Log.d(LOG_TAG, "getSmsValidationCode onYiSuccess response=" + response);
                // Same rule as registration: only code 1 is success, and no payload is passed
                // either way.
                int resultCode = response.optInt("code", -1);
                if (resultCode == 1) {
                    callback.onResult(true, resultCode, null);
                } else {
                    callback.onResult(false, resultCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.d(LOG_TAG, "getSmsValidationCode onYiFailure response=" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }


    //result is a map include tokenSecret, userId and token
    public static void loginByMobileOrEmail(String usernameMobileOrEmail, String password,
                                            final Callback<HashMap<String, String>> callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.loginByMobileOrEmail(usernameMobileOrEmail, password, new RegisterResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, "LogIn statusCode=" + statusCode);
                int resultCode = response.optInt("code", -1);
                // The map is built only for code 1; result and its nested tokenData must both be
                // present, since neither is null-checked, while missing strings come back as empty
                // from optString.
                if (resultCode == 1) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    JSONObject result = response.optJSONObject("result");
                    String tokenSecret = result.optString("tokenSecret");
                    String userId = result.optString("userId");
                    String token = result.optJSONObject("tokenData")
                            .optString("token");
                    data.put("tokenSecret", tokenSecret);
                    data.put("userId", userId);
                    data.put("token", token);
                    // pid is copied as well, so the map ends up with four keys.
                    data.put("pid", result.optString("pid"));

                    callback.onResult(true, resultCode, data);
                } else {
                    callback.onResult(false, resultCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.d(LOG_TAG, "loginYiUserByMobileOrEmail onYiFailure response=" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }


    public static void requestResetPassword(boolean isMobile, String emailOrMobileStr,
                                            String clientCode, String uniqueCode,
                                            final Callback callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.requestResetPassword(isMobile, emailOrMobileStr, clientCode, uniqueCode,
                new RegisterResponseHandler(callback) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d(LOG_TAG, "statusCode=" + statusCode);
                        Log.d(LOG_TAG,
                                "requestResetPasswordByEmailOrMobile onYiSuccess response="
                                        + response);
                        // Success only means the server accepted the reset request; the caller
                        // gets code 1 and a null result.
                        int resultCode = response.optInt("code", -1);
                        if (resultCode == 1) {
                            callback.onResult(true, resultCode, null);
                        } else {
                            callback.onResult(false, resultCode, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                        Log.d(LOG_TAG,
                                "requestResetPasswordByEmailOrMobile onYiFailure response="
                                        + response);
                        callback.onResult(false, statusCode, null);
                    }
                });
    }


    public static void resetPassword(boolean isMobile, String emailOrMobileStr, String pwd,
                                     String code, final Callback callback) {
        RegisterApi registerApi = new RegisterApi();
        registerApi.resetPassword(isMobile, emailOrMobileStr, pwd, code, new RegisterResponseHandler(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(LOG_TAG, "statusCode=" + statusCode);
                Log.d(LOG_TAG, "resetUserPasswordByEmailOrMobile onYiSuccess response=" + response);
                // Same handling as the reset request: code 1 means success, and the result is
                // always null.
                int resultCode = response.optInt("code", -1);
                if (resultCode == 1) {
                    callback.onResult(true, resultCode, null);
                } else {
                    callback.onResult(false, resultCode, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Log.d(LOG_TAG, "resetUserPasswordByEmailOrMobile onYiFailure response=" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }
}
